/*
 * Holds the schema of the SQLite database for file records: one table whose column names are
 * public constants, a COLUMNS array with those names, and a shared LOCK object. SQLiteOpenHelper
 * runs onCreate to build the table the first time the database file is opened.
 */
package com.app.downloadmanager.filemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The FFile table. One helper is shared by the whole process (FFile.Manager); compound changes
 * hold LOCK.
 */
public class FFileDB extends SQLiteOpenHelper {
	public static final String DB_NAME = "ffiles.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on databases already created at a
	 * lower version.
	 */
	public static final int VERSION = 1;

	public static final String TABLE = "ffile";
	public static final String ID = "_id";
	public static final String PARENT = "parent_id";
	public static final String NAME = "name";
	public static final String MIME = "mime";
	public static final String IS_FILE = "is_file";
	public static final String TITLE = "title";
	public static final String ARTIST = "artist";
	public static final String ALBUM = "album";
	public static final String TYPE = "type";
	public static final String WEIGHT = "weight";
	public static final String LOCKED = "locked";
	public static final String DEPTH = "depth";
	/** Path below the storage folder, made of the ids from the category down: "1/6/11". */
	public static final String PATH = "path";
	public static final String DURATION = "duration";

	/**
	 * Lists every column in the order of the CREATE statement, so a query with this projection
	 * returns the columns at these indexes.
	 */
	static final String[] COLUMNS = { ID, PARENT, NAME, MIME, IS_FILE, TITLE, ARTIST, ALBUM, TYPE, WEIGHT, LOCKED, DEPTH, PATH, DURATION };

	static final Object LOCK = new Object();

	public FFileDB(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT means SQLite never reuses the id of a deleted row, which keeps ids in PATH
		// unique. A row inserted without is_file, weight, locked or duration gets 0, 1, 0 and 0.
		db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PARENT + " INTEGER, "
				+ NAME + " TEXT, " + MIME + " TEXT, " + IS_FILE + " INTEGER DEFAULT 0, " + TITLE + " TEXT, " + ARTIST
				+ " TEXT, " + ALBUM + " TEXT, " + TYPE + " INTEGER, " + WEIGHT + " INTEGER DEFAULT 1, " + LOCKED
				+ " INTEGER DEFAULT 0, " + DEPTH + " INTEGER, " + PATH + " TEXT, " + DURATION + " INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
