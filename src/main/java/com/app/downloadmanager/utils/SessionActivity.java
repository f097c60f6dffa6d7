package com.app.downloadmanager.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Date;

/**
 * Asks for login again when the activity returns after more than 2 seconds away. It is active only
 * after setLoginActivity is given a non-null activity.
 */
public class SessionActivity extends Activity {
	public static final String SESSION_PREFERENCES_NAME = "session_preferences_name";
	public static final String TIME_PREFERENCES_NAME = "time_name";
	public static final int LOGIN_REQUEST_CODE = 12;
	private SharedPreferences prefs;
	private Activity loginActivity;
	protected boolean lock = true;
	private boolean loginStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps screen content out of screenshots and the recent-apps preview.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		prefs = getSharedPreferences(SESSION_PREFERENCES_NAME, MODE_PRIVATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The leave time is stored only while a login activity is set, so a plain activity never
		// refreshes the shared timestamp; nor does the pause for the login screen it started, so
		// leaving that screen without logging in asks again.
		if(loginActivity!=null && !loginStarted){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(TIME_PREFERENCES_NAME, new Date().getTime());
			editor.commit();
		}
		loginStarted = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no stored time the default is now, so the first resume never asks for login.
		long time = prefs.getLong(TIME_PREFERENCES_NAME, new Date().getTime());
		long nowDate = new Date().getTime();
				
		// Example: paused at 10000 ms and resumed at 12500 ms gives 2500 > 2000, so login is
		// shown. Subclasses set lock to false before starting their own activities to skip this
		// check once.
		if(loginActivity!=null && lock && ((nowDate - time)>2000)){
			Intent intent = new Intent(getApplicationContext(), loginActivity.getClass());
			startActivityForResult(intent, LOGIN_REQUEST_CODE);
			loginStarted = true;
		}
		// The lock is re-armed on every resume, so clearing it skips only one check.
		lock = true;
	}

	public Activity getLoginActivity() {
		return loginActivity;
	}

	public void setLoginActivity(Activity loginActivity) {
		this.loginActivity = loginActivity;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (loginActivity != null && requestCode == LOGIN_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Login. Save the time to preferences.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(TIME_PREFERENCES_NAME, new Date().getTime());
				editor.commit();
			}
		}
	}
}
