package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetQuotaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdGetQuotaResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String MESSAGE_TAG = "msg";
	private static final String TOTAL_TAG = "total";
	private static final String USED_TAG = "used";
	private static final String MAX_FS_TAG = "max_fs";

	private WebHdGetQuotaInfo mWebHdGetQuotaInfo = null;

	public WebHdGetQuotaResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON, whatever "ok" says. Null or empty input
	 * returns false and keeps the previous info object. Sizes are in MB: total and used stay
	 * text, max_fs becomes a number (0 when missing).
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdGetQuotaInfo = new WebHdGetQuotaInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mWebHdGetQuotaInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdGetQuotaInfo.getResult()) {
					mWebHdGetQuotaInfo.setMessage(jObject.optString(MESSAGE_TAG));
				} else {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					if (rspObject != null) {
						mWebHdGetQuotaInfo.setTotal(rspObject.optString(TOTAL_TAG));
						mWebHdGetQuotaInfo.setUsed(rspObject.optString(USED_TAG));
						mWebHdGetQuotaInfo.setMaxFs(rspObject.optLong(MAX_FS_TAG));
					}
				}
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public WebHdGetQuotaInfo getWebHdGetQuotaInfo() {
		return mWebHdGetQuotaInfo;
	}
}
