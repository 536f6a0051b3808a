package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.WebHdGetListInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetPrintCodeListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the print code list like a folder list, then groups the file rows by kiosk type in the
 * order the types first appear. Each group starts with a header row whose key and name are
 * "<kiosk_type>_print_code_label_head", which the list view shows as a label.
 */
public class WebHdGetPrintCodeListResponse extends WebHdGetListResponse {

	private static final String RESPONSE_TAG = "rsp";
	private static final String FILE_TAG = "file";
	private static final String KIOSK_TYPE_TAG = "kiosk_type";
	private static final String KEY_TAG = "key";
	private static final String NAME_TAG = "name";
	private static final String LABEL_HEAD = "_print_code_label_head";

	private WebHdGetPrintCodeListInfo mWebHdGetPrintCodeListInfo = null;

	public WebHdGetPrintCodeListResponse() {
	}

	@Override
	public boolean parse(String json_result) {
		if (!super.parse(json_result)) {
			return false;
		}
		WebHdGetListInfo listInfo = super.getWebHdGetListInfo();
		mWebHdGetPrintCodeListInfo = new WebHdGetPrintCodeListInfo();
		mWebHdGetPrintCodeListInfo.setResult(listInfo.getResult());
		mWebHdGetPrintCodeListInfo.setMessage(listInfo.getMessage());
		mWebHdGetPrintCodeListInfo.setParent(listInfo.getParent());
		mWebHdGetPrintCodeListInfo.setRoot(listInfo.getRoot());
		mWebHdGetPrintCodeListInfo.setCacheId(listInfo.getCacheId());
		mWebHdGetPrintCodeListInfo.setCacheStatus(listInfo.getCacheStatus());
		for (HashMap<String, String> dir : listInfo.getDirInfoToList()) {
			mWebHdGetPrintCodeListInfo.setDirInfoToList(dir);
		}

		ArrayList<HashMap<String, String>> files = listInfo.getFileInfoToList();
		if (files.isEmpty()) {
			return true;
		}
		// The list parser keeps no kiosk type, so it is read again from the same rows.
		JSONArray fileListArray = null;
		try {
			fileListArray = new JSONObject(json_result).getJSONObject(RESPONSE_TAG).getJSONArray(FILE_TAG);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		LinkedHashMap<String, ArrayList<HashMap<String, String>>> groups = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
		for (int i = 0; i < files.size(); i++) {
			String kioskType = fileListArray.optJSONObject(i).optString(KIOSK_TYPE_TAG);
			if (!groups.containsKey(kioskType)) {
				groups.put(kioskType, new ArrayList<HashMap<String, String>>());
			}
			groups.get(kioskType).add(files.get(i));
		}
		for (String kioskType : groups.keySet()) {
			HashMap<String, String> head = new HashMap<String, String>();
			head.put(KEY_TAG, kioskType + LABEL_HEAD);
			head.put(NAME_TAG, kioskType + LABEL_HEAD);
			mWebHdGetPrintCodeListInfo.setFileInfoToList(head);
			for (HashMap<String, String> file : groups.get(kioskType)) {
				mWebHdGetPrintCodeListInfo.setFileInfoToList(file);
			}
		}
		return true;
	}

	@Override
	public WebHdGetPrintCodeListInfo getWebHdGetListInfo() {
		return mWebHdGetPrintCodeListInfo;
	}
}
