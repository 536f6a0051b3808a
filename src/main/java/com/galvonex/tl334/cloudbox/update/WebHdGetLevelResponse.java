/*
 * Reads the level reply into a fresh WebHdGetLevelInfo. When "ok" is false, only "msg" is kept.
 * Otherwise the "cloudbox" string of "rsp" is copied. getWebHdGetLevelInfo returns that object
 * until the next non-empty parse.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetLevelInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdGetLevelResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String MESSAGE_TAG = "msg";
	private static final String CLOUDBOX_TAG = "cloudbox";

	private WebHdGetLevelInfo mWebHdGetLevelInfo = null;

	public WebHdGetLevelResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON, whatever "ok" says. Null or empty input
	 * returns false and keeps the previous info object.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			// The object is replaced before parsing, even when the text then fails as JSON.
			mWebHdGetLevelInfo = new WebHdGetLevelInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mWebHdGetLevelInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdGetLevelInfo.getResult()) {
					mWebHdGetLevelInfo.setMessage(jObject.optString(MESSAGE_TAG));
				} else {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					if (rspObject != null) {
						// Stores "" when "cloudbox" is missing; when "rsp" itself is missing,
						// setCloudBox is never called.
						mWebHdGetLevelInfo.setCloudBox(rspObject.optString(CLOUDBOX_TAG));
					}
				}
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public WebHdGetLevelInfo getWebHdGetLevelInfo() {
		return mWebHdGetLevelInfo;
	}
}
