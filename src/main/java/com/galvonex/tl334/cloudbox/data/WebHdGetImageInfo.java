package com.galvonex.tl334.cloudbox.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One page of the photo gallery, one map per photo.
 */
public class WebHdGetImageInfo {

	private boolean mResult;
	private String mMessage;
	private String mTotal;
	private ArrayList<HashMap<String, String>> mImageInfoList = new ArrayList<HashMap<String, String>>();

	public boolean getResult() {
		return mResult;
	}

	public void setResult(boolean result) {
		mResult = result;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getTotal() {
		return mTotal;
	}

	public void setTotal(String total) {
		mTotal = total;
	}

	public ArrayList<HashMap<String, String>> getImageInfoFromList() {
		return mImageInfoList;
	}

	/**
	 * Adds one map to the list.
	 */
	public void setImageInfoToList(HashMap<String, String> imageInfo) {
		mImageInfoList.add(imageInfo);
	}
}
