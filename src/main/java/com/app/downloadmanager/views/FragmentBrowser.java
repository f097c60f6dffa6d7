/*
 * Runs the in-app web browser screen. It inflates the browser layout, connects a Browser object to
 * the WebView and URL field, and receives that Browser's callbacks through IBrowserEvents to show
 * search suggestions, download choices and page state. Text typed in the address bar goes through
 * onTextChanged to Browser.search, and then through displayResults and sortSuggestions into the
 * autocomplete list; previousSearch holds the last query or loaded URL so the same text is not
 * searched twice. Downloads found on a page go through onDownload and openDownloadDialog to
 * Home.enqueueUrl. A DownloadService bound in onStart and released in onStop pushes the
 * active-download count into the counter badge. The Home activity captured in onAttach is used by
 * most methods, and the tutorial overlay, large-file prompt and ad timing read or write the
 * "dm_preferences" file.
 */
package com.app.downloadmanager.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.browser.Bookmarks;
import com.app.downloadmanager.browser.Browser;
import com.app.downloadmanager.browser.History;
import com.app.downloadmanager.browser.IBrowserEvents;
import com.app.downloadmanager.browser.NoZoomControllWebView;
import com.app.downloadmanager.browser.WebPageItem;
import com.app.downloadmanager.download.DownloadService;
import com.app.downloadmanager.download.IDownloadService;
import com.app.downloadmanager.download.IDownloadingCountChangeListener;
import com.app.downloadmanager.filemanager.FFileType;
import com.app.downloadmanager.utils.Animations;
import com.app.downloadmanager.utils.ToastUtils;
import com.app.downloadmanager.viewers.ImageViewerActivity;
import com.app.downloadmanager.views.TutorialView.TutorialCallbacks;
import com.app.downloadmanager.views.adapters.BrowserSearchSuggestionsAdapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.kontagent.Kontagent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A single fragment draws the browser UI and also acts as the Browser event sink, the autocomplete
 * click handler and the preference listener, all registered from onCreate and onCreateView.
 */
public class FragmentBrowser extends Fragment implements IBrowserEvents, OnItemClickListener, OnSharedPreferenceChangeListener {
	public static final String TAG = FragmentBrowser.class.getSimpleName();
	/**
	 * Page that onResume loads into the browser, for non-premium users only, when the stored ad
	 * timestamp is older than LOAD_ADS_URL_INTERVAL_TIME.
	 */
	private static final String ADS_URL = "http://m.adserver.example/dpb";
	private Browser browser;
	private ListView autocomplete;
	private TextView counter;
	private ImageView downloadbtn;
	/**
	 * Static, so the last known active-download count outlives this fragment; updateCounter shows
	 * it while the service is not bound.
	 */
	private static int downloadsCount = 0;
	/**
	 * 1000 ms × 60 × 60 × 12 = 43,200,000 ms, which is twelve hours; the int product fits before
	 * it is widened to long.
	 */
	private static final long LOAD_ADS_URL_INTERVAL_TIME = 1000 * 60 * 60 * 12;
	public static final int DIALOG_DOWNLOAD = 99;
	/**
	 * Cached object handed out by getInstance.
	 */
	private static FragmentBrowser instance=null;
	/**
	 * Set in onResume when the premium banner is shown, so that the next onPageStarted keeps the
	 * banner. onPageStarted clears it again, so the banner survives exactly one page start.
	 */
	private boolean dontRemovePremiumAd;
	private EditText editUrl;
	private Home home;
	private ImageView normalScreen;
	/**
	 * Mirrors the "show_overlay" preference, whose default is true; true means the tutorial
	 * overlay is still pending.
	 */
	private boolean showOverlay;
	/**
	 * Read from "show_help"; when true, the overlay runs as a quick tour instead of a
	 * tap-to-dismiss screen.
	 */
	private boolean isHelp;
	/**
	 * The "dm_preferences" file, opened in onCreate; the overlay, the ad timing and the large-file
	 * prompt all read or write it.
	 */
	private SharedPreferences prefs;
	private NoZoomControllWebView webView;
	private RelativeLayout mainView;
	private View coverLeft;
	private View coverRight;
	private View premiumAd;
	private LinearLayout toturialContainer;
	/**
	 * Becomes true as soon as goFullScreenMode starts, before its slide animation ends, and stays
	 * true until goNormalMode runs.
	 */
	private boolean fullScreen;
	boolean indexLoaded = false;

	private RelativeLayout browserView;
	/**
	 * Null whenever the suggestion list is hidden; displayResults builds a new adapter on the next
	 * non-empty result.
	 */
	private BrowserSearchSuggestionsAdapter adapter;
	/**
	 * Request code for the purchase screen that the premium banner opens; onActivityResult acts
	 * only on this code.
	 */
	public static final int REQ_CODE = 2;
	/**
	 * The attached activity, cast in onAttach; it is told of every switch between full-screen and
	 * normal mode.
	 */
	private OnFullScreenListener fullScreenListener;
	private View urlBar;
	
	/**
	 * Callback the host activity implements to learn whether the browser is now full screen.
	 */
	public interface OnFullScreenListener{
		public void onFullScreen(boolean on);
	}
	
