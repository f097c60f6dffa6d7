/*
 * Application subclass that keeps process-wide state in static fields: the display size and
 * density, read once at start-up, a billing-support flag, and a reference to itself. The static
 * helpers use that reference to reach shared preferences and system services. The premium and
 * ad-eligibility checks read the "dm_preferences" file on every call. onCreate must run before any
 * static helper that calls getApplication(), and the density-based getters return zero until
 * setScreen has run.
 */
package com.app.downloadmanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.app.downloadmanager.download.DownloadService;
import com.app.downloadmanager.utils.InvertedIndex;
import com.app.downloadmanager.utils.PreferencesConstants;
import com.fiksu.asotracking.FiksuTrackingManager;

import java.util.Date;

public class DMApplication extends Application {

	public static String TAG = DMApplication.class.getSimpleName();

	public static final String ANALYTICS_ID = "";

	/**
	 * Set in onCreate; until then it is null, and the static preference and keyboard helpers would
	 * throw a NullPointerException.
	 */
	private static Application application = null;

	private static int screenDensity = 0;

	private static int screenWidth = 0;
	private static int screenHeight = 0;
	public static boolean billingSupported;

	public static final int PROTECTED = 1;

	@SuppressLint("NewApi")
	private void setScreen() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		DMApplication.screenDensity = metrics.densityDpi;

		// Display.getSize exists only from API 13, so older releases fall back to the deprecated
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			DMApplication.screenWidth = size.x;
			DMApplication.screenHeight = size.y;
		} else {
			DMApplication.screenWidth = display.getWidth();
			DMApplication.screenHeight = display.getHeight();
		}
	}

	public static void setBillingSupported(boolean billingSupported) {
		DMApplication.billingSupported = billingSupported;
	}

	public static boolean isBillingSupported() {
		return billingSupported;
	}

	public static int getScreenDensity() {
		return screenDensity;
	}

	public static float getScreenDensityRatio() {
		// Ratio to the 160 dpi baseline; for example, 240 dpi gives 1.5.
		return (float) (screenDensity) / 160F;
	}

	public static int getIntScreenDensityRatio() {
		// Integer division truncates: 240 dpi gives 1, and any density under 160 gives 0.
		return screenDensity / 160;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static final int THUMB_SIZE = 60;

	public static final int GRID_COLS = 3;

	public static int getBottomMenuMargin() {
		// Converts the 40 dp margin to pixels; for example, 40 × 1.5 = 60 px at 240 dpi.
		return Math.round((float) BOTTOM_MARGIN * getScreenDensityRatio());
	}

	public static final int BOTTOM_MARGIN = 40;

	public static final int AD_MARGIN = 52;

	public static int getAdMargin() {
		// The 52 dp margin is scaled the same way; for example, it gives 78 px at 240 dpi.
		return Math.round((float) AD_MARGIN * getScreenDensityRatio());
	}

	public static boolean isPremium() {
		SharedPreferences mPrefs = getApplication().getSharedPreferences(
				"dm_preferences", 0);
		return mPrefs.getBoolean("is_premium", false);
	}

	public static void setPremium(boolean status) {
		SharedPreferences mPrefs = getApplication().getSharedPreferences(
				"dm_preferences", 0);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("is_premium", status);
		editor.commit();
	}

	public static boolean showPremiumAd() {
		SharedPreferences mPrefs = getApplication().getSharedPreferences(
				"dm_preferences", 0);
		SharedPreferences mSessionPrefs = getApplication()
				.getSharedPreferences("session_preferences_name", 0);
		int downloadsLeft = mPrefs.getInt(
				"DOWNLOADS_COUNT_PREFS_NAME", 0);
		long curMillisec = new Date().getTime();
		// If no session time is stored, the default is the current time, so the difference is 0
		// and the ad is not shown.
		long timeDiff = curMillisec
				- mSessionPrefs.getLong("time_name", curMillisec);
		// 1800000 ms is 30 minutes, and all four conditions must hold for the ad to be shown.
		return (downloadsLeft >= 1 && isBillingSupported() && !isPremium() && timeDiff > 1800000);
	}

	public static Application getApplication() {
		return DMApplication.application;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FiksuTrackingManager.initialize(this);

		SharedPreferences mPrefs = getSharedPreferences("dm_preferences",
				MODE_PRIVATE);
		boolean isRegistrationSent = mPrefs.getBoolean(
				"is_fiksu_registration_done", false);
		// The registration event is sent once; the stored flag then skips it on later launches.
		if (!isRegistrationSent) {
			FiksuTrackingManager.uploadRegistrationEvent(this, "");
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("is_fiksu_registration_done", true);
			editor.commit();
		}

		setScreen();

		DMApplication.application = this;

		// fileManagerIndex is created only here, so it is null until onCreate has run.
		fileManagerIndex = new InvertedIndex();
	}

	public boolean isStorageInternal() {
		SharedPreferences mPrefs = getSharedPreferences("dm_preferences",
				MODE_PRIVATE);
		// A missing setting defaults to PROTECTED, so this returns true only when the stored value
		// or that default equals INTERNAL_PHONE_STORAGE_OPTION.
		int storageOption = mPrefs.getInt("storage_option", PROTECTED);
		if (storageOption == PreferencesConstants.INTERNAL_PHONE_STORAGE_OPTION) {
			return true;
		}
		return false;
	}

	private InvertedIndex fileManagerIndex;

	public InvertedIndex getFileManagerIndex() {
		return fileManagerIndex;
	}

	public int getThumbnailSize() {
		// Splits the screen width into GRID_COLS columns; for example, 720 px gives 240 px per
		// thumbnail.
		return getScreenWidth() / GRID_COLS;
	}

	public boolean isDownloadServiceRunning() {
		ActivityManager manager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the loop checks the whole list.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matches the DownloadService class referenced in getDownloadServiceName().
			if (DownloadService.class.getName().equals(service.service
					.getClassName()))
				return true;
		}
		return false;
	}

	public String getDownloadServiceName() {
		return DownloadService.class.getSimpleName();
	}

	public static void showKeyboard(View view, boolean show) {
		InputMethodManager imm = (InputMethodManager) getApplication()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Passing false hides the keyboard for the view's window, and true asks for it implicitly
		// without forcing it.
		if (!show) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
