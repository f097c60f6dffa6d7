package com.app.downloadmanager.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView that zooms with the fingers but never shows the zoom buttons. */
public class NoZoomControllWebView extends WebView {

	public NoZoomControllWebView(Context context) {
		super(context);
		init();
	}

	public NoZoomControllWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NoZoomControllWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * setDisplayZoomControls needs API 11, which the version check below ensures.
	 */
	@SuppressLint("NewApi")
	private void init() {
		// Pinch zoom needs zoom support and the built-in zoom; setDisplayZoomControls(false) then
		// hides only the buttons.
		getSettings().setSupportZoom(true);
		// Before Honeycomb the built-in zoom always comes with its buttons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSettings().setBuiltInZoomControls(true);
			getSettings().setDisplayZoomControls(false);
		} else {
			getSettings().setBuiltInZoomControls(false);
		}
	}
}
