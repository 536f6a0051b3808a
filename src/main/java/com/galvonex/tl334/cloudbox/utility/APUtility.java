package com.galvonex.tl334.cloudbox.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers: the running state kept in the PREFERENCE_NAME file (login, OAuth tokens, list
 * and gallery choices), the user settings of the settings screen (default preferences), local
 * folders, formats, files and bitmaps.
 */
public class APUtility {

	private static final String TAG = APUtility.class.getSimpleName();

	public static boolean cloudBoxEditMode = false;

	// keys of the settings screen (res/xml/preferences.xml), kept in the default preferences
	private static final String SETTING_USED_ROAMING = "used_roaming_preference";
	private static final String SETTING_SYSTEM_PLAYER = "system_player_preference";
	private static final String SETTING_HD_STREAMING = "hd_streaming_preference";
	private static final String SETTING_LOCAL_ROOT = "local_root_preference";
	private static final String SETTING_DOWNLOAD_ROOT = "download_root_preference";
	private static final String SETTING_FILE_STATUS_ICON = "file_status_icon_preference";
	private static final String SETTING_CAMERA_UPLOAD = "camera_upload_preference";
	private static final String SETTING_CAMERA_UPLOAD_TYPE = "camera_upload_type_preference";

	// running state keys that utility/Constants does not hold
	private static final String PREFERENCE_SORT_TYPE = "sort_type";
	private static final String PREFERENCE_LOGIN_REMEMBER = "login_remember_key";
	private static final String PREFERENCE_SHOWCASE_CAST = "showcase_cast_key";
	private static final String PREFERENCE_UNIVERSAL_USER_ID = "universal_user_id_key";
	private static final String PREFERENCE_UNIVERSAL_USER_PASSWD = "universal_user_passwd_key";

	// folders under the download root
	private static final String APP_FOLDER = "/CloudBox";
	private static final String DOWNLOAD_FOLDER = "/Download";
	private static final String THUMBNAIL_FOLDER = "/.thumbnail";

	private static final String THUMB_URL = "https://api.jalvemex.net/thumb/";

	// An expiry below one year in ms is a span from now (expires_in); a larger one is a clock time.
	private static final long RELATIVE_EXPIRY_LIMIT = 365L * 24 * 60 * 60 * 1000;

	private static SharedPreferences running(Context context) {
		return context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	private static SharedPreferences settings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void putString(Context context, String key, String value) {
		if (value == null) {
			running(context).edit().remove(key).commit();
		} else {
			running(context).edit().putString(key, value).commit();
		}
	}

	/* ---- OAuth and login state ---- */

	/**
	 * The callers pass the expiry as expires_in x 1000, a span from now. It is stored as the clock
	 * time it ends, since the readers compare it with System.currentTimeMillis(). 0 (logout) stays 0.
	 */
	public static void setOAuthPreferences(Context context, String code, String refreshToken, String accessToken, long expireIn) {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "setOAuthPreferences()");
		long expireTime = expireIn;
		if (expireIn > 0 && expireIn < RELATIVE_EXPIRY_LIMIT) {
			expireTime = System.currentTimeMillis() + expireIn;
		}
		putString(context, Constants.PREFERENCE_OAUTH_CODE, code);
		putString(context, Constants.PREFERENCE_OAUTH_REFRESH_TOKEN, refreshToken);
		putString(context, Constants.PREFERENCE_OAUTH_ACCESS_TOKEN, accessToken);
		running(context).edit().putLong(Constants.PREFERENCE_OAUTH_EXPIRE_IN, expireTime).commit();
	}

	public static String getPreferenceOAuthCode(Context context) {
		return running(context).getString(Constants.PREFERENCE_OAUTH_CODE, null);
	}

	public static String getPreferenceOAuthAccessToken(Context context) {
		return running(context).getString(Constants.PREFERENCE_OAUTH_ACCESS_TOKEN, null);
	}

	public static long getPreferenceOAuthExpireIn(Context context) {
		return running(context).getLong(Constants.PREFERENCE_OAUTH_EXPIRE_IN, 0);
	}

	/** The next request exchanges the code for a new access token. */
	public static void setPreferenceOAuthExpired(Context context) {
		running(context).edit().putLong(Constants.PREFERENCE_OAUTH_EXPIRE_IN, 0).commit();
	}

	public static void setPreferenceAuthSN(Context context, String sn) {
		putString(context, Constants.PREFERENCE_AUTH_SN, sn);
	}

	public static String getPreferenceAuthSN(Context context) {
		return running(context).getString(Constants.PREFERENCE_AUTH_SN, null);
	}

	public static void setPreferenceUid(Context context, String uid) {
		putString(context, Constants.PREFERENCE_UID, uid);
	}

	public static void setUniqIdPreferences(Context context, String uniqId) {
		putString(context, Constants.PREFERENCE_UNIQ_ID, uniqId);
	}

