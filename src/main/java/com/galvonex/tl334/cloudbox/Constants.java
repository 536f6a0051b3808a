package com.galvonex.tl334.cloudbox;

import android.os.Environment;

/**
 * App-wide switches, keys, placeholder folder keys, local paths and limits.
 */
public class Constants {

	// log
	public static final boolean LOG_VERBOSE = false;
	public static final boolean LOG_DEBUG = true;
	public static final boolean LOG_INFO = true;
	public static final boolean LOG_WARN = true;
	public static final boolean LOG_ERROR = true;

	// developer keys of the cloud API (api_key and the secret that signs api_sig)
	public static final String JALVEMEX_API_KEY = "cloudbox-android-key";
	public static final String JALVEMEX_SECRET_KEY = "cloudbox-android-secret";

	// account type of the member account manager
	public static final String CHT_MBR_ACCOUNT_TYPE = "com.jalvemex.member.account";

	// placeholder keys of the cloud lists; the server answers them with the real keys
	public static final String CLOUD_ROOT_PATH = "__root__";
	public static final String CLOUD_RECENT_PATH = "__recent__";
	public static final String CLOUD_FAVORITE_PATH = "__favorite__";
	public static final String CLOUD_PRINT_CODE_LIST = "__printcode__";
	public static final String CLOUD_ROOT_SHARE_TO_ME_PATH = "__sharetome__";

	public static final String ACTIVATE_WEB_SITE_URL = "https://my.jalvemex.net/service/account/activate.php";

	// local storage
	public static final String LOCAL_INTERNAL_STORAGE = Environment.getExternalStorageDirectory().getPath();
	public static final String LOCAL_EXTERNAL_STORAGE = "/mnt/extSdCard";
	public static final String LOCAL_ROOT_PATH = LOCAL_INTERNAL_STORAGE;

	// limits
	public static final int MOBILE_NETWORK_UPLOAD_LIMIT = 10;
	public static final int DEFAULT_GALLERY_SEARCH_LIMIT = 20;
	public static final int DEFAULT_THUMBNAIL_FETCH_LOWER = 5;
	public static final int DEFAULT_THUMBNAIL_FETCH_LIMIT = 10;

	// gallery tabs
	public static final int IMAGE_TAB = 0;
	public static final int MEDIA_TAB = 1;
	public static final int MUSIC_TAB = 2;
}
