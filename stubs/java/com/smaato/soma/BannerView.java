// Stand-in for the Smaato SOMA SDK's BannerView: the ad network can't be had, so
// asyncLoadNewBanner shows a placeholder banner (a solid colour with the word "Ad") and then, on
// the main looper, tells the listeners added with addAdListener that the load succeeded.
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends RelativeLayout implements AdDownloaderInterface {

	private static final ReceivedBannerInterface LOADED = new ReceivedBannerInterface() {
		public ErrorCode getErrorCode() {
			return ErrorCode.NO_ERROR;
		}

		public String getErrorMessage() {
			return "";
		}
	};

	private final AdSettings mAdSettings = new AdSettings();
	private final List<AdListenerInterface> mListeners = new ArrayList<AdListenerInterface>();

	public BannerView(Context context) {
		super(context);
	}

	public AdSettings getAdSettings() {
		return mAdSettings;
	}

	/**
	 * Ignored here, so one banner stays up. In the SOMA SDK this switches the periodic reloading
	 * of banners.
	 */
	public void setAutoReloadEnabled(boolean enabled) {
	}

	public void addAdListener(AdListenerInterface listener) {
		mListeners.add(listener);
	}

	public void asyncLoadNewBanner() {
		Log.d("BannerView", "placeholder banner for " + mAdSettings);
		TextView banner = new TextView(getContext());
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(0xFF0A8F5A);
		banner.setGravity(Gravity.CENTER);
		removeAllViews();
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (AdListenerInterface listener : new ArrayList<AdListenerInterface>(mListeners)) {
					listener.onReceiveAd(BannerView.this, LOADED);
				}
			}
		});
	}
}
