package com.rentavik.lib.component.networkcomponent.rentavik.html;

import android.content.Context;

import com.rentavik.lib.component.networkcomponent.rentavik.html.mraid.MraidView;
import com.rentavik.lib.component.networkcomponent.rentavik.html.ormma.OrmmaView;
import com.rentavik.lib.component.networkcomponent.rentavik.html.rewards.RewardsView;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.UiSafeWebView;

/**
 * Example use of WebViewFactory2 (its callback interface is package-private): builds the web view for an ad
 * response and returns the one the factory made (default, MRAID, ORMMA or rewards).
 */
public class WebViewFactory2Example {

	public static UiSafeWebView create(Context context, ResponseBean response, ResponseBean.ResponseData data,
			boolean fullscreen) {
		// A one-element array lets the anonymous callback hand its view out; a captured local must
		// stay effectively final.
		final UiSafeWebView[] created = new UiSafeWebView[1];
		new WebViewFactory2(context, data, response).createImplementation(new WebViewFactory2.IFactoryCallback() {
			public void defaultViewCreated(UiSafeWebView view) {
				created[0] = view;
			}

			public void mraidViewCreated(MraidView view) {
				created[0] = view;
			}

			public void rewardsViewCreated(RewardsView view) {
				created[0] = view;
			}

			public void ormmaViewCreated(OrmmaView view) {
				created[0] = view;
			}
		}, fullscreen);
		// Null unless createImplementation called back before returning; only the last callback's
		// view is kept.
		return created[0];
	}
}
