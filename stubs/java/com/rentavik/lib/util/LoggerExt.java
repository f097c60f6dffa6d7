// Stand-in for the Rentavik ad SDK's logger: formats MessageFormat-style ("{0}") messages to the log.
package com.rentavik.lib.util;

import android.util.Log;

import java.text.MessageFormat;

public class LoggerExt {

	private static final LoggerExt sInstance = new LoggerExt();

	public static LoggerExt getInstance() {
		return sInstance;
	}

	public void logDebug(String tag, String messageFormat, Object... args) {
		Log.d(tag, MessageFormat.format(messageFormat, args));
	}
}
