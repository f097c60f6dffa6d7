/*
 * Callbacks through which the browser reports downloads, image saves, address-bar text, page start
 * and finish, and newly created history and bookmark items.
 */
package com.app.downloadmanager.browser;

/** What the Browser tells its screen (FragmentBrowser). */
public interface IBrowserEvents {

	void onDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

	void onSaveImageAs(String url, String mimeType, long contentLength);

	void onTextChanged(String addressBarText);

	void onPageStarted(String url);

	void onPageFinished(String url);

	void onHistoryItemCreated(History.HistoryItem item);

	void onBookmarkItemCreated(Bookmarks.BookmarkItem item);
}
