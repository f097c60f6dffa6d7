package com.app.downloadmanager.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.PreferencesConstants;

/**
 * Asks for a new four-digit passcode twice; when both agree it stores it with the lock on and
 * returns RESULT_OK (SettingsActivity starts it when the passcode lock is turned on).
 */
public class PasscodeSetterActivity extends CheckPasscodeActivity {

	/**
	 * The first of the two entries. It is null until the first entry is made, and again after a
	 * mismatch.
	 */
	private String first;

	@Override
	protected int getLayout() {
		return R.layout.passcode_setter_activity;
	}

	@Override
	protected void onPasscodeEntered(String passcode) {
		TextView description = (TextView) findViewById(R.id.description);
		if (first == null) {
			first = passcode;
			error.setText("");
			description.setText("Enter the passcode again");
			// The digits are emptied for the second entry.
			clearDigits();
		} else if (first.equals(passcode)) {
			// The lock flag and the passcode are written in one commit, which finishes before
			// RESULT_OK reaches SettingsActivity.
			SharedPreferences.Editor editor = getSharedPreferences(PreferencesConstants.PREFRENCES_NAME,
					Context.MODE_PRIVATE).edit();
			editor.putBoolean(PreferencesConstants.PASSCODE_LOCK_PREFRENCES_NAME, true);
			editor.putString(PreferencesConstants.PASSCODE_LOCK_VALUE_PREFRENCES_NAME, passcode);
			editor.commit();
			// SettingsActivity checks its passcode box only on this result.
			setResult(RESULT_OK);
			finish();
		} else {
			// On a mismatch both entries start over.
			first = null;
			description.setText(R.string.passcodeDescription);
			showError(R.string.conflictPasscodes);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves with the default RESULT_CANCELED, so SettingsActivity leaves the lock box
		// unchecked.
		finish();
	}
}
