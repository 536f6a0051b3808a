/*
 * Turns the JSON text of a listing reply into a WebHdGetListInfo. parse builds a fresh info object
 * and copies the top-level "ok" flag into it. On success it reads the fields of the "rsp" object
 * and turns each entry of its "dir" and "file" arrays into a string map appended to the info.
 * getWebHdGetListInfo then hands out whatever the latest parse built, so callers must call parse
 * first and check its return value.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetListInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebHdGetListResponse {

	private static final String RESULT_TAG = "ok";
	private static final String RESPONSE_TAG = "rsp";
	private static final String MESSAGE_TAG = "msg";
	private static final String AMA_TAG = "ama";
	private static final String DIR_TAG = "dir";
	private static final String FILE_TAG = "file";
	private static final String ROOT_TAG = "root";
	private static final String CACHE_ID_TAG = "cache_id";
	private static final String CACHE_STATUS_TAG = "cache_status";
	/**
	 * The dir and file key groups hold the same strings, so both kinds of entry maps are read back
	 * with the same keys, such as "name" or "path".
	 */
	private static final String DIR_KEY_TAG = "key";
	private static final String DIR_SN_TAG = "sn";
	private static final String DIR_PARENT_TAG = "parent";
	private static final String DIR_PATH_TAG = "path";
	private static final String DIR_NAME_TAG = "name";
	private static final String DIR_VERSION_TAG = "version";
	private static final String DIR_LAST_CLIENT_TAG = "last_client";
	private static final String DIR_MTIME_TAG = "mtime";
	private static final String FILE_KEY_TAG = "key";
	private static final String FILE_SN_TAG = "sn";
	private static final String FILE_PARENT_TAG = "parent";
	private static final String FILE_PATH_TAG = "path";
	private static final String FILE_NAME_TAG = "name";
	private static final String FILE_VERSION_TAG = "version";
	private static final String FILE_SIZE_TAG = "size";
	private static final String FILE_LAST_CLIENT_TAG = "last_client";
	private static final String FILE_MTIME_TAG = "mtime";
	private static final String FILE_THUMBNAIL_TAG = "thumbnail";
	/**
	 * These three keys are copied into both the dir maps and the file maps.
	 */
	private static final String SHARE_LINK = "share_link" ;
	private static final String TARGET_ID = "target_id" ;
	private static final String OWNER = "owner" ;

	/**
	 * Null until parse gets non-empty input; each such call replaces it, while null or empty input
	 * leaves the earlier object in place.
	 */
	private WebHdGetListInfo mWebHdGetListInfo = null;

	public WebHdGetListResponse() {
	}

	/**
	 * Returns true once the text parses as JSON, whatever the "ok" flag says. It returns false for
	 * null or empty input or on a JSONException; after an exception the stored info may hold only
	 * the fields read before the error. For example, {"ok":false,"msg":"denied"} returns true,
	 * with result false and message "denied".
	 */
	public boolean parse(String json_result) {
		boolean result = false;

		if (json_result != null && json_result.length() > 0) {
			mWebHdGetListInfo = new WebHdGetListInfo();
			try {
				JSONObject jObject = new JSONObject(json_result);
				// optBoolean yields false when "ok" is absent or not a boolean, so such replies
				// take the failure branch.
				mWebHdGetListInfo.setResult(jObject.optBoolean(RESULT_TAG));
				if (!mWebHdGetListInfo.getResult()) {
					mWebHdGetListInfo.setMessage(jObject.optString(MESSAGE_TAG));
				} else {
					JSONObject rspObject = jObject.optJSONObject(RESPONSE_TAG);
					// A successful reply without "rsp" still counts as parsed and leaves the root,
					// cache and list fields unset.
					if (rspObject != null) {
						mWebHdGetListInfo.setParent(rspObject.optString(AMA_TAG));
						JSONArray dirListArray = rspObject.optJSONArray(DIR_TAG);
						JSONArray fileListArray = rspObject.optJSONArray(FILE_TAG);
						mWebHdGetListInfo.setRoot(rspObject.optString(ROOT_TAG));
						mWebHdGetListInfo.setCacheId(rspObject.optString(CACHE_ID_TAG));
						// optInt gives 0 when cache_status is missing.
						mWebHdGetListInfo.setCacheStatus(rspObject.optInt(CACHE_STATUS_TAG));

						if (dirListArray != null) {
							for (int i = 0; i < dirListArray.length(); i++) {
								// getJSONObject throws JSONException for a non-object entry, which
								// ends the loop and makes parse return false after earlier entries
								// were already added.
								JSONObject dir = dirListArray.getJSONObject(i);
								// optString puts an empty string for any field the entry lacks, so
								// every dir map carries all eleven keys.
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put(DIR_KEY_TAG, dir.optString(DIR_KEY_TAG));
								hm.put(DIR_SN_TAG, dir.optString(DIR_SN_TAG));
								hm.put(DIR_PARENT_TAG, dir.optString(DIR_PARENT_TAG));
								hm.put(DIR_PATH_TAG, dir.optString(DIR_PATH_TAG));
								hm.put(DIR_NAME_TAG, dir.optString(DIR_NAME_TAG));
								hm.put(DIR_VERSION_TAG, dir.optString(DIR_VERSION_TAG));
								hm.put(DIR_LAST_CLIENT_TAG, dir.optString(DIR_LAST_CLIENT_TAG));
								hm.put(DIR_MTIME_TAG, dir.optString(DIR_MTIME_TAG));
                                hm.put(SHARE_LINK,dir.optString(SHARE_LINK));
                                hm.put(TARGET_ID,dir.optString(TARGET_ID));
                                hm.put(OWNER,dir.optString(OWNER));
								mWebHdGetListInfo.setDirInfoToList(hm);
							}
						}

						if (fileListArray != null) {
							for (int i = 0; i < fileListArray.length(); i++) {
								JSONObject file = fileListArray.optJSONObject(i);
								// File maps add "size" to the dir fields, giving twelve keys, each
								// an empty string when absent.
								HashMap<String, String> hm = new HashMap<String, String>();
								hm.put(FILE_KEY_TAG, file.optString(FILE_KEY_TAG));
								hm.put(FILE_SN_TAG, file.optString(FILE_SN_TAG));
								hm.put(FILE_PARENT_TAG, file.optString(FILE_PARENT_TAG));
								hm.put(FILE_PATH_TAG, file.optString(FILE_PATH_TAG));
								hm.put(FILE_NAME_TAG, file.optString(FILE_NAME_TAG));
								hm.put(FILE_VERSION_TAG, file.optString(FILE_VERSION_TAG));
								hm.put(FILE_SIZE_TAG, file.optString(FILE_SIZE_TAG));
								hm.put(FILE_LAST_CLIENT_TAG, file.optString(FILE_LAST_CLIENT_TAG));
								hm.put(FILE_MTIME_TAG, file.optString(FILE_MTIME_TAG));
                                hm.put(SHARE_LINK,file.optString(SHARE_LINK));
                                hm.put(TARGET_ID,file.optString(TARGET_ID));
                                hm.put(OWNER,file.optString(OWNER));
								mWebHdGetListInfo.setFileInfoToList(hm);
							}
						}
					}
				}
				// This line is reached after the failure branch and after a full read alike, so
				// the flag reports only that the JSON was readable.
				result = true;
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
		}
        
		return result;
	}

	/**
	 * Returns null before any parse call with non-empty input.
	 */
	public WebHdGetListInfo getWebHdGetListInfo() {
		return mWebHdGetListInfo;
	}
}
