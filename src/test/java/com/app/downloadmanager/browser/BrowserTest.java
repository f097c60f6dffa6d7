/*
 * Each test starts Home through startHome. Unless asked otherwise, startHome marks the quick tour
 * as seen, binds a freshly built DownloadService, and keeps handles to the browser fragment, its
 * WebView and the service interface. Page loads are faked by calling the WebView's client
 * callbacks in visit, and the main looper is drained by hand after steps, so assertions see the
 * state that posted work leaves. Screens opened from the browser are built from the intent Home
 * started, and opensInBrowser feeds their result back into Home as a new intent.
 */
package com.app.downloadmanager.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.R;
import com.app.downloadmanager.ShadowWebIconDatabase;
import com.app.downloadmanager.download.DownloadService;
import com.app.downloadmanager.download.DownloadingFile;
import com.app.downloadmanager.download.IDownloadService;
import com.app.downloadmanager.views.BookmarksActivity;
import com.app.downloadmanager.views.FragmentBrowser;
import com.app.downloadmanager.views.HistoryActivity;
import com.app.downloadmanager.views.Home;
import com.app.downloadmanager.views.TutorialView;
import com.app.downloadmanager.views.adapters.BrowserSearchSuggestionsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The browser page as Home shows it; Robolectric's WebView stands in, the test calls its clients as a page load would. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class BrowserTest {

	/**
	 * Milliseconds in one day, used to back-date the history rows.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Application app;
	private ActivityController<Home> homeController;
	private Home home;
	private FragmentBrowser fragment;
	private WebView webView;
	private IDownloadService service;

	@Test
	public void addressBarLoadsPagesAndSearchesAndVisitsAreSuggestedBestFirst() {
		startHome(false);
		EditText url = (EditText) view(R.id.edit_url);
		url.setText("example.com/news");
		pressEnter(url);
		assertEquals("http://example.com/news", shadowOf(webView).getLastLoadedUrl());
		url.setText("cute cats");
		pressEnter(url);
		assertEquals(UrlChecker.SEARCH_URL + "cute+cats", shadowOf(webView).getLastLoadedUrl());

		visit("http://news.example.com/cats", "Cats daily");
		visit("about:blank", "");
		visit("http://pets.example.org/", "Pets and cats, cats everywhere");
		List<History.HistoryItem> items = Browser.getHistory().getItems();
		// about:blank is not recorded, so three visits leave two entries, with the latest first.
		assertEquals(2, items.size());
		assertEquals("http://pets.example.org/", items.get(0).getUrl());

		url.setText("");
		// Typed one character at a time so the field sees each change as it would from a keyboard.
		for (char c : "cats".toCharArray())
			url.append(String.valueOf(c));
		ListView list = (ListView) view(R.id.autocomplete_listview);
		assertEquals(View.VISIBLE, list.getVisibility());
		// "cats" in the URL and once in the title (10) beats twice in the title only (6).
		List<WebPageItem> suggested = ((BrowserSearchSuggestionsAdapter) list.getAdapter()).getItems();
		assertEquals(2, suggested.size());
		assertEquals("http://news.example.com/cats", suggested.get(0).getUrl());
		assertEquals("http://pets.example.org/", suggested.get(1).getUrl());

		// Position 0 is the best-ranked suggestion; picking it loads that page.
		list.performItemClick(null, 0, 0);
		assertEquals("http://news.example.com/cats", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void enterDownAndUpLoadsTheAddressOnce() {
		startHome(false);
		EditText url = (EditText) view(R.id.edit_url);
		url.setText("cute cats");
		pressEnter(url);
		// Enter's key-up moves the focus on; here no laid-out view below can take it.
		url.setNextFocusDownId(R.id.edit_url);
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(UrlChecker.SEARCH_URL + "cute+cats", shadowOf(webView).getLastLoadedUrl());
		// Counts the analytics log lines for browser events; a second load triggered by the key-up
		// would make the count 2.
		int events = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			if (item.msg.startsWith("event browser/"))
				events++;
		assertEquals(1, events);
	}

	@Test
	public void storeLinkWithNoStoreAppKeepsTheBrowserAndPasswordsAreNotSaved() {
		startHome(false);
		assertFalse(webView.getSettings().getSavePassword());
		// With checkActivities on, starting an activity that nothing resolves fails as it would on
		// a device, so the market link finds no store app.
		shadowOf(app).checkActivities(true);
		// A true result means the WebView does not load the link itself; the test then checks that
		// Home stays open.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.app"));
		assertFalse(home.isFinishing());
	}

	@Test
	public void bookmarksAreAddedOnceEditedWithChecksOpenedAndDeleted() {
		startHome(false);
		visit("http://a.example.com/", "Alpha");
		Activity screen = open(R.id.showBookmarks, BookmarksActivity.class);
		click(screen, R.id.bookmarks_add);
		assertEquals(app.getString(R.string.web_browser_bookmark_added), ShadowToast.getTextOfLatestToast());
		// The current page is still Alpha, so a second add is refused with the already-exists
		// message.
		click(screen, R.id.bookmarks_add);
		assertEquals(app.getString(R.string.web_browser_bookmark_exists), ShadowToast.getTextOfLatestToast());
		visit("http://b.example.com/", "Beta");
		click(screen, R.id.bookmarks_add);
		Bookmarks bookmarks = Browser.getBookmarks();
		assertEquals(2, bookmarks.size());
		ListView list = (ListView) screen.findViewById(R.id.bookmarks_list);
		// Row 0 holds the first bookmark added.
		assertEquals("Alpha", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.bookmarks_item_title)).getText().toString());

		// In edit mode, selecting row 0 and then pressing edit opens the form filled in from that
		// bookmark.
		click(screen, R.id.bookmarks_edit);
		list.performItemClick(null, 0, 0);
		click(screen, R.id.bookmarks_btn_edit);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bookmarks_edit_container_include).getVisibility());
		EditText title = (EditText) screen.findViewById(R.id.bookmarks_edit_title);
		EditText address = (EditText) screen.findViewById(R.id.bookmarks_edit_url);
		assertEquals("http://a.example.com/", address.getText().toString());
		// Each pair trips one check, in order: empty title, malformed address, and an address
		// another bookmark already has. After each, the stored bookmark must be unchanged.
		String[][] refused = { { "", "a.example.com" }, { "Alpha 2", "not an address" }, { "Alpha 2", "http://b.example.com/" } };
		int[] messages = { R.string.bookmarks_edit_fields_cannot_be_empty, R.string.bookmarks_edit_invalid_url, R.string.bookmarks_edit_url_already_bookmarked };
		for (int i = 0; i < refused.length; i++) {
			title.setText(refused[i][0]);
			address.setText(refused[i][1]);
			click(screen, R.id.edit_done);
			assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			assertEquals("http://a.example.com/", bookmarks.findByPosition(0).getUrl());
		}
		address.setText("alpha.example.net/start");
		click(screen, R.id.edit_done);
		assertEquals("Alpha 2", bookmarks.findByPosition(0).getTitle());
		assertEquals("http://alpha.example.net/start", bookmarks.findByPosition(0).getUrl());
		// The browser's search finds the edited address, so bookmark edits reach search.
		assertFalse(fragment.getBrowser().search("net").isEmpty());
		assertEquals(View.GONE, screen.findViewById(R.id.bookmarks_edit_container_include).getVisibility());

		click(screen, R.id.bookmarks_edit);
		// Both rows are selected before a single delete, and nothing is removed until the
		// confirmation is accepted.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		click(screen, R.id.bookmarks_btn_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.bookmarks_delete_confirmation), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drained so any work posted by the positive button has run before the bookmarks are
		// counted.
		idle();
		assertEquals(0, Browser.getBookmarks().size());

		visit("http://c.example.com/", "Gamma");
		click(screen, R.id.bookmarks_add);
		// A row click here must hand its address to Home, which opensInBrowser checks.
		list.performItemClick(null, 0, 0);
		opensInBrowser(screen, "http://c.example.com/");
	}

	@Test
	public void historyIsGroupedByAgeAndVisitsOpensAndClears() {
		startHome(false);
		long now = System.currentTimeMillis();
		// The rows go straight into the app's history database, so their last_visit values can lie
		// in the past.
		SQLiteDatabase db = app.openOrCreateDatabase("history.db", 0, null);
		// Ages of 0, 3, 20 and 100 days map to today, last 7 days, last 30 days and older, one row
		// each; the visit counts are 1, 2, 9 and 4.
		Object[][] rows = { { "http://today.example.com/", now, 1 }, { "http://week.example.com/", now - 3 * DAY, 2 },
				{ "http://month.example.com/", now - 20 * DAY, 9 }, { "http://old.example.com/", now - 100 * DAY, 4 } };
		for (Object[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("url", (String) row[0]);
			values.put("title", "Page " + row[0]);
			values.put("last_visit", (Long) row[1]);
			values.put("visits", (Integer) row[2]);
			db.insert("history", null, values);
		}
		db.close();
		// Needed so that rows inserted behind the history's back show up.
		Browser.getHistory().refresh();

		Activity screen = open(R.id.history, HistoryActivity.class);
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.history_list);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		int[] titles = { R.string.history_today, R.string.history_last_7, R.string.history_last_30, R.string.history_older, R.string.history_most_visited };
		assertEquals(titles.length, groups.getGroupCount());
		// Groups 0 to 3 each hold only the row of the matching age, in the same order as rows.
		for (int g = 0; g < 4; g++) {
			assertEquals(app.getString(titles[g]), groups.getGroup(g));
			assertEquals(1, groups.getChildrenCount(g));
			assertEquals(rows[g][0], ((WebPageItem) groups.getChild(g, 0)).getUrl());
		}
		assertEquals(app.getString(titles[4]), groups.getGroup(4));
		// The most-visited group lists month (9 visits) before old (4).
		assertEquals("http://month.example.com/", ((WebPageItem) groups.getChild(4, 0)).getUrl());
		assertEquals("http://old.example.com/", ((WebPageItem) groups.getChild(4, 1)).getUrl());

		click(screen, R.id.history_clear_btn);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.history_clear_confirm_msg), shadowOf(confirm).getMessage().toString());
		// Cancelling the clear keeps all five groups.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(5, groups.getGroupCount());

		// Group 1's child: flat positions are group 0, its child, group 1, its child.
		list.performItemClick(null, 3, 0);
		opensInBrowser(screen, "http://week.example.com/");

		// The previous screen finished when it opened the link, so a new one is built for the
		// clear.
		screen = open(R.id.history, HistoryActivity.class);
		click(screen, R.id.history_clear_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		list = (ExpandableListView) screen.findViewById(R.id.history_list);
		// After a confirmed clear the adapter has no groups at all rather than five empty ones,
		// and search no longer finds a cleared address.
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		assertTrue(Browser.getHistory().getItems().isEmpty());
		assertTrue(fragment.getBrowser().search("month").isEmpty());
	}

	@Test
	public void historyAndBookmarksScreensRecreatedShowTheirListOnce() {
		startHome(false);
		// recreate after setup rebuilds each screen as a configuration change would; its main view
		// must then hold one child, not one per creation.
		ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup().recreate();
		ActivityController<BookmarksActivity> bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().recreate();
		idle();
		assertEquals(1, ((ViewGroup) history.get().findViewById(R.id.main)).getChildCount());
		assertEquals(1, ((ViewGroup) bookmarks.get().findViewById(R.id.main)).getChildCount());
	}

	@Test
	public void downloadDialogSaveReachesDownloadServiceAndUnknownTypeIsRefused() throws Exception {
		startHome(false);
		// The address is only checked as recorded by the service; the download never needs to
		// reach it.
		String file = "http://127.0.0.6:9/clip.mp4";
		// Called as the WebView would call it for a link it cannot show, with url, user agent,
		// content disposition, mime type and length.
		shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "video/mp4", 1000L);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.web_browser_file_type_video) + " " + app.getString(R.string.web_browser_file_found),
				shadowOf(dialog).getTitle().toString());
		// Item 0 of the dialog's list saves the file, which hands it to the download service.
		shadowOf(dialog).clickOnItem(0);
		idle();
		List<DownloadingFile> files = service.getAllFile();
		assertEquals(1, files.size());
		assertEquals(file, files.get(0).getUrl());
		assertEquals("video/mp4", files.get(0).getType());

		// An unknown mime type gets a toast and no dialog: the latest dialog is still the first
		// one, and the service still holds one file.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.6:9/x.bin", "", "", "application/x-unknown-thing", 10L);
		assertEquals(app.getString(R.string.web_browser_unsupported_mime, "application/x-unknown-thing"), ShadowToast.getTextOfLatestToast());
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, service.getAllFile().size());
	}

	@Test
	public void fullScreenAndBackToNormal() {
		startHome(false);
		view(R.id.goToFullScreen).performClick();
		// One second of looper time lets posted or animated changes settle before visibility is
		// read.
		idleFor(1000);
		assertTrue(fragment.isFullScreen());
		assertEquals(View.GONE, view(R.id.bottomMenu).getVisibility());
		assertEquals(View.GONE, view(R.id.bar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.back_to_normal_screen).getVisibility());

		// The return to normal is asserted without idling, so it must take effect at once.
		view(R.id.back_to_normal_screen).performClick();
		assertFalse(fragment.isFullScreen());
		assertEquals(View.VISIBLE, view(R.id.bottomMenu).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.bar).getVisibility());
		assertEquals(View.GONE, view(R.id.back_to_normal_screen).getVisibility());
	}

	@Test
	public void quickTourShowsItsPagesOnTheFirstStartAndEnds() {
		// true leaves show_overlay unset, so the tour appears.
		startHome(true);
		TutorialView tour = (TutorialView) view(R.id.tutorialView);
		String[] buttons = { "Take the quick tour", "Next", "Next", "Start browsing" };
		View page = null;
		for (String button : buttons) {
			// Each click must replace the page, so the child at index 0 differs from the one
			// before.
			assertTrue(tour.getChildAt(0) != page);
			page = tour.getChildAt(0);
			TextView next = (TextView) page.findViewById(R.id.button1);
			assertEquals(button, next.getText().toString());
			next.performClick();
			idleFor(1000);
		}
		// After the last page the tutorial container is gone and show_overlay is saved as false,
		// which is what startHome(false) sets to skip the tour.
		assertNull(view(R.id.tutorial_container));
		assertFalse(app.getSharedPreferences("dm_preferences", 0).getBoolean("show_overlay", true));
	}

	@Test
	public void backWalksTheBrowserHistoryAndAtItsStartAsksToQuit() {
		startHome(false);
		// The WebView's own history of the pages it loaded.
		shadowOf(webView).pushEntryToHistory("http://one.example.com/");
		// With two entries, the first back goes back in the WebView and shows no dialog; the
		// second finds no earlier page and asks to quit.
		shadowOf(webView).pushEntryToHistory("http://two.example.com/");
		home.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		home.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.quit_app_title), shadowOf(quit).getTitle().toString());
		// Accepting the quit dialog finishes Home.
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void linkFromAnotherAppOpensOnceAndLaterReturnsKeepTheUsersPage() {
		startHome(false, new Intent(Intent.ACTION_VIEW, Uri.parse("http://music.example.com/albums/blue")));
		assertEquals("http://music.example.com/albums/blue", shadowOf(webView).getLastLoadedUrl());
		// After the user loads another page, pause and resume must not load the incoming link
		// again.
		fragment.getBrowser().loadUrl("http://next.example.com/");
		homeController.pause().resume();
		assertEquals("http://next.example.com/", shadowOf(webView).getLastLoadedUrl());
	}

	private void startHome(boolean firstStart) {
		// A plain main intent; tests that need a link pass their own intent.
		startHome(firstStart, new Intent(Intent.ACTION_MAIN));
	}

	private void startHome(boolean firstStart, Intent intent) {
		app = RuntimeEnvironment.getApplication();
		// show_overlay false skips the quick tour; first-start tests leave the preference as it
		// is.
		if (!firstStart)
			app.getSharedPreferences("dm_preferences", 0).edit().putBoolean("show_overlay", false).commit();
		// The service is built directly and its binder registered, so Home's bind reaches this
		// instance and the test reaches it through the generated interface.
		IBinder binder = Robolectric.buildService(DownloadService.class).create().get().onBind(null);
		service = IDownloadService.Stub.asInterface(binder);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
		homeController = Robolectric.buildActivity(Home.class, intent.setClass(app, Home.class)).setup();
		home = homeController.get();
		// Drained so work posted during setup has run before the fragment and WebView are fetched.
		idle();
		fragment = home.getFragBrowser();
		webView = fragment.getWebView();
	}

	/** What a WebView does when a page starts and its title arrives. */
	private void visit(String url, String title) {
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
		idle();
	}

	private View view(int id) {
		// Searches inside the browser fragment's view, not the whole activity.
		return fragment.getView().findViewById(id);
	}

	private void pressEnter(EditText text) {
		// Sends only the key-down; the enter test sends the key-up itself.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private Activity open(int button, Class<? extends Activity> screen) {
		view(button).performClick();
		// The click only records the intent to start the screen. The screen is then built from
		// that intent, as the system would, after checking which class the intent targets.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** The screen hands the URL to Home as a link to view, which Home loads once (onNewIntent, onResume). */
	private void opensInBrowser(Activity screen, String url) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
		assertEquals(Home.class.getName(), intent.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Home is paused, given the link as a new intent and resumed, as when it is brought back
		// to the front.
		homeController.pause().newIntent(intent).resume();
		idle();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// Browsing on, then coming back to Home from another screen, keeps the page.
		fragment.getBrowser().loadUrl("http://next.example.com/");
		homeController.pause().resume();
		assertEquals("http://next.example.com/", shadowOf(webView).getLastLoadedUrl());
	}

	private static void idle() {
		// Runs every main-looper task that is due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long ms) {
		// Moves the clock forward by ms and runs the tasks due within that span, so delayed posts
		// fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
