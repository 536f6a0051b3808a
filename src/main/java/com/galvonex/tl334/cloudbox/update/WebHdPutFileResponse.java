package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdPutFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdPutFileResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String URL_TAG = "url";
	private static final String AUTH_KEY_TAG = "auth_key";
	private static final String CHECKSUM_TAG = "checksum";
	private static final String OTP_TAG = "otp";

	private WebHdPutFileInfo mWebHdPutFileInfo = null;

	public WebHdPutFileResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON, whatever "ok" says. Null or empty input
	 * returns false and keeps the previous info object.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdPutFileInfo = new WebHdPutFileInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mWebHdPutFileInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (mWebHdPutFileInfo.getResult()) {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					if (rspObject != null) {
						mWebHdPutFileInfo.setUrl(rspObject.optString(URL_TAG));
						mWebHdPutFileInfo.setAuthKey(rspObject.optString(AUTH_KEY_TAG));
						mWebHdPutFileInfo.setChecksum(rspObject.optString(CHECKSUM_TAG));
						mWebHdPutFileInfo.setOtp(rspObject.optString(OTP_TAG));
					}
				}
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public WebHdPutFileInfo getWebHdPutFileInfo() {
		return mWebHdPutFileInfo;
	}
}
