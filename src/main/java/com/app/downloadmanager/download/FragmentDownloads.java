/*
 * Displays the downloads held by a bound DownloadService and hosts the premium-upgrade flow. The
 * lifecycle sets the order of calls. onAttach stores the host activity, onCreate builds the
 * billing service and registers a purchase observer, and onCreateView inflates a premium or
 * non-premium layout. onStart binds the service, and the connection callback then builds the list
 * adapter. A self-reposting handler redraws the list and shows or hides the clear button while the
 * refresh flag is set. Purchase results arrive through the observer, which stores the premium flag
 * in shared preferences and restarts Home.
 */
package com.app.downloadmanager.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.billing.BillingService;
import com.app.downloadmanager.billing.Consts;
import com.app.downloadmanager.billing.PurchaseObserver;
import com.app.downloadmanager.billing.ResponseHandler;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FFileType;
import com.app.downloadmanager.utils.ToastUtils;
import com.app.downloadmanager.views.BuyPremiumActivity;
import com.app.downloadmanager.views.Home;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.kontagent.Kontagent;
import com.elrilor.io.NetJSONTask;
import com.elrilor.io.NetTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Shows the list of downloads kept by DownloadService.
 * The fragment binds DownloadService and, once connected, fills the list view
 * with the service's files. A handler polls every second while refreshing is
 * enabled to update the list and the clear button on the GUI thread.
 */
public class FragmentDownloads extends Fragment implements View.OnClickListener {
	private final String TAG = "FragmentDownloads";
	/**
	 * Preference key set to true once a restore-transactions request succeeds; restoreDatabase
	 * reads it to decide whether to ask for a restore again.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	/**
	 * Request code for BuyPremiumActivity; onActivityResult starts a purchase only when this code
	 * comes back with RESULT_OK.
	 */
	public static final int REQ_CODE = 2;

	private Home home;
	private ListView listView;
	private DownloadingFileAdapter downloadingFileAdapter;
	private RelativeLayout mainLayout;
	private TextView clear;
	/**
	 * Gates the polling handler: while false, handleMessage does nothing and does not repost,
	 * which ends the loop.
	 */
	private boolean refresh = false;
	/**
	 * Backs getInstance: created on the first call and returned unchanged on every later call.
	 */
	private static FragmentDownloads instance;
	private View contentView;

	//buy
	private TextView mBuyButton;
	/**
	 * Default product id; getProduct overwrites it with the server's id when that request
	 * succeeds, so purchasePremium sends whichever value was set last.
	 */
	private String productID = "com.app.downloaderandprivatebrowser.premium";
	private SharedPreferences prefs;
	private DownloaderPurchaseObserver downloaderPurchaseObserver;
	private BillingService mBillingService;
	private Handler mHandler;
	/**
	 * Receives item ids reported as PURCHASED; within this class it is only ever added to.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	private OnBillingSupportedListener billingSupporterListener;

	/**
	 * Implemented by the host activity, which onAttach casts to this type; the purchase observer
	 * forwards each billing-supported answer to it before updating the buy button.
	 */
	public interface OnBillingSupportedListener {
		public void onBillingSupported(boolean supported);
	}

	/**
	 * Returns the one cached fragment, creating it on the first call.
	 */
	public static FragmentDownloads getInstance() {
		if (instance == null)
			instance = new FragmentDownloads();

		return instance;
	}

	/**
	 * Both casts require the host to be a Home that also implements OnBillingSupportedListener;
	 * any other activity makes attach throw ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		home = (Home) activity;
		billingSupporterListener = (OnBillingSupportedListener)activity;
	}

	/**
	 * Static handle to the service; mConnection sets it on connect and clears it on disconnect, so
	 * it is null before the first bind completes.
	 */
	public static IDownloadService mService;

