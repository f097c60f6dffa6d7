// Stand-in for the app's client of the app store's billing service, which can't be had. Billing
// is supported; a purchase request is answered RESULT_USER_CANCELED and nothing is bought; a
// restore is answered RESULT_OK with no purchase. Every answer reaches the registered
// PurchaseObserver (ResponseHandler) through its Handler. Only a test's own call to
// purchaseForTest makes a purchase go through.
package com.app.downloadmanager.billing;

import android.content.Context;
import android.util.Log;

public class BillingService {

	private static final String TAG = "BillingService";

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		Log.i(TAG, "requestPurchase " + productId + ": the stand-in answers unpaid");
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}

	/**
	 * For tests only (the app, its settings and its start never call it): delivers PURCHASED for
	 * productId to the registered PurchaseObserver, as the store would after a paid purchase.
	 */
	public static void purchaseForTest(String productId) {
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, productId, System.currentTimeMillis(), null);
	}
}
