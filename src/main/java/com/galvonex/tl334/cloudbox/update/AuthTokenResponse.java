package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.AuthTokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the invoke_auth reply, which has no "ok"/"rsp" envelope.
 */
public class AuthTokenResponse {

	private static final String RESULT_TAG = "result";
	private static final String AUTH_TOKEN_TAG = "authtoken";

	private AuthTokenInfo mAuthTokenInfo = null;

	public AuthTokenResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON; the outcome is in getResult(). Null or empty
	 * input returns false and keeps the previous info object.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mAuthTokenInfo = new AuthTokenInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mAuthTokenInfo.setResult(jObject.optString(RESULT_TAG));
				mAuthTokenInfo.setAuthToken(jObject.optString(AUTH_TOKEN_TAG));
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public AuthTokenInfo getAuthTokenInfo() {
		return mAuthTokenInfo;
	}
}
