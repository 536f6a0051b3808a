/*
 * Parses the print code reply. When "ok" is false, only "msg" is kept. Otherwise the "code" string
 * of "rsp" is stored through setUrl, so callers read the print code from the info's URL field.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetPrintCodeInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdGetPrintCodeResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String MESSAGE_TAG = "msg";
	private static final String CODE_TAG = "code";

	private WebHdGetPrintCodeInfo mWebHdGetPrintCodeInfo = null;

	public WebHdGetPrintCodeResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON, whatever "ok" says. Null or empty input
	 * returns false and keeps the previous info object.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdGetPrintCodeInfo = new WebHdGetPrintCodeInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				// A missing "ok" reads as false, giving the message branch, with "" when "msg" is
				// also absent.
				mWebHdGetPrintCodeInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdGetPrintCodeInfo.getResult()) {
					mWebHdGetPrintCodeInfo.setMessage(jObject.optString(MESSAGE_TAG));
				} else {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					if (rspObject != null) {
						// The code goes into the URL field, as "" when "code" is missing.
						mWebHdGetPrintCodeInfo.setUrl(rspObject.optString(CODE_TAG));
					}
				}
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public WebHdGetPrintCodeInfo getWebHdGetPrintCodeInfo() {
		return mWebHdGetPrintCodeInfo;
	}
}
