/*
 * Parses the share reply into a fresh WebHdShareFileInfo. When "ok" is false, only "msg" is kept.
 * When it is true, the "url" string of "rsp" is copied, and the getter returns that object until
 * the next non-empty parse.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdShareFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdShareFileResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String MESSAGE_TAG = "msg";
	private static final String URL_TAG = "url";

	private WebHdShareFileInfo mWebHdShareFileInfo = null;

	public WebHdShareFileResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON, whatever "ok" says. Null or empty input
	 * returns false and keeps the previous info object.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			// The object is replaced before parsing, even when the text then fails as JSON.
			mWebHdShareFileInfo = new WebHdShareFileInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mWebHdShareFileInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdShareFileInfo.getResult()) {
					mWebHdShareFileInfo.setMessage(jObject.optString(MESSAGE_TAG));
				} else {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					if (rspObject != null) {
						// Stores "" when "url" is absent; when "rsp" is missing, no URL is set.
						mWebHdShareFileInfo.setUrl(rspObject.optString(URL_TAG));
					}
				}
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public WebHdShareFileInfo getWebHdShareFileInfo() {
		return mWebHdShareFileInfo;
	}
}
