/*
 * Caches cloud folder listings in a content provider under Cloud.CONTENT_URI and reads them back,
 * addressing rows by paths such as cloudbox/key/<key>, cloudbox/parent/<key> and cloudbox/type/2,
 * plus gallery/image and gallery/media rows that each hold one stored response string.
 * getDBCloudListByParentKey turns stored rows into ListInfo display items, adding a date and size
 * summary, an icon resource and a cache flag found by comparing each row with the file in the
 * download folder. updateDBCloudList writes a fetched listing back, upserting every row through
 * updateDBData and deleting stored children that are no longer listed. Rename, removal and cleanup
 * all delete rows through removeDBCloudList, and collationDBCloudList drops rows whose parent row
 * is gone. Every method is static, so the provider is the only shared state.
 */
package com.galvonex.tl334.cloudbox.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.data.Cloud;
import com.galvonex.tl334.cloudbox.data.ListExInfo;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;

import java.io.File;
import java.util.ArrayList;

public class CloudDBUtility {

	/**
	 * Returns null for a null or empty key, when the root lookup query returns null, when the key
	 * still equals the root path after that lookup, or when the query for the folder's own row
	 * returns null; otherwise returns the folder's children together with its root key and its own
	 * parent.
	 */
	public static ListExInfo getDBCloudListByParentKey(Context context, String parent_key) {
		ListExInfo cloudExList = null;
		if ((parent_key != null) && (parent_key.length() > 0)) {
			cloudExList = new ListExInfo();
			Uri listUri;
			Cursor cursor;

			// root: resolve the actual root key
			if (parent_key.equals(com.galvonex.tl334.cloudbox.Constants.CLOUD_ROOT_PATH)) {
				// When the root path is requested, the real root key is taken from the root_key
				// column of the first cloudbox row; if the table is empty, parent_key stays the
				// root path and the next check returns null.
				listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox");
				cursor = context.getContentResolver().query(listUri, null, null, null, null);
				if (cursor == null) {
					return null;
				}
				if (cursor.moveToFirst()) {
					parent_key = cursor.getString(cursor.getColumnIndex("root_key"));
				}
				cursor.close();
			}

			// get list
			if (parent_key.equals(com.galvonex.tl334.cloudbox.Constants.CLOUD_ROOT_PATH)) {
				cloudExList = null;
			} else {
				// read parent key for the parent content key
				String root_key = "";
				String ama_key = "";

				// read parent key
				listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/key/" + parent_key);
				cursor = context.getContentResolver().query(listUri, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						root_key = cursor.getString(cursor.getColumnIndex("root_key"));
						// The folder's own parent_key, which is the folder one level up; it is
						// handed back as the ama parent.
						ama_key = cursor.getString(cursor.getColumnIndex("parent_key"));
					}
					cursor.close();

					// collect list
					ArrayList<ListInfo> cloudList = new ArrayList<ListInfo>();
					listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/parent/" + parent_key);
					cursor = context.getContentResolver().query(listUri, null, null, null, null);
					if (cursor != null) {
						while(cursor.moveToNext()) {
							String key = cursor.getString(cursor.getColumnIndex("key"));
							String parent_path = cursor.getString(cursor.getColumnIndex("parent_path"));
							String name = cursor.getString(cursor.getColumnIndex("name"));
							long size = cursor.getLong(cursor.getColumnIndex("size"));
							long mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
							String extension = cursor.getString(cursor.getColumnIndex("extension"));
							// file_type is read as text and parsed, so a non-numeric value throws
							// NumberFormatException; only the value 2 is handled as a file, and
							// every other value is shown as a folder.
							int file_type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("file_type")));
							String version = cursor.getString(cursor.getColumnIndex("version"));
							
							// for list view arrangement
							String summary = APUtility.getDefaultDateFormat(mtime);
							int icon_rsc = R.drawable.ic_format_folder;
							int isCached = 0; // 0: no cache, 1: cached, -1: expired
							if (file_type == 2) {
								summary += " , ";
								summary += APUtility.getByteUnitString(size);
								icon_rsc = MimeTypeUtility.getFileExtensionResource(extension);
								// for setting file is cached
								if (APUtility.showFileStatusIcon(context)) {
									// The local copy path is download folder + parent_path + "/" +
									// name, e.g. "/sdcard/Box" + "/docs" + "/" + "a.pdf" gives
									// "/sdcard/Box/docs/a.pdf"; when showFileStatusIcon is false,
									// isCached stays 0.
									File localFile = new File(APUtility.getPreferenceDownloadFolder(context) + parent_path + "/" + name);
									if (localFile.exists()) {
										// A copy counts as cached only if its length equals the
										// stored size and it is not older than the stored mtime;
										// e.g. stored size 1024 with a 1000-byte local file gives
										// -1, while a missing file leaves 0.
										if ((localFile.length() == size) && (localFile.lastModified() >= mtime)) {
											isCached = 1;
										} else {
											isCached = -1;
										}
									}
								}
							} else {
								// Folder names are matched without regard to case, so "Camera
								// Uploads" also gets the camera icon.
								if (name.equalsIgnoreCase("camera uploads")) {
									icon_rsc = R.drawable.ic_format_folder_camera_uploads;
								}
							}
							// parent_key here is the resolved key, so children of the root carry
							// the real root key, not the root path constant.
							ListInfo listInfo = new ListInfo(key, parent_key, parent_path, name, size, mtime, extension, file_type, summary, icon_rsc, isCached, true, version);
							cloudList.add(listInfo);
						}
					}
					cursor.close();

					// assign
					cloudExList.setAmaParent(ama_key);
					cloudExList.setListInfos(cloudList);
					cloudExList.setRoot(root_key);
				} else {
					cloudExList = null;
				}
			}
		}
		return cloudExList;
	}

	/**
	 * Works in three steps: refresh the folder's own row with cache_id, upsert every child from
	 * cloudex, then delete any stored child of parent_key whose key is not in cloudex. Nothing is
	 * written if the query for the folder's own row returns null, and root_key must already be set
	 * on cloudex.
	 */
	public static void updateDBCloudList(Context context, String parent_key, ListExInfo cloudex, String cache_id) {
		if ((parent_key != null) && (parent_key.length() > 0) && (cloudex != null)) {
			String root_key = cloudex.getRoot();

			Uri listUri;
			Cursor cursor;

			// read parent key for update it self
			listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/key/" + parent_key);
			cursor = context.getContentResolver().query(listUri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The folder's own row is refreshed only if it already exists; a folder with
					// no row is not inserted here, only its children are.
					String parent = cursor.getString(cursor.getColumnIndex("parent_key"));
					String parent_path = cursor.getString(cursor.getColumnIndex("parent_path"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					long size = cursor.getLong(cursor.getColumnIndex("size"));
					long mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
					String extension = cursor.getString(cursor.getColumnIndex("extension"));
					// Unlike the readers, this reads file_type with getInt instead of parsing a
					// string.
					int file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
					String version = cursor.getString(cursor.getColumnIndex("version"));
					APLog.e("file name insert to db", name);
					updateDBData(context, parent_key, parent, parent_path, name, size, mtime, extension, file_type, cache_id, root_key, version);
				}
				cursor.close();

				// update list data
				ArrayList<ListInfo> cloudList = cloudex.getListInfos();
				// Children are written with a null cache_id, which clears any id they held, so
				// needUpdateDBList returns true for each child until that child is refreshed with
				// its own id.
				for (ListInfo element : cloudList) {
					updateDBData(context, element.getFileKey(), element.getParentKey(), element.getParentPath(), element.getFileName(), element.getFileSize(),
							element.getFileMTime(), element.getFileExtension(), element.getFileType(), null, root_key, element.getFileVersion());
				}

				// compare and remove unused data
				listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/parent/" + parent_key);
				cursor = context.getContentResolver().query(listUri, null, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String key = cursor.getString(cursor.getColumnIndex("key"));
						boolean stillInside = false;
						for (ListInfo element : cloudList) {
							if (element.getFileKey().equals(key)) {
								stillInside = true;
								break;
							}
						}
						// remove entries that are no longer in the list
						if (!stillInside) {
							removeDBCloudList(context, key);
						}
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * Upsert by key: if the cloudbox/key/<key> query returns any row, that row is updated,
	 * otherwise a row is inserted into the cloudbox collection. All eleven columns are written
	 * each time, so a null argument such as cache_id replaces the stored value.
	 */
	public static void updateDBData(Context context, String key, String key_parent, String parent_path, String name, long size, long mtime, String extension, int type, String cache_id, String root_key, String version) {
		// update values
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("parent_key", key_parent);
		values.put("parent_path", parent_path);
		values.put("name", name);
		values.put("size", size);
		values.put("mtime", mtime);
		values.put("extension", extension);
		values.put("file_type", type);
		values.put("cache_id", cache_id);
		values.put("root_key", root_key);
		values.put("version", version);
		Uri updateUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/key/" + key);
		Cursor cursor = context.getContentResolver().query(updateUri, null, null, null, null);
		if ((cursor != null) && (cursor.getCount() > 0)) {
			context.getContentResolver().update(updateUri, values, null, null);
		} else {
			// create if not existed
			Uri insertUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox");
			context.getContentResolver().insert(insertUri, values);
		}
		cursor.close();
	}

	/**
	 * Returns "" for a null or empty key or a missing row; the stored cache_id itself may be null.
	 */
	public static String getCacheIdByKey(Context context, String key) {
		String cache_id = "";
		if ((key != null) && (key.length() > 0)) {
			// get list
			Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/key/" + key);
			Cursor cursor = context.getContentResolver().query(listUri, null, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				cache_id = cursor.getString(cursor.getColumnIndex("cache_id"));
			}
			cursor.close();
		}
		return cache_id;
	}

	/**
	 * Returns false only when the row exists, its stored mtime equals mtime exactly and it has a
	 * non-empty cache_id. Example: stored mtime 1000 with cache id "abc" gives false for 1000 and
	 * true for 1001; a missing row also gives true.
	 */
	public static boolean needUpdateDBList(Context context, String key, long mtime) {
		// get entry
		Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/key/" + key);
		Cursor cursor = context.getContentResolver().query(listUri, null, null, null, null);
		if ((cursor != null) && (cursor.moveToFirst())) {
			long longDbTime = cursor.getLong(cursor.getColumnIndex("mtime"));
			String cache_id = cursor.getString(cursor.getColumnIndex("cache_id"));
			if ((mtime == longDbTime) && (cache_id != null) && (cache_id.length() > 0)) {
				cursor.close();
				return false;
			}
		}
		cursor.close();
		return true;
	}

	/**
	 * Renames the downloaded local copy if it is present, then deletes the row instead of renaming
	 * it, so the entry is stored again only when its folder listing is next written.
	 */
	public static void renameDBCloudList(Context context, String key, String newName, long modifiedTime) {
		if ((key != null) && (key.length() > 0)) {
			// get list
			Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/key/" + key);
			Cursor cursor = context.getContentResolver().query(listUri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// rename physical file if existed
					String parent_path = cursor.getString(cursor.getColumnIndex("parent_path"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					long size = cursor.getLong(cursor.getColumnIndex("size"));
					File oldFile = new File(APUtility.getPreferenceDownloadFolder(context) + parent_path + "/" + name);
					// Only a complete, writable copy (its length equals the stored size) is
					// renamed; a partial or mismatched copy keeps its old name.
					if (oldFile.exists() && oldFile.canWrite() && (oldFile.length() == size)) {
						long oldMTime = oldFile.lastModified();
						File newFile = new File(APUtility.getPreferenceDownloadFolder(context) + parent_path + "/" + newName);
						if (oldFile.renameTo(newFile)) {
							// If the local copy was at least as new as modifiedTime, it is stamped
							// with the current time; otherwise its time is left alone, and the
							// cache check may then report it as expired.
							if (oldMTime >= modifiedTime) {
								APUtility.setFileOrDirModifyTime(newFile, System.currentTimeMillis());
							}
						}
					}
				}
			}
			cursor.close();
			removeDBCloudList(context, key);
		}
	}

	/**
	 * Deletes only the row with this key; rows of its children stay.
	 */
	public static void removeDBCloudList(Context context, String key) {
		// delete database information
		if ((key != null) && (key.length() > 0)) {
			Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/key/" + key);
			context.getContentResolver().delete(listUri, null, null);
		}
	}

	/**
	 * Clears every cloudbox row, including the rows that supply the root key.
	 */
	public static void removeAllDBCloudList(Context context) {
		Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox");
		context.getContentResolver().delete(listUri, null, null);
	}

	/**
	 * Deletes each row whose parent_key is non-empty, is not "/", and has no row of its own in
	 * cloudbox/key/<parent>; rows whose parent is "/" are kept as top level. Rows are deleted
	 * while cursorTop is still being read.
	 */
	public static void collationDBCloudList(Context context) {
		Cursor cursorTop;
		Cursor cursorInside;
		Uri listUriTop = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox");
		cursorTop = context.getContentResolver().query(listUriTop, null, null, null, null);
		if (cursorTop == null) {
			// do nothing
		} else {
			while (cursorTop.moveToNext()) {
				String parentKey = cursorTop.getString(cursorTop.getColumnIndex("key"));
				String parentOfSelected = cursorTop.getString(cursorTop.getColumnIndex("parent_key"));
				if ((parentOfSelected != null) && (parentOfSelected.length() > 0) && (!parentOfSelected.equals("/"))) {
					// remove if parent is not existed
					Uri listUriInside = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/key/" + parentOfSelected);
					cursorInside = context.getContentResolver().query(listUriInside, null, null, null, null);
					if (cursorInside != null) {
						if (cursorInside.getCount() <= 0) {
							CloudDBUtility.removeDBCloudList(context, parentKey);
						}
					}
					cursorInside.close();
				}
			}
		}
		cursorTop.close();
	}

	/**
	 * Returns temp_response from the first gallery/image row, or null if there is none.
	 */
	public static String getImageTempResponse(Context context) {
		String imageTempResponse = null;
		Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "gallery/image");
		Cursor cursor = context.getContentResolver().query(listUri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				imageTempResponse = cursor.getString(cursor.getColumnIndex("temp_response"));
			}
		}
		cursor.close();
		return imageTempResponse;
	}

	/**
	 * Upsert of the image row: it is updated if the gallery/image query returns rows and inserted
	 * otherwise; category 1 is written here and 2 for the media row.
	 */
	public static void updateImageTempResponse(Context context, String temp_response) {
		ContentValues values = new ContentValues();
		values.put("category", 1);
		values.put("temp_response", temp_response);
		Uri updateUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "gallery/image");
		Cursor cursor = context.getContentResolver().query(updateUri, null, null, null, null);
		if ((cursor != null) && (cursor.getCount() > 0)) {
			context.getContentResolver().update(updateUri, values, null, null);
		} else {
			// create if not existed
			Uri insertUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "gallery/image");
			context.getContentResolver().insert(insertUri, values);
		}
		cursor.close();
	}

	/**
	 * Same as getImageTempResponse, reading the gallery/media row.
	 */
	public static String getMediaTempResponse(Context context) {
		String mediaTempResponse = null;
		Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "gallery/media");
		Cursor cursor = context.getContentResolver().query(listUri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				mediaTempResponse = cursor.getString(cursor.getColumnIndex("temp_response"));
			}
		}
		cursor.close();
		return mediaTempResponse;
	}

	public static void updateMediaTempResponse(Context context, String temp_response) {
		ContentValues values = new ContentValues();
		values.put("category", 2);
		values.put("temp_response", temp_response);
		Uri updateUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "gallery/media");
		Cursor cursor = context.getContentResolver().query(updateUri, null, null, null, null);
		if ((cursor != null) && (cursor.getCount() > 0)) {
			context.getContentResolver().update(updateUri, values, null, null);
		} else {
			// create if not existed
			Uri insertUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "gallery/media");
			context.getContentResolver().insert(insertUri, values);
		}
		cursor.close();
	}

	/**
	 * Deletes through the gallery collection path, which the image and media rows sit under.
	 */
	public static void removeAllDBGalleryList(Context context) {
		Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "gallery");
		context.getContentResolver().delete(listUri, null, null);
	}

	/**
	 * Lists type-2 entries that have a readable local copy; entries with no local file are left
	 * out, whereas getDBCloudListByParentKey keeps them with isCached 0. The file_type check
	 * repeats the URI's type filter.
	 */
	public static ArrayList<ListInfo> getDBCacheFileList(Context context) {
		ArrayList<ListInfo> listInfos = new ArrayList<ListInfo>();
		Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/type/2");
		Cursor cursor = context.getContentResolver().query(listUri, null, null, null, null);
		if (cursor != null) {
			while(cursor.moveToNext()) {
				int file_type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("file_type")));
				if (file_type == 2) {
					String key = cursor.getString(cursor.getColumnIndex("key"));
					String parent_key = cursor.getString(cursor.getColumnIndex("parent_key"));
					String parent_path = cursor.getString(cursor.getColumnIndex("parent_path"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					long size = cursor.getLong(cursor.getColumnIndex("size"));
					long mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
					String extension = cursor.getString(cursor.getColumnIndex("extension"));
					
					// for list view arrangement
					String summary = APUtility.getDefaultDateFormat(mtime);
					summary += " , ";
					summary += APUtility.getByteUnitString(size);
					int icon_rsc = MimeTypeUtility.getFileExtensionResource(extension);
					String version = cursor.getString(cursor.getColumnIndex("version"));
					
					// check validness
					File file = new File(APUtility.getPreferenceDownloadFolder(context) + parent_path + "/" + name);
					if (file.exists() && file.canRead()) {
						// 1: cached, -1: expired
						int isCached;
						// Same rule as the listing: the length must match and the copy must not be
						// older than mtime, otherwise the entry is marked -1.
						if ((file.length() == size) && (file.lastModified() >= mtime)) {
							isCached = 1;
						} else {
							isCached = -1;
						}
						ListInfo listInfo = new ListInfo(key, parent_key, parent_path, name, size, mtime, extension, file_type, summary, icon_rsc, isCached, true, version);
						listInfos.add(listInfo);
					}
				}
			}
		}
		cursor.close();
		return listInfos;
	}

	/**
	 * Builds a single item without checking local files: isCached is always 0, the boolean flag is
	 * false, and folders get format_folder rather than ic_format_folder. Returns null for an empty
	 * key or a missing row.
	 */
	public static ListInfo getListInfoByKey(Context context, String key) {
		ListInfo listInfo = null;

		if ((key != null) && (key.length() > 0)) {
			Cursor cursor;

			// get entry
			Uri listUri = Uri.withAppendedPath(Cloud.CONTENT_URI, "cloudbox/key/" + key);
			cursor = context.getContentResolver().query(listUri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String parent_key = cursor.getString(cursor.getColumnIndex("parent_key"));
					String parent_path = cursor.getString(cursor.getColumnIndex("parent_path"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					long size = cursor.getLong(cursor.getColumnIndex("size"));
					long mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
					String extension = cursor.getString(cursor.getColumnIndex("extension"));
					int file_type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("file_type")));
					String version = cursor.getString(cursor.getColumnIndex("version"));

					// for list view arrangement
					String summary = APUtility.getDefaultDateFormat(mtime);
					int icon_rsc = R.drawable.format_folder;
					if (file_type == 2) {
						summary += " , ";
						summary += APUtility.getByteUnitString(size);
						icon_rsc = MimeTypeUtility.getFileExtensionResource(extension);
					}
					listInfo = new ListInfo(key, parent_key, parent_path, name, size, mtime, extension, file_type, summary, icon_rsc, 0, false, version);
				}
			}
			cursor.close();
		}
		return listInfo;
	}
}
