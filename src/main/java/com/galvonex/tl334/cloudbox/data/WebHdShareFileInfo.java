package com.galvonex.tl334.cloudbox.data;

/**
 * The share link of a file or folder.
 */
public class WebHdShareFileInfo {

	private boolean mResult;
	private String mMessage;
	private String mUrl;

	public boolean getResult() {
		return mResult;
	}

	public void setResult(boolean result) {
		mResult = result;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
