// Stand-in for the Rentavik ad SDK's UiSafeWebView: a plain WebView that ad views build on.
package com.rentavik.lib.util;

import android.content.Context;
import android.webkit.WebView;

public class UiSafeWebView extends WebView {

	public UiSafeWebView(Context context) {
		super(context);
	}

	public void setInterstitial(boolean interstitial) {
	}
}
