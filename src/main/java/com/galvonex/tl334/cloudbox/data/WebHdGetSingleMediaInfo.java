package com.galvonex.tl334.cloudbox.data;

import java.util.ArrayList;

/**
 * The media entries of one cloud file, ready for the player.
 */
public class WebHdGetSingleMediaInfo {

	private boolean mResult;
	private String mMessage;
	private ArrayList<MediaInfo> mInfo = new ArrayList<MediaInfo>();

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

	public ArrayList<MediaInfo> getInfo() {
		return mInfo;
	}
}
