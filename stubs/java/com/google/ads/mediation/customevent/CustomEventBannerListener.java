// Stand-in for the legacy AdMob SDK's mediation CustomEventBannerListener: the host's side that a
// banner adapter hands its banner view to.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

	void onReceivedAd(View view);

	void onFailedToReceiveAd();
}
