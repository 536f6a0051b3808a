package com.galvonex.tl334.cloudbox.data;

/**
 * The share link of a file or folder.
 */
public class WebHdShareFileInfo extends WebHdResultInfo {

	private String mUrl;

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
