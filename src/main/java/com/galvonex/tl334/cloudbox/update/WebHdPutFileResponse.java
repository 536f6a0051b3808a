package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetFileInfo;
import com.galvonex.tl334.cloudbox.data.WebHdPutFileInfo;

/**
 * The prepared upload has the shape of a prepared download.
 */
public class WebHdPutFileResponse extends WebHdGetFileResponse {

	@Override
	protected WebHdGetFileInfo newInfo() {
		return new WebHdPutFileInfo();
	}

	public WebHdPutFileInfo getWebHdPutFileInfo() {
		return (WebHdPutFileInfo) getWebHdGetFileInfo();
	}
}
