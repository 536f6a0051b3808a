package com.galvonex.tl334.cloudbox.host;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part: a device's networks carry their type name ("WIFI", "MOBILE"); Robolectric's have none. */
@Implements(NetworkInfo.class)
public class ShadowNamedNetworkInfo extends ShadowNetworkInfo {

	@RealObject
	private NetworkInfo info;

	@Implementation
	protected String getTypeName() {
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}
}
