package com.galvonex.tl334.cloudbox.data;

/**
 * The "ok" flag and the error message that every web drive reply carries.
 */
public class WebHdResultInfo {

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
