/*
 * Base activity that asks for a login again when the screen comes back after more than two seconds
 * away. onPause saves the leave time to a private preferences file whose name and key match
 * SessionActivity's. onResume compares that time with now and starts the set login activity's
 * class for a result. onActivityResult stores a fresh time and sets isLoggedIn on success. A
 * subclass must call setLoginActivity for any check to run, and can set lock to false to skip the
 * check on the next resume.
 */
package com.app.downloadmanager.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import java.util.Date;

public class SessionFragmentActivity extends FragmentActivity {
	public static final String SESSION_PREFERENCES_NAME = "session_preferences_name";
	public static final String TIME_PREFERENCES_NAME = "time_name";
	private SharedPreferences prefs;

	public static final int LOGIN_REQUEST_CODE = 12;
	/**
	 * Reset to true at every resume, so clearing it lets only the next resume pass without a login
	 * check.
	 */
	public boolean lock = true;
	
	protected Activity loginActivity;
	/**
	 * Cleared when the login screen starts and set again only on a RESULT_OK result; starts false.
	 */
	protected boolean isLoggedIn;
	/**
	 * True from starting the login screen until the next pause, so that pause stores no time.
	 */
	private boolean loginStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is set on
		// API 11 and later only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		prefs = getSharedPreferences(SESSION_PREFERENCES_NAME, MODE_PRIVATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unlike SessionActivity, this stores the leave time even with no login activity set; as
		// there, not on the pause for the login screen it started.
		if(!loginStarted){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(TIME_PREFERENCES_NAME, new Date().getTime());
			editor.commit();
		}
		loginStarted = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no saved time the default is now, so the difference is about zero and no login is
		// asked. Example: paused at 10 000 ms and resumed at 12 500 ms gives 2 500 > 2000, so the
		// login screen starts.
		long time = prefs.getLong(TIME_PREFERENCES_NAME, new Date().getTime());
		long nowDate = new Date().getTime();
		if(loginActivity!=null && lock && ((nowDate - time)>2000)){
			isLoggedIn=false;
			// Only the class of the stored instance is used, to build an explicit intent.
			Intent intent = new Intent(getApplicationContext(), loginActivity.getClass());
			startActivityForResult(intent, LOGIN_REQUEST_CODE);
			loginStarted = true;
		}
		lock=true;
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
				// Login. Save the time to preferences and set isLoggedIn to true.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(TIME_PREFERENCES_NAME, new Date().getTime());
				editor.commit();
				isLoggedIn = true;
			}
		}
		System.out.println("isLoggedIn1="+isLoggedIn);
	}
}
