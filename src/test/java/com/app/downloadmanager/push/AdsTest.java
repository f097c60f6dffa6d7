/*
 * Checks the app's mediation banner adapters and its ad web view factory against the hosts and
 * data they are given. Host plays the mediation side: an adapter gets it through requestBannerAd
 * and either passes a View to onReceivedAd or calls onFailedToReceiveAd. requestBanner goes
 * further, attaching the received view to an activity and idling the main looper before and after.
 * The factory tests build a response from an ad type, a data type, a destination and a fullscreen
 * flag, then check the exact class of the view returned.
 */
package com.app.downloadmanager.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.ad.BuzzCityPhoneBannerAd;
import com.app.downloadmanager.ad.BuzzCityTabletBannerAd;
import com.app.downloadmanager.ad.SmaatoAd;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.rentavik.lib.component.networkcomponent.rentavik.html.WebViewFactory2Example;
import com.rentavik.lib.component.networkcomponent.rentavik.html.mraid.MraidView;
import com.rentavik.lib.component.networkcomponent.rentavik.html.ormma.OrmmaView;
import com.rentavik.lib.component.networkcomponent.rentavik.html.rewards.RewardsView;
import com.rentavik.lib.network.beans.DestinationType;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.UiSafeWebView;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AdsTest {

	/** The mediation host's side of a request: what the adapter reported. */
	private static class Host implements CustomEventBannerListener {
		/**
		 * The last view handed over; null means none was.
		 */
		View received;
		/**
		 * Counts failure callbacks, so a double report shows as 2.
		 */
		int failed;

		public void onReceivedAd(View view) {
			received = view;
		}

		public void onFailedToReceiveAd() {
			failed++;
		}
	}

	/**
	 * Requests a standard banner with label "label", no server parameter and an empty
	 * MediationAdRequest. Callbacks, whenever they come, land on the returned Host.
	 */
	private static Host request(CustomEventBanner adapter, Activity activity) {
		Host host = new Host();
		adapter.requestBannerAd(host, activity, "label", null, AdSize.BANNER, new MediationAdRequest(), null);
		return host;
	}

	/** The mediation host's part: instantiates the adapter by class name and shows the banner it hands over. */
	private View requestBanner(Activity activity, String adapterClass) throws Exception {
		// newInstance needs an accessible no-argument constructor, as a host creating adapters by
		// class name would use.
		Host request = request((CustomEventBanner) Class.forName(adapterClass).newInstance(), activity);
		// Lets the adapter deliver its view before the view is added.
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayout host = new LinearLayout(activity);
		activity.setContentView(host);
		// addView throws on a null child, so this step also fails if the adapter reported nothing.
		host.addView(request.received);
		shadowOf(Looper.getMainLooper()).idle();
		return request.received;
	}

	@Test
	public void mediationAdaptersHandABannerToTheListener() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The expected height is 50 dp converted to pixels; at density 2.0 that is 100.
		int bannerHeight = (int) (50 * activity.getResources().getDisplayMetrics().density);

		ImageView phone = (ImageView) requestBanner(activity, "com.app.downloadmanager.ad.BuzzCityPhoneBannerAd");
		assertEquals(216, ((BitmapDrawable) phone.getDrawable()).getBitmap().getWidth());
		assertEquals(bannerHeight, phone.getLayoutParams().height);
		ImageView tablet = (ImageView) requestBanner(activity, "com.app.downloadmanager.ad.BuzzCityTabletBannerAd");
		assertEquals(320, ((BitmapDrawable) tablet.getDrawable()).getBitmap().getWidth());

		// Resets the count so the check below covers only the SmaatoAd request.
		ShadowToast.reset();
		BannerView smaato = (BannerView) requestBanner(activity, RecordingSmaatoAd.class.getName());
		assertEquals(1, smaato.getChildCount());
		assertEquals(bannerHeight, smaato.getLayoutParams().height);
		// the banner reports its load to SmaatoAd, which shows no error for a loaded banner
		assertEquals(ErrorCode.NO_ERROR, RecordingSmaatoAd.received.getErrorCode());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void adaptersReportALoadWithoutAnAdAsFailed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With the buzzcity.nofill property set, both image adapters come back without an ad; the
		// property is cleared in finally so later tests get ads again.
		System.setProperty("buzzcity.nofill", "true");
		try {
			for (CustomEventBanner buzzCity : new CustomEventBanner[] { new BuzzCityPhoneBannerAd(),
					new BuzzCityTabletBannerAd() }) {
				Host host = request(buzzCity, activity);
				assertNull(host.received);
				assertEquals(1, host.failed);
			}
		} finally {
			System.clearProperty("buzzcity.nofill");
		}

		SmaatoAd smaato = new SmaatoAd();
		Host host = request(smaato, activity);
		// nothing is handed over before the load ends
		assertNull(host.received);
		// Feeds the load result straight to the adapter; a null downloader is enough for this
		// callback.
		smaato.onReceiveAd(null, new ReceivedBannerInterface() {
			public ErrorCode getErrorCode() {
				return ErrorCode.NO_AD_AVAILABLE;
			}

			public String getErrorMessage() {
				return "No ad available";
			}
		});
		assertNull(host.received);
		assertEquals(1, host.failed);
	}

	/** Records that the banner reported its load back to the adapter. */
	public static class RecordingSmaatoAd extends SmaatoAd {
		/**
		 * Static, because the host creates the adapter by reflection and the test has no reference
		 * to the instance.
		 */
		static ReceivedBannerInterface received;

		@Override
		public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface ad) {
			received = ad;
			super.onReceiveAd(adDownloader, ad);
		}
	}

	private static UiSafeWebView webView(Integer adType, Integer dataType, Integer destType, boolean fullscreen,
			String bg) {
		// Builds a fresh activity for every call and asks WebViewFactory2Example for the view; bg
		// goes into the colour map, and the other arguments pass through as given.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResponseBean.Color color = new ResponseBean.Color();
		color.put("bg", bg);
		return WebViewFactory2Example.create(activity, new ResponseBean(color),
				new ResponseBean.ResponseData(adType, dataType, destType, 5), fullscreen);
	}

	@Test
	public void webViewFactoryBuildsTheViewOfEachResponseKind() {
		// Type 1 with data 1, no destination and no fullscreen gives the plain view, coloured from
		// bg: #336699 is rgb 0x33, 0x66, 0x99.
		UiSafeWebView plain = webView(1, 1, null, false, "#336699");
		assertSame(UiSafeWebView.class, plain.getClass());
		assertEquals(Color.rgb(0x33, 0x66, 0x99), shadowOf(plain).getBackgroundColor());
		assertTrue(plain.getSettings().getJavaScriptEnabled());

		// assertSame on the class demands the exact type, so a subclass would not pass.
		assertSame(MraidView.class, webView(2, 1, null, false, null).getClass());
		assertSame(OrmmaView.class, webView(3, 4, null, true, null).getClass());
		assertSame(RewardsView.class, webView(1, 4, null, false, null).getClass());
	}

	@Test
	public void fullscreenOffersAreRewards() {
		// Every fullscreen offer destination becomes a RewardsView.
		for (DestinationType offer : DestinationType.values())
			assertSame(RewardsView.class, webView(1, 1, offer.getValue(), true, null).getClass());
		// a banner (not fullscreen) for the same offer is a plain view
		assertSame(UiSafeWebView.class, webView(1, 1, DestinationType.OfferWatch.getValue(), false, null).getClass());
		// Destination 99 gives the plain view even in full screen.
		assertSame(UiSafeWebView.class, webView(1, 1, 99, true, null).getClass());
	}

	@Test
	public void webViewKeepsItsBackgroundWithoutAValidColour() {
		// A bg that cannot be parsed leaves the background at 0, which is transparent.
		assertEquals(0, shadowOf(webView(1, 1, null, false, "not a colour")).getBackgroundColor());
	}
}
