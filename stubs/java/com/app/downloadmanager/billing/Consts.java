// Stand-in for the app's billing constants (the app-store billing client is not in the first
// commit): the purchase states and response codes the app compares with.
package com.app.downloadmanager.billing;

public class Consts {

	public enum PurchaseState {
		PURCHASED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
