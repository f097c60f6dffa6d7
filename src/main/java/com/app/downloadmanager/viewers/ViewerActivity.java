package com.app.downloadmanager.viewers;

import com.app.downloadmanager.utils.PreferencesConstants;
import com.app.downloadmanager.utils.SessionActivity;
import com.app.downloadmanager.views.CheckPasscodeActivity;

/**
 * A viewer screen: a SessionActivity with the passcode gate HistoryActivity uses, read again on
 * every resume.
 */
class ViewerActivity extends SessionActivity {

	@Override
	protected void onResume() {
		// The gate is set before super.onResume, so it is in place when that runs, and a change to
		// the lock applies on the next resume.
		if (getSharedPreferences(PreferencesConstants.PREFRENCES_NAME, MODE_PRIVATE).getBoolean(
				PreferencesConstants.PASSCODE_LOCK_PREFRENCES_NAME, false))
			setLoginActivity(new CheckPasscodeActivity());
		else
			setLoginActivity(null);
		super.onResume();
	}
}
