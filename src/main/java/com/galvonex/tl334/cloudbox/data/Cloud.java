package com.galvonex.tl334.cloudbox.data;

import android.net.Uri;

/**
 * Contract of CloudProvider, the local copy of the cloud listings and gallery replies.
 * Paths under CONTENT_URI:
 * "cloudbox" every entry, "cloudbox/key/<key>" one entry, "cloudbox/parent/<key>" the children of
 * a folder, "cloudbox/type/<type>" the entries of one type (1 folder, 2 file);
 * "gallery" every reply, "gallery/image" (category 1) and "gallery/media" (category 2).
 * Entry columns: key, parent_key, parent_path, name, size, mtime, extension, file_type, cache_id,
 * root_key, version. Gallery columns: category, temp_response.
 */
public class Cloud {

	public static final String AUTHORITY = "com.galvonex.tl334.cloudbox.data.CloudProvider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	// command ids of the worker threads: 0 login, 1 - 21 cloud commands
	private static final int TYPE_FIRST = 0;
	private static final int TYPE_LAST = 21;

	public static boolean checkType(int type) {
		return type >= TYPE_FIRST && type <= TYPE_LAST;
	}
}
