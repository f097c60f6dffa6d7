/*
 * Builds and configures the WebView that displays one ad response. The subclass is chosen from the
 * response data: ORMMA first, then MRAID, then rewards, then a plain view. The caller's
 * IFactoryCallback is told which kind was made before the shared setup runs. That setup covers the
 * background color from the full response, clickability, the interstitial flag, disabled scrolling
 * and zoom, and the JavaScript and plugin settings. The callback is held only for the duration of
 * one creation call.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.html;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rentavik.lib.component.networkcomponent.rentavik.html.mraid.MraidView;
import com.rentavik.lib.component.networkcomponent.rentavik.html.ormma.OrmmaView;
import com.rentavik.lib.component.networkcomponent.rentavik.html.rewards.RewardsView;
import com.rentavik.lib.network.beans.DestinationType;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.UiSafeWebView;
import com.rentavik.lib.util.Utils;

public class WebViewFactory2 {
    /**
     * Exactly one of these methods is called per creation, with the new view before its common
     * settings are applied.
     */
    interface IFactoryCallback {
        public void defaultViewCreated(UiSafeWebView view);
        public void mraidViewCreated(MraidView view);
        public void rewardsViewCreated(RewardsView view);
        public void ormmaViewCreated(OrmmaView view);
    }

    private static final LoggerExt LOG = LoggerExt.getInstance();
    private static final String TAG = WebViewFactory2.class.getSimpleName();

    private final Context mContext;
    private final ResponseBean.ResponseData mRdata;
    private final ResponseBean mFullResponse;

    private UiSafeWebView mWebView;
    private IFactoryCallback mVisitor;
    private boolean mCreateForFullscreen;

    public WebViewFactory2(final Context context, final ResponseBean.ResponseData rdata,
            final ResponseBean rfullResponse) {
        mContext = context;
        mRdata = rdata;
        mFullResponse = rfullResponse;
    }

    /**
     * The fullscreen flag must be stored before doCreate, because isRewards reads it to decide the
     * view type.
     */
    public void createImplementation(final IFactoryCallback visitor, final boolean createForFullscreen) {
        Utils.checkNotNull(visitor, "factory callback must not be null");
        mCreateForFullscreen = createForFullscreen;
        doCreate(visitor);
    }

    private void doCreate(final IFactoryCallback visitor) {
        mVisitor = visitor;
        // Fills mWebView, which every later step in this method relies on.
        createImplementation();

        // common initialization
        setBackgroundColor(mWebView);
        mWebView.setClickable(true);

        mWebView.setInterstitial(mCreateForFullscreen);

        // disable scrolling
        mWebView.setScrollContainer(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = mWebView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        // Drops the callback so the factory keeps no reference to it after creation.
        mVisitor = null;
    }

    /**
     * The order gives precedence: an ad type that counts as both ORMMA and MRAID produces an ORMMA
     * view.
     */
    private void createImplementation() {
        Integer adType = mRdata.getAdType();
        if (Utils.isOrmma(adType)) {
            createOrmma();
        } else if (Utils.isMraid(adType)) {
            createMraid();
        } else if (isRewards()) {
            createRewards();
        } else {
            createDefault();
        }
    }

    private void createDefault() {
        UiSafeWebView view = new UiSafeWebView(mContext);
        if (mVisitor != null) {
            mVisitor.defaultViewCreated(view);
        }
        mWebView = view;
    }

    private void createMraid() {
        MraidView view = new MraidView(mContext);
        // close button delay is given in seconds
        Integer delay = mRdata.getSkipButtonActivationTime();
        if (delay != null) {
            // Example: a value of 5 seconds becomes a delay of 5000 ms.
            view.setCloseButtonShowDelay(1000 * delay);
        }

        if (mVisitor != null) {
            mVisitor.mraidViewCreated(view);
        }
        mWebView = view;
    }

    private void createRewards() {
        mWebView = new RewardsView(mContext);
        if (mVisitor != null) {
            mVisitor.rewardsViewCreated((RewardsView) mWebView);
        }
    }

    private void createOrmma() {
        mWebView = new OrmmaView(mContext);
        if (mVisitor != null) {
            mVisitor.ormmaViewCreated((OrmmaView) mWebView);
        }
    }

    /**
     * A non-rewards data type still counts as rewards for fullscreen creation when the destination
     * is one of the six offer types.
     */
    private boolean isRewards() {
        boolean res = Utils.isRewards(mRdata.getDataType());
        if (!res) {
            if (mCreateForFullscreen) {
                Integer destType = mRdata.getDestType();
                // Calling equals on the enum value means a null destType simply does not match.
                if (DestinationType.OfferCustom.getValue().equals(destType)
                        || DestinationType.OfferDownload.getValue().equals(destType)
                        || DestinationType.OfferFlipbook.getValue().equals(destType)
                        || DestinationType.OfferPromotion.getValue().equals(destType)
                        || DestinationType.OfferShare.getValue().equals(destType)
                        || DestinationType.OfferWatch.getValue().equals(destType)) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * The color is left unchanged when the response has no color map, or when its "bg" entry gives
     * no color through Utils.getColorFromHex.
     */
    private void setBackgroundColor(WebView webView) {
        ResponseBean.Color color = mFullResponse.getColor();
        if (color != null) {
            String str = color.get("bg");
            Integer iColor = Utils.getColorFromHex(str);
            if (iColor != null) {
                LOG.logDebug(TAG, "Setting {0} background color to a web view", str);
                webView.setBackgroundColor(iColor);
            }
        }
    }
}