	/**
	 * Reads home, so onAttach must have run first; the billing service, handler and observer are
	 * all created here, before any view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
		mBillingService = new BillingService();
		mBillingService.setContext(home);
		mHandler = new Handler();
		// The observer is given mHandler, through which the billing callbacks below are delivered.
		downloaderPurchaseObserver = new DownloaderPurchaseObserver(mHandler);
		ResponseHandler.register(downloaderPurchaseObserver);
		// Home hands its intent's extras on: opened from a download's notification, this page is shown first
		setRefreshable(getArguments() != null && getArguments().containsKey("show_downloads"));

		getProduct();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The premium flag picks this layout; the same flag picks the item layout in
		// initDownloadsList and the bottom margin below.
		if (!DMApplication.isPremium()) 
			contentView = inflater.inflate(R.layout.download_manager_list_fragment, container, false);
		else 
			contentView = inflater.inflate(R.layout.download_manager_list_fragment_premium, container, false);
		
		mainLayout = (RelativeLayout) contentView.findViewById(R.id.mainlayout);
		listView = (ListView) contentView.findViewById(R.id.dowloadsList);

		mBuyButton = (TextView) contentView.findViewById(R.id.buy_button);
		clear = (TextView) contentView.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning refresh off and back on around the clear makes setRefreshable(true) post
				// a fresh message, so the list and clear button are redrawn right after the clear.
				setRefreshable(false);
				clearDownloaded();
				setRefreshable(true);
				EasyTracker.getTracker().sendEvent("downloads", "clear", "clear", (long)0);
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "Downloads");
				Kontagent.customEvent("ClearDownloads", params);
			}
		});

		home.setfDownloadsTag(getTag());

		EasyTracker.getInstance().setContext(home);

		// The answer returns through DownloaderPurchaseObserver.onBillingSupported, which decides
		// whether mBuyButton is shown and wired to this fragment's onClick.
		mBillingService.checkBillingSupported();
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Non-premium screens add the ad height to the menu margin; for example, a menu margin of
		// 50 and an ad margin of 48 give 98 for non-premium users and 50 for premium users.
		lp.setMargins(0, 0, 0, DMApplication.isPremium() ? DMApplication.getBottomMenuMargin() : DMApplication.getBottomMenuMargin() + DMApplication.getAdMargin());
		mainLayout.setLayoutParams(lp);

		contentView.findViewById(R.id.goback_to_browser).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				home.goToBrowser();
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "Navigation");
				params.put("st2", "NavBar");
				Kontagent.customEvent("DownloadsToBrowser", params);
			}
		});
		return contentView;
	}

	/**
	 * Pairs with onStop: the service is bound here and unbound there, so every start opens a new
	 * connection.
	 */
	@Override
	public void onStart() {
		super.onStart();
		bindDownloadService();
		ResponseHandler.register(downloaderPurchaseObserver);
	}
	
	private void bindDownloadService() {
		// startService before bindService keeps the service alive after onStop unbinds, because a
		// started service outlives its bindings; BIND_AUTO_CREATE creates it if it is not yet
		// running.
		Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
		getActivity().startService(intent);
		getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posts one message to run the poll; the loop continues only if refresh is already true.
		handler.sendMessage(handler.obtainMessage());
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unbindService(mConnection);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the billing service created in onCreate.
		mBillingService.unbind();
	}

	/**
	 * The service is bound when the fragment starts and unbound when it stops
	 */

	private ServiceConnection mConnection = new ServiceConnection() {
		// asInterface gives the local object when the service runs in this process, or otherwise a
		// proxy; once connected, the list is built from the service's files.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IDownloadService.Stub.asInterface(service);
			if (mService != null) {
				initDownloadsList(mService);
			}
		}

