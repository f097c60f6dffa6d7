/*
 * Collects four single-digit fields and compares their joined text with the stored passcode. A
 * DigitWatcher on each field moves focus forward as the field fills. The watcher on the last field
 * builds the code and hands it to onPasscodeEntered, which either finishes with RESULT_OK or shows
 * an error and clears the fields.
 */
package com.app.downloadmanager.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.PreferencesConstants;

/**
 * Asks for the four-digit passcode when a locked screen comes back (SessionActivity and
 * SessionFragmentActivity start it). RESULT_OK on the right passcode; Back sends the app to the
 * background, so the locked screen stays covered.
 */
public class CheckPasscodeActivity extends Activity {

	/**
	 * Protected, like getLayout, so a subclass can use its own layout; that layout must keep the
	 * four field ids and the error view.
	 */
	protected EditText[] digits;
	protected TextView error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		error = (TextView) findViewById(R.id.error);
		digits = new EditText[] { (EditText) findViewById(R.id.editText1), (EditText) findViewById(R.id.editText2),
				(EditText) findViewById(R.id.editText3), (EditText) findViewById(R.id.editText4) };
		for (int i = 0; i < digits.length; i++)
			digits[i].addTextChangedListener(new DigitWatcher(i));
	}

	protected int getLayout() {
		return R.layout.check_passcode_activity;
	}

	/**
	 * Called when the fourth digit is typed.
	 */
	protected void onPasscodeEntered(String passcode) {
		String stored = getSharedPreferences(PreferencesConstants.PREFRENCES_NAME, Context.MODE_PRIVATE)
				.getString(PreferencesConstants.PASSCODE_LOCK_VALUE_PREFRENCES_NAME, null);
		// With no stored passcode the value is null, so no input matches it.
		if (passcode.equals(stored)) {
			setResult(RESULT_OK);
			finish();
		} else {
			showError(R.string.incorrectPasscode);
		}
	}

	protected void showError(int message) {
		error.setText(message);
		clearDigits();
	}

	protected void clearDigits() {
		for (EditText digit : digits)
			digit.setText("");
		digits[0].requestFocus();
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	private class DigitWatcher implements TextWatcher {
		private final int index;

		DigitWatcher(int index) {
			this.index = index;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Empty text is ignored, so clearDigits blanking every field triggers neither a focus
			// jump nor a check.
			if (s.length() == 0)
				return;
			if (index < digits.length - 1) {
				digits[index + 1].requestFocus();
				return;
			}
			StringBuilder passcode = new StringBuilder();
			for (EditText digit : digits)
				passcode.append(digit.getText());
			// Each field must hold one character, e.g. 1, 2, 3, 4 gives 1234 of length 4. With a
			// field left empty the length is 3 and nothing is checked.
			if (passcode.length() == digits.length)
				onPasscodeEntered(passcode.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