	/**
	 * Creates the instance lazily on the first call and returns that same object on every later
	 * call.
	 */
	public static FragmentBrowser getInstance(){
		if(instance==null)
			instance = new FragmentBrowser();
		return instance;
	}
	
	/**
	 * Opens the preference file and registers this fragment for its changes. home comes from
	 * onAttach, which the fragment lifecycle runs before onCreate, so it is already set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = home.getSharedPreferences("dm_preferences", Activity.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Builds the view tree and wires it in a fixed order: the analytics-tagged navigation buttons,
	 * the tutorial overlay or its removal, the Browser with its drawables and messages,
	 * address-bar touch and focus handling, and finally Browser.start with an optional initial URL
	 * from the "url" argument. tutorialFinish uses editUrl, which is assigned further down; this
	 * works because that callback runs only on later user input.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Premium users get a separate layout; every findViewById below runs against whichever
		// layout was inflated.
		if(!DMApplication.isPremium())
			mainView = (RelativeLayout) inflater.inflate(R.layout.web_browser,container,false);
		else
			mainView = (RelativeLayout) inflater.inflate(R.layout.web_browser_premium,container,false);
		webView = (NoZoomControllWebView) mainView.findViewById(R.id.webview);
		coverLeft = mainView.findViewById(R.id.browser_cover_left);
		coverRight = mainView.findViewById(R.id.browser_cover_right);
		normalScreen = (ImageView) mainView.findViewById(R.id.back_to_normal_screen);
		urlBar = mainView.findViewById(R.id.bar);
		counter = (TextView) mainView.findViewById(R.id.downloadsCounter);
		downloadbtn = (ImageView) mainView.findViewById(R.id.downloadsIcon);
		
		toturialContainer = (LinearLayout)mainView.findViewById(R.id.tutorial_container);

		// Each navigation button first reports an analytics event and then performs its action.
		mainView.findViewById(R.id.previous).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("browser", "menu", "history-back", 0L);
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "menu");
				params.put("st2", "history-back");
				Kontagent.customEvent("browser", params);
				onBackPressed();
			}
		});
		
		mainView.findViewById(R.id.next).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("browser", "menu", "history-next", 0L);
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "menu");
				params.put("st2", "history-next");
				Kontagent.customEvent("browser", params);
				goForward();
			}
		});

		mainView.findViewById(R.id.history).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("browser", "menu", "openhistory", 0L);
				showHistory();
				EasyTracker.getTracker().sendView("History");
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "Browser");
				params.put("st2", "History");
				Kontagent.customEvent("OpenHistory",params);
			}
		});
		
		mainView.findViewById(R.id.showBookmarks).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("browser", "menu", "openbookmarks", 0L);
				showBookmarks();
				EasyTracker.getTracker().sendView("Bookmarks");
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "Browser");
				params.put("st2", "Bookmark");
				Kontagent.customEvent("OpenBookmark",params);
			}
		});	
		
		// Fires the menu icon's click so its handlers run, then asks Home to switch to the file
		// manager.
		mainView.findViewById(R.id.showMenu).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mainView.findViewById(R.id.menuIcon).performClick();
				((Home)getActivity()).goToFileManager();
				EasyTracker.getTracker().sendEvent("browser", "menu", "gotofiles", 0L);
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "Navigation");
				params.put("st2", "NavBar");
				Kontagent.customEvent("BrowserToMainMenu",params);
			}
		});
		
		mainView.findViewById(R.id.showDownloads).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mainView.findViewById(R.id.downloadsIcon).performClick();
				((Home)getActivity()).goToDownloadManager();
				EasyTracker.getTracker().sendEvent("browser", "menu", "gotodownloads", 0L);
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "Navigation");
				params.put("st2", "NavBar");
				Kontagent.customEvent("BrowserToDownloads",params);
			}
		});	
		
		// Leaving full screen also forces portrait whenever the device is in any other
		// orientation.
		normalScreen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goNormalMode();
				if(home.getOrientation() != Configuration.ORIENTATION_PORTRAIT)
					home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
		
		mainView.findViewById(R.id.goToFullScreen).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((Home)getActivity()).getFragBrowser().goFullScreenMode();
				EasyTracker.getTracker().sendEvent("browser", "menu", "fullscreen", 0L);
				Map<String,String> params = new HashMap<String, String>();
				params.put("st1", "menu");
				params.put("st2", "fullscreen");
				Kontagent.customEvent("browser",params);
			}
		});
		
		// Shared by both edge covers: tapping either one hides that cover and asks Home to show
		// the browser.
		OnClickListener showBrowserOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				home.goToBrowser();
			}
		};
		coverRight.setOnClickListener(showBrowserOnClickListener);
		coverLeft.setOnClickListener(showBrowserOnClickListener);

		browserView = (RelativeLayout) mainView.findViewById(R.id.web_browser_layout);
		autocomplete = (ListView) mainView.findViewById(R.id.autocomplete_listview);
		autocomplete.setOnItemClickListener(this);
		
		home.setfBrowserTag(getTag());
		
		EasyTracker.getInstance().setContext(home);
		
		// On a fresh install both preferences are absent, so the overlay is shown in
		// tap-to-dismiss mode.
		showOverlay = prefs.getBoolean("show_overlay",true);
		isHelp = prefs.getBoolean("show_help", false);
		if(showOverlay){
			TutorialView tutorialView = (TutorialView) toturialContainer.findViewById(R.id.tutorialView);
			// Portrait is locked while the overlay is up; Home.registerOrientationChange is called
			// only after the overlay container has been removed.
			home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if(isHelp)
				tutorialView.init(1);
			
			// tutorialFinish focuses the URL field, opens the soft keyboard, saves show_overlay as
			// false and removes the overlay. That preference write also reaches
			// onSharedPreferenceChanged, which turns ads back on for non-premium users. quickTour
			// only logs the tour and makes the container ask its parents not to intercept touches;
			// it returns false so the container's click listener still receives the tap.
			final TutorialCallbacks tutorialCallbacks = new TutorialCallbacks() {

				@Override
				public void tutorialFinish() {
					editUrl.requestFocus();
					InputMethodManager imm = (InputMethodManager) home.getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editUrl, 0);

					showOverlay = false;
					SharedPreferences.Editor e = prefs.edit();
					e.putBoolean("show_overlay", false);
					e.commit();
					mainView.removeView(toturialContainer);
					home.registerOrientationChange();
				}

				@Override
				public void quickTour() {
					EasyTracker.getTracker().sendView("QuickTour");
					Kontagent.customEvent("QuickTour",null);
					
					toturialContainer.setOnTouchListener(new OnTouchListener() {
						
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							toturialContainer.requestDisallowInterceptTouchEvent(true);
							return false;
						}
					});
				}
			};

			tutorialView.setTutorialCallbacks(tutorialCallbacks);

			// The empty click listener makes the tutorial view clickable, so taps on it are
			// consumed there instead of reaching the container's touch and click listeners.
			tutorialView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			// In tap-to-dismiss mode, any touch on the container ends the tutorial. Returning true
			// consumes the event, so the "Exit Tour?" click listener below never runs in this
			// mode. In quick-tour mode the touch listener that quickTour sets returns false, which
			// lets that dialog appear.
			if (!isHelp) {
				toturialContainer.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						tutorialCallbacks.tutorialFinish();
						if (toturialContainer != null){
							mainView.removeView(toturialContainer);
							home.registerOrientationChange();
						}
						return true;
					}
				});
			} else {
				tutorialCallbacks.quickTour();
			}

			toturialContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Asks for confirmation only; "No" does nothing and leaves the tour running.
					Builder builder = new AlertDialog.Builder(home);
					builder.setMessage("Exit Tour?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							tutorialCallbacks.tutorialFinish();
							EasyTracker.getTracker().sendEvent("quick_tour", "exit_tour", "exit_tour", 0L);
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}
			});

		} else {
			// Without an overlay, the container is dropped at once and orientation handling is
			// handed back to Home.
			mainView.removeView(toturialContainer);
			home.registerOrientationChange();
		}
		
		// Browser drives the WebView. The setters below give it its progress bar, URL field,
		// icons, and the messages it shows for bookmark and history actions; setBrowserEvents
		// routes its callbacks back into this fragment.
		browser = new Browser(home, webView, false, (ImageView)mainView.findViewById(R.id.imageView1));
		
		// Setup Browser
		Drawable d;
		browser.setProgressBar((ProgressBar) mainView.findViewById(R.id.page_progress));

		editUrl = (EditText) mainView.findViewById(R.id.edit_url);
		browser.setEditUrl(editUrl);

		browser.setdDefaultFavicon(getResources().getDrawable(R.drawable.ic_launcher));
		browser.setiRefreshStop((ImageView) mainView.findViewById(R.id.refreshstop));

		d = getResources().getDrawable(R.drawable.icon_browser_reload);
		browser.setdRefresh(d);

		d = getResources().getDrawable(R.drawable.icon_browser_load_cancel);
		browser.setdStop(d);

		browser.setBookmarkAddedMsg(getResources().getString(R.string.web_browser_bookmark_added));
		browser.setBookmarkDuplicateMsg(getResources().getString(R.string.web_browser_bookmark_exists));
		browser.setBookmarkRemovedMsg(getResources().getString(R.string.web_browser_bookmark_removed));

		browser.setHistoryNoNextMsg(getResources().getString(R.string.history_no_next));
		browser.setHistoryNoPrevMsg(getResources().getString(R.string.history_no_previous));

		// Set-up event listener
		browser.setBrowserEvents(this);

		
		// Stops ancestor views from intercepting gestures that start on the URL field; returning
		// false lets the EditText handle the touch normally.
		editUrl.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editUrl.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		// Switches the address bar between an editing layout and a browsing layout. When focused:
		// 10 dp side margins on the field, the icon moved to a 15 dp left margin, refresh/stop
		// hidden, a clear button on the right that shows only when there is text, and history,
		// bookmarks, back and forward hidden. When unfocused: zero field margins, 5 dp icon
		// margins, refresh/stop back in the right slot, the clear button hidden and the four
		// buttons shown again. All sizes go through convertDip2Pixels.
		editUrl.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
						RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						lp2.setMargins(ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(),10), 0, ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(),10), 0);
						editUrl.setLayoutParams(lp2);
						lp2 = new RelativeLayout.LayoutParams(ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 18), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 18));
						lp2.setMargins(ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 15), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5));
						lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						lp2.addRule(RelativeLayout.CENTER_VERTICAL);
						mainView.findViewById(R.id.imageView1).setLayoutParams(lp2);
						lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp2.setMargins(ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 15), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5));
						lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lp2.addRule(RelativeLayout.CENTER_VERTICAL);
						mainView.findViewById(R.id.refreshstop).setVisibility(View.GONE);
						mainView.findViewById(R.id.clearUrl).setLayoutParams(lp2);
						if (editUrl.getText().length() > 0)
							mainView.findViewById(R.id.clearUrl).setVisibility(View.VISIBLE);
						else
							mainView.findViewById(R.id.clearUrl).setVisibility(View.GONE);

						// Rebound each time the field gains focus; it only empties the field.
						mainView.findViewById(R.id.clearUrl).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								editUrl.setText("");
							}
						});
						
						mainView.findViewById(R.id.history).setVisibility(View.GONE);
						mainView.findViewById(R.id.showBookmarks).setVisibility(View.GONE);
						
						mainView.findViewById(R.id.previous).setVisibility(View.GONE);
						mainView.findViewById(R.id.next).setVisibility(View.GONE);
				}	else{
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lp2.setMargins(0, 0, 0, 0);
					editUrl.setLayoutParams(lp2);
					lp2 = new RelativeLayout.LayoutParams(ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 18), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 18));
					lp2.setMargins(ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5));
					lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp2.addRule(RelativeLayout.CENTER_VERTICAL);
					mainView.findViewById(R.id.imageView1).setLayoutParams(lp2);
					lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp2.setMargins(ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5), ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 5));
					lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lp2.addRule(RelativeLayout.CENTER_VERTICAL);

					mainView.findViewById(R.id.clearUrl).setVisibility(View.GONE);
					mainView.findViewById(R.id.refreshstop).setVisibility(View.VISIBLE);
					mainView.findViewById(R.id.refreshstop).setLayoutParams(lp2);
					
					mainView.findViewById(R.id.history).setVisibility(View.VISIBLE);
					mainView.findViewById(R.id.showBookmarks).setVisibility(View.VISIBLE);
					
					mainView.findViewById(R.id.previous).setVisibility(View.VISIBLE);
					mainView.findViewById(R.id.next).setVisibility(View.VISIBLE);
				}
			}
		});

		// Ads stay off while the overlay is pending; onSharedPreferenceChanged turns them on once
		// show_overlay is saved as false.
		if (prefs.getBoolean("show_overlay", true)) {
			home.showAds(false);
		}

		// start runs only after every setter above has been applied; a "url" argument, if one was
		// given, is loaded right after.
		browser.start();
		browser.setPrivate(false);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			String url = bundle.getString("url");
			if (url != null)
				browser.loadUrl(url);
		}
		
		return mainView;
	}

	/**
	 * Resumes the Browser, shows or drops the premium banner, refreshes the download badge and may
	 * load the ad page. The ad page loads only when a stored time T exists, now minus T is more
	 * than twelve hours, the current URL is not already the ad page and the user is not premium.
	 * For example, T plus 13 hours passes the test, the page loads and the stored time becomes
	 * now. The first resume reads −1, so it only records the time and loads nothing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		browser.resume();
		// With dontRemovePremiumAd set, the banner survives the page start that follows; otherwise
		// any existing banner is removed.
		if(DMApplication.showPremiumAd()){
			dontRemovePremiumAd = true;
			showPremiumAdd(true);
		}else if(premiumAd!=null){
			showPremiumAdd(false);
		}
		updateCounter();
		long lastimeLoaded = prefs.getLong("load_ads_url", -1);
		long currentTime = new Date().getTime();

		if (lastimeLoaded > 0 && currentTime - lastimeLoaded > LOAD_ADS_URL_INTERVAL_TIME && !ADS_URL.equals(Browser.getCurrentUrl()) && !DMApplication.isPremium()) {
			browser.loadUrl(ADS_URL);
			updateLoadAdsTime(currentTime);
		} else if (lastimeLoaded == -1) {
			updateLoadAdsTime(currentTime);
		}
	}

	/**
	 * Saves the last ad-page load time, in milliseconds, under "load_ads_url".
	 */
	private void updateLoadAdsTime(long time) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("load_ads_url", time);
		edit.commit();
	}

	public NoZoomControllWebView getWebView() {
		return webView;
	}

	/**
	 * Delegates to Browser.goBack and passes its boolean result through to the caller.
	 */
	public boolean onBackPressed() {
		return browser.goBack();
	}

	public void goForward() {
		browser.next();
	}

	public void showLeftGradient(boolean state) {
		coverLeft.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	public void showRightGradient(boolean state) {
		coverRight.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	public Browser getBrowser() {
		return browser;
	}

	/**
	 * Opens history in its own activity with the transition animation suppressed; showBookmarks
	 * below does the same for bookmarks.
	 */
	public void showHistory() {
		Intent historyIntent = new Intent(home, HistoryActivity.class);
		historyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(historyIntent);       
	}

	public void showBookmarks() {
		Intent bookmarkIntent = new Intent(home, BookmarksActivity.class);
		bookmarkIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(bookmarkIntent);
	}

	/**
	 * The host must be a Home that also implements OnFullScreenListener; otherwise these casts
	 * throw ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		home = (Home) activity;
		fullScreenListener = (OnFullScreenListener)activity;
	}

	public boolean isFullScreen(){
		return fullScreen;
	}
	
	/**
	 * Slides the bottom menu out over 200 ms. Only when the animation ends are the menu and URL
	 * bar hidden and the browser area stretched to fill the parent, with no rules or margins. The
	 * exit button is pinned to the bottom and lifted by the ad margin for non-premium users.
	 */
	public void goFullScreenMode() {
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		
		Animation.AnimationListener al = new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mainView.findViewById(R.id.bottomMenu).setVisibility(View.GONE);
				urlBar.setVisibility(View.GONE);
				browserView.setLayoutParams(lp);
			}
		};
		Animations.slideOutToBottom(mainView.findViewById(R.id.bottomMenu), al, 200);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if(!DMApplication.isPremium())
			params.setMargins(0, 0, 0, DMApplication.getAdMargin());
		normalScreen.setLayoutParams(params);
		normalScreen.setVisibility(View.VISIBLE);
		
		fullScreen = true;
		fullScreenListener.onFullScreen(fullScreen);
	}

	/**
	 * Undoes full screen: shows the bar and the menu, hides the exit button, and places the
	 * browser area below the bar. Its bottom margin is the bottom-menu margin plus, for
	 * non-premium users, the ad margin.
	 */
	public void goNormalMode() {
		int margin = DMApplication.getBottomMenuMargin() + (DMApplication.isPremium()?0:DMApplication.getAdMargin());
		urlBar.setVisibility(View.VISIBLE);
		normalScreen.setVisibility(View.GONE);
		mainView.findViewById(R.id.bottomMenu).setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.bar);
		lp.setMargins(0, 0, 0, margin);
		browserView.setLayoutParams(lp);
		
		fullScreen = false;
		fullScreenListener.onFullScreen(fullScreen);
	}

	/**
	 * The title always uses the image type label; openDownloadDialog still drops any type that
	 * FFileType does not recognise.
	 */
	@Override
	public void onSaveImageAs(final String url, final String mimeType, final long contentLength) {
		hideSearchResults();
		final String found = home.getResources().getString(R.string.web_browser_file_found);
		String typeLocalString = home.getResources().getString(R.string.web_browser_file_type_image);
		String title = String.format("%s %s",typeLocalString,found);
		openDownloadDialog(title, url, mimeType,contentLength);
	}

	/**
	 * Maps a MIME type through FFileType to a localized label; any type other than video, image,
	 * audio, archive or document yields null.
	 */
	private String getFileTypeString(String mimeType){
		FFileType ftype = FFileType.getFileType(mimeType);
		Resources resources = home.getResources();
		String typeLocalString=null;
		switch (ftype) {
		case VIDEO:
			typeLocalString = resources.getString(R.string.web_browser_file_type_video);
			break;
		case IMAGE:
			typeLocalString = resources.getString(R.string.web_browser_file_type_image);
			break;
		case AUDIO:
			typeLocalString = resources.getString(R.string.web_browser_file_type_audio);
			break;
		case ARCHIVE:
			typeLocalString = resources.getString(R.string.web_browser_file_type_archive);
			break;
		case DOCUMENT:
			typeLocalString = resources.getString(R.string.web_browser_file_type_document);
			break;
		default:
		}
		return typeLocalString;
	}
	/**
	 * Records the URL as previousSearch so that the address bar showing it is not taken as a new
	 * query. It then offers the download dialog for recognised types, or shows a toast naming the
	 * unsupported MIME type.
	 */
	@Override
	public void onDownload(final String url, String userAgent, String contentDisposition, final String mimeType, final long contentLength) {
		previousSearch = url;
		hideSearchResults();
		final String found = home.getResources().getString(R.string.web_browser_file_found);
		String typeLocalString = getFileTypeString(mimeType);
		String title = String.format("%s %s",typeLocalString,found);
		if(FFileType.getFileType(mimeType)!=FFileType.UNKNOWN){
		openDownloadDialog(title, url, mimeType,contentLength);
		}else{
			ToastUtils.displayShort(home, getResources().getString(R.string.web_browser_unsupported_mime,mimeType));
		}
		hideSearchResults();
	}

	/**
	 * Offers Save, Save as and Open. The item index passed to onClick is the position in links, so
	 * cases 0, 1 and 2 below must keep the array's order. Returns without a dialog for
	 * unrecognised types or when Home is finishing.
	 */
	private void openDownloadDialog(String title, final String url, final String mimeType, final long contentLength) {

		String[] links = new String[] { home.getResources().getString(R.string.web_browser_save), home.getResources().getString(R.string.saveAs),home.getResources().getString(R.string.web_browser_open) };

		if (FFileType.getFileType(mimeType) == FFileType.UNKNOWN)
		return;
		if (home == null || home.isFinishing())
			return;

		hideSearchResults();
		Dialog d = new AlertDialog.Builder(home)
		.setTitle(title)
		.setItems(links, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				previousSearch = url;
				hideSearchResults();
				switch (which) {
				case 0: // Save
					// Files of 20 MB (20,971,520 bytes) or more prompt when the largeFilesOnWifi
					// preference is on and a cellular data network is in use.
					if (prefs.getBoolean("largeFilesOnWifi", false) && contentLength >= 1024 * 1024 * 20
							&& DownloadService.isInMobileNetwork(home)) {
						Builder builder = new AlertDialog.Builder(home).setMessage("You are connected to a cellular data network and the file is over 20 MB.\nContinue?");
						// The positive button is the refusal and just closes the prompt. The
						// negative "Yes, Always" queues the file and turns largeFilesOnWifi off,
						// so later large files no longer ask.
						builder.setPositiveButton("No, Thanks", null);
						builder.setNegativeButton("Yes, Always", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								home.enqueueUrl(url,mimeType);
								
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("largeFilesOnWifi", false);
								editor.commit();
							}
						});
						
						Dialog dialog1 = builder.create();
						dialog1.show();
					}else
						home.enqueueUrl(url, mimeType);
					break;
				case 1: //save as
					// Reuses the new-folder dialog layout as a filename prompt. It is prefilled
					// with the name DownloadService derives from the URL and fully selected, so
					// typing replaces it.
					View saveAsView = LayoutInflater.from(home).inflate(R.layout.dialog_new_folder, null);
					final EditText renameText = (EditText) saveAsView.findViewById(R.id.new_folder_name);

					renameText.setText(DownloadService.getFileNameFromUrl(url));
					renameText.selectAll();

					AlertDialog.Builder alertRename = new AlertDialog.Builder(home).setTitle(R.string.saveAs).setView(saveAsView)

					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							final String newName = renameText.getText().toString();

							// An empty or spaces-only name, for example "   ", only raises a
							// toast; the dialog still closes and nothing is queued.
							if (newName.equals("") || newName.replace(" ", "").length() == 0) {
								ToastUtils.displayShort(home, R.string.file_manager_name_cannot_be_empty);
								return;
							}
							home.enqueueUrl(url,newName,mimeType);
						}

					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});

					Dialog rename = alertRename.create();
					// The keyboard is requested from onShow, after the dialog and its field are on
					// screen.
					rename.setOnShowListener(new OnShowListener() {
						
						@Override
						public void onShow(DialogInterface dialog) {
							DMApplication.showKeyboard(renameText, true);
						}
					});
					rename.show();
					break;
				case 2: // Open...
					// Hand the file to an external viewer for its mime type.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(url), mimeType);
						startActivity(intent);

					} catch (ActivityNotFoundException ex) {
						// When no app can view this type, the failure is only logged and the list
						// dialog is closed.
						Log.w(TAG, "Couldn't find activity to view mimetype: "+mimeType);
						dialog.dismiss();
					}
					break;
				}
			}
		}).create();
		d.show();
		
		hideSearchResults();
	}

	/**
	 * Both creation callbacks are empty; new history and bookmark items need no change in this
	 * fragment.
	 */
	@Override
	public void onHistoryItemCreated(History.HistoryItem item) {
		
	}

	@Override
	public void onBookmarkItemCreated(Bookmarks.BookmarkItem item) {
		
	}

	/**
	 * Last text searched or URL loaded. onTextChanged skips the search when the address bar text
	 * equals it, ignoring case, so loading a page does not pop up suggestions for its own URL.
	 */
	private String previousSearch = "";
	/**
	 * Empty input, the placeholder text or an empty field hides the suggestions and the clear
	 * button. Otherwise the clear button shows, and unless the text matches previousSearch,
	 * parentheses are stripped before the query goes to Browser.search and displayResults; for
	 * example, "maps (beta)" becomes "maps beta".
	 */
	@Override
	public void onTextChanged(String addressBarString) {
		if(addressBarString.length() == 0 || editUrl.getText().toString().equalsIgnoreCase("Search something or enter a url...") || editUrl.getText().toString().length()==0){
			hideSearchResults();
			mainView.findViewById(R.id.clearUrl).setVisibility(View.GONE);
		}else{
			mainView.findViewById(R.id.clearUrl).setVisibility(View.VISIBLE);
			//do not search if url is the same as the one searched before
			if(addressBarString.equalsIgnoreCase(previousSearch))
				return;
			
			String query = addressBarString.replaceAll("[()]", "");
			List<Object> result = browser.search(query );
			displayResults(result,query);
			// Stores the raw text, not the stripped query, so an identical address-bar text is
			// skipped next time.
			previousSearch = addressBarString;
		}
	}

	/**
	 * A new page hides the suggestions and the keyboard. It also removes the premium banner unless
	 * onResume has just shown it, and the flag is cleared either way.
	 */
	@Override
	public void onPageStarted(String url) {
		previousSearch = url;
		hideSearchResults();
		DMApplication.showKeyboard(mainView.findViewById(R.id.edit_url), false);
		if(!dontRemovePremiumAd)
			showPremiumAdd(false);
		dontRemovePremiumAd = false;
	}
	
	@Override
	public void onPageFinished(String url) {
		previousSearch = url;
		hideSearchResults();
	}

	public void showSearchResults() {
		autocomplete.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Dropping the adapter makes displayResults attach a new one next time instead of updating a
	 * list that is no longer shown.
	 */
	public void hideSearchResults() {
		autocomplete.setVisibility(View.GONE);
		adapter = null;
	}
	
	/**
	 * Each element of suggestions is a WebPageItem; they are gathered into one set, so each item
	 * appears once.
	 */
	private void displayResults(List<Object> suggestions,String query) {
		// A null result leaves the list untouched. Passing the items through the set loses the
		// search order, which sortSuggestions then rebuilds by relevance.
		if (suggestions != null) {
			HashSet<WebPageItem> hashset = new HashSet<WebPageItem>();
			for(Object object: suggestions){
					hashset.add((WebPageItem) object);
			}
			ArrayList<WebPageItem> finalResults = new ArrayList<WebPageItem>(hashset);
			// Results are shown only when there is at least one item and the field holds real
			// input rather than the placeholder or nothing; otherwise the list is hidden.
			if(finalResults.size()>0 && !editUrl.getText().toString().equalsIgnoreCase("Search something or enter a url...") && editUrl.getText().toString().length()!=0){
				finalResults = sortSuggestions(finalResults, query);
				showSearchResults();
			}else{
				hideSearchResults();
				return;
			}
			// A new adapter is attached after hideSearchResults has cleared the old one; a live
			// adapter is refilled in place and told to redraw.
			if (adapter == null) {
				adapter = new BrowserSearchSuggestionsAdapter(home, finalResults);
				adapter.setPattern(query);
				autocomplete.setAdapter(adapter);
			} else {
				adapter.setItems(finalResults);
				adapter.setPattern(query);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Scores each item by how well the whitespace-separated query terms match its lowercased title
	 * and URL, then orders the list by score, highest first. For each term longer than one
	 * character found in the title, the score grows by the term's occurrence count plus its
	 * length, and again in the same way for the URL. One-character and empty terms add nothing.
	 * Example: query "car shop" against the title "Car Shop cars": "car" occurs twice (2 + 3) and
	 * "shop" once (1 + 4), so the title contributes 10.
	 */
	public ArrayList<WebPageItem> sortSuggestions(ArrayList<WebPageItem> list,String query){

		int[] weights = new int[list.size()];
		String terms[] = query.split("\\s+");

		for (int i = 0; i < list.size(); i++) {
			int currentWeight = 0;
			for (int idx=0; idx < terms.length; idx++) {
				if ((list.get(i).getTitle().toString().toLowerCase().indexOf(terms[idx].toLowerCase())) != -1) {
					if (terms[idx].length() > 1)
						currentWeight = matchCount(list.get(i).getTitle().toString().toLowerCase(),terms[idx].toLowerCase()) + currentWeight+ terms[idx].length();
				}

				if ((list.get(i).getUrl().toString().toLowerCase().indexOf(terms[idx].toLowerCase())) != -1) {
					if (terms[idx].length() > 1)
						currentWeight = matchCount(list.get(i).getUrl().toString().toLowerCase(),terms[idx].toLowerCase()) + currentWeight+ terms[idx].length();
				}
			}
			weights[i] = currentWeight;
		}

		// Exchange sort of the weights in descending order, swapping the list entries in step so
		// each item keeps its own weight. The list is reordered in place, and items with equal
		// scores can still change order relative to each other.
		for (int idx = 0; idx < weights.length - 1; idx++) {
			for (int idx2 = idx + 1; idx2 < weights.length; idx2++) {
				if (weights[idx2] > weights[idx]) {
					int temp = weights[idx2];
					weights[idx2] = weights[idx];
					weights[idx] = temp;
					Collections.swap(list, idx, idx2);
				}
			}
		}

		return list;	
	}

	/**
	 * Counts occurrences of pattern in str, overlaps included, because each search resumes one
	 * character before the end of the previous match; "aaa" with "aa" matches at 0 and 1, giving
	 * 2. The pattern needs at least two characters, since with one the index would not advance;
	 * sortSuggestions passes only such terms.
	 */
	public int matchCount(String str, String pattern) {
		int index = 0, count = 0;
		while (true) {
			index = str.indexOf(pattern, index);
			if (index != -1) {
				count++;
				index += pattern.length()-1;
			} else {
				break;
			}
		}
		return count;
	}
	
	/**
	 * Logs the click, loads the URL of the tapped suggestion and hides the list; nothing happens
	 * when there is no adapter or no items.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EasyTracker.getTracker().sendEvent("browser", "search", "clickonresult", 0L);
		Map<String,String> params = new HashMap<String, String>();
		params.put("st1", "clickonresult");
		Kontagent.customEvent("search",params);
		
		if(adapter!=null){
			ArrayList<WebPageItem> items = adapter.getItems();
			if(items!=null){
				// position is the clicked row and indexes the adapter's current items.
				String url = items.get(position).getUrl();
				if(url!=null)
					browser.loadUrl(url);
				hideSearchResults();
			}
		}
		
	}

	/**
	 * Hides the soft keyboard through the URL bar view.
	 */
	public void hideKeyboard(){
		DMApplication.showKeyboard(urlBar, false);
	}

	/**
	 * Acts only when show_overlay becomes false, as tutorialFinish writes it: ads are turned on
	 * for free users and kept off for premium ones.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		if (key.equals("show_overlay") && !prefs.getBoolean("show_overlay", true)) {
			home.showAds(DMApplication.isPremium()?false:true);
		}
	}
	
	/**
	 * With true, inflates the banner and inserts it just below the topmost child of mainView, laid
	 * out like the normal browser area: below the bar, with the same bottom margin as
	 * goNormalMode. With false, removes it and drops the reference. Both buttons remove the
	 * banner; Upgrade also opens the purchase screen for a result under REQ_CODE.
	 */
	public void showPremiumAdd(boolean show){
		if(show){
			premiumAd = LayoutInflater.from(getActivity()).inflate(R.layout.premium_ad,null);
			premiumAd.findViewById(R.id.upgrade).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPremiumAdd(false);
					Intent i = new Intent(home.getApplicationContext(),BuyPremiumActivity.class);
					startActivityForResult(i,REQ_CODE);
				}
			});
			premiumAd.findViewById(R.id.remind).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPremiumAdd(false);
				}
			});
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.BELOW, R.id.bar);
			int margin = DMApplication.getBottomMenuMargin() + (DMApplication.isPremium()?0:DMApplication.getAdMargin());
			lp.setMargins(0, 0, 0, margin);
			
			mainView.addView(premiumAd,mainView.getChildCount()-1,lp);
		}else{
			mainView.removeView(premiumAd);
			premiumAd = null;
		}
	}
	
	/**
	 * Only an OK result from the purchase screen counts: it logs the upgrade and calls
	 * purchasePremium on the downloads fragment held by Home.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQ_CODE){
			if(resultCode==Activity.RESULT_OK){
				Map<String,String> params = new HashMap<String, String>();
				params.put("st1", "Monetization");
				params.put("st2", "TapUpgrade");
				Kontagent.customEvent("TapUpgradeFromBrowser",params);
				
				home.getFragDownloads().purchasePremium();
			}
		}
	}
	
	/**
	 * The service binding follows the visible lifetime: it is connected in onStart and unbound in
	 * onStop, so each start pairs with one stop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		connectDownloadService();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		disconnectDownloadService();
	}

	/**
	 * Static, so the binder outlives this fragment; it is set on connect and cleared by
	 * onServiceDisconnected.
	 */
	public static IDownloadService mService;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Converts the raw binder to the AIDL interface and registers the count listener right
			// away.
			mService = IDownloadService.Stub.asInterface(service);
			initCountListener(mService);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mService = null;
		}
	};

	/**
	 * Starting the service before binding keeps it running after onStop unbinds; BIND_AUTO_CREATE
	 * creates the service if needed.
	 */
	private void connectDownloadService(){
		Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
		getActivity().startService(intent);
		getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void disconnectDownloadService(){
		getActivity().unbindService(mConnection);
	}

	/**
	 * Registers a remote callback that copies each new downloading count into the badge and into
	 * the static downloadsCount. A count above zero shows the number with the active icon; zero or
	 * less hides the counter and restores the plain icon. A RemoteException is only printed, and
	 * updateCounter then shows the current count either way.
	 */
	private void initCountListener(IDownloadService iService) {
		try {
			iService.setOnDownloadCountChangeListener(new IDownloadingCountChangeListener.Stub() {

				@Override
				public void onCountChange(int downloadingCount) throws RemoteException {
					if (downloadingCount > 0) {
						if (counter.getVisibility() == View.GONE)
							counter.setVisibility(View.VISIBLE);
						downloadbtn.setImageResource(R.drawable.button_icon_dl2_pressed);
						counter.setText(Integer.toString(downloadingCount));
						downloadsCount = downloadingCount;
					} else {
						downloadbtn.setImageResource(R.drawable.button_icon_dl);
						counter.setText(Integer.toString(downloadingCount));
						counter.setVisibility(View.GONE);
						downloadsCount = downloadingCount;
					}
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		updateCounter();
	}

	/**
	 * Asks the bound service for the active count, falling back to the last cached value when
	 * unbound or when the call fails, then draws the same badge states as the remote listener.
	 */
	private void updateCounter() {
		if (mService != null){
			try {
				downloadsCount = mService.getActiveDownloadsCount();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (downloadsCount > 0) {
			if (counter.getVisibility() == View.GONE)
				counter.setVisibility(View.VISIBLE);
			downloadbtn.setImageResource(R.drawable.button_icon_dl2_pressed);
			counter.setText(Integer.toString(downloadsCount));
		} else {
			downloadbtn.setImageResource(R.drawable.button_icon_dl);
			counter.setText(Integer.toString(downloadsCount));
			counter.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows or hides only the URL bar; the bottom menu and the browser layout are left unchanged.
	 */
	public void showAddressBar(boolean show){
		if(show)
			urlBar.setVisibility(View.VISIBLE);
		else
			urlBar.setVisibility(View.GONE);
	}

}
