// Stand-in for the app's billing ResponseHandler: holds the registered PurchaseObserver and hands
// it the billing stand-in's answers through the observer's Handler.
package com.app.downloadmanager.billing;

import android.util.Log;

/**
 * Holds one static observer, set by register; each answer is logged and, when an observer is
 * registered, posted to its Handler; with none registered, the answer is only logged and dropped.
 */
public class ResponseHandler {

	private static final String TAG = "ResponseHandler";
	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = observer("billing supported " + supported);
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = observer("request purchase " + request.mProductId + ": " + responseCode);
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = observer("restore transactions: " + responseCode);
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = observer("purchase state " + productId + ": " + purchaseState);
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}

	private static synchronized PurchaseObserver observer(String answer) {
		Log.i(TAG, sObserver == null ? "no observer for " + answer : answer);
		return sObserver;
	}
}
