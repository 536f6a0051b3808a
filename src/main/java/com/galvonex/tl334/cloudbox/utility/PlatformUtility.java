/*
 * Answers connectivity and display questions for any caller holding an Android Context, keeping no
 * state between calls. Each method looks up the system service it needs on every call, and each
 * log call runs only when the matching Constants flag is true. The three network checks return
 * false when the ConnectivityManager lookup yields null, so false can mean either no connection or
 * no service. The display-width method makes no such null check.
 */
package com.galvonex.tl334.cloudbox.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

/**
 * Utility functions for various platform-specific tests
 */
public class PlatformUtility {
	
	/**
	 * Log tag for every message here, the simple class name "PlatformUtility".
	 */
	private static final String TAG = PlatformUtility.class.getSimpleName();
	
	/**
	 * Returns true if data network connection is available
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "isNetworkAvailable()");
		ConnectivityManager conn =
			(ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			if (Constants.LOG_WARN)
				APLog.w(TAG, "couldn't get connectivity manager");
			return false;
		}
		
		// getAllNetworkInfo lists every network the device knows, not just the active one, so any
		// connected entry counts.
		NetworkInfo[] info = conn.getAllNetworkInfo();
		if (info != null) {
			// The first entry in CONNECTED state ends the loop with true, even if it is not the
			// default route; a null array falls through to false.
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					if (Constants.LOG_VERBOSE)
						APLog.v(TAG, "network is available");
					return true;
				}
			}
		}

		if (Constants.LOG_VERBOSE)
			APLog.v(TAG, "network is not available");
		return false;
	}
	
	/**
	 * Returns true if mobile network is roaming
	 */
	public static boolean isNetworkRoaming(Context context) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "isNetworkRoaming()");
		ConnectivityManager conn =
			(ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			if (Constants.LOG_WARN)
				APLog.w(TAG, "couldn't get connectivity manager");
			return false;
		}
		
		// Only the active network is examined, so a device on Wi-Fi reports false even while its
		// cellular radio is roaming.
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			TelephonyManager tman =
					(TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tman.isNetworkRoaming()) {
				if (Constants.LOG_VERBOSE)
					APLog.v(TAG, "network is roaming");
				return true;
			}
			else {
				if (Constants.LOG_VERBOSE)
					APLog.v(TAG, "network is not roaming");
				return false;
			}
		}
		else {
			if (Constants.LOG_VERBOSE)
				APLog.v(TAG, "not using mobile network");
			return false;
		}
	}
	
	
	/**
	 * Returns true if Wifi connection is established
	 */
	public static boolean isWifiConnected(Context context) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "isWifiConnected()");
		ConnectivityManager conn =
			(ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			if (Constants.LOG_WARN)
				APLog.w(TAG, "couldn't get connectivity manager");
			return false;
		}

		NetworkInfo info[] = conn.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				// Wi-Fi is matched by its type name string; isConnected must also hold, because
				// getAllNetworkInfo lists Wi-Fi whether or not it is connected.
				if (info[i].getTypeName().equals("WIFI")) {
					if (info[i].isConnected()) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Returns the width of the whole display
	 */
	public static int getDisplayWidth(Context context) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "getDisplayWidth()");
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Pixel width of the default display; it follows the current rotation, so portrait and
		// landscape give different values.
		return display.getWidth();
	}
	
}
