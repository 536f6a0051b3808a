package com.galvonex.tl334.cloudbox.data;

/**
 * The ClientAuthentication reply; the result is "1" on success, else a negative code.
 */
public class ClientAuthenticationInfo {

	private String mResult;
	private String mOtpw;

	public String getResult() {
		return mResult;
	}

	public void setResult(String result) {
		mResult = result;
	}

	public String getOtpw() {
		return mOtpw;
	}

	public void setOtpw(String otpw) {
		mOtpw = otpw;
	}
}
