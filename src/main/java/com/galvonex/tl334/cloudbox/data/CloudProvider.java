/*
 * Maps each content Uri of the Cloud contract to a table and a fixed where clause, then runs the
 * query, insert, delete or update on a SQLite database opened through a helper. The helper creates
 * the cloudbox and gallery tables on first use and rebuilds them empty when the version changes.
 * Row filtering comes only from the Uri path, so "cloudbox" reaches every entry and
 * "gallery/image" only rows of category 1.
 */
package com.galvonex.tl334.cloudbox.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite store behind the Cloud contract.
 */
public class CloudProvider extends ContentProvider {

	private static final String DATABASE_NAME = "cloud.db";
	/**
	 * Raising this number makes onUpgrade drop both tables, so every cached listing and gallery
	 * reply is lost.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CLOUDBOX = "cloudbox";
	private static final String TABLE_GALLERY = "gallery";

	private static final int CLOUDBOX = 1;
	private static final int CLOUDBOX_KEY = 2;
	private static final int CLOUDBOX_PARENT = 3;
	private static final int CLOUDBOX_TYPE = 4;
	private static final int GALLERY = 5;
	private static final int GALLERY_IMAGE = 6;
	private static final int GALLERY_MEDIA = 7;

	/**
	 * With NO_MATCH, a Uri not added below matches to -1, which target turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sMatcher.addURI(Cloud.AUTHORITY, "cloudbox", CLOUDBOX);
		sMatcher.addURI(Cloud.AUTHORITY, "cloudbox/key/*", CLOUDBOX_KEY);
		sMatcher.addURI(Cloud.AUTHORITY, "cloudbox/parent/*", CLOUDBOX_PARENT);
		// '#' accepts only digits, so "cloudbox/type/x" matches nothing and is rejected, while '*'
		// above takes any single segment as the key.
		sMatcher.addURI(Cloud.AUTHORITY, "cloudbox/type/#", CLOUDBOX_TYPE);
		sMatcher.addURI(Cloud.AUTHORITY, "gallery", GALLERY);
		sMatcher.addURI(Cloud.AUTHORITY, "gallery/image", GALLERY_IMAGE);
		sMatcher.addURI(Cloud.AUTHORITY, "gallery/media", GALLERY_MEDIA);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// key is UNIQUE, so inserting an entry whose key is already stored fails and insert
			// returns null for it.
			db.execSQL("CREATE TABLE " + TABLE_CLOUDBOX + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "key TEXT UNIQUE, parent_key TEXT, parent_path TEXT, name TEXT, size INTEGER, mtime INTEGER, "
					+ "extension TEXT, file_type INTEGER, cache_id TEXT, root_key TEXT, version TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_GALLERY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "category INTEGER, temp_response TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops before recreating, so an upgrade discards every row instead of migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLOUDBOX);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GALLERY);
			onCreate(db);
		}
	}

	private DatabaseHelper mHelper;

	/** Table, where clause and its argument for a Uri: { table, where, arg }. */
	private static String[] target(Uri uri) {
		// The where clause and its argument come only from the Uri; for example
		// "cloudbox/parent/abc" gives { "cloudbox", "parent_key = ?", "abc" }.
		switch (sMatcher.match(uri)) {
		case CLOUDBOX:
			return new String[] { TABLE_CLOUDBOX, null, null };
		case CLOUDBOX_KEY:
			return new String[] { TABLE_CLOUDBOX, "key = ?", uri.getLastPathSegment() };
		case CLOUDBOX_PARENT:
			return new String[] { TABLE_CLOUDBOX, "parent_key = ?", uri.getLastPathSegment() };
		case CLOUDBOX_TYPE:
			return new String[] { TABLE_CLOUDBOX, "file_type = ?", uri.getLastPathSegment() };
		case GALLERY:
			return new String[] { TABLE_GALLERY, null, null };
		case GALLERY_IMAGE:
			return new String[] { TABLE_GALLERY, "category = ?", "1" };
		case GALLERY_MEDIA:
			return new String[] { TABLE_GALLERY, "category = ?", "2" };
		default:
			throw new IllegalArgumentException("Unknown Uri " + uri);
		}
	}

	private static String[] args(String[] target) {
		// Whole-table Uris have no where clause, so they must pass no arguments at all; an array
		// here would match no placeholder.
		return target[2] == null ? null : new String[] { target[2] };
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened lazily on the first
		// getReadableDatabase or getWritableDatabase call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] target = target(uri);
		// Grouping and having are never used; the projection and sortOrder pass through as given.
		return mHelper.getReadableDatabase().query(target[0], projection, target[1], args(target), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any Uri.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] target = target(uri);
		long id = mHelper.getWritableDatabase().insert(target[0], null, values);
		// On success the new row id is appended to the Uri inserted into, so id 7 on ".../gallery"
		// gives ".../gallery/7"; a failed insert gives null.
		return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] target = target(uri);
		// Returns the number of rows removed; "gallery/media" removes only category 2 rows.
		return mHelper.getWritableDatabase().delete(target[0], target[1], args(target));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] target = target(uri);
		// Returns the number of rows changed, limited the same way as delete by the Uri alone.
		return mHelper.getWritableDatabase().update(target[0], values, target[1], args(target));
	}
}
