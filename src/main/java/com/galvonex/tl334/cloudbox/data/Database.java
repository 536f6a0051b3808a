package com.galvonex.tl334.cloudbox.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Queue of camera files waiting to be uploaded, one row per file digest.
 */
public class Database {

	private static final String DATABASE_NAME = "uploads.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_PENDING_UPLOADS = "pending_uploads";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_PENDING_UPLOADS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "path TEXT, name TEXT, md5 TEXT UNIQUE, type TEXT, added INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PENDING_UPLOADS);
			onCreate(db);
		}
	}

	private final DatabaseHelper mHelper;
	private SQLiteDatabase mDb;

	public Database(Context context) {
		mHelper = new DatabaseHelper(context);
	}

	public void connect() {
		mDb = mHelper.getWritableDatabase();
	}

	/** A file whose digest is already queued is not queued again. */
	public void addToPendingUploads(String path, String name, String md5, String type) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("name", name);
		values.put("md5", md5);
		values.put("type", type);
		values.put("added", System.currentTimeMillis());
		mDb.insertWithOnConflict(TABLE_PENDING_UPLOADS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** The queued files of a type, or all of them for null, oldest first. */
	public Cursor getPendingUploads(String type) {
		if (type == null) {
			return mDb.query(TABLE_PENDING_UPLOADS, null, null, null, null, null, "_id");
		}
		return mDb.query(TABLE_PENDING_UPLOADS, null, "type = ?", new String[] { type }, null, null, "_id");
	}

	/** Takes a file off the queue; false when it is no longer queued. */
	public boolean removePendingUpload(String md5) {
		return mDb.delete(TABLE_PENDING_UPLOADS, "md5 = ?", new String[] { md5 }) > 0;
	}
}
