/*
 * Records visited pages in memory (newest first), in the history table keyed by url, and in the
 * browser's search index. addOrUpdate moves a visited page to the front of the list, counts the
 * visit and writes the whole row over the stored one. Private visits touch only lastPrivateUrl.
 * getItems and getMostVisited return copies, so sorting them leaves the list unchanged. clear
 * empties the table, and rebuildIndex then reloads both lists from storage.
 */
package com.app.downloadmanager.browser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The pages visited, newest first, kept in SQLite (visits made in private mode are not stored) and
 * added to the browser's search index.
 */
public class History extends WebPageList<History.HistoryItem> {

	/**
	 * Url of the latest private visit, kept only in memory and returned by
	 * getLastVisitedUrl(true).
	 */
	private String lastPrivateUrl;

	public static class HistoryItem extends WebPageItem {
		int visits;
		long lastVisit;

		HistoryItem(String title, String url, Bitmap favicon, int visits, long lastVisit) {
			super(title, url, favicon);
			this.visits = visits;
			this.lastVisit = lastVisit;
		}

		public long getLastVisit() {
			return lastVisit;
		}
	}

	public History(Browser browser) {
		super(browser, "history", "url TEXT PRIMARY KEY, title TEXT, favicon BLOB, visits INTEGER, last_visit INTEGER",
				new String[] { "title", "url", "favicon", "visits", "last_visit" }, "last_visit DESC");
	}

	@Override
	HistoryItem read(Cursor c) {
		return new HistoryItem(c.getString(0), c.getString(1), WebPageItem.toBitmap(c.getBlob(2)), c.getInt(3), c.getLong(4));
	}

	/**
	 * Records a visit. A new title for the page visited last (titles change while a page loads)
	 * updates it without counting another visit.
	 */
	public synchronized HistoryItem addOrUpdate(String title, String url, Bitmap favicon, boolean isPrivate) {
		long now = System.currentTimeMillis();
		if (isPrivate) {
			lastPrivateUrl = url;
			return new HistoryItem(title, url, favicon, 1, now);
		}
		// Computed before the list changes. With the list [a, b], visiting a again gives true, so
		// a keeps its count and only its title and favicon change. Visiting b gives false, so b's
		// count rises by one.
		boolean sameAsLast = !items.isEmpty() && items.get(0).url.equals(url);
		HistoryItem item = null;
		for (HistoryItem i : items)
			if (i.url.equals(url))
				item = i;
		if (item == null) {
			// Starts at 0 so the increment below makes a first visit count as 1.
			item = new HistoryItem(title, url, favicon, 0, now);
		} else {
			items.remove(item);
			item.setTitle(title);
			item.favicon = favicon;
		}
		if (!sameAsLast)
			item.visits++;
		item.lastVisit = now;
		items.add(0, item);
		item.addToIndex(browser);

		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("title", item.title);
		values.put("favicon", WebPageItem.toBytes(favicon));
		values.put("visits", item.visits);
		values.put("last_visit", now);
		// url is the primary key, so CONFLICT_REPLACE overwrites the page's existing row instead
		// of adding a second one.
		db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return item;
	}

	public String getLastVisitedUrl(boolean isPrivate) {
		if (isPrivate)
			return lastPrivateUrl;
		return items.isEmpty() ? null : items.get(0).url;
	}

	/** Newest first. */
	public synchronized List<HistoryItem> getItems() {
		return new ArrayList<HistoryItem>(items);
	}

	/** The pages visited most, most first. */
	public List<HistoryItem> getMostVisited(int count) {
		List<HistoryItem> list = getItems();
		Collections.sort(list, new Comparator<HistoryItem>() {
			@Override
			public int compare(HistoryItem a, HistoryItem b) {
				// Sorts by visits, most first; Collections.sort is stable, so ties keep the
				// newest-first order of getItems.
				return b.visits - a.visits;
			}
		});
		// A count above the size is capped: a count of 10 with 3 pages gives all 3.
		return list.subList(0, Math.min(count, list.size()));
	}

	public void clear() {
		db.delete("history", null, null);
		WebPageItem.rebuildIndex(browser);
	}
}
