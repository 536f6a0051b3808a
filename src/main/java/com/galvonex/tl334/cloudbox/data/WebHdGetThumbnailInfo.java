package com.galvonex.tl334.cloudbox.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Thumbnail URLs, one single-entry map (file key to URL) per file.
 */
public class WebHdGetThumbnailInfo {

	private boolean mResult;
	private ArrayList<HashMap<String, String>> mThumbnailInfoList = new ArrayList<HashMap<String, String>>();

	public boolean getResult() {
		return mResult;
	}

	public void setResult(boolean result) {
		mResult = result;
	}

	public ArrayList<HashMap<String, String>> getThumbnailInfoFromList() {
		return mThumbnailInfoList;
	}

	/**
	 * Adds one map to the list.
	 */
	public void setThumbnailInfoToList(HashMap<String, String> thumbnailInfo) {
		mThumbnailInfoList.add(thumbnailInfo);
	}
}
