/*
 * Adds four strings for a download to the inherited result flag and message, each with a plain
 * setter and getter and no checks.
 */
package com.galvonex.tl334.cloudbox.data;

/**
 * Where and with which one-time values a file is downloaded.
 */
public class WebHdGetFileInfo extends WebHdResultInfo {

	/**
	 * WebHdPutFileInfo inherits these four fields unchanged for uploads.
	 */
	private String mUrl;
	private String mAuthKey;
	private String mChecksum;
	private String mOtp;

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getAuthKey() {
		return mAuthKey;
	}

	public void setAuthKey(String authKey) {
		mAuthKey = authKey;
	}

	public String getChecksum() {
		return mChecksum;
	}

	public void setChecksum(String checksum) {
		mChecksum = checksum;
	}

	public String getOtp() {
		return mOtp;
	}

	public void setOtp(String otp) {
		mOtp = otp;
	}
}
