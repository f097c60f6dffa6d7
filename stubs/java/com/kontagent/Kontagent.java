// Stand-in for the Kontagent analytics SDK: its service can't be had, so each call only writes
// what it was given to the log.
package com.kontagent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Kontagent {

	private static final String TAG = "Kontagent";

	public static void startSession(String apiKey, Context context, String mode) {
		Log.d(TAG, "startSession " + apiKey + " " + context.getClass().getSimpleName() + " " + mode);
	}

	public static void stopSession() {
		Log.d(TAG, "stopSession");
	}

	public static void customEvent(String eventName, Map<String, String> params) {
		Log.d(TAG, "customEvent " + eventName + " " + params);
	}
}
