/*
 * Shows the app's preferences and commits each change at once. onCreate loads every checkbox and
 * spinner from prefs and attaches listeners that write back on each change. The passcode lock
 * instead goes through PasscodeSetterActivity and comes back in onActivityResult. onResume sets
 * the login gate from the stored lock flag. The clear buttons empty the cache folder, cookies and
 * history and report with a toast.
 */
package com.app.downloadmanager.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.browser.Browser;
import com.app.downloadmanager.utils.PreferencesConstants;
import com.app.downloadmanager.utils.SessionActivity;
import com.app.downloadmanager.utils.Storage;

/**
 * Edits the dm_preferences the app reads; Upgrade returns RESULT_OK, which the caller turns into a
 * purchase. Same passcode gate as HistoryActivity.
 */
public class SettingsActivity extends SessionActivity implements View.OnClickListener {

	/**
	 * Tags the PasscodeSetterActivity request so onActivityResult can set the lock checkbox from
	 * its result.
	 */
	private static final int PASSCODE_REQUEST_CODE = 1;
	/**
	 * Labels for 1 to 5 simultaneous downloads; position p stands for p + 1.
	 */
	private static final String[] SIMULTANEOUS_CHOICES = { "1", "2", "3", "4", "5" };

	private SharedPreferences prefs;
	private CheckBox passcodeLock;
	private String[] storageOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(DMApplication.isPremium() ? R.layout.settings_activity_premium : R.layout.settings_activity);
		prefs = getSharedPreferences(PreferencesConstants.PREFRENCES_NAME, Context.MODE_PRIVATE);

		bindCheckBox((CheckBox) findViewById(R.id.portraitLock), PreferencesConstants.PORTRAIT_LOCK_PREFRENCES_NAME, false);
		bindCheckBox((CheckBox) findViewById(R.id.largeFilesOnWifi), PreferencesConstants.LARGE_FILES_ON_WIFI_PREFRENCES_NAME, false);
		bindCheckBox((CheckBox) findViewById(R.id.vibrate), PreferencesConstants.VIBRATE_PREFRENCES_NAME, true);
		bindCheckBox((CheckBox) findViewById(R.id.notifications), PreferencesConstants.NOTIFICATIONS_PREFRENCES_NAME, false);
		// These checkboxes have no id of their own; each is the first child of its row layout.
		bindCheckBox((CheckBox) ((ViewGroup) findViewById(R.id.requestDesktopVersionLinearLayout)).getChildAt(0),
				PreferencesConstants.REQUEST_DESKTOP_SITE, false);
		bindCheckBox((CheckBox) ((ViewGroup) findViewById(R.id.requestPhoneVersionLinearLayout)).getChildAt(0),
				PreferencesConstants.REQUEST_PHONE_SITE, false);

		passcodeLock = (CheckBox) findViewById(R.id.passcodeLock);
		// Not bound through bindCheckBox, because turning the lock on must first set a passcode;
		// onClick handles it.
		passcodeLock.setChecked(prefs.getBoolean(PreferencesConstants.PASSCODE_LOCK_PREFRENCES_NAME, false));
		passcodeLock.setOnClickListener(this);

		// The option lists fewer entries when a card is missing, so positions are mapped by label.
		storageOptions = Storage.getStorageOptions(this);
		Spinner storage = bindSpinner(R.id.storageOption, storageOptions);
		int option = prefs.getInt(PreferencesConstants.STORAGE_OPTION_PREFRENCES_NAME, PreferencesConstants.PRIMARY_SDCARD_STORAGE_OPTION);
		// Selects the position whose label maps to the stored option. When none matches, no
		// selection is made here.
		for (int i = 0; i < storageOptions.length; i++)
			if (storageOptionAt(i) == option)
				storage.setSelection(i);

		Spinner simultaneous = bindSpinner(R.id.simultaneousDownloads, SIMULTANEOUS_CHOICES);
		// The stored count runs from 1 to 5, so 1 is subtracted for the position: the default 4
		// selects position 3.
		simultaneous.setSelection(prefs.getInt(PreferencesConstants.SIMULTANEOUS_DOWNLOADS_PREFRENCES_NAME, 4) - 1);

