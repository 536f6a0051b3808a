/*
 * Reads the JSON reply to a rename request into a WebHdRenameFileInfo: the "ok" flag, and the
 * "msg" text when that flag is false.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdRenameFileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdRenameFileResponse {

	private static final String RESULT_TAG = "ok";
	private static final String MESSAGE_TAG = "msg";

	private WebHdRenameFileInfo mWebHdRenameFileInfo = null;

	public WebHdRenameFileResponse() {
	}

	/**
	 * Returns true for any text that parses as JSON, even when "ok" is false; null or empty text
	 * returns false without touching the stored info.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdRenameFileInfo = new WebHdRenameFileInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mWebHdRenameFileInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdRenameFileInfo.getResult()) {
					// An absent "msg" is stored as an empty string.
					mWebHdRenameFileInfo.setMessage(jObject.optString(MESSAGE_TAG));
				}
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public WebHdRenameFileInfo getWebHdRenameFileInfo() {
		return mWebHdRenameFileInfo;
	}
}
