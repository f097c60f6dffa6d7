/*
 * Wraps a WebView as the app's in-app browser. It sets up the WebView and the address bar,
 * refresh/stop button, progress bar and favicon, and records history and bookmarks. Downloads,
 * saved images and clicked HTML5 videos are forwarded to an IBrowserEvents listener. The views and
 * drawables are wired through setters after construction. start() needs setEditUrl and
 * setdDefaultFavicon to have been called first, and resume() applies the chosen user agent. The
 * inner WebViewClient and WebChromeClient update the static currentUrl, currentTitle and dFavicon
 * as pages load, and the static bookmark helpers read those same fields.
 */
package com.app.downloadmanager.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.filemanager.FFileType;
import com.app.downloadmanager.utils.DrawableBitmapUtils;
import com.app.downloadmanager.utils.InvertedIndex;
import com.app.downloadmanager.utils.ToastUtils;
import com.app.downloadmanager.views.Home;
import com.google.analytics.tracking.android.EasyTracker;
import com.kontagent.Kontagent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Browser {

	public final static String TAG = "Browser";
	public static final String ACTION_LOADED = "loaded";
	public static final String ACTION_FAVICON = "favicon";

	// Views
	private NoZoomControllWebView webview;
	private EditText eUrl;
	private ImageView iRefreshStop;
	private TextView iBookmark;
	private ProgressBar bProgress;
	private ImageView faviconImageView;

	/**
	 * Whether the YouTube download notice may still be shown; loaded from preferences and cleared
	 * once the dialog has been shown by this instance.
	 */
	private boolean youtube_remaind = true;
	private String mobileUserAgentString = "Mozilla/5.0 (Linux; U; Android 2.3.6; en-us; Nexus S Build/GRK39F) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1/TansoDL";
	private String desktopUserAgentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/536.11 (KHTML, like Gecko) Chrome/20.0.1132.47 Safari/536.11";

	InvertedIndex webIndex;
	String indexAttributes[] = { "title", "url" };

	/**
	 * These static fields are replaced by each new Browser, so the static helpers such as
	 * addCurrentToBookmarks act on the most recently constructed instance.
	 */
	private static History history;
	private static Bookmarks bookmarks;

	private static IBrowserEvents browserEventsListener;

	private static Home home;

	/**
	 * Gates history recording in onReceivedTitle; set back to true whenever the user submits the
	 * address bar.
	 */
	private boolean updateHistory;

	/**
	 * The WebView's default agent with "/TansoDL" appended, kept so resume() can restore it when
	 * no site preference is set.
	 */
	private String currentUserAgent;
	private SharedPreferences prefs;

	private Drawable dStop, dRefresh, dDefaultFavicon;
	/**
	 * Icon of the current page; reset to the default on each page start and replaced when a scaled
	 * icon arrives.
	 */
	private static Drawable dFavicon;

	private static String currentUrl, currentTitle;

	private String bookmarkRemovedMsg;

	private static String bookmarkDuplicateMsg;
	private static String bookmarkAddedMsg;

	private String historyNoPrevMsg;

	private String historyNoNextMsg;

	private int faviconSize;

	private static boolean privateMode;

	private Typeface font;

	private LocalBroadcastManager lbm;

	@SuppressLint("SetJavaScriptEnabled")
	public Browser(Home home, NoZoomControllWebView view, boolean privateMode,
			ImageView faviconImageView) {
		Browser.privateMode = privateMode;

		this.faviconImageView = faviconImageView;

		Browser.home = home;
		webview = view;

		webIndex = new InvertedIndex();
		indexAttributes = new String[] { "title", "url" };

		Browser.history = new History(this);
		Browser.bookmarks = new Bookmarks(this);

		updateHistory = true;

		lbm = LocalBroadcastManager.getInstance(home);

		prefs = home.getSharedPreferences("dm_preferences",
				Context.MODE_PRIVATE);
		youtube_remaind = prefs.getBoolean(
				"youtube_remaind", true);

		// calcule icon size
		faviconSize = (int) (16.0F * DMApplication
				.getScreenDensityRatio());

		// Announces through the local broadcast manager that the browser object exists, before the
		// WebView clients are installed.
		lbm.sendBroadcast(new Intent(ACTION_LOADED));
		
		EasyTracker.getInstance().setContext(home);

		view.requestFocus(View.FOCUS_DOWN);

		initWebViewClient();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebViewClient() {
		webview.setDownloadListener(dl);

		webview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Image hits carry their source in getExtra; for UNKNOWN_TYPE the href is
				// requested asynchronously and delivered to MyHandler in a message bundle under
				// "url".
				WebView.HitTestResult result = webview.getHitTestResult();
				if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
						|| result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					launchImageSaveAs(result.getExtra());
				} else if (result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
					Message msg = new Message();
					msg.setTarget(new MyHandler());
					((WebView) v).requestFocusNodeHref(msg);
				}
				System.out.println("onLongClick");
				// Returning false lets the WebView's own long-press handling continue after the
				// save request.
				return false;
			}

			// Receives the reply from requestFocusNodeHref and saves only when the bundle holds a
			// non-null url.
			class MyHandler extends Handler {
				@Override
				public void handleMessage(Message msg) {
					if (msg.getData() != null
							&& msg.getData().getString("url", null) != null) {
						launchImageSaveAs(msg.getData().getString("url"));
					}
				}
			}
		});

		webview.setWebViewClient(new DPBWebViewClient());
		webview.setWebChromeClient(new DPBWebChromeClient());


		WebSettings s = webview.getSettings();
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setSavePassword(false);
		s.setSaveFormData(true);
		s.setSupportMultipleWindows(true);
		s.setJavaScriptEnabled(true);

		// enable plugins
		s.setPluginState(WebSettings.PluginState.ON);
		s.setPluginsEnabled(true);

		// Set User-Agent
		currentUserAgent = webview.getSettings().getUserAgentString() + "/"
				+ "TansoDL";
		s.setUserAgentString(currentUserAgent);

		// Enable HTML5 local storage
		s.setDomStorageEnabled(true);

		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				// ACTION_DOWN has no break, so it also runs the ACTION_UP focus check.
				case MotionEvent.ACTION_DOWN:
					webview.requestFocus(View.FOCUS_DOWN);
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}

				int width;

				// The screen width in the current orientation is taken as the width in portrait or
				// the height in landscape.
				if (home.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
					width = DMApplication.getScreenWidth();
				} else {
					width = DMApplication.getScreenHeight();
				}

				float x = e.getX();
				double sensibleDistance = width * 0.05;
				double bottomDistancePx = width - sensibleDistance;

				// Touches on the screen edges in portrait are consumed here
				boolean consumed = true;

				// In portrait, touches within 5% of either side are consumed here; with width 480,
				// x below 24 or above 456 returns true, while x = 200 goes to the WebView. In
				// landscape every touch goes to the WebView, which also asks its parents not to
				// intercept.
				if ((!(x < sensibleDistance) && !(x > bottomDistancePx))
						|| home.getOrientation() != Configuration.ORIENTATION_PORTRAIT) {
					webview.requestDisallowInterceptTouchEvent(true);
					consumed = false;
				}

				return consumed;
			}
		});
	}

	/**
	 * Returns null while history or bookmarks are in temp mode; otherwise searches the inverted
	 * index with a trimmed keyword.
	 */
	public List<Object> search(String keyword) {
		List<Object> objects = null;
		if (history.isInTempMode() || bookmarks.isInTempMode())
			return null;

		webIndex.reset();

		// Clean the url to avoid non necessary information
		keyword = keyword.replace("\\", "");
		keyword = keyword.replace("http://", "");
		keyword = keyword.replace("www.", "");
		keyword = keyword.replace(".com", "");

		objects = webIndex.search(keyword);

		return objects;
	}

	private DownloadListener dl = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Resets the address bar to the last visited URL before handing the download to the
			// listener.
			setTextInAdressBar(history.getLastVisitedUrl(isPrivate()));

			browserEventsListener.onDownload(url, userAgent,
					contentDisposition, mimetype, contentLength);
		}
	};

	@SuppressLint("NewApi")
	final void launchImageSaveAs(final String src) {
		AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				String src = params[0];
				try {
					return FFileType.getMimeType(src);
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				browserEventsListener.onSaveImageAs(src, result,
						0L);
			}
		};

		// From Honeycomb on, the thread pool executor is used so this lookup does not queue behind
		// other AsyncTasks on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { src });
		} else {
			asyncTask.execute(src);
		}
	}

	private void initEditUrl() {
		if (font != null) {
			eUrl.setTypeface(font);
		}

		eUrl.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key-down half of Enter is handled, so a single press loads once.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					updateHistory = true;

					// UrlChecker turns the typed text into either a URL or a search URL; analytics
					// record which one it was before loading.
					UrlChecker uq = new UrlChecker(eUrl.getText().toString());
					eUrl.setText(uq.getValidOrSearchUrl());

					if (uq.isSearch()) {
						EasyTracker.getTracker().sendEvent("browser", "search", "googlesearch", 0L);
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("st1", "typetext");
						Kontagent.customEvent("search", parameters);
					} else {
						EasyTracker.getTracker().sendEvent("browser", "website",
								uq.getWebSiteAdress(), 0L);
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("data",
								"{'url':'" + uq.getWebSiteAdress() + "'}");
						Kontagent.customEvent("website", parameters);
					}
					loadUrl(uq.getValidOrSearchUrl());
				}

				// Returning false leaves the key event to the EditText's default handling.
				return false;
			}
		});

		eUrl.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Notifies the listener when one character is typed or replaced, or when text from
				// position 0 is removed with nothing inserted, as when the field is cleared.
				if (count == 1) {
					browserEventsListener.onTextChanged(eUrl.getText()
							.toString());
				} else if (start == 0 && count == 0) {
					browserEventsListener.onTextChanged(eUrl.getText()
							.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
	}

	public void start() {
		// dFavicon must be set before the check below, since urlEditTExtDefined also requires it;
		// setdDefaultFavicon must therefore be called before start.
		dFavicon = dDefaultFavicon;

		if (urlEditTExtDefined())
			initEditUrl();
	}

	public void resume() {
		// Get preferences: Mobile, Desktop or default
		boolean request_desktop_site = prefs.getBoolean(
				"request_desktop_site", false);
		boolean request_phone_site = prefs.getBoolean(
				"request_phone_site", false);
		// A desktop-site preference takes precedence over a phone-site one; with neither set, the
		// suffixed default agent is restored.
		if (request_desktop_site) {
			webview.getSettings().setUserAgentString(desktopUserAgentString);
		} else {
			if (request_phone_site) {
				webview.getSettings().setUserAgentString(mobileUserAgentString);
			} else {
				webview.getSettings().setUserAgentString(currentUserAgent);
			}
		}
	}

	private boolean bookmarksButtonsDefined() {
		return iBookmark != null;
	}

	private boolean urlEditTExtDefined() {
		return eUrl != null && dFavicon != null;
	}

	private boolean refreshStopDefined() {
		return dRefresh != null && dStop != null;
	}

	public void loadUrl(String url) {
		// Null URLs are ignored. Every load, including the javascript: injection in
		// onPageFinished, also clears the WebView cache and drawing cache.
		if (url != null) {
			webview.loadUrl(url);
			webview.clearCache(true);
			webview.destroyDrawingCache();
		}
	}

	/**
	 * Returns true whenever back history existed, even if goBack threw.
	 */
	public boolean goBack() {
		boolean ret = false;
		if (webview.canGoBack()) {
			try {
				webview.goBack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ret = true;
		}
		return ret;
	}

	public void next() {
		if (webview.canGoForward())
			webview.goForward();
	}

	public static History getHistory() {
		return history;
	}

	public void setUpdateHistory(boolean update) {
		updateHistory = update;
	}

	public static Bookmarks getBookmarks() {
		return bookmarks;
	}

	/**
	 * Blanks the page, restores the favicon view, starts a fresh index, refreshes history and
	 * bookmarks, and re-applies the user agent preference.
	 */
	public void reinit() {
		loadUrl("about:blank");
		setFavicon();
		webIndex = new InvertedIndex();

		bookmarks.refresh();
		history.refresh();

		resume();
	}

	public void clear() {
		webview.loadUrl("about:blank");
		dFavicon = dDefaultFavicon;
		setFavicon();
	}

	/**
	 * Clearing the flag first means this instance shows the notice only once. "Got it!" also
	 * persists the choice, while "Remind me again later" stores nothing, so a new Browser reads
	 * true again.
	 */
	private void createYoutubeDialog() {
		youtube_remaind = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(home);
		builder.setTitle("Download permission denied");
		builder.setMessage("Unfortunately youtube.com does not allow downloads from their website at this time. Please refer to youtube.com\u2019s terms of service for more information");

		builder.setPositiveButton("Got it!",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(
								"youtube_remaind", false);
						editor.commit();
					}
				});

		builder.setNegativeButton("Remind me again later", null);

		// Skips showing the dialog when the activity is finishing.
		if (!home.isFinishing())
			builder.create().show();
	}

	private class DPBWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && url.startsWith("market://")) {
				try {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}

			return false;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			currentUrl = url;
			// about:blank shows as an empty address bar. Other URLs are written only when they
			// differ, ignoring case, from the current text, so the user's text is not overwritten
			// with the same address.
			if (url.equals("about:blank")) {
				eUrl.setText("");
			} else {
				if (!(currentUrl.equalsIgnoreCase(eUrl.getText().toString()))) {
					setTextInAdressBar(url);
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (url.equals("about:blank")) {
				eUrl.setText("");
			}
			currentUrl = url;
			browserEventsListener.onPageFinished(url);

			if (view.getTitle() != null) {
				currentTitle = view.getTitle();
			}

			// The refresh button reloads the URL the WebView reports at finish time.
			setRefreshButton(view.getUrl());

			if (youtube_remaind
					&& (url.startsWith("http://m.youtube.com/")
							|| url.startsWith("http://www.youtube.com/") || url
								.startsWith("http://youtube.com/"))) {
				createYoutubeDialog();
			}

			// Inject a script (except on YouTube) that listens for DOM
			// changes, attaches a click listener to every video tag and
			// passes the clicked video's source to DPB.download
			if (url != null && !url.contains("youtube")) {
				loadUrl("javascript:"
						+ "function onHTML5VideoTagClicked(event){"
						+ "\tprompt('DPB.download', event.target.currentSrc);"
						+ "}"
						+ "function onDOMSubtreeModifiedListener() {"
						+ "\tvar videos = document.getElementsByTagName('video');"
						+ "\tif(videos){"
						+ "\t\tfor(var i=0;i<videos.length;i++){"
						+ "\t\t\tvideo = videos[i];"
						+ "\t\t\tvideo.removeEventListener ('click', onHTML5VideoTagClicked, false);"
						+ "\t\t\tvideo.addEventListener('click', onHTML5VideoTagClicked, false);"
						+ "\t\t}" + "\t}" + "}"
						+ "document.addEventListener("
						+ "'DOMSubtreeModified', onDOMSubtreeModifiedListener, false);"
						+ "onDOMSubtreeModifiedListener();");
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Title and favicon are reset so history and bookmarks do not pair the new URL with
			// the previous page's data.
			currentTitle = null;
			currentUrl = url;
			dFavicon = dDefaultFavicon;
			browserEventsListener.onPageStarted(url);
			showProgressBar();
			// A small starting value keeps the bar visible until the first progress report.
			updateProgressBar(5);
			setStopButton();
		}
	}

	private class DPBWebChromeClient extends WebChromeClient {

		private CustomViewCallback callback;

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			// confirm() answers the page's prompt so its script continues. A non-empty video
			// source is treated as a download, and returning true suppresses the default prompt
			// dialog.
			if ("DPB.download".equals(message)) {
				result.confirm();
				if (defaultValue != null && defaultValue.length() > 0) {
					dl.onDownloadStart(defaultValue, "", "", "video/mp4",
							12122L);
				}
				return true;
			}
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The bar never drops below 10; a report of 3 shows 10, and 100 hides the bar.
			updateProgressBar(Math.max(10,
					newProgress));

			if (newProgress == 100) {
				hideProgressBar();
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (updateHistory) {
				// The favicon at this moment may still be the default, because dFavicon is reset
				// on each page start and icons can arrive after the title.
				Bitmap d = DrawableBitmapUtils.convertDrawableToBitmap(dFavicon);
				currentTitle = title;
				// about:blank is never recorded; other titles add or update a history item and
				// notify the listener.
				if (!currentUrl.equals("about:blank")) {
					History.HistoryItem i = history.addOrUpdate(title, currentUrl, d, isPrivate());
					browserEventsListener.onHistoryItemCreated(i);
				}
			}
		}
		
		@Override
		public void onReceivedIcon(WebView view, final Bitmap icon) {
			if(icon != null && icon.getWidth() > 0 && icon.getHeight() > 0){
				// Captures the URL now, so an icon that finishes scaling after navigation is
				// dropped by the check below.
				final String pageUrl = currentUrl;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Scaling runs on a worker thread. The icon is posted to eUrl and taken
						// on the UI thread, only while its page is still the current one; eUrl
						// must be set before icons arrive.
						Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, faviconSize, faviconSize, false);

						final Drawable scaled = DrawableBitmapUtils.convertBitmapToDrawable(home, scaledIcon);
						eUrl.post(new Runnable() {
							@Override
							public void run() {
								if (pageUrl != null && pageUrl.equals(currentUrl)) {
									dFavicon = scaled;
									setFavicon();
								}
							}
						});
					}
				}).start();
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			home.onShowCustomView(view);
			// Kept so onHideCustomView can tell the WebView the full-screen view is gone.
			this.callback = callback;
		}
		
		@Override
		public void onHideCustomView() {
			if (home != null)
				home.onHideCustomView();

			if (callback != null)
				try {
					// Exceptions from the callback are printed and not rethrown, so hiding always
					// finishes.
					callback.onCustomViewHidden();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			System.out.println("onCloseWindow");
		}
	}

	public void setEditUrl(EditText editUrl) {
		eUrl = editUrl;
	}

	public String getAddressBarText() {
		return eUrl.getText().toString();
	}

	/**
	 * Does nothing unless eUrl and dFavicon are set. The text is posted to eUrl's queue, so
	 * callers such as the download listener need not run on the UI thread.
	 */
	private void setTextInAdressBar(final String url) {
		if (urlEditTExtDefined()) {
			setFavicon();

			eUrl.post(new Runnable() {
				@Override
				public void run() {
					eUrl.setText(url);
				}
			});
		}
	}

	private void setFavicon() {
		// Reads dFavicon when the runnable runs, not when it is posted, so a later icon change
		// wins. eUrl must already be set, since it is used without a check.
		eUrl.post(new Runnable() {
			@Override
			public void run() {
				faviconImageView.setImageDrawable(dFavicon);
			}
		});
	}

	private void showProgressBar() {
		if (bProgress != null) {
			bProgress.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgressBar() {
		if (bProgress != null) {
			bProgress.setVisibility(View.GONE);
		}
	}

	private void updateProgressBar(int value) {
		if (bProgress != null) {
			bProgress.setProgress(value);
		}
	}

	/**
	 * Turns the single refresh/stop view into a stop button while loading; setRefreshButton swaps
	 * the drawable and click action back.
	 */
	private void setStopButton() {
		if (refreshStopDefined()) {
			iRefreshStop.setImageDrawable(dStop);
			iRefreshStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webview.stopLoading();
				}
			});
		}
	}

	private void setRefreshButton(final String url) {
		if (refreshStopDefined() && url != null) {
			iRefreshStop.setImageDrawable(dRefresh);
			iRefreshStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reloads the URL captured when the page finished, not the address bar text.
					loadUrl(url);
				}
			});
		}
	}

	public void setdStop(Drawable dStop) {
		this.dStop = dStop;
	}

	public void setiBookmark(TextView iBookmark) {
		this.iBookmark = iBookmark;
	}

	public void setiRefreshStop(ImageView iRefreshStop) {
		this.iRefreshStop = iRefreshStop;
	}

	public void setdRefresh(Drawable dRefresh) {
		this.dRefresh = dRefresh;
	}

	public void setdDefaultFavicon(Drawable dDefaultFavicon) {
		this.dDefaultFavicon = dDefaultFavicon;
	}

	public void setProgressBar(ProgressBar progress) {
		bProgress = progress;
	}

	public String getBookmarkAddedMsg() {
		return bookmarkAddedMsg;
	}

	public void setBookmarkAddedMsg(String bookmarkAddedMsg) {
		// Writes the static field, so the message is shared by every Browser and by
		// addCurrentToBookmarks.
		Browser.bookmarkAddedMsg = bookmarkAddedMsg;
	}

	/**
	 * Tapping creates a bookmark only when the URL is not already bookmarked and title, URL and a
	 * 32x32 icon are all available; unlike addCurrentToBookmarks, a duplicate tap shows nothing.
	 */
	public void enableBookmarking() {
		if (bookmarksButtonsDefined()) {
			iBookmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bitmap icon = DrawableBitmapUtils.convertDrawableToBitmap(
							dFavicon, 32,
							32);
					Bookmarks.BookmarkItem item = bookmarks.findByUrl((currentUrl));

					if (item == null && currentTitle != null
							&& currentUrl != null && icon != null) {
						createBookmark(currentTitle, currentUrl, icon,
								Browser.privateMode);
					}
				}
			});
		}
	}

	/**
	 * Static entry point that uses the current page state. It shows the duplicate message whenever
	 * no bookmark is created, including when the title, URL or icon is missing.
	 */
	public static void addCurrentToBookmarks() {
		Bitmap icon = DrawableBitmapUtils
				.convertDrawableToBitmap(dFavicon, 32,
						32);
		Bookmarks.BookmarkItem item = bookmarks.findByUrl((currentUrl));

		if (item == null && currentTitle != null
				&& currentUrl != null && icon != null) {
			createBookmark(currentTitle, currentUrl, icon, Browser.privateMode);
		} else if (bookmarkDuplicateMsg != null)
			ToastUtils.displayShort(home, bookmarkDuplicateMsg);
	}

	public void setBookmarkDuplicateMsg(String msg) {
		bookmarkDuplicateMsg = msg;
	}

	public String getBookmarkDuplicateMsg() {
		return bookmarkDuplicateMsg;
	}

	public String getBookmarkRemovedMsg() {
		return bookmarkRemovedMsg;
	}

	public void setBookmarkRemovedMsg(String bookmarkRemoved) {
		this.bookmarkRemovedMsg = bookmarkRemoved;
	}

	public String getHistoryNoPrevMsg() {
		return historyNoPrevMsg;
	}

	public void setHistoryNoPrevMsg(String historyNoPrev) {
		this.historyNoPrevMsg = historyNoPrev;
	}

	public String getHistoryNoNextMsg() {
		return historyNoNextMsg;
	}

	public void setHistoryNoNextMsg(String historyNoNextMsg) {
		this.historyNoNextMsg = historyNoNextMsg;
	}

	public int getFaviconSize() {
		return faviconSize;
	}

	public void setFaviconSize(int faviconSize) {
		this.faviconSize = faviconSize;
	}

	public void setBrowserEvents(IBrowserEvents browserEvents) {
		browserEventsListener = browserEvents;
	}

	public static String getCurrentTitle() {
		return currentTitle;
	}

	public static String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * Creates the bookmark in the current private mode, shows the added message if set, logs
	 * analytics, then notifies the listener.
	 */
	private static void createBookmark(String currentTitle,
			String currentUrl, Bitmap icon, boolean isPrivate) {
		Bookmarks.BookmarkItem i = bookmarks.create(currentTitle, currentUrl,
				icon, isPrivate);
		if (bookmarkAddedMsg != null)
			ToastUtils.displayShort(home, bookmarkAddedMsg);
		EasyTracker.getTracker().sendEvent("browser", "bookmarks", "create", 0L);
		Map<String, String> st = new HashMap<String, String>();
		st.put("st1", "Browser");
		st.put("st2", "Bookmark");
		st.put("st3", "SetBookmark");
		st.put("data", "{'url':'" + currentUrl + "'}");
		Kontagent.customEvent("bookmarks", st);

		browserEventsListener.onBookmarkItemCreated(i);
	}

	/**
	 * Deletes entries last modified more than numDays days ago. For numDays = 2 the cutoff is now
	 * minus 172,800,000 ms, and the L suffix keeps the product in long arithmetic. Subfolders are
	 * cleared first, so a folder is removed only if it is both old and empty. Any exception is
	 * logged and the count reached so far is returned.
	 */
	public static int clearCacheFolder(final File dir, final int numDays) {

		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {

					// first delete subdirectories recursively
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}

					// then delete the files and subdirectories in this dir
					// only empty directories can be deleted, so subdirs have
					// been done first
					if (child.lastModified() < new Date().getTime() - numDays
							* 86400000L) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, String.format("Failed to clean the cache, error %s",
						e.getMessage()));
			}
		}
		return deletedFiles;
	}

	/**
	 * Same recursion without an age limit: every file is deleted, and every folder that is empty
	 * after its contents are cleared.
	 */
	public static int clearCacheFolder(final File dir) {

		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {

					// first delete subdirectories recursively
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child);
					}

					// then delete the files and subdirectories in this dir
					// only empty directories can be deleted, so subdirs have
					// been done first
					if (child.delete()) {
						deletedFiles++;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, String.format("Failed to clean the cache, error %s",
						e.getMessage()));
			}
		}
		return deletedFiles;
	}

	/**
	 * privateMode is static, so the setting applies to every Browser and to the static bookmark
	 * helpers.
	 */
	public void setPrivate(boolean b) {
		Browser.privateMode = b;
	}

	public void setTypeFace(Typeface font) {
		this.font = font;
	}

	public boolean isPrivate() {
		return Browser.privateMode;
	}

	Context getContext() {
		return home;
	}

}
