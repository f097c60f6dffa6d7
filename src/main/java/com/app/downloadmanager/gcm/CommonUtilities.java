package com.app.downloadmanager.gcm;

public final class CommonUtilities {

	/**
	 * Base for the register and unregister endpoints. The login request in ServerUtilities builds
	 * its own address instead of using this.
	 */
	public static final String SERVER_URL = "http://api.notify.example";
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_PASSWORD = "YOUR_APP_PASSWORD";
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCM_TMC";

	/**
	 * Intent used to display a message in the screen.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	static final String EXTRA_MESSAGE = "message";
}
