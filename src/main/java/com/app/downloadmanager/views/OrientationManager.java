package com.app.downloadmanager.views;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Turns the sensor's degrees into Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE and
 * tells the listener when the device turns from one to the other. The sensor is followed even while
 * the activity is held in portrait.
 */
public class OrientationManager extends OrientationEventListener {

	public interface OrientationChangeListener {
		public void onOrientationChanged(int newOrientation);
	}

	private OrientationChangeListener listener;
	/**
	 * Last orientation reported. It starts from the current configuration, so the listener only
	 * hears of a real turn.
	 */
	private int orientation;

	public OrientationManager(Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		orientation = context.getResources().getConfiguration().orientation;
	}

	public void setOrientationChangedListener(OrientationChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onOrientationChanged(int degrees) {
		// Reported when the device lies flat, and the last orientation is kept.
		if (degrees == ORIENTATION_UNKNOWN)
			return;
		// 315..45 and 135..225 degrees: upright or upside down
		int newOrientation = (degrees >= 315 || degrees < 45 || (degrees >= 135 && degrees < 225))
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		// The listener hears only changes, not every sensor reading.
		if (newOrientation != orientation) {
			orientation = newOrientation;
			if (listener != null)
				listener.onOrientationChanged(newOrientation);
		}
	}
}
