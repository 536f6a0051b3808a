package com.galvonex.tl334.cloudbox.data;

public class WebHdGetMailPostAddressInfo {

	private boolean mResult;
	private String mMessage;
	private String mAddress;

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

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}
}
