// Stand-in for the Rentavik ad SDK's MRAID view: a plain UiSafeWebView (it has no close button).
package com.rentavik.lib.component.networkcomponent.rentavik.html.mraid;

import android.content.Context;

import com.rentavik.lib.util.UiSafeWebView;

public class MraidView extends UiSafeWebView {

	public MraidView(Context context) {
		super(context);
	}

	public void setCloseButtonShowDelay(int delayMillis) {
	}
}
