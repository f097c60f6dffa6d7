// Stand-in for the Rentavik ad SDK's interstitial: the ad network can't be had, so showAd shows a
// plain placeholder interstitial, a dialog with a solid-colour "Ad" and a Close button (Back
// closes it too).
package com.rentavik.lib.conveniencelayer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RentavikInterstitial {

	private final Activity mActivity;
	private final String mZoneId;

	public RentavikInterstitial(Activity activity, String zoneId, String name, boolean fullscreen) {
		mActivity = activity;
		mZoneId = zoneId;
	}

	public void showAd() {
		Log.d(Rentavik.TAG, "placeholder interstitial for " + mZoneId);
		final Dialog dialog = new Dialog(mActivity);
		dialog.setTitle("Ad");
		dialog.setCancelable(true);

		float density = mActivity.getResources().getDisplayMetrics().density;
		TextView ad = new TextView(mActivity);
		ad.setText("Ad");
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(0xFF7B1FA2);
		ad.setGravity(Gravity.CENTER);
		Button close = new Button(mActivity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		LinearLayout content = new LinearLayout(mActivity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(ad, new LinearLayout.LayoutParams((int) (300 * density), (int) (250 * density)));
		content.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(content);
		dialog.show();
	}
}
