/*
 * Works like the phone banner but passes the tablet placement arguments to the SDK client. The ad
 * image goes into a fresh ImageView 50 dp tall, and the listener hears of success only if a
 * drawable is set by the time getGraphicalAd returns.
 */
package com.app.downloadmanager.ad;

import android.app.Activity;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import buzzcity.android.sdk.BCAdsClientBanner;

import com.app.downloadmanager.R;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class BuzzCityTabletBannerAd implements CustomEventBanner {
	
	@Override
	public void destroy() {} 

	@Override
	public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtras) {
		// The client is built from the resource id and fixed placement strings, and the ad it
		// fetches is drawn into imageView below.
		int buzzId = activity.getResources().getInteger(R.integer.buzzCityId);
		BCAdsClientBanner adClientBanner = new BCAdsClientBanner(
				buzzId, "tab", "320x50", activity);
		ImageView imageView = new ImageView(activity);
		// The 50 dp height in pixels; for example, a density of 2.0 gives 100 px.
		int px = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
						activity.getResources().getDisplayMetrics());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, px));
		adClientBanner.getGraphicalAd(imageView);
		// Reported as received only with an image; an empty view lets mediation try another network.
		if (imageView.getDrawable() != null) {
			listener.onReceivedAd(imageView);
		} else {
			listener.onFailedToReceiveAd();
		}
	}

}
