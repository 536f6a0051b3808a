package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetThumbnailInfo;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHdGetThumbnailResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";

	private WebHdGetThumbnailInfo mWebHdGetThumbnailInfo = null;

	public WebHdGetThumbnailResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON, whatever "ok" says. Null or empty input
	 * returns false and keeps the previous info object. Each file key of "rsp" becomes a map
	 * holding only that key and its thumbnail URL.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdGetThumbnailInfo = new WebHdGetThumbnailInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mWebHdGetThumbnailInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (mWebHdGetThumbnailInfo.getResult()) {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					if (rspObject != null) {
						Iterator<String> keys = rspObject.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							HashMap<String, String> hm = new HashMap<String, String>();
							hm.put(key, rspObject.optString(key));
							mWebHdGetThumbnailInfo.setThumbnailInfoToList(hm);
						}
					}
				}
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public WebHdGetThumbnailInfo getWebHdGetThumbnailInfo() {
		return mWebHdGetThumbnailInfo;
	}
}
