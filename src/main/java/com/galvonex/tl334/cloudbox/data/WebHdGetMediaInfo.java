package com.galvonex.tl334.cloudbox.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One page of the video or music gallery, one map per entry.
 */
public class WebHdGetMediaInfo extends WebHdResultInfo {

	private String mTotal;
	private ArrayList<HashMap<String, String>> mMediaInfoList = new ArrayList<HashMap<String, String>>();

	public String getTotal() {
		return mTotal;
	}

	public void setTotal(String total) {
		mTotal = total;
	}

	public ArrayList<HashMap<String, String>> getMediaInfoFromList() {
		return mMediaInfoList;
	}

	/**
	 * Adds one map to the list.
	 */
	public void setMediaInfoToList(HashMap<String, String> mediaInfo) {
		mMediaInfoList.add(mediaInfo);
	}
}
