/*
 * Stores DownloadingFile rows in the downloads table of downloads.db through SQLiteOpenHelper,
 * which creates the table on first open. values maps a file's fields to columns for both insert
 * and update, and getAllDownloadingFiles maps them back by column name. SQLite assigns _id on
 * insert. The caller must put the returned id into the file, since update and
 * deleteDownloadingFileById select rows by that id.
 */
package com.app.downloadmanager.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the downloads in SQLite so the queue survives a restart of DownloadService.
 */
public class DownloadingFileProvider extends SQLiteOpenHelper {

	private static final String DB_NAME = "downloads.db";
	private static final String TABLE = "downloads";

	public DownloadingFileProvider(Context context) {
		// Database version 1; opening with a higher version would call onUpgrade, which changes
		// nothing.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, type TEXT, "
				+ "file_name TEXT, parent_path TEXT, length INTEGER, progress INTEGER, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * _id is left out, so insert lets AUTOINCREMENT pick it and update never changes it.
	 */
	private ContentValues values(DownloadingFile f) {
		ContentValues v = new ContentValues();
		v.put("name", f.getName());
		v.put("url", f.getUrl());
		v.put("type", f.getType());
		v.put("file_name", f.getFileName());
		v.put("parent_path", f.getParentPath());
		v.put("length", f.getLength());
		v.put("progress", f.getProgress());
		v.put("status", f.getStatus());
		return v;
	}

	/** @return the new row id */
	public long putDownloadingFile(DownloadingFile f) {
		// This is -1 when the insert fails, as SQLiteDatabase.insert returns.
		return getWritableDatabase().insert(TABLE, null, values(f));
	}

	public void update(DownloadingFile f) {
		getWritableDatabase().update(TABLE, values(f), "_id = ?", new String[] { String.valueOf(f.getId()) });
	}

	/** Deletes the finished ones: done, failed and cancelled. */
	public void clear() {
		// Waiting (0), paused (1) and downloading (5) rows are kept.
		getWritableDatabase().delete(TABLE, "status IN (?, ?, ?)", new String[] { "2", "4", "6" });
	}

	public void deleteDownloadingFileById(int id) {
		getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}

	/** @return all downloads, newest first, in a list the caller may change */
	public List<DownloadingFile> getAllDownloadingFiles() {
		List<DownloadingFile> list = new ArrayList<DownloadingFile>();
		// _id DESC puts the highest id, so the latest inserted row, first.
		Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id DESC");
		while (c.moveToNext()) {
			DownloadingFile f = new DownloadingFile();
			f.setId(c.getInt(c.getColumnIndex("_id")));
			f.setName(c.getString(c.getColumnIndex("name")));
			f.setUrl(c.getString(c.getColumnIndex("url")));
			f.setType(c.getString(c.getColumnIndex("type")));
			f.setFileName(c.getString(c.getColumnIndex("file_name")));
			f.setParentPath(c.getString(c.getColumnIndex("parent_path")));
			f.setLength(c.getInt(c.getColumnIndex("length")));
			f.setProgress(c.getInt(c.getColumnIndex("progress")));
			f.setStatus(c.getInt(c.getColumnIndex("status")));
			list.add(f);
		}
		c.close();
		return list;
	}
}