	public static String getPreferenceUniqueId(Context context) {
		return running(context).getString(Constants.PREFERENCE_UNIQ_ID, null);
	}

	public static void setPreferenceLoginRemember(Context context, boolean remember) {
		running(context).edit().putBoolean(PREFERENCE_LOGIN_REMEMBER, remember).commit();
	}

	public static boolean getPreferenceLoginRemember(Context context) {
		return running(context).getBoolean(PREFERENCE_LOGIN_REMEMBER, false);
	}

	public static void setPreferenceLoginUserId(Context context, String userId) {
		putString(context, Constants.PREFERENCE_LOGIN_USER_ID, userId);
	}

	public static String getPreferenceLoginUserId(Context context) {
		return running(context).getString(Constants.PREFERENCE_LOGIN_USER_ID, null);
	}

	/** The password is kept encrypted. */
	public static void setPreferenceLoginUserPasswd(Context context, String passwd) {
		putString(context, Constants.PREFERENCE_LOGIN_USER_PASSWD, passwd == null ? null : new TripleDesEncrypter().encrypt(passwd));
	}

	public static String getPreferenceLoginUserPasswd(Context context) {
		String passwd = running(context).getString(Constants.PREFERENCE_LOGIN_USER_PASSWD, null);
		return passwd == null ? null : new TripleDesEncrypter().decrypt(passwd);
	}

	/** Keeps the account of the last login, encrypted, apart from the remember-me fields. */
	public static void setUniversalLoginInformation(Context context, String userId, String passwd) {
		TripleDesEncrypter encrypter = new TripleDesEncrypter();
		putString(context, PREFERENCE_UNIVERSAL_USER_ID, userId == null ? null : encrypter.encrypt(userId));
		putString(context, PREFERENCE_UNIVERSAL_USER_PASSWD, passwd == null ? null : encrypter.encrypt(passwd));
	}

	/* ---- other running state ---- */

	public static void setPreferenceLastQuota(Context context, String quota) {
		putString(context, Constants.PREFERENCE_LAST_QUOTA, quota);
	}

	public static String getPreferenceLastQuota(Context context) {
		return running(context).getString(Constants.PREFERENCE_LAST_QUOTA, null);
	}

	public static void setPreferenceLastNowKey(Context context, String key) {
		putString(context, Constants.PREFERENCE_LAST_NOW_KEY, key);
	}

	/** The full post address; the settings screen edits only the part between '.' and '@'. */
	public static void setPreferenceMailAddress(Context context, String address) {
		putString(context, Constants.PREFERENCE_POST_MAIL_ADDRESS, address);
	}

	public static String getPreferencePostMailAddress(Context context) {
		return running(context).getString(Constants.PREFERENCE_POST_MAIL_ADDRESS, null);
	}

	public static void setPreferenceSortType(Context context, int sortType) {
		running(context).edit().putInt(PREFERENCE_SORT_TYPE, sortType).commit();
	}

	/** 0: by time, 1: by name, 2: by type (R.array.select_sorting_items). */
	public static int getPreferenceSortType(Context context) {
		return running(context).getInt(PREFERENCE_SORT_TYPE, 0);
	}

	public static void setPreferenceGalleryTab(Context context, int tab) {
		running(context).edit().putInt(Constants.PREFERENCE_GALLERY_TAB, tab).commit();
	}

	/** Constants.IMAGE_TAB, MEDIA_TAB or MUSIC_TAB: the gallery shown last. */
	public static int getPreferenceGalleryTab(Context context) {
		return running(context).getInt(Constants.PREFERENCE_GALLERY_TAB, 0);
	}

	public static void setPreferenceMediaPlayType(Context context, int playType) {
		running(context).edit().putInt(Constants.PREFERENCE_MEDIA_PLAY_TYPE, playType).commit();
	}

	public static int getPreferenceMediaPlayType(Context context) {
		return running(context).getInt(Constants.PREFERENCE_MEDIA_PLAY_TYPE, 0);
	}

	public static void setPreferenceMediaPermission(Context context, int permission) {
		running(context).edit().putInt(Constants.PREFERENCE_MEDIA_PERMISSION, permission).commit();
	}

	public static int getPreferenceMediaPermission(Context context) {
		return running(context).getInt(Constants.PREFERENCE_MEDIA_PERMISSION, 0);
	}

	/** Returns whether the cast tutorial was shown before, and records it as shown. */
	public static boolean showCaseCastView(Context context) {
		boolean shown = running(context).getBoolean(PREFERENCE_SHOWCASE_CAST, false);
		if (!shown) {
			running(context).edit().putBoolean(PREFERENCE_SHOWCASE_CAST, true).commit();
		}
		return shown;
	}

	/* ---- user settings ---- */

	public static boolean isRoamingUpdate(Context context) {
		return settings(context).getBoolean(SETTING_USED_ROAMING, false);
	}

	public static boolean systemPlayergUpdate(Context context) {
		return settings(context).getBoolean(SETTING_SYSTEM_PLAYER, false);
	}

