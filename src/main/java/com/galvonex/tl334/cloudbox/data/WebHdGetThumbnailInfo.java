package com.galvonex.tl334.cloudbox.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Thumbnail URLs, one single-entry map (file key to URL) per file.
 */
public class WebHdGetThumbnailInfo extends WebHdResultInfo {

	private ArrayList<HashMap<String, String>> mThumbnailInfoList = new ArrayList<HashMap<String, String>>();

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
