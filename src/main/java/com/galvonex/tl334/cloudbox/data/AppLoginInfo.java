package com.galvonex.tl334.cloudbox.data;

/**
 * The app unique id given by the app.login call.
 */
public class AppLoginInfo {

	private String mAppUniqueId;

	public String getAppUniqueId() {
		return mAppUniqueId;
	}

	public void setAppUniqueId(String appUniqueId) {
		mAppUniqueId = appUniqueId;
	}
}
