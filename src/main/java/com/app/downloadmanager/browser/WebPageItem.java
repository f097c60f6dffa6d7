package com.app.downloadmanager.browser;

import android.graphics.Bitmap;

import com.app.downloadmanager.utils.DrawableBitmapUtils;
import com.app.downloadmanager.utils.InvertedIndex;

/**
 * A page of the history or the bookmarks. The browser's InvertedIndex reads the fields title and
 * url by name; two items are the same page when their URLs are equal.
 */
public class WebPageItem {

	String title;
	String url;
	Bitmap favicon;

	WebPageItem(String title, String url, Bitmap favicon) {
		this.url = url;
		this.favicon = favicon;
		// url is set first because setTitle falls back to it.
		setTitle(title);
	}

	void setTitle(String title) {
		// A page without a title shows (and is searched by) its URL.
		this.title = title != null && title.length() > 0 ? title : url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public Bitmap getFavicon() {
		return favicon;
	}

	static byte[] toBytes(Bitmap bitmap) {
		return bitmap == null ? null : DrawableBitmapUtils.getByteArrayFromBitmap(bitmap);
	}

	static Bitmap toBitmap(byte[] bytes) {
		return bytes == null ? null : DrawableBitmapUtils.getBitmapFromByteArray(bytes);
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by URL only. A null url makes equals and hashCode throw.
		return o instanceof WebPageItem && url.equals(((WebPageItem) o).url);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	void addToIndex(Browser browser) {
		try {
			// Indexing failures are logged and ignored; the item stays in its list.
			browser.webIndex.add(this, browser.indexAttributes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The index has no removal: after a delete it is built again from history and bookmarks. */
	static void rebuildIndex(Browser browser) {
		// The new empty index must be in place before the refreshes, since refresh adds each item
		// to browser.webIndex.
		browser.webIndex = new InvertedIndex();
		Browser.getHistory().refresh();
		Browser.getBookmarks().refresh();
	}
}
