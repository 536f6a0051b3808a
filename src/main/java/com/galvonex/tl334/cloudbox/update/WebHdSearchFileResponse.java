package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetListInfo;

/**
 * The search reply has the list shape, so it parses like a folder list.
 */
public class WebHdSearchFileResponse extends WebHdGetListResponse {

	public WebHdGetListInfo getWebHdSearchFileInfo() {
		return getWebHdGetListInfo();
	}
}
