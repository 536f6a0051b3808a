/*
 * Reads the JSON reply that carries a mail posting address. parse fills a new
 * WebHdGetMailPostAddressInfo with the "ok" flag and either the "msg" text or the "mailto" value
 * from "rsp", and getWebHdMailPostAddressInfo returns that object.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetMailPostAddressInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdGetMailPostAddressResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String MESSAGE_TAG = "msg";
	private static final String ADDRESS_TAG = "mailto";

	private WebHdGetMailPostAddressInfo mWebHdGetMailPostAddressInfo = null;

	public WebHdGetMailPostAddressResponse() {
	}

	/**
	 * True whenever the text is valid JSON, even if "ok" is false; false for null, empty or
	 * unparsable input.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdGetMailPostAddressInfo = new WebHdGetMailPostAddressInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mWebHdGetMailPostAddressInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdGetMailPostAddressInfo.getResult()) {
					mWebHdGetMailPostAddressInfo.setMessage(jObject.optString(MESSAGE_TAG));
				} else {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					if (rspObject != null) {
						// optString stores an empty string when "mailto" is missing.
						mWebHdGetMailPostAddressInfo.setAddress(rspObject.optString(ADDRESS_TAG));
					}
				}
				result = true;
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
		}

		return result;
	}

	public WebHdGetMailPostAddressInfo getWebHdMailPostAddressInfo() {
		return mWebHdGetMailPostAddressInfo;
	}
}
