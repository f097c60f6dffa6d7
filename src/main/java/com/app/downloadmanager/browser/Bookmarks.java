/*
 * Keeps bookmarks in memory, in their own SQLite table and in the browser's search index. create
 * inserts a row, appends the item to the list and indexes it. update and delete change only the
 * table and then call rebuildIndex. rebuildIndex starts a new index and reloads history and
 * bookmarks from storage, so the list shows the change only after that reload.
 */
package com.app.downloadmanager.browser;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.Collection;

/**
 * The bookmarks in the order they were added, kept in SQLite and added to the browser's search
 * index.
 */
public class Bookmarks extends WebPageList<Bookmarks.BookmarkItem> {

	public static class BookmarkItem extends WebPageItem {
		int id;

		BookmarkItem(int id, String title, String url, Bitmap favicon) {
			super(title, url, favicon);
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public Bookmarks(Browser browser) {
		super(browser, "bookmarks", "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, favicon BLOB",
				new String[] { "_id", "title", "url", "favicon" }, "_id");
	}

	@Override
	BookmarkItem read(Cursor c) {
		// Column indexes follow the array passed to super: 0 _id, 1 title, 2 url, 3 favicon.
		return new BookmarkItem(c.getInt(0), c.getString(1), c.getString(2), WebPageItem.toBitmap(c.getBlob(3)));
	}

	public synchronized BookmarkItem create(String title, String url, Bitmap icon, boolean isPrivate) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("favicon", WebPageItem.toBytes(icon));
		// The row id from insert becomes the item's id; SQLiteDatabase.insert returns -1 when the
		// insert fails.
		BookmarkItem item = new BookmarkItem((int) db.insert("bookmarks", null, values), title, url, icon);
		items.add(item);
		item.addToIndex(browser);
		return item;
	}

	public void update(BookmarkItem item, String title, String url) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		db.update("bookmarks", values, "_id=?", new String[] { Integer.toString(item.id) });
		WebPageItem.rebuildIndex(browser);
	}

	public void delete(Collection<BookmarkItem> selection) {
		for (BookmarkItem item : selection)
			db.delete("bookmarks", "_id=?", new String[] { Integer.toString(item.id) });
		WebPageItem.rebuildIndex(browser);
	}

	/**
	 * Linear search over the loaded list, in the order the items were loaded or added.
	 */
	public synchronized BookmarkItem findById(int id) {
		for (BookmarkItem item : items)
			if (item.id == id)
				return item;
		return null;
	}

	public synchronized BookmarkItem findByPosition(int position) {
		return items.get(position);
	}

	/** null when the URL is not bookmarked. */
	public synchronized BookmarkItem findByUrl(String url) {
		// The first item whose url is equal to the given one.
		for (BookmarkItem item : items)
			if (item.url.equals(url))
				return item;
		return null;
	}

	public synchronized int size() {
		return items.size();
	}
}
