/*
 * Mediation custom-event banner that loads an image ad from the banner SDK into a new ImageView 50
 * dp tall and reports the outcome to the mediation listener. The drawable check comes right after
 * getGraphicalAd, so success or failure is decided as soon as that call returns.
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

public class BuzzCityPhoneBannerAd implements CustomEventBanner {

	@Override
	public void destroy() {
	}

	@Override
	public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
			String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtras) {
		// 50 dp converted to pixels for this screen; for example, a density of 1.5 gives 75 px.
		int px = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
		// The publisher id comes from an integer resource and is passed to the client along with
		// the fixed placement strings.
		int buzzId = activity.getResources().getInteger(R.integer.buzzCityId);
		BCAdsClientBanner adClientBanner = new BCAdsClientBanner(
				buzzId, "mweb", "216x36", activity);
		ImageView imageView = new ImageView(activity);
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
