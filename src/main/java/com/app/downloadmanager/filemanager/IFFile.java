package com.app.downloadmanager.filemanager;

import android.database.sqlite.SQLiteDatabase;

/**
 * Seeds a new file database (the categories and their default folders).
 */
public interface IFFile {
	/**
	 * Gets the database being created; seeds categories and Default folders.
	 */
	void onCreate(SQLiteDatabase db);
}
