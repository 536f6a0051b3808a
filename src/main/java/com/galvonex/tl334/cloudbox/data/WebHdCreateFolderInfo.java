package com.galvonex.tl334.cloudbox.data;

public class WebHdCreateFolderInfo {

	private boolean mResult;
	private String mMessage;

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
}
