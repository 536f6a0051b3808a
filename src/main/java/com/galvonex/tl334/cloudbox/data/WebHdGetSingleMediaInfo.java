package com.galvonex.tl334.cloudbox.data;

import java.util.ArrayList;

/**
 * The media entries of one cloud file, ready for the player.
 */
public class WebHdGetSingleMediaInfo extends WebHdResultInfo {

	private ArrayList<MediaInfo> mInfo = new ArrayList<MediaInfo>();

	public ArrayList<MediaInfo> getInfo() {
		return mInfo;
	}
}
