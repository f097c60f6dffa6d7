// Stand-in for the legacy AdMob SDK's AdView: the ad network can't be had, so loadAd shows a plain
// placeholder banner (a solid colour with the word "Ad") of the requested size.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout {

	private final AdSize mAdSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		mAdSize = adSize;
	}

	public void loadAd(AdRequest request) {
		float density = getResources().getDisplayMetrics().density;
		TextView banner = new TextView(getContext());
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(0xFF3367D6);
		banner.setGravity(Gravity.CENTER);
		removeAllViews();
		addView(banner, new LayoutParams((int) (mAdSize.width * density), (int) (mAdSize.height * density)));
	}

	/** Releases the ad: the placeholder banner is dropped. */
	public void destroy() {
		removeAllViews();
	}
}