	public static boolean hdStreamingUpdate(Context context) {
		return settings(context).getBoolean(SETTING_HD_STREAMING, false);
	}

	public static boolean showFileStatusIcon(Context context) {
		return settings(context).getBoolean(SETTING_FILE_STATUS_ICON, true);
	}

	public static boolean getPreferenceCameraUpload(Context context) {
		return settings(context).getBoolean(SETTING_CAMERA_UPLOAD, false);
	}

	/** "all" also uploads videos; anything else only photos. */
	public static String getPreferenceCameraUploadType(Context context) {
		return settings(context).getString(SETTING_CAMERA_UPLOAD_TYPE, "photo");
	}

	public static String getPreferenceLocalRoot(Context context) {
		return settings(context).getString(SETTING_LOCAL_ROOT, com.galvonex.tl334.cloudbox.Constants.LOCAL_INTERNAL_STORAGE);
	}

	public static String getPreferenceDownloadRoot(Context context) {
		return settings(context).getString(SETTING_DOWNLOAD_ROOT, com.galvonex.tl334.cloudbox.Constants.LOCAL_INTERNAL_STORAGE);
	}

	/* ---- local folders, no trailing "/" ---- */

	/** Everything the app keeps on the download root: captures, downloads and thumbnails. */
	public static String getPreferenceCacheFolder(Context context) {
		return getPreferenceDownloadRoot(context) + APP_FOLDER;
	}

	/** Downloaded copies, at the cloud path of each file. */
	public static String getPreferenceDownloadFolder(Context context) {
		return getPreferenceCacheFolder(context) + DOWNLOAD_FOLDER;
	}

	public static String getPreferenceThumbnailFolder(Context context) {
		return getPreferenceCacheFolder(context) + THUMBNAIL_FOLDER;
	}

	/* ---- formats ---- */

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getDefaultDateFormat(long time) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(time));
	}

	public static String getDefaultPhotoFormat(long time) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(time));
	}

	public static String getByteUnitString(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.2f %s", value, units[unit]);
	}

	/** A null value is sent as the text "null", as the api_sig of the same value is made. */
	public static String toUrlEncode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/** Thumbnail of a cloud image: https://api.jalvemex.net/thumb/<fileKey>?sn=..&v=..&parent=.. */
	public static String getThumbUrl(String sn, String version, String fileKey, String parentKey) {
		return THUMB_URL + toUrlEncode(fileKey) + "?sn=" + toUrlEncode(sn) + "&v=" + toUrlEncode(version)
				+ "&parent=" + toUrlEncode(parentKey);
	}

	/** A name may not hold any of \ / : * ? " < > |. */
	public static boolean regularFileNameFormat(String name) {
		return name != null && !name.matches(".*[\\\\/:*?\"<>|].*");
	}

	/** The part of the post address the user may choose. */
	public static boolean matchPostEmailAddress(String name) {
		return name != null && name.matches("[A-Za-z0-9._-]{1,64}");
	}

	/* ---- files ---- */

	public static boolean mkdir(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static long getAvailabeExternalStorageSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	public static void setFileOrDirModifyTime(File file, long time) {
		file.setLastModified(time);
	}

	/** True when nothing of it is left. */
	public static boolean deleteFileOrDir(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDir(child);
			}
		}
		file.delete();
		return !file.exists();
	}

	public static long getCacheSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : children) {
			size += getCacheSize(child);
		}
		return size;
	}

	/** The file path behind a content:// Uri, or null. */
	public static String translateUriToFilePath(Context context, Uri uri) {
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (RuntimeException e) {
			if (Constants.LOG_ERROR)
				APLog.e(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/* ---- bitmaps ---- */

	/** Writes the bitmap as JPEG to folder/fileName. */
	public static boolean saveCaptureImage(String folder, String fileName, Bitmap bitmap) {
		if (!mkdir(folder)) {
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(folder, fileName));
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			if (Constants.LOG_ERROR)
				APLog.e(TAG, e.toString());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The icon with the mark drawn over its lower right corner. */
	public static Bitmap addMarkBitmap(Bitmap icon, Bitmap mark) {
		if (icon == null || mark == null) {
			return icon == null ? mark : icon;
		}
		Bitmap target = icon.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(target);
		canvas.drawBitmap(mark, target.getWidth() - mark.getWidth(), target.getHeight() - mark.getHeight(), null);
		return target;
	}

	/**
	 * The smallest power of two that brings the picture within maxNumOfPixels pixels and its
	 * shorter side within minSideLength; a limit of 0 or less is left out.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		long width = options.outWidth;
		long height = options.outHeight;
		int sampleSize = 1;
		while ((maxNumOfPixels > 0 && (width / sampleSize) * (height / sampleSize) > maxNumOfPixels)
				|| (minSideLength > 0 && Math.min(width, height) / sampleSize > minSideLength)) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
