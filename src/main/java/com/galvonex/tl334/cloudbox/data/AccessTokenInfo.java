/*
 * Plain holder for the grant_auth fields, each kept as the string the reply gave. Nothing here
 * parses or checks them, so the test of the result string against "1" is left to whoever reads
 * this object.
 */
package com.galvonex.tl334.cloudbox.data;

/**
 * The grant_auth reply; the result is "1" on success, else an error code.
 */
public class AccessTokenInfo {

	private String mResult;
	private String mCode;
	private String mAccessToken;
	private String mExpireIn;
	/**
	 * AccessTokenResponse fills every field with optString, so a key absent from the reply arrives
	 * as an empty string, not null.
	 */
	private String mSN;
	private String mUid;

	public String getResult() {
		return mResult;
	}

	public void setResult(String result) {
		mResult = result;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public String getExpireIn() {
		return mExpireIn;
	}

	public void setExpireIn(String expireIn) {
		mExpireIn = expireIn;
	}

	public String getSN() {
		return mSN;
	}

	public void setSN(String sn) {
		mSN = sn;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}
}
