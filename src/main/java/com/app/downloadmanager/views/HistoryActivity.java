/*
 * Shows the download history screen by placing a FragmentHistory in the activity_file_manager
 * layout. On each resume it picks the passcode check screen as the login activity, depending on
 * the shared preferences.
 */
package com.app.downloadmanager.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.SessionFragmentActivity;
import com.bugsense.trace.BugSenseHandler;

public class HistoryActivity extends SessionFragmentActivity {

    private FragmentHistory fragmentHistory;
    private SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        setContentView(R.layout.activity_file_manager);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            fragmentHistory = new FragmentHistory();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.main, fragmentHistory);
            ft.commit();
        }

        // This is the same preference file Home reads, so the passcodeLock setting applies to both
        // screens.
        prefs = this.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        // The passcodeLock preference is read again on every resume, so a change takes effect the
        // next time the screen comes forward. The login activity is chosen before super.onResume
        // runs.
        boolean lock = prefs.getBoolean("passcodeLock", false);

        if(lock)
            this.setLoginActivity(new CheckPasscodeActivity());
        else
            this.setLoginActivity(null);

        super.onResume();
    }
}
