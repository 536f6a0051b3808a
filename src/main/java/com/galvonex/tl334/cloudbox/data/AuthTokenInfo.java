package com.galvonex.tl334.cloudbox.data;

/**
 * The invoke_auth reply; the result is "1" on success.
 */
public class AuthTokenInfo {

	private String mResult;
	private String mAuthToken;

	public String getResult() {
		return mResult;
	}

	public void setResult(String result) {
		mResult = result;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public void setAuthToken(String authToken) {
		mAuthToken = authToken;
	}
}