		// After a disconnect, the polling handler sees mService as null and tries to rebind.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	public FragmentDownloads() {
	}

	/**
	 * Hands the URL and content type to the service; a RemoteException is only printed, and the
	 * download is then not queued.
	 */
	public void enqueueUrl(String url, String contentType) {
		try {
			mService.downloadWithContentType(url, contentType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void enqueueUrl(String url, String name, String contentType) {
		try {
			mService.downloadWithNameAndContentType(url, name, contentType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the service to clear; which entries are removed is decided by the service.
	 */
	public void clearDownloaded() {
		try {
			mService.clear();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isRefreshable() {
		return refresh;
	}

	/**
	 * Setting true posts a message that starts a polling cycle; setting false lets the running
	 * cycle stop at its next turn.
	 */
	public void setRefreshable(boolean refresh) {
		this.refresh = refresh;
		if (refresh)
			handler.sendMessage(handler.obtainMessage());
	}

	/**
	 * download manager uses this handler to update the list once per second
	 */
	private int retryCount = 0;
	/**
	 * Created with no looper argument, so it uses the constructing thread's looper and
	 * handleMessage touches views directly. retryCount counts rebinds while mService is null and
	 * resets to 0 on each poll that finds the service, which allows at most three rebinds per
	 * outage.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Until the first connection creates the adapter, each turn only reposts; the list and
			// button work starts once the adapter exists.
			if (refresh) {
				if (downloadingFileAdapter != null) {
					downloadingFileAdapter.notifyDataSetChanged();
					if (mService != null) {
						try {
							// show the clear button when any file has status 6, 2 or 4
							boolean show = false;
							// A fresh list is fetched each cycle for this check; for example,
							// files with statuses 1 and 4 show the button, and statuses 1 and 3
							// hide it.
							List<DownloadingFile> list = mService.getAllFile();
							for (DownloadingFile file : list) {
								int status = file.getStatus();
								if (status == 6 
										|| status == 2 
										|| status == 4) {
									show = true;
								}
							}
							clear.setVisibility(show ? View.VISIBLE : View.GONE);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						retryCount = 0;
					} else {
						if (retryCount < 3) {
							bindDownloadService();
							retryCount++;
						}
					}
				}
				// Reposts itself one second later, which is what makes the poll repeat.
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	};

	/**
	 * method that initialize list view
	 * 
	 * @param downloadService
	 */
	public void initDownloadsList(IDownloadService downloadService) {
		// Does nothing until onAttach has set home; the item click handler is attached together
		// with the adapter.
		if (home != null) {
			try {
				//download item layout depends on if user purchased premium or not
				if (!DMApplication.isPremium()) {
					downloadingFileAdapter = new DownloadingFileAdapter(home, R.layout.downloads_list_item, downloadService.getAllFile());
				} else {
					downloadingFileAdapter = new DownloadingFileAdapter(home, R.layout.downloads_list_item_premium, downloadService.getAllFile());
				}
				listView.setAdapter(downloadingFileAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Only files with status 2 react to a tap; taps on other rows are ignored.
						DownloadingFile file = downloadingFileAdapter.getItem(position);
						if (file.getStatus() == 2) {
							Home vw = (Home) getActivity();
							// the last path segment of the url is the file id
							String url = file.getUrl();
							// For example, a url ending in /files/42 gives 42; a last segment that
							// is not numeric makes parseInt throw NumberFormatException.
							int indexof = url.lastIndexOf("/");
							String str = url.substring(indexof + 1);

							int fileId = Integer.parseInt(str);
							FFile finalFile = FFile.Manager.getInstance(vw)
									.findFileById(fileId);

							if (finalFile != null) {
								// For an archive, its parent is played rather than the archive
								// itself.
								if (finalFile.getType() == FFileType.ARCHIVE) {
									vw.getFragFiles().playFile(
											finalFile.getParent());
								} else {
									vw.getFragFiles().playFile(finalFile);
								}
							} else {
								ToastUtils.display(
										getActivity(),
										getResources()
										.getString(R.string.download_manager_file_not_available));
							}
						}
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the buy button is handled: it opens BuyPremiumActivity for a result, and the purchase
	 * itself starts in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		Log.i(TAG, "buying: " + productID);
		//send analytic information for clicking here to buy premium
		if (v.getId() == mBuyButton.getId()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("st1", "Monetization");
			params.put("st2", "TapUpgrade");
			Kontagent.customEvent("TapUpgradeFromDownloads", params);

			Intent buyIntent = new Intent(home.getApplicationContext(), BuyPremiumActivity.class);
			startActivityForResult(buyIntent, REQ_CODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_CODE 
				&& resultCode == Activity.RESULT_OK) {
			// Goes through home.getFragDownloads() rather than this, so the purchase runs on
			// whichever downloads fragment Home holds.
			home.getFragDownloads().purchasePremium();
		}
	}

	/**
	 * buy premium
	 */
	public void purchasePremium() {
		//send analytic information for clicking here to buy premium
		EasyTracker.getTracker().sendEvent("purchase","press_upgrade_button", "", (long)0);
		// The result comes back first in onRequestPurchaseResponse, and a completed buy arrives in
		// onPurchaseStateChange.
		mBillingService.requestPurchase(productID, null);
	}

	/**
	 * get product information tha is used for buying premium from server
	 */
	private void getProduct() {
		// Expects a JSON object whose status equals success and whose product holds id, name and
		// description; any other status keeps the defaults, and a missing key is caught as
		// JSONException.
		new NetJSONTask(new NetTask.OnProcessListener() {
			@Override
			public void onSuccess(Object result) {
				JSONObject json = (JSONObject) result;
				try {
					boolean success = json.getString("status").equals("success");
					if (success) {
						JSONObject productJson = json.getJSONObject("product");
						productID = productJson.getString("id");
						String name = productJson.getString("name");
						String description = productJson.getString("description");
						mBuyButton.setText(name);

						// Saves the name and description in prefs for other screens to read.
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("product_name", name);
						edit.putString("product_description", description);
						edit.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Failures are ignored, so the default productID stays in use.
			@Override
			public void onFailure(Throwable e) {

			}
		}).execute(new HttpGet("http://api.downloader.example/dpb/current_product"));
	}

	/**
	 * Receives billing callbacks through mHandler; it shows or hides the buy button and writes the
	 * premium and restore flags.
	 */
	private class DownloaderPurchaseObserver extends PurchaseObserver {

		public DownloaderPurchaseObserver(Handler handler) {
			// Uses home from the outer fragment, which is set because the observer is built in
			// onCreate, after onAttach.
			super(home, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			billingSupporterListener.onBillingSupported(supported);

			Log.i(TAG, "supported: " + supported);

			// When billing works, past purchases may be restored, and the buy button is shown only
			// to non-premium users; without billing it is hidden.
			if (supported) {
				restoreDatabase();
				if (!DMApplication.isPremium()) {
					mBuyButton.setVisibility(View.VISIBLE);
					mBuyButton.setEnabled(true);
					mBuyButton.setOnClickListener(FragmentDownloads.this);
				} else {
					mBuyButton.setVisibility(View.GONE);
				}
			} else {
				mBuyButton.setVisibility(View.GONE);
			}
		}

		/**
		 * Only the PURCHASED state changes anything; every other state is only logged.
		 */
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			Log.i(TAG, "developerPayload ===="+developerPayload);

			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				mOwnedItems.add(itemId);
				Log.i(TAG, "itemId ===="+itemId);
				SharedPreferences.Editor edit = prefs.edit();
				// is_premium is the flag restoreDatabase checks, so a premium user never triggers
				// a restore.
				edit.putBoolean("is_premium", true);
				edit.commit();

				EasyTracker.getTracker().sendEvent("purchase", "success", "" + itemId, (long)0);
				mBuyButton.setVisibility(View.GONE);
				onPurchaseCompleted();
				// Finishing Home and starting a new one rebuilds the activity and this fragment's
				// views from scratch.
				home.finish();
				startActivity(new Intent(getActivity(), Home.class));
			}
		}

		/**
		 * RESULT_OK only means the request reached the server; cancellation and every other code
		 * each send their own analytics event, and failures include the code.
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			Log.i(TAG, request.mProductId + ": " + responseCode);

			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
				EasyTracker.getTracker().sendEvent("purchase", "user canceled", "" + responseCode, (long)0);
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "Monetization");
				Kontagent.customEvent("PurchaseCancelled", params);
			} else {
				Log.i(TAG, "purchase failed");
				EasyTracker.getTracker().sendEvent("purchase", "failed", "" + responseCode, (long)0);
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "Monetization");
				params.put("data", "{'responseCode':'" + responseCode + "'}");
				Kontagent.customEvent("PurchaseFailed", params);
			}
		}

		/**
		 * Success sets DB_INITIALIZED so later billing checks skip the restore; an error leaves it
		 * false, so the next supported-billing answer asks again.
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.e(TAG, "completed RestoreTransactions request");

				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			} else {
				Log.e(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

	/**
	 * Restores only when both flags are false; for example, a fresh install triggers a restore,
	 * while a premium user or a completed restore does not.
	 */
	private void restoreDatabase() {
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		boolean premium = prefs.getBoolean("is_premium", false);
		if (!initialized && !premium) {
			mBillingService.restoreTransactions();
		}
	}
	
	//google analytics
	private void onPurchaseCompleted() {
        // Builds a transaction with a single item from fixed values, none of them read from the
        // purchase, and sends it through the analytics tracker.
        Transaction myTrans = new Transaction.Builder("transaction_id_1", 3000000).setAffiliation("In-App Store")
                        .setTotalTaxInMicros(0)
                        .setShippingCostInMicros(0)
                        .build();

        myTrans.addItem(
                        new Transaction.Item.Builder("Product_SKU_1", "Downloader Premium", 3000000, 1)
                        .setProductCategory("Premium").build());

        Tracker myTracker = EasyTracker.getTracker();
        myTracker.sendTransaction(myTrans);
        
        Map<String, String> params = new HashMap<String, String>();
		params.put("st1", "Monetization");
		Kontagent.customEvent("PurchaseComplete", params);
		
		// Also reports the purchase to the tracking manager using fixed amount and currency
		// values.
		FiksuTrackingManager.uploadPurchaseEvent(home, "", 4.99, "USD");
	}

}
