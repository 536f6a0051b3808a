package com.galvonex.tl334.cloudbox.data;

/**
 * The account level; getCloudBox() is "0" when the account may not use the cloud box.
 */
public class WebHdGetLevelInfo {

	private boolean mResult;
	private String mMessage;
	private String mCloudBox;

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

	public String getCloudBox() {
		return mCloudBox;
	}

	public void setCloudBox(String cloudBox) {
		mCloudBox = cloudBox;
	}
}