		findViewById(R.id.clearCache).setOnClickListener(this);
		findViewById(R.id.clearCookies).setOnClickListener(this);
		findViewById(R.id.clearHistory).setOnClickListener(this);
		View upgrade = findViewById(R.id.upgrade);
		// The upgrade button may be absent from the chosen layout, so it is wired only when found.
		if (upgrade != null)
			upgrade.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// Read on every resume, before super.onResume, so a lock switched on or off here is the
		// one applied.
		boolean lock = prefs.getBoolean(PreferencesConstants.PASSCODE_LOCK_PREFRENCES_NAME, false);
		setLoginActivity(lock ? new CheckPasscodeActivity() : null);
		super.onResume();
	}

	private void bindCheckBox(final CheckBox box, final String key, boolean defaultValue) {
		box.setChecked(prefs.getBoolean(key, defaultValue));
		// A click listener rather than a change listener, so the setChecked above does not write
		// back.
		box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean(key, box.isChecked()).commit();
			}
		});
	}

	private Spinner bindSpinner(final int id, String[] choices) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, choices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				SharedPreferences.Editor editor = prefs.edit();
				// Storage positions become option constants through their labels. Download
				// positions store position + 1, so position 2 stores 3.
				if (id == R.id.storageOption)
					editor.putInt(PreferencesConstants.STORAGE_OPTION_PREFRENCES_NAME, storageOptionAt(position));
				else
					editor.putInt(PreferencesConstants.SIMULTANEOUS_DOWNLOADS_PREFRENCES_NAME, position + 1);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return spinner;
	}

	/**
	 * Compares the label with the two SD card strings; any other label means internal phone
	 * storage.
	 */
	private int storageOptionAt(int position) {
		String label = storageOptions[position];
		if (label.equals(getString(R.string.storage_internal_sd)))
			return PreferencesConstants.PRIMARY_SDCARD_STORAGE_OPTION;
		if (label.equals(getString(R.string.storage_external_sd)))
			return PreferencesConstants.SECONDARY_SDCARD_STORAGE_OPTION;
		return PreferencesConstants.INTERNAL_PHONE_STORAGE_OPTION;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.passcodeLock:
				// The click has already toggled the box, so checked here means the lock is being
				// turned on.
				if (passcodeLock.isChecked()) {
					passcodeLock.setChecked(false); // checked once the passcode is set
					lock = false;
					// Nothing is stored here; PasscodeSetterActivity writes the flag and the
					// passcode when both entries agree.
					startActivityForResult(new Intent(this, PasscodeSetterActivity.class), PASSCODE_REQUEST_CODE);
				} else {
					// Turning the lock off drops the stored passcode along with the flag.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(PreferencesConstants.PASSCODE_LOCK_PREFRENCES_NAME, false);
					editor.remove(PreferencesConstants.PASSCODE_LOCK_VALUE_PREFRENCES_NAME);
					editor.commit();
				}
				break;
			case R.id.clearCache:
				Browser.clearCacheFolder(getCacheDir());
				Toast.makeText(this, "Cache cleared", Toast.LENGTH_SHORT).show();
				break;
			case R.id.clearCookies:
				CookieManager.getInstance().removeAllCookie();
				Toast.makeText(this, "Cookies cleared", Toast.LENGTH_SHORT).show();
				break;
			case R.id.clearHistory:
				// The history may not exist; the toast shows either way.
				if (Browser.getHistory() != null)
					Browser.getHistory().clear();
				Toast.makeText(this, "History cleared", Toast.LENGTH_SHORT).show();
				break;
			case R.id.upgrade:
				setResult(RESULT_OK);
				finish();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checked only for RESULT_OK. Back in the setter finishes without setting a result, which
		// leaves the box unchecked.
		if (requestCode == PASSCODE_REQUEST_CODE)
			passcodeLock.setChecked(resultCode == RESULT_OK);
	}
}
