/*
 * Builds on the gallery media parser. After super.parse succeeds, the result and message are
 * copied into a WebHdGetSingleMediaInfo, and each parent map becomes one MediaInfo in list order.
 * When the parent returns false, this returns false and the previous single-media info stays.
 */
package com.galvonex.tl334.cloudbox.update;

import com.galvonex.tl334.cloudbox.data.MediaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetMediaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetSingleMediaInfo;

import java.util.HashMap;

/**
 * The single-media reply has the gallery media shape; each entry becomes a MediaInfo.
 */
public class WebHdGetSingleMediaResponse extends WebHdGetMediaResponse {

	private WebHdGetSingleMediaInfo mWebHdGetSingleMediaInfo = null;

	public WebHdGetSingleMediaResponse() {
	}

	@Override
	public boolean parse(String json_result) {
		if (!super.parse(json_result)) {
			return false;
		}
		// Reads the parent's object filled by the super.parse call just above, so this line must
		// follow it.
		WebHdGetMediaInfo mediaInfo = getWebHdGetMediaInfo();
		mWebHdGetSingleMediaInfo = new WebHdGetSingleMediaInfo();
		mWebHdGetSingleMediaInfo.setResult(mediaInfo.getResult());
		mWebHdGetSingleMediaInfo.setMessage(mediaInfo.getMessage());
		for (HashMap<String, String> map : mediaInfo.getMediaInfoFromList()) {
			// map.get gives null for a key the map lacks, and that MediaInfo argument is then
			// null.
			mWebHdGetSingleMediaInfo.getInfo().add(new MediaInfo(map.get("vlog_id"), map.get("title"),
					map.get("description"), map.get("video_url"), map.get("pub_time"), map.get("duration"),
					map.get("thumb"), map.get("key")));
		}
		return true;
	}

	public WebHdGetSingleMediaInfo getWebHdSingleMediaInfo() {
		return mWebHdGetSingleMediaInfo;
	}
}
