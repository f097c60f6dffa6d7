// Stand-in for the Rentavik ad SDK's convenience layer: the ad network can't be had, so the
// lifecycle calls only write to the log.
package com.rentavik.lib.conveniencelayer;

import android.app.Activity;
import android.util.Log;

public class Rentavik {

	static final String TAG = "Rentavik";

	public static void init(Activity activity, String appId) {
		Log.d(TAG, "init " + appId);
	}

	public static void onResumeActivity(Activity activity) {
		Log.d(TAG, "resume " + activity.getClass().getSimpleName());
	}

	public static void onPauseActivity(Activity activity) {
		Log.d(TAG, "pause " + activity.getClass().getSimpleName());
	}

	public static void onDestroyActivity(Activity activity) {
		Log.d(TAG, "destroy " + activity.getClass().getSimpleName());
	}
}
