/*
 * Drives the Home activity under Robolectric through its three pages, the orientation sensor, the
 * settings screen, the billing flow and the upsell dialog, checking each effect where another
 * component reads it back. Before every test, setUp turns off the tour flag in dm_preferences and
 * registers a real DownloadService, so that any bindService call for that component gets this
 * service's binder. Tests build activities with Robolectric and then call idle to drain the main
 * looper before asserting, because clicks and results post work there. SettingsActivity writes the
 * shared preferences, and Home, the browser, the service and the storage lookup are each checked
 * for acting on them.
 */
package com.app.downloadmanager.home;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.R;
import com.app.downloadmanager.ShadowWebIconDatabase;
import com.app.downloadmanager.billing.BillingService;
import com.app.downloadmanager.download.DownloadService;
import com.app.downloadmanager.browser.Browser;
import com.app.downloadmanager.utils.Storage;
import com.app.downloadmanager.views.BuyPremiumActivity;
import com.app.downloadmanager.views.CheckPasscodeActivity;
import com.app.downloadmanager.views.CustomViewPager;
import com.app.downloadmanager.views.Home;
import com.app.downloadmanager.views.OrientationManager;
import com.app.downloadmanager.views.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Home's pager, orientation, settings read back by their users, the upgrade and the upsell dialog. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class HomeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Mode 0 is MODE_PRIVATE; tests seed this file before building an activity and assert on it
	 * afterwards.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("dm_preferences", 0);
	/**
	 * Keeps the instance bound in setUp so tests can read its private fields directly and see that
	 * a setting reached it.
	 */
	private DownloadService service;

	@Before
	public void setUp() {
		// commit rather than apply, so the value is written before any activity reads it.
		prefs.edit().putBoolean("show_overlay", false).commit(); // no quick tour
		// Registering the created service's binder means binding to DownloadService connects to
		// this very instance, the one the tests later inspect.
		service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
	}

	/**
	 * Runs every task queued on the main looper, so page changes, dialogs and result handling
	 * posted by the UI have happened before an assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible; the idle afterwards lets work
	 * Home posted during start-up finish.
	 */
	private ActivityController<Home> startHome() {
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		idle();
		return controller;
	}

	/**
	 * Drags across the view's vertical middle: a down at fromX, ten moves 20 ms apart, then an up
	 * at 220 ms on toX. With fromX 0.1w and toX 0.9w, move 5 is at 0.1w + 0.8w·5/10 = 0.5w, and
	 * move 10 lands on toX.
	 */
	private static void swipe(View pager, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
		// Lets posted scroll work run before the caller reads the current item.
		idle();
	}

	@Test
	public void pagesBySwipeAndByTheBrowsersBottomMenu() {
		Home home = startHome().get();
		CustomViewPager pager = home.getViewPager();
		assertEquals(Home.WEB_BROWSER, pager.getCurrentItem());

		home.findViewById(R.id.showMenu).performClick();
		idle();
		assertEquals(Home.FILE_MANAGER, pager.getCurrentItem());
		// Returns to the browser first, because the downloads button is on the browser's menu.
		home.goToBrowser();
		home.findViewById(R.id.showDownloads).performClick();
		idle();
		assertEquals(Home.DOWNLOAD_MANAGER, pager.getCurrentItem());

		float width = pager.getWidth();
		swipe(pager, width * 0.1f, width * 0.9f); // to the browser
		assertEquals(Home.WEB_BROWSER, pager.getCurrentItem());
		// With paging off, the same swipe leaves the page where it was.
		pager.setPagingEnabled(false);
		swipe(pager, width * 0.1f, width * 0.9f);
		assertEquals(Home.WEB_BROWSER, pager.getCurrentItem());
		pager.setPagingEnabled(true);
		swipe(pager, width * 0.1f, width * 0.9f);
		assertEquals(Home.FILE_MANAGER, pager.getCurrentItem());
	}

	@Test
	public void onlyTheBrowserPageFollowsTheDeviceUnlessPortraitLockIsOn() {
		Home home = startHome().get();
		// The listener is taken from Home's private field so the test can feed it angles directly.
		OrientationManager sensor = ReflectionHelpers.getField(home, "orientationManager");
		sensor.onOrientationChanged(90);
		assertTrue(home.getFragBrowser().isFullScreen());
		sensor.onOrientationChanged(355);
		assertFalse(home.getFragBrowser().isFullScreen());

		// Settings is opened from the files page
		home.goToFileManager();
		// A separate SettingsActivity whose checkbox writes portrait_lock to the shared
		// preferences, which Home is then checked for honouring.
		CheckBox lock = (CheckBox) Robolectric.buildActivity(SettingsActivity.class).setup().get()
				.findViewById(R.id.portraitLock);
		lock.performClick();
		assertTrue(prefs.getBoolean("portrait_lock", false));
		home.goToBrowser();
		sensor.onOrientationChanged(270);
		assertFalse(home.getFragBrowser().isFullScreen());

		// Resets to 0 so each later case starts upright.
		sensor.onOrientationChanged(0);
		home.goToFileManager();
		lock.performClick(); // off, while the files page shows: it stays in portrait
		sensor.onOrientationChanged(90);
		assertFalse(home.getFragBrowser().isFullScreen());
		// Only once the browser page is showing does the same turn to 90 go full screen.
		sensor.onOrientationChanged(0);
		home.goToBrowser();
		sensor.onOrientationChanged(90);
		assertTrue(home.getFragBrowser().isFullScreen());
	}

	@Test
	public void settingsAreReadByDownloadServiceAndBrowser() {
		ActivityController<Home> controller = startHome();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
		((Spinner) settings.findViewById(R.id.simultaneousDownloads)).setSelection(1);
		idle();
		assertEquals(2, prefs.getInt("simultaneousDownloads", 0));
		assertEquals(2, (int) ReflectionHelpers.getField(service, "simultaneousDownloads"));
		((Spinner) settings.findViewById(R.id.storageOption)).setSelection(0); // internal app storage
		idle();
		assertEquals(0, prefs.getInt("storage_option", -1));
		// With option 0, the current storage folder is the app's internal files directory.
		assertEquals(app.getFilesDir(), Storage.getCurrentStorageFolder(app));

		// The desktop-version checkbox is the first child of its row layout.
		CheckBox desktop = (CheckBox) ((ViewGroup) settings.findViewById(R.id.requestDesktopVersionLinearLayout)).getChildAt(0);
		desktop.performClick();
		controller.pause().resume(); // the browser reads it on resume
		WebView webView = (WebView) controller.get().findViewById(R.id.webview);
		// Checking a substring keeps the test independent of the rest of the user agent string.
		assertTrue(webView.getSettings().getUserAgentString().contains("Macintosh"));
	}

	/** Taps the screen's button that answers RESULT_OK; the billing stand-in answers unpaid. */
	private void upgradeIsUnpaid(Home home, Intent started, Activity screen, int button) {
		// The screen must answer RESULT_OK itself; Home is then handed that same code.
		screen.findViewById(button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Clearing the log first means only messages written while Home handles this result can
		// satisfy the check below.
		ShadowLog.clear();
		shadowOf(home).receiveResult(started, Activity.RESULT_OK, null);
		idle();
		boolean cancelLogged = false;
		// |= keeps the flag true once any matching message has been seen, so neither order nor
		// repeats matter.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FragmentDownloads"))
			cancelLogged |= item.msg.equals("user canceled purchase");
		assertTrue(cancelLogged);
		// An unpaid result leaves is_premium unset and Home running, unlike the paid case below,
		// where Home finishes in order to restart.
		assertFalse(prefs.getBoolean("is_premium", false));
		assertFalse(home.isFinishing());
	}

	@Test
	public void upgradeIsUnpaidUntilAPurchaseGoesThrough() throws Exception {
		stubserver.StubServer.start();
		Home home = startHome().get();
		// Polls up to 400 times at 50 ms, 20 s in all, until product_name is saved, idling each
		// round so results posted to the main thread can be handled. If it never appears, the loop
		// simply ends and the title assertions fail.
		for (int i = 0; i < 400 && !prefs.contains("product_name"); i++) {
			Thread.sleep(50);
			idle();
		}
		// the buy screen shows the product FragmentDownloads got from the server
		((View) ReflectionHelpers.getField(home.getFragFiles(), "mBuyButton")).performClick();
		// The recorded Intent is replayed to build the buy screen Home asked for.
		Intent started = shadowOf(home).getNextStartedActivity();
		BuyPremiumActivity buy = Robolectric.buildActivity(BuyPremiumActivity.class, started).setup().get();
		assertEquals("Premium Upgrade", ((TextView) buy.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) buy.findViewById(R.id.description)).getText().toString().startsWith("No ads"));
		upgradeIsUnpaid(home, started, buy, R.id.buy);
		// Settings' Upgrade goes the same way
		((View) ReflectionHelpers.getField(home.getFragFiles(), "settings")).performClick();
		started = shadowOf(home).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		upgradeIsUnpaid(home, started, settings, R.id.upgrade);

		// A completed purchase of this product id sets is_premium and makes Home finish and start
		// itself again.
		BillingService.purchaseForTest("com.app.downloaderandprivatebrowser.premium");
		idle();
		assertTrue(prefs.getBoolean("is_premium", false));
		assertTrue(home.isFinishing());
		Intent restart = shadowOf(home).getNextStartedActivity();
		assertEquals(Home.class.getName(), restart.getComponent().getClassName());
		// Building Home from the restart Intent gives the premium instance, whose banner is hidden
		// and empty.
		Home premium = Robolectric.buildActivity(Home.class, restart).setup().get();
		View banner = premium.findViewById(R.id.bannerView);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(0, ((ViewGroup) banner).getChildCount()); // no ad
		SettingsActivity premiumSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Premium Settings has no Upgrade view at all, so findViewById returns null.
		assertNull(premiumSettings.findViewById(R.id.upgrade));
	}

	@Test
	public void lockedHomeAsksForThePasscodeWhenItComesBackAfterTwoSeconds() {
		prefs.edit().putBoolean("passcodeLock", true).putString("passcodeLockValue", "2580").commit();
		ActivityController<Home> controller = startHome();
		Home home = controller.get();
		controller.pause();
		// Written after pause, so resume reads a time 3000 ms in the past.
		app.getSharedPreferences("session_preferences_name", 0).edit()
				.putLong("time_name", System.currentTimeMillis() - 3000).commit();
		controller.resume();
		Intent asked = shadowOf(home).getNextStartedActivity();
		assertEquals(CheckPasscodeActivity.class.getName(), asked.getComponent().getClassName());
		CheckPasscodeActivity check = Robolectric.buildActivity(CheckPasscodeActivity.class, asked).setup().get();
		// Reuses SettingsPasscodeTest.type to fill the four digit fields.
		SettingsPasscodeTest.type(check, "2580");
		// Hands the check screen's own result code, RESULT_OK after a correct code, back to Home.
		shadowOf(home).receiveResult(asked, shadowOf(check).getResultCode(), null);
		controller.pause().resume(); // unlocked: back within 2 s is not asked again
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void settingsClearTheBrowsersHistoryCookiesAndCache() throws Exception {
		startHome();
		Browser.getHistory().addOrUpdate("Example", "http://example.com/", null, false);
		CookieManager.getInstance().setCookie("http://example.com/", "a=1");
		File cached = new File(app.getCacheDir(), "page.cache");
		// An empty file is enough, since only its existence is checked after clearing the cache.
		new FileOutputStream(cached).close();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.clearHistory).performClick();
		settings.findViewById(R.id.clearCookies).performClick();
		settings.findViewById(R.id.clearCache).performClick();
		assertTrue(Browser.getHistory().getItems().isEmpty());
		assertNull(CookieManager.getInstance().getCookie("http://example.com/"));
		assertFalse(cached.exists());
	}

	/**
	 * Returns the AlertDialog that is showing with the title Upgrade Today!, or null; the
	 * isShowing check skips dialogs that were shown and then dismissed.
	 */
	private AlertDialog upsell() {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& "Upgrade Today!".equals(shadowOf((AlertDialog) dialog).getTitle().toString()))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void upsellAfterThreeLaunchesThenNotWithinSixHoursOfNoThanks() {
		for (int launch = 1; launch <= 3; launch++) {
			// Destroying each launch lets the next startHome count as a new launch.
			startHome().pause().stop().destroy();
			assertNull(upsell());
			assertEquals(launch, prefs.getInt("launch_times_prefs_name", 0));
		}
		startHome();
		AlertDialog dialog = upsell();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // No Thanks
		idle();
		long noThanks = prefs.getLong("no_thanks_for_premium_prefs_name", 0);
		assertTrue(noThanks > 0);

		// Forgets the dialogs shown so far, so upsell sees only what the next launches show.
		ShadowDialog.reset();
		// 5 h is 18,000,000 ms ago, inside the six-hour window, so no dialog appears.
		prefs.edit().putLong("no_thanks_for_premium_prefs_name", System.currentTimeMillis() - 5 * 3600 * 1000L).commit();
		startHome();
		assertNull(upsell());
		// 6 h plus 1 s is 21,601,000 ms ago, past the window, so the dialog shows again.
		prefs.edit().putLong("no_thanks_for_premium_prefs_name", System.currentTimeMillis() - 6 * 3600 * 1000L - 1000).commit();
		startHome();
		assertNotNull(upsell());
	}
}
