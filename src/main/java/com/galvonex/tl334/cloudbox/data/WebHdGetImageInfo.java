package com.galvonex.tl334.cloudbox.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One page of the photo gallery, one map per photo: the same fields as a video or music page.
 */
public class WebHdGetImageInfo extends WebHdGetMediaInfo {

	public ArrayList<HashMap<String, String>> getImageInfoFromList() {
		return getMediaInfoFromList();
	}
}
