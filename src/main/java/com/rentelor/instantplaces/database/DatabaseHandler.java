/*
 * Keeps a SQLite table of raw bytes keyed by URL: getData looks a URL up, putData stores or
 * overwrites it, and deleteAllData empties the table. The methods are synchronized on the handler,
 * so threads that share one instance take turns. The database is opened by the first call that
 * needs it.
 */
package com.rentelor.instantplaces.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cache of downloaded data, one row per URL. ThreadHandler reads a stored copy from here
 * before it downloads a fresh one.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String	DATABASE_NAME		= "robotronic.db";
	private static final int	DATABASE_VERSION	= 1;
	private static final String	TABLE_DATA			= "data";
	private static final String	KEY_URL				= "url";
	private static final String	KEY_CONTENT			= "content";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// url is the primary key, so each URL has at most one row.
		db.execSQL("CREATE TABLE " + TABLE_DATA + " (" + KEY_URL + " TEXT PRIMARY KEY, " + KEY_CONTENT + " BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising DATABASE_VERSION drops every cached row, and the data must then be downloaded
		// again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATA);
		onCreate(db);
	}

	/**
	 * Returns the stored data of url, or null when none is stored.
	 */
	public synchronized byte[] getData(String url) {
		Cursor cursor = getReadableDatabase().query(TABLE_DATA, new String[] { KEY_CONTENT }, KEY_URL + " = ?", new String[] { url }, null,
				null, null);
		try {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores data under url, replacing an older copy.
	 */
	public synchronized void putData(String url, byte[] data) {
		ContentValues values = new ContentValues();
		values.put(KEY_URL, url);
		values.put(KEY_CONTENT, data);
		// CONFLICT_REPLACE turns a second put for the same URL into an overwrite instead of a
		// constraint error.
		getWritableDatabase().insertWithOnConflict(TABLE_DATA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void deleteAllData() {
		getWritableDatabase().delete(TABLE_DATA, null, null);
	}
}
