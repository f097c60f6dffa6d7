// Stand-in for the Rentavik ad SDK's rewards view: a plain UiSafeWebView.
package com.rentavik.lib.component.networkcomponent.rentavik.html.rewards;

import android.content.Context;

import com.rentavik.lib.util.UiSafeWebView;

public class RewardsView extends UiSafeWebView {

	public RewardsView(Context context) {
		super(context);
	}
}
