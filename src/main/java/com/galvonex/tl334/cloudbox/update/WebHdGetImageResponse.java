/*
 * Parses an image listing reply. When "ok" is false, only the "msg" text is kept. Otherwise the
 * "total" of "rsp" is kept as text, and each entry of its "images" array becomes one string map,
 * added to the info in array order. Each map holds the keys THUMB_PIC, TITLE, PICTURE_URL and
 * FILEKEY, with "" for any field the entry lacks. The getter returns the info object built by the
 * last non-empty parse call.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetImageInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebHdGetImageResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String MESSAGE_TAG = "msg";
	private static final String TOTAL_TAG = "total";
	private static final String IMAGES_TAG = "images";
	private static final String THUMB_PIC_TAG = "THUMB_PIC";
	private static final String TITLE_TAG = "TITLE";
	private static final String PICTURE_URL_TAG = "PICTURE_URL";
	private static final String FILEKEY_TAG = "FILEKEY";

	private WebHdGetImageInfo mWebHdGetImageInfo = null;

	public WebHdGetImageResponse() {
	}

	/**
	 * Returns true whenever the text parses as JSON, whatever "ok" says. Null or empty input
	 * returns false and keeps the previous info object.
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdGetImageInfo = new WebHdGetImageInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				// A missing "ok" reads as false, so the reply is treated as a failure and only
				// "msg" is read.
				mWebHdGetImageInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdGetImageInfo.getResult()) {
					mWebHdGetImageInfo.setMessage(jObject.optString(MESSAGE_TAG));
				} else {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					if (rspObject != null) {
						// Total stays a string; it is "" when "total" is absent.
						mWebHdGetImageInfo.setTotal(rspObject.optString(TOTAL_TAG));
						JSONArray imageListArray = rspObject.optJSONArray(IMAGES_TAG);

						// Without an "images" array the info holds the total but no entries.
						if (imageListArray != null) {
							// getJSONObject(i) throws for an entry that is not an object. The
							// catch then ends the loop, the maps added before it stay in the info,
							// and parse returns false.
							for (int i = 0; i < imageListArray.length(); i++) {
								// One map per photo, keyed by the JSON field names.
								JSONObject image = imageListArray.getJSONObject(i);
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put(THUMB_PIC_TAG, image.optString(THUMB_PIC_TAG));
								hm.put(TITLE_TAG, image.optString(TITLE_TAG));
								hm.put(PICTURE_URL_TAG, image.optString(PICTURE_URL_TAG));
								hm.put(FILEKEY_TAG, image.optString(FILEKEY_TAG));
								mWebHdGetImageInfo.setMediaInfoToList(hm);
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

	public WebHdGetImageInfo getWebHdGetImageInfo() {
		return mWebHdGetImageInfo;
	}
}
