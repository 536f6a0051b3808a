/*
 * Turns a file-fetch reply into a WebHdGetFileInfo. When "ok" is false, only the "msg" text is
 * kept. When it is true, the url, auth_key, checksum and otp strings of "rsp" are copied. The info
 * object is always created through newInfo(), so a subclass that overrides it gets its own info
 * subtype filled by the same parse code.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdGetFileResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String MESSAGE_TAG = "msg";
	private static final String URL_TAG = "url";
	private static final String AUTH_KEY_TAG = "auth_key";
	private static final String CHECKSUM_TAG = "checksum";
	private static final String OTP_TAG = "otp";

	private WebHdGetFileInfo mWebHdGetFileInfo = null;

	public WebHdGetFileResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON, whatever "ok" says. Null or empty input
	 * returns false and keeps the previous info object.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			// newInfo() is called instead of a constructor so an override's subtype receives the
			// fields. The old object is replaced before parsing, so text that fails to parse
			// leaves a new, empty info in place.
			mWebHdGetFileInfo = newInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				// optBoolean yields false when "ok" is missing, so such a reply takes the message
				// branch.
				mWebHdGetFileInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdGetFileInfo.getResult()) {
					mWebHdGetFileInfo.setMessage(jObject.optString(MESSAGE_TAG));
				} else {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					// A missing or non-object "rsp" leaves all four fields unset, yet result still
					// becomes true.
					if (rspObject != null) {
						// optString gives "" for a missing key, so absent fields arrive as empty
						// strings.
						mWebHdGetFileInfo.setUrl(rspObject.optString(URL_TAG));
						mWebHdGetFileInfo.setAuthKey(rspObject.optString(AUTH_KEY_TAG));
						mWebHdGetFileInfo.setChecksum(rspObject.optString(CHECKSUM_TAG));
						mWebHdGetFileInfo.setOtp(rspObject.optString(OTP_TAG));
					}
				}
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Must return a new object on each call, since parse keeps it as the current info.
	 */
	protected WebHdGetFileInfo newInfo() {
		return new WebHdGetFileInfo();
	}

	public WebHdGetFileInfo getWebHdGetFileInfo() {
		return mWebHdGetFileInfo;
	}
}
