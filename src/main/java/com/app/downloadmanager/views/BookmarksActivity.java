/*
 * Hosts FragmentBookmarks in the main container and picks the passcode gate from the stored lock
 * flag each time it resumes.
 */
package com.app.downloadmanager.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.SessionFragmentActivity;

/** Hosts FragmentBookmarks, with the passcode gate of HistoryActivity. */
public class BookmarksActivity extends SessionFragmentActivity {

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manager);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.main, new FragmentBookmarks());
			ft.commit();
		}

		prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		// Decided before super.onResume() from the flag as it is now, so turning the lock on or
		// off applies on the next return.
		if (prefs.getBoolean("passcodeLock", false))
			setLoginActivity(new CheckPasscodeActivity());
		else
			setLoginActivity(null);
		super.onResume();
	}
}
