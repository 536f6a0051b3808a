/*
 * Converts the JSON reply listing vlog media into a WebHdGetMediaInfo. parse records the "ok"
 * flag, then either the "msg" text or, from "rsp", the "total" value and one string map for each
 * entry of the "vlogs" array, appended in array order. getWebHdGetMediaInfo returns the object
 * from the latest parse that got non-empty input, or null before any such call.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetMediaInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebHdGetMediaResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String MESSAGE_TAG = "msg";
	private static final String TOTAL_TAG = "total";
	private static final String VLOGS_TAG = "vlogs";
	private static final String VLOG_ID_TAG = "vlog_id";
	private static final String TITLE_TAG = "title";
	private static final String DESCRIPTION_TAG = "description";
	private static final String VIDEO_URL_TAG = "video_url";
	private static final String PUB_TIME_TAG = "pub_time";
	private static final String DURATION_TAG = "duration";
	private static final String THUMB_TAG = "thumb";
	private static final String KEY_TAG = "key";
	
	private WebHdGetMediaInfo mWebHdGetMediaInfo = null;

	public WebHdGetMediaResponse() {
	}

	/**
	 * Returns true when the JSON is readable, even for a reply whose "ok" is false; null or empty
	 * input and a JSONException give false.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdGetMediaInfo = new WebHdGetMediaInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				mWebHdGetMediaInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdGetMediaInfo.getResult()) {
					mWebHdGetMediaInfo.setMessage(jObject.optString(MESSAGE_TAG));
				} else {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					if (rspObject != null) {
						// total is kept as text, and optString gives an empty string when it is
						// missing.
						mWebHdGetMediaInfo.setTotal(rspObject.optString(TOTAL_TAG));
						JSONArray mediaListArray = rspObject.optJSONArray(VLOGS_TAG);
						
						if (mediaListArray != null) {
							for (int i = 0; i < mediaListArray.length(); i++) {
								// getJSONObject throws for a non-object element, which ends the
								// parse with false after earlier entries were already added.
								JSONObject media = mediaListArray.getJSONObject(i);
								// Each map holds all eight keys, with an empty string for any
								// field the entry lacks.
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put(VLOG_ID_TAG, media.optString(VLOG_ID_TAG));
								hm.put(TITLE_TAG, media.optString(TITLE_TAG));
								hm.put(DESCRIPTION_TAG, media.optString(DESCRIPTION_TAG));
								hm.put(VIDEO_URL_TAG, media.optString(VIDEO_URL_TAG));
								hm.put(PUB_TIME_TAG, media.optString(PUB_TIME_TAG));
								hm.put(DURATION_TAG, media.optString(DURATION_TAG));
								hm.put(THUMB_TAG,media.optString(THUMB_TAG));
								hm.put(KEY_TAG,media.optString(KEY_TAG));
								mWebHdGetMediaInfo.setMediaInfoToList(hm);
							}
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

	public WebHdGetMediaInfo getWebHdGetMediaInfo() {
		return mWebHdGetMediaInfo;
	}
}
