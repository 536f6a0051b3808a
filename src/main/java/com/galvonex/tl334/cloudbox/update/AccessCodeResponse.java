package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.AccessCodeInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the token.php reply that trades a stored OAuth code, which has no "ok"/"rsp" envelope.
 */
public class AccessCodeResponse {

	private static final String ACCESS_TOKEN_TAG = "access_token";
	private static final String REFRESH_TOKEN_TAG = "refresh_token";
	private static final String EXPIRES_IN_TAG = "expires_in";

	private AccessCodeInfo mAccessCodeInfo = null;

	public AccessCodeResponse() {
	}

	/**
	 * AccessCodeInfo has no result of its own, so only a reply that holds an access token returns
	 * true. Null or empty input returns false and keeps the previous info object. expires_in is
	 * in seconds.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mAccessCodeInfo = new AccessCodeInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				if (jObject.has(ACCESS_TOKEN_TAG)) {
					mAccessCodeInfo.setAccessToken(jObject.getString(ACCESS_TOKEN_TAG));
					mAccessCodeInfo.setRefreshToken(jObject.optString(REFRESH_TOKEN_TAG));
					mAccessCodeInfo.setExpireIn(jObject.optString(EXPIRES_IN_TAG));
					result = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public AccessCodeInfo getAccessCodeInfo() {
		return mAccessCodeInfo;
	}
}
