// Stand-in for the Fiksu app-tracking SDK: its service can't be had, so each call only writes
// what it was given to the log.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class FiksuTrackingManager {

	private static final String TAG = "Fiksu";

	public static void initialize(Application application) {
		Log.d(TAG, "initialize " + application.getPackageName());
	}

	public static void uploadRegistrationEvent(Context context, String username) {
		Log.d(TAG, "registration event " + username);
	}

	public static void uploadPurchaseEvent(Context context, String username, double price, String currency) {
		Log.d(TAG, "purchase event " + username + " " + price + " " + currency);
	}
}
