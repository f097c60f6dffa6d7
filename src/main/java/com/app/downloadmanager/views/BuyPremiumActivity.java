/*
 * Shows the stored product name, falling back to the upgrade string, and its description. Only Buy
 * sets RESULT_OK, and every button closes the screen. The passcode gate follows the lock
 * preference on each resume.
 */
package com.app.downloadmanager.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.PreferencesConstants;
import com.app.downloadmanager.utils.SessionActivity;

/**
 * Upsell screen with the product name and description FragmentDownloads got from the server. Buy
 * returns RESULT_OK (the caller asks the billing service); Maybe later just closes it.
 */
public class BuyPremiumActivity extends SessionActivity implements View.OnClickListener {

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_premium_demo);
		prefs = getSharedPreferences(PreferencesConstants.PREFRENCES_NAME, Context.MODE_PRIVATE);

		((TextView) findViewById(R.id.title)).setText(prefs.getString(PreferencesConstants.PRODUCT_NAME_PREFS_NAME,
				getString(R.string.upgrade)));
		((TextView) findViewById(R.id.description)).setText(prefs.getString(
				PreferencesConstants.PRODUCT_DESCRIPTION_PREFS_NAME, ""));
		findViewById(R.id.buy).setOnClickListener(this);
		findViewById(R.id.remindlater).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		boolean lock = prefs.getBoolean(PreferencesConstants.PASSCODE_LOCK_PREFRENCES_NAME, false);
		// Read on every resume so a change of the lock setting applies at once.
		setLoginActivity(lock ? new CheckPasscodeActivity() : null);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Without setResult the caller gets RESULT_CANCELED, the Activity default, so Maybe later
		// counts as a refusal.
		if (v.getId() == R.id.buy)
			setResult(RESULT_OK);
		finish();
	}
}
