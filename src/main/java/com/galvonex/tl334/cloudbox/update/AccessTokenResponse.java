package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.AccessTokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the grant_auth reply, which has no "ok"/"rsp" envelope.
 */
public class AccessTokenResponse {

	private static final String RESULT_TAG = "result";
	private static final String CODE_TAG = "code";
	private static final String ACCESS_TOKEN_TAG = "access_token";
	private static final String EXPIRES_IN_TAG = "expires_in";
	private static final String SN_TAG = "sn";
	private static final String UID_TAG = "uid";

	private AccessTokenInfo mAccessTokenInfo = null;

	public AccessTokenResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON; the outcome is in getResult(). Null or empty
	 * input returns false and keeps the previous info object. expires_in is in seconds.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mAccessTokenInfo = new AccessTokenInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mAccessTokenInfo.setResult(jObject.optString(RESULT_TAG));
				mAccessTokenInfo.setCode(jObject.optString(CODE_TAG));
				mAccessTokenInfo.setAccessToken(jObject.optString(ACCESS_TOKEN_TAG));
				mAccessTokenInfo.setExpireIn(jObject.optString(EXPIRES_IN_TAG));
				mAccessTokenInfo.setSN(jObject.optString(SN_TAG));
				mAccessTokenInfo.setUid(jObject.optString(UID_TAG));
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public AccessTokenInfo getAccessTokenInfo() {
		return mAccessTokenInfo;
	}
}
