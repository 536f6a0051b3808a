package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.AppLoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLoginResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String APP_UNIQID_TAG = "app_uniqid";

	private AppLoginInfo mAppLoginInfo = null;

	public AppLoginResponse() {
	}

	/**
	 * AppLoginInfo has no result of its own, so only a reply with "ok" true and an app unique id
	 * returns true. Null or empty input returns false and keeps the previous info object.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mAppLoginInfo = new AppLoginInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
				if (jObject.optBoolean(RESULT_TAG) && rspObject != null && rspObject.has(APP_UNIQID_TAG)) {
					mAppLoginInfo.setAppUniqueId(rspObject.getString(APP_UNIQID_TAG));
					result = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public AppLoginInfo getmAppLoginInfo() {
		return mAppLoginInfo;
	}
}
