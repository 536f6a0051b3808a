/*
 * Plain holder for the three values of an OAuth code exchange, kept as strings exactly as the
 * setters receive them, with no checks or conversion.
 */
package com.galvonex.tl334.cloudbox.data;

/**
 * Tokens of the token.php reply that trades a stored OAuth code.
 */
public class AccessCodeInfo {

	private String mAccessToken;
	private String mRefreshToken;
	/**
	 * Raw text of expires_in; AccessCodeResponse fills it with optString, so a reply without that
	 * key leaves an empty string here.
	 */
	private String mExpireIn;

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		mRefreshToken = refreshToken;
	}

	public String getExpireIn() {
		return mExpireIn;
	}

	public void setExpireIn(String expireIn) {
		mExpireIn = expireIn;
	}
}
