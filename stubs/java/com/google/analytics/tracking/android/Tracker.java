// Stand-in for Google Analytics v2's Tracker: each hit is written to the log, nothing is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	Tracker() {
	}

	public void sendView(String appScreen) {
		Log.d(EasyTracker.TAG, "view " + appScreen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(EasyTracker.TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void sendTransaction(Transaction transaction) {
		Log.d(EasyTracker.TAG, "transaction " + transaction);
	}
}
