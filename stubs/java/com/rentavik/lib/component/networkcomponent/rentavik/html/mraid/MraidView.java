// Stand-in for the Rentavik ad SDK's MRAID view: a UiSafeWebView that keeps its close-button delay.
package com.rentavik.lib.component.networkcomponent.rentavik.html.mraid;

import android.content.Context;

import com.rentavik.lib.util.UiSafeWebView;

public class MraidView extends UiSafeWebView {

	private int mCloseButtonShowDelay;

	public MraidView(Context context) {
		super(context);
	}

	public void setCloseButtonShowDelay(int delayMillis) {
		mCloseButtonShowDelay = delayMillis;
	}
}
