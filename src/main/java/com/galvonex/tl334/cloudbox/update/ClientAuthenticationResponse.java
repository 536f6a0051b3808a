package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.ClientAuthenticationInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the ClientAuthentication reply, which has no "ok"/"rsp" envelope.
 */
public class ClientAuthenticationResponse {

	private static final String RESULT_TAG = "result";
	private static final String OTPW_TAG = "otpw";

	private ClientAuthenticationInfo mClientAuthenticationInfo = null;

	public ClientAuthenticationResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON; the outcome is in getResult(). Null or empty
	 * input returns false and keeps the previous info object.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mClientAuthenticationInfo = new ClientAuthenticationInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mClientAuthenticationInfo.setResult(jObject.optString(RESULT_TAG));
				mClientAuthenticationInfo.setOtpw(jObject.optString(OTPW_TAG));
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public ClientAuthenticationInfo getClientAuthenticationInfo() {
		return mClientAuthenticationInfo;
	}
}
