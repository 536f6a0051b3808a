package com.galvonex.tl334.cloudbox.data;

/**
 * The account level; getCloudBox() is "0" when the account may not use the cloud box.
 */
public class WebHdGetLevelInfo extends WebHdResultInfo {

	private String mCloudBox;

	public String getCloudBox() {
		return mCloudBox;
	}

	public void setCloudBox(String cloudBox) {
		mCloudBox = cloudBox;
	}
}
