// Stand-in for the BugSense crash-reporting SDK: its service can't be had, so the call only
// writes what it was given to the log.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d("BugSense", "initAndStartSession " + context.getClass().getSimpleName() + " " + apiKey);
	}
}
