/*
 * Reads the JSON reply to a create-folder request into a WebHdCreateFolderInfo: the "ok" flag,
 * plus the "msg" text only when that flag is false.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdCreateFolderInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdCreateFolderResponse {

	private static final String RESULT_TAG = "ok";
	private static final String MESSAGE_TAG = "msg";

	private WebHdCreateFolderInfo mWebHdCreateFolderInfo = null;

	public WebHdCreateFolderResponse() {
	}

	/**
	 * True whenever the text parses as JSON, whatever "ok" says; null or empty input returns false
	 * and keeps the previous info, while malformed JSON leaves a new info in its place.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdCreateFolderInfo = new WebHdCreateFolderInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mWebHdCreateFolderInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdCreateFolderInfo.getResult()) {
					mWebHdCreateFolderInfo.setMessage(jObject.optString(MESSAGE_TAG));
				}
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public WebHdCreateFolderInfo getWebHdCreateFolderInfo() {
		return mWebHdCreateFolderInfo;
	}
}
