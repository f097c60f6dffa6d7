package com.app.downloadmanager.browser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Pages kept in an SQLite table of their own and added to the browser's search index; in temp
 * mode while they are being loaded.
 */
abstract class WebPageList<T extends WebPageItem> {

	final Browser browser;
	final SQLiteDatabase db;
	final ArrayList<T> items = new ArrayList<T>();
	private final String table;
	private final String[] columns;
	private final String order;
	/**
	 * True while refresh is loading, when the list is not yet complete.
	 */
	private boolean tempMode;

	/**
	 * The table, made from definition, is the one table of the database table.db; read gets the
	 * row's columns in the given order.
	 */
	WebPageList(Browser browser, String table, String definition, String[] columns, String order) {
		this.browser = browser;
		this.table = table;
		this.columns = columns;
		this.order = order;
		// Each list has its own database file, e.g. bookmarks.db.
		db = browser.getContext().openOrCreateDatabase(table + ".db", Context.MODE_PRIVATE, null);
		// Table name and definition go into the SQL as text, so they must be fixed strings.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + definition + ")");
		// Runs from this constructor, before the subclass constructor body, so read must use only
		// the cursor and not subclass fields.
		refresh();
	}

	/** The item of the cursor's row. */
	abstract T read(Cursor c);

	/** Loads the items from storage into the list and the browser's index. */
	public synchronized void refresh() {
		tempMode = true;
		// Emptied first so a reload doesn't duplicate items. The index is not emptied here:
		// rebuildIndex replaces it before calling this.
		items.clear();
		Cursor c = db.query(table, columns, null, null, null, null, order);
		while (c.moveToNext()) {
			T item = read(c);
			items.add(item);
			item.addToIndex(browser);
		}
		c.close();
		tempMode = false;
	}

	public boolean isInTempMode() {
		return tempMode;
	}
}
