/*
 * Runs the app's main screen: a three-page pager holding the file manager, the web browser and the
 * download manager. Page selection decides whether downloads refresh, which edge gradients the
 * browser shows, whether rotation is followed, and which analytics events are sent. A global
 * layout listener guesses from view heights whether the soft keyboard is open, and moves the
 * banner and browser layout to match. The lifecycle methods manage the banner ad, a delayed
 * interstitial, the passcode login, and the portrait_lock preference listener. A launch counter
 * drives the premium prompt. A URL from a VIEW intent reaches the browser in one of two ways: as a
 * fragment argument at creation, or through loadUrl on resume.
 */
package com.app.downloadmanager.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebIconDatabase;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.download.FragmentDownloads;
import com.app.downloadmanager.gcm.CommonUtilities;
import com.app.downloadmanager.utils.SessionFragmentActivity;
import com.bugsense.trace.BugSenseHandler;
import com.rentavik.lib.conveniencelayer.Rentavik;
import com.rentavik.lib.conveniencelayer.RentavikInterstitial;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;
import com.google.analytics.tracking.android.EasyTracker;
import com.kontagent.Kontagent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Home extends SessionFragmentActivity implements FragmentDownloads.OnBillingSupportedListener,
        FragmentBrowser.OnFullScreenListener, OrientationManager.OrientationChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = Home.class.getSimpleName();

    /**
     * Page indices into the pager. They must match the order in MyFragmentPagerAdapter, where
     * files is 0, browser 1 and downloads 2.
     */
    public final static int FILE_MANAGER = 0;
    public final static int DOWNLOAD_MANAGER = 2;
    public final static int WEB_BROWSER = 1;
    public static final int REQ_CODE = 2;

    /**
     * These tags are set from outside through the setters. getFragBrowser, getFragFiles and
     * getFragDownloads pass them to the fragment manager to find the live fragments.
     */
    private String fBrowserTag;
    private String fDownloadsTag;
    /**
     * Starts from the configuration at creation and is then replaced by each orientation reported
     * to onOrientationChanged. getOrientation returns it.
     */
    private int orientation;
    /**
     * The browser's full-screen state, saved when landscape is entered. A later return to portrait
     * restores normal mode only if the browser was not already full screen before.
     */
    private boolean isFullScreen;

    /**
     * Holds the URL of a VIEW intent. While it stays empty, the adapter passes no url argument to
     * the browser fragment.
     */
    private String externalUrl = "";

    /**
     * The keyboard state is static, shared by the global layout listener and showBottomBar; it
     * survives activity recreation, so keyboardShown can carry over into a new instance. The root
     * view is the instance's own, so no old view tree is kept.
     */
    private View activityRootView;
    private static int heightDiff = 0;
    private static int treshold = 0;
    private static boolean keyboardShown = false;

    private LinearLayout bannerView;

    /**
     * Built lazily in onFullScreen from bannerNormalLp, which onCreate captures from the layout.
     */
    private RelativeLayout.LayoutParams bannerFullScreenLp;
    private RelativeLayout.LayoutParams bannerNormalLp;

    private MyFragmentPagerAdapter mPagerAdapter;
    private CustomViewPager pager;
    private AdView adView;
    private RentavikInterstitial mInterstitial;

    private String fFilesTag;

    private SharedPreferences prefs;

    /**
     * True while a custom view replaces the content view. Both onBackPressed and onHideCustomView
     * use it to put the root view back.
     */
    private boolean customViewShown;
    /**
     * Mirrors the portrait_lock preference. onSharedPreferenceChanged keeps it current.
     */
    private boolean portraitLock;

    private OrientationManager orientationManager;

    private Intent intent;

    /**
     * Updated on every page selection. onResume returns to this page when there is no intent.
     */
    private int lastItemSelected;
    /**
     * Per-instance flag, so each activity instance shows the interstitial at most once. It is set
     * only on the UI thread.
     */
    private boolean isAdShowen;

    /**
     * 21600000 ms is 6 × 60 × 60 × 1000. The premium prompt waits at least this long after it was
     * last closed.
     */
    private static final int SHOW_BUY_DIALOG_INTERVAL_TIME = 21600000; //6 hours = 6 * 60 * 60 * 1000;
    /**
     * Read from show_overlay at creation. While it is true, onResume schedules no interstitial.
     */
    boolean isQuikTour;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Rentavik.init(this, "YOUR_RENTAVIK_APP_ID");

        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        GCMRegistrar.register(this, CommonUtilities.SENDER_ID);

        prefs = this.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        portraitLock = prefs.getBoolean("portrait_lock", false);
        // Registering here makes onSharedPreferenceChanged follow changes to portrait_lock for as
        // long as the activity lives.
        prefs.registerOnSharedPreferenceChangeListener(this);

        orientation = this.getResources().getConfiguration().orientation;

        android.webkit.WebIconDatabase.getInstance().open(this.getDir("icons", MODE_PRIVATE).getPath());

        setContentView(R.layout.main);

        // Initialize Banner View
        bannerView = (LinearLayout) this.findViewById(R.id.bannerView);
        // Premium users never see the banner. onResume also empties it for them.
        bannerView.setVisibility(DMApplication.isPremium() ? View.GONE : View.VISIBLE);

        pager = (CustomViewPager) super.findViewById(R.id.pager);
        mPagerAdapter = new MyFragmentPagerAdapter(super.getSupportFragmentManager());

        // There are only three pages, so a limit of 3 keeps every fragment attached. This lets the
        // tag lookups find all three from any page.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(mPagerAdapter);

        activityRootView = findViewById(R.id.homeContainer);

        // Detects the soft keyboard by comparing the root view height with the container height
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a density ratio of 2 gives a threshold of 300. With a root height of
                // 1920 and a container of 1500, the difference is 420, which is above 300, so the
                // keyboard counts as open and showBottomBar(false) runs.
                heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                treshold = DMApplication.getIntScreenDensityRatio() * 150;

                // A difference exactly equal to the threshold changes nothing. Checking
                // keyboardShown stops the same call from repeating on every layout pass.
                if (heightDiff > treshold && !keyboardShown)
                    showBottomBar(false);
                else if (heightDiff < treshold && keyboardShown)
                    showBottomBar(true);

            }
        });

        // Look if the activity was started by browsing to this application from a web link
        intent = getIntent();
        // The URL is only stored here. The adapter later hands it to a newly created browser
        // fragment as its url argument.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                Uri data = intent.getData();
                if (data != null) {
                    externalUrl = data.toString();

                }
            }
        }

        // A show_downloads extra opens the downloads page whatever its value; otherwise the
        // browser comes first. Passing false jumps to the page without animation.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("show_downloads")) {
            pager.setCurrentItem(DOWNLOAD_MANAGER, false);
            lastItemSelected = DOWNLOAD_MANAGER;
        } else {
            pager.setCurrentItem(WEB_BROWSER, false);
            lastItemSelected = WEB_BROWSER;
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Download refresh is on only for the downloads page. Each branch sets the
                // browser's edge gradients, records the page, sends analytics and applies that
                // page's orientation rule.
                switch (position) {
                    case FILE_MANAGER:
                        if (getFragDownloads() != null)
                            getFragDownloads().setRefreshable(false);
                        getFragFiles().hideKeyboard();
                        getFragBrowser().showLeftGradient(true);
                        lastItemSelected = FILE_MANAGER;
                        EasyTracker.getTracker().sendView("FileSystem");

                        Map<String, String> fileManagerParams = new HashMap<String, String>();
                        fileManagerParams.put("st1", "Navigation");
                        Kontagent.customEvent("BrowserToMainMenu", fileManagerParams);

                        // Leaving the browser detaches this activity from rotation events and
                        // forces portrait, so rotating no longer toggles the browser's full
                        // screen.
                        orientationManager.setOrientationChangedListener(null);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        // Below Honeycomb, swiping is enabled on the side pages and turned off on
                        // the browser page.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            pager.setPagingEnabled(true);
                        }
                        break;

                    case WEB_BROWSER:
                        if (getFragDownloads() != null)
                            getFragDownloads().setRefreshable(false);
                        getFragBrowser().hideKeyboard();
                        getFragBrowser().showLeftGradient(false);
                        getFragBrowser().showRightGradient(false);
                        lastItemSelected = WEB_BROWSER;
                        EasyTracker.getTracker().sendView("Browser");

                        Kontagent.customEvent("Browser", null);

                        // How the browser follows rotation depends on the portrait_lock
                        // preference.
                        registerOrientationChange();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            pager.setPagingEnabled(false);
                        }
                        break;

                    case DOWNLOAD_MANAGER:
                        getFragDownloads().setRefreshable(true);

                        getFragBrowser().showRightGradient(true);
                        lastItemSelected = DOWNLOAD_MANAGER;
                        EasyTracker.getTracker().sendView("Downloads");

                        Map<String, String> downloadManagerParams = new HashMap<String, String>();
                        downloadManagerParams.put("st1", "Navigation");
                        Kontagent.customEvent("BrowserToDownloadMenu", downloadManagerParams);

                        orientationManager.setOrientationChangedListener(null);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            pager.setPagingEnabled(true);
                        }
                        break;

                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The gradients are hidden as soon as a drag starts. onPageSelected shows them
                // again for the side pages.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    getFragBrowser().showLeftGradient(false);
                    getFragBrowser().showRightGradient(false);
                }
            }
        });

        // Captured before any onFullScreen call swaps the banner params, so it holds the layout's
        // original params, which onFullScreen restores.
        bannerNormalLp = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();

        EasyTracker.getInstance().setContext(this);

        // The page-change listener uses orientationManager. The first setCurrentItem ran before
        // that listener was attached, so no selection callback needed it earlier.
        orientationManager = new OrientationManager(this);

        isQuikTour = prefs.getBoolean("show_overlay", true);
        // Shows a push-notification dialog when this launch came from one. onNewIntent does the
        // same for later intents.
        notifyFromIntent(intent);

        // The counter grows only on launches where the prompt is not shown.
        int numbOfLaunches = prefs.getInt("launch_times_prefs_name", 0);

            // We're going to count how many times this application was
            // already launched
            long noThanksTime = prefs.getLong("no_thanks_for_premium_prefs_name", 0);
            long now = new Date().getTime();

            // Example: with 3 launches and no earlier refusal (0), the prompt appears. If it was
            // closed at time T and the app starts again at T plus one hour, 3600000 is less than
            // 21600000, so the else branch runs and the count becomes 4.
            if ( numbOfLaunches >= 3 && (noThanksTime == 0 || now - noThanksTime >= SHOW_BUY_DIALOG_INTERVAL_TIME) && !DMApplication.isPremium()) {
                // Buy premium dialog
                new AlertDialog.Builder(this)
                    .setTitle("Upgrade Today!")
                    .setMessage("Unlock the Premium Version Today \n\n-NO ADS\n-Unlimited Downloads\n-Better Performance\n-Stunning Glossy Skin\n")
                        .setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getFragDownloads().purchasePremium();
                                // Every way of closing the dialog stores the same moment, so the
                                // next prompt waits six hours. On this launch the count stays
                                // unchanged.
                                noThanksForBuyPremium(now);
                            }
                        })
                        .setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                noThanksForBuyPremium(now);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                noThanksForBuyPremium(now);
                            }
                        })
                        .create().show();
             }
            else
            {
            SharedPreferences.Editor editor = prefs.edit();
            ++numbOfLaunches;
            editor.putInt("launch_times_prefs_name", numbOfLaunches);
            editor.commit();
         }
    }

    /**
     * Needs both the title and message extras. It then logs a retention event and shows the text
     * in a dialog whose OK button only closes it.
     */
    private void notifyFromIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("notification_message")
                && intent.getExtras().containsKey("notification_title")) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "Retention");
            Kontagent.customEvent("OpenAppFromPushNote", params);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(intent.getExtras().getString("notification_title"));
            builder.setMessage(intent.getExtras().getString("notification_message"));
            builder.setPositiveButton("Ok", null);
            builder.create().show();
        }
    }

    /**
     * When portrait_lock is off, this activity receives rotations, so onOrientationChanged can
     * switch the browser into or out of full screen. When it is on, no listener is set. Either
     * way, the requested orientation is portrait.
     */
    public void registerOrientationChange() {
        if (portraitLock == false) {
            orientationManager.setOrientationChangedListener(this);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else{
            orientationManager.setOrientationChangedListener(null);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Replaces the whole content view. activityRootView still references the original root, so
     * onHideCustomView can put it back.
     */
    public void onShowCustomView(View view) {
        setContentView(view);
        customViewShown = true;
    }

    public void onHideCustomView() {
        if (customViewShown && activityRootView != null)
            setContentView(activityRootView);

        customViewShown = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);

        Kontagent.startSession("YOUR_KONTAGENT_API_KEY", this, "production");
    }

    @Override
    public void onPause() {
        Rentavik.onPauseActivity(this);
        // Rotation sensing is off while the activity is paused. onResume turns it back on.
        orientationManager.disable();
        mPagerAdapter.notifyDataSetChanged();
        super.onPause();
    }

    /**
     * OnDestroy
     */
    @Override
    protected void onDestroy() {
        Rentavik.onDestroyActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the following onResume read this intent, so a new VIEW URL is loaded
        // into the existing browser.
        setIntent(intent);

        notifyFromIntent(intent);
    }

    @Override
    protected void onResume() {
        Rentavik.onResumeActivity(this);
        orientationManager.enable();

        boolean lock = prefs.getBoolean("passcodeLock", false);

        if (lock)
            setLoginActivity(new CheckPasscodeActivity());
        else
            setLoginActivity(null);

        super.onResume();

        // Free users get a freshly built banner on every resume; premium users get an empty banner
        // container.
        if (!DMApplication.isPremium()) {
            // A new AdView replaces the old one on every resume; the old one is destroyed and
            // removeAllViews keeps only one in the banner.
            if (adView != null)
                adView.destroy();
            adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.AD_UNIT_ID));
            adView.setGravity(Gravity.CENTER);
            bannerView.removeAllViews();
            bannerView.addView(adView);

            AdRequest adRequest = new AdRequest();
            adRequest.addTestDevice(getResources().getString(R.string.adMobTestDeviceID));
            adView.loadAd(adRequest);
        } else {
            bannerView.removeAllViews();
        }

        // A VIEW intent's URL is loaded here only if the browser fragment and its web view already
        // exist. The data is cleared either way.
        intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                Uri data = intent.getData();
                if (data != null) {
                    if (getFragBrowser() != null && getFragBrowser().getBrowser() != null) {
                        externalUrl = data.toString();
                        getFragBrowser().getBrowser().loadUrl(externalUrl);
                    }
                    // Handed on once, here or through the arguments: a later return to Home keeps the page.
                    intent.setData(null);
                }
            }
        } else {
            // Reached only when there is no intent: the last selected page comes back and the soft
            // keyboard is kept hidden.
            pager.setCurrentItem(lastItemSelected);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // An interstitial is scheduled only if this instance has not shown one, the quick tour is
        // off, and either no login activity is set or the user is logged in.
        if (((!isAdShowen && loginActivity != null && isLoggedIn) || (!isAdShowen && loginActivity == null)) && !isQuikTour) {
			if (!DMApplication.isPremium()) {
				// Free and premium users are served from different interstitial zones.
				mInterstitial = new RentavikInterstitial(this, "YOUR_RENTAVIK_ZONE_ID_FREE", "RentavikInterstitial", true);

			} else {
				mInterstitial = new RentavikInterstitial(this, "YOUR_RENTAVIK_ZONE_ID_PREMIUM", "RentavikInterstitial", true);
			}

			// Waits 3 s off the UI thread, then shows the ad on the UI thread; an interrupt shows
			// it early. Skipped if an ad was shown meanwhile or the activity is finishing.
			Thread thread = new Thread() {
				public void run() {
					try {
						System.out.println("isLoggedIn2=" + isLoggedIn);
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isAdShowen || isFinishing())
								return;
							mInterstitial.showAd();
							isAdShowen = true;
						}
					});
				}
			};

			thread.start();
		}
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);

        Kontagent.stopSession();

    }

    public String getfFilesTag() {
        return fFilesTag;
    }

    public void setfFilesTag(String fFilesTag) {
        this.fFilesTag = fFilesTag;
    }

    public String getfBrowserTag() {
        return fBrowserTag;
    }

    public void setfBrowserTag(String fBrowserTag) {
        this.fBrowserTag = fBrowserTag;
    }

    public String getfDownloadsTag() {
        return fDownloadsTag;
    }

    public void setfDownloadsTag(String fDownloadsTag) {
        this.fDownloadsTag = fDownloadsTag;
    }

    /**
     * Each getter looks the fragment up by its stored tag, so the result can be null until the tag
     * is set and the fragment attached. Only some callers check for null.
     */
    public FragmentBrowser getFragBrowser() {
        return (FragmentBrowser) getSupportFragmentManager().findFragmentByTag(fBrowserTag);
    }

    public FragmentFiles getFragFiles() {
        return (FragmentFiles) getSupportFragmentManager().findFragmentByTag(fFilesTag);
    }

    public FragmentDownloads getFragDownloads() {
        return (FragmentDownloads) getSupportFragmentManager().findFragmentByTag(fDownloadsTag);
    }

    public CustomViewPager getViewPager() {
        return pager;
    }

    /**
     * Both overloads forward the request to the downloads fragment, which must already be
     * attached.
     */
    void enqueueUrl(String url, String contentType) {
        getFragDownloads().enqueueUrl(url, contentType);
    }

    void enqueueUrl(String url, String name, String contentType) {
        getFragDownloads().enqueueUrl(url, name, contentType);
    }

    /**
     * Takes the browser out of full screen, and for free users brings the banner back if the ad
     * view is gone, before switching pages.
     */
    public void goToFileManager() {
        if (getFragBrowser().isFullScreen())
            getFragBrowser().goNormalMode();

        if (!DMApplication.isPremium()) {
            if (adView.getVisibility() == View.GONE) {
                showAds(true);
            }
        }

        pager.setCurrentItem(FILE_MANAGER);
    }

    void goToDownloadManager() {
        if (getFragBrowser().isFullScreen())
            getFragBrowser().goNormalMode();

        if (!DMApplication.isPremium()) {
            if (adView.getVisibility() == View.GONE) {
                showAds(true);
            }
        }

        if (getFragBrowser().isFullScreen())
            getFragBrowser().goNormalMode();

        pager.setCurrentItem(DOWNLOAD_MANAGER);
    }

    /**
     * The gradients are cleared first, because the browser page shows neither edge.
     */
    public void goToBrowser() {
        getFragBrowser().showRightGradient(false);
        getFragBrowser().showLeftGradient(false);

        pager.setCurrentItem(WEB_BROWSER);
    }

    /**
     * Removes any managed dialogs with ids 0, 1 and 2 that were created through showDialog.
     */
    void removeDialogs() {
        removeDialog(2);
        removeDialog(1);
        removeDialog(0);
    }

    @Override
    public void onBackPressed() {
        // Back first closes a custom view. On the browser, it steps back in the browser's own
        // navigation, or shows the quit dialog when there is nothing to go back to. The downloads
        // page returns to the browser. The files page steps back in its own navigation or returns
        // to the browser.
        if (customViewShown)
            onHideCustomView();
        else {
            removeDialogs();
            if (this.pager.getCurrentItem() == WEB_BROWSER) {
                if (!getFragBrowser().onBackPressed())
                    quit();
            } else if (this.pager.getCurrentItem() == DOWNLOAD_MANAGER) {
                this.pager.setCurrentItem(WEB_BROWSER);
            } else if (this.pager.getCurrentItem() == FILE_MANAGER) {
                if (!getFragFiles().onBackPressed())
                    this.pager.setCurrentItem(Home.WEB_BROWSER);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The confirm-delete layout is reused as the dialog's extra view. OK finishes the activity;
     * Cancel only clears the managed dialogs.
     */
    public void quit() {
        LayoutInflater inflate = LayoutInflater.from(this);
        View confirmDeleteLayout = inflate.inflate(R.layout.dialog_confirm_delete, null);

        String message = this.getResources().getString(R.string.quit_app_desc);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.quit_app_title))
                .setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setView(confirmDeleteLayout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialogs();
                    }
                }).create();

        dialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Hides and empties the banner, takes the browser out of full screen, and tells the files page
     * to lay out without room for ads.
     */
    public void switchToPremium() {
        showAds(false);

        bannerView.removeAllViews();

        getFragBrowser().goNormalMode();
        getFragFiles().adaptLayoutForAdds(false);

    }

    public void showAds(boolean show) {
        bannerView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (adView != null)
            adView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBillingSupported(boolean supported) {
        // Billing support is recorded only when the files fragment is found; otherwise the call
        // has no effect.
        FragmentFiles fragFile = getFragFiles();
        if (fragFile != null) {
            fragFile.adaptLayoutForAdds(supported);
            DMApplication.setBillingSupported(supported);
        }
    }

    @Override
    public void onFullScreen(boolean fullScreen) {
        // Premium users have no banner, so nothing is moved for them.
        if (!DMApplication.isPremium()) {
            if (fullScreen) {
                // The full-screen params copy the normal params once, then pin the banner to the
                // bottom with zero margins. Later calls just reuse them.
                if (bannerFullScreenLp == null) {
                    bannerFullScreenLp = new RelativeLayout.LayoutParams(
                            (ViewGroup.MarginLayoutParams) bannerNormalLp);

                    bannerFullScreenLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    bannerFullScreenLp.setMargins(0, 0, 0, 0);
                }

                bannerView.setLayoutParams(bannerFullScreenLp);
            } else {
                bannerView.setLayoutParams(bannerNormalLp);
            }
        }
    }

    @SuppressLint("NewApi") public void showBottomBar(boolean show) {

        // When the keyboard opens (show is false), the banner is pinned to the bottom and shown,
        // and the browser layout is placed below the bar. For premium users the bottom menu is
        // also hidden.
        if (show != true) {
            RelativeLayout.LayoutParams bannerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bannerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            findViewById(R.id.bannerView).setLayoutParams(bannerLp);
            findViewById(R.id.bannerView).setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams browserLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            browserLp.addRule(RelativeLayout.BELOW, R.id.bar);
            findViewById(R.id.web_browser_layout).setLayoutParams(browserLp);

            if (DMApplication.isPremium()) {
                findViewById(R.id.bottomMenu).setVisibility(View.GONE);
            }

            keyboardShown = true;
        }
        else
        {
            // While the browser is full screen, keyboardShown stays true, so the next layout pass
            // with a small height difference tries again.
            if (!getFragBrowser().isFullScreen()) {
                getFragBrowser().goNormalMode();
                keyboardShown = false;
            }

        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Example: a rotation to landscape from normal mode saves false and goes full screen. Back in
     * portrait, the saved false restores normal mode. If the browser was already full screen
     * before landscape, it stays full screen after returning to portrait.
     */
    @Override
    public void onOrientationChanged(int newOrientation) {
        if (getFragBrowser() != null) {
            orientation = newOrientation;
            if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (!isFullScreen)
                    getFragBrowser().goNormalMode();

            } else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                isFullScreen = getFragBrowser().isFullScreen();
                if (!getFragBrowser().isFullScreen())
                    getFragBrowser().goFullScreenMode();


            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the portrait-lock key; other preference changes leave orientation alone.
        // The other pages stay in portrait: the browser page applies the lock when it is selected.
        if ("portrait_lock".equals(key)) {
            portraitLock = prefs.getBoolean("portrait_lock", false);
            if (pager.getCurrentItem() == WEB_BROWSER)
                registerOrientationChange();
        }

        System.out.println("portraitLock=" + portraitLock);
    }

    /**
     * Stores the moment the prompt was closed. onCreate measures the six-hour wait from this time.
     */
    private void noThanksForBuyPremium(long now) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("no_thanks_for_premium_prefs_name", now);
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The class list only fixes the page count at 3; getItem builds each fragment by position on
     * its own. As a FragmentPagerAdapter, it calls getItem only when no fragment exists for a
     * position, so arguments reach only new fragments.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<Class> fragments = new ArrayList<Class>();

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(0, FragmentFiles.class);
            fragments.add(1, FragmentBrowser.class);
            fragments.add(2, FragmentDownloads.class);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = Fragment.instantiate(Home.this, FragmentFiles.class.getName());
                    break;

                case 1:
                    fragment = Fragment.instantiate(Home.this, FragmentBrowser.class.getName());
                    // A browser fragment created after a VIEW intent opens with that URL as its
                    // url argument.
                    if (externalUrl != "") {
                        Bundle args = new Bundle();
                        args.putString("url", externalUrl);
                        fragment.setArguments(args);
                    }
                    break;

                case 2:
                    // The downloads page receives the launch intent's extras, which may be null.
                    fragment = Fragment.instantiate(Home.this, FragmentDownloads.class.getName(),
                            getIntent().getExtras());
                    break;

                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * The side pages take 90% of the pager width, so part of the neighbouring page stays
         * visible. The browser takes the full width.
         */
        public float getPageWidth(int position) {
            float width = 1f;
            if (position == 0 || position == 2)
                width = .9f;
            return width;
        }
    }
}
