package com.app.downloadmanager.ad;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.app.downloadmanager.R;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.AdType;
import com.smaato.soma.BannerView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;

/**
 * Mediation custom event that wraps a Smaato BannerView; it also implements the listener told of
 * each load's outcome, which it hands on to mediation.
 */
public class SmaatoAd implements CustomEventBanner, AdListenerInterface {

	private BannerView mBanner;
	private Context context;
	private CustomEventBannerListener mListener;

	public SmaatoAd() {
	}

	@Override
	public void destroy() {
		mBanner = null;
	}

	@Override
	public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtras) {

		// save a reference to the activity and the listener for use in onReceiveAd() below
		context = activity;
		mListener = listener;
		
		// 50 dp in pixels, e.g. 150 px at density 3.0.
		int bannerDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context
				.getResources().getDisplayMetrics());
		
		mBanner = new BannerView(context);
		mBanner.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, bannerDimension));
		mBanner.setGravity(Gravity.CENTER);

		// set the ad type, spaceId and publisherId
		mBanner.getAdSettings().setAdType(AdType.ALL);
		mBanner.getAdSettings().setAdspaceId(activity.getResources().getInteger(R.integer.smaatoSpaceId));
		mBanner.getAdSettings().setPublisherId(activity.getResources().getInteger(R.integer.smaatoPublisherId));
		// Auto-reload is off, so each mediation request triggers exactly one banner load.
		mBanner.setAutoReloadEnabled(false);
		mBanner.addAdListener(this);
		// The view is handed over in onReceiveAd, once the asynchronous load has finished.
		mBanner.asyncLoadNewBanner();

	}

	@Override
	public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface ad) {
		// onReceiveAd reads the activity and listener saved in requestBannerAd, so it needs a prior
		// request to have a context for the toast.
		if (ad.getErrorCode() != ErrorCode.NO_ERROR) {
			Toast.makeText(context, ad.getErrorMessage(), Toast.LENGTH_SHORT).show();
			// a failed load lets mediation try another network
			mListener.onFailedToReceiveAd();
		} else if (mBanner != null) {
			mListener.onReceivedAd(mBanner);
		}
	}
}
