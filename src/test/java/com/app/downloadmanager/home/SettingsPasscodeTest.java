/*
 * Exercises the passcode lock through SettingsActivity, PasscodeSetterActivity and
 * CheckPasscodeActivity on their own, replaying each started Intent to build the next screen and
 * handing results back with receiveResult. The lock state is stored in dm_preferences as
 * passcodeLock and passcodeLockValue, and the session time in session_preferences_name under
 * time_name; tests seed these before building an activity. HomeTest also uses the static type
 * helper.
 */
package com.app.downloadmanager.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.R;
import com.app.downloadmanager.views.CheckPasscodeActivity;
import com.app.downloadmanager.views.PasscodeSetterActivity;
import com.app.downloadmanager.views.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings' passcode lock and the passcode screens, without Home. */
@RunWith(AppTestRunner.class)
public class SettingsPasscodeTest {

	/**
	 * The preferences file whose passcode keys each test seeds or asserts.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dm_preferences", 0);

	/**
	 * Puts one character of code into each digit field in turn. The code may be at most four
	 * characters long, and a shorter one leaves the later fields untouched. The screens react to
	 * these edits, so a four-digit call counts as one full entry.
	 */
	static void type(Activity activity, String code) {
		int[] ids = { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4 };
		for (int i = 0; i < code.length(); i++)
			((EditText) activity.findViewById(ids[i])).setText(code.substring(i, i + 1));
	}

	/**
	 * Text of the error view, which tests compare with the app's string resources rather than with
	 * literal text.
	 */
	private static String error(Activity activity) {
		return ((TextView) activity.findViewById(R.id.error)).getText().toString();
	}

	@Test
	public void passcodeIsSetTwiceAndAMismatchStartsOver() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox lock = (CheckBox) settings.findViewById(R.id.passcodeLock);
		lock.performClick();
		assertFalse(lock.isChecked()); // not yet: the passcode comes first
		Intent asked = shadowOf(settings).getNextStartedActivity();
		assertEquals(PasscodeSetterActivity.class.getName(), asked.getComponent().getClassName());

		PasscodeSetterActivity setter = Robolectric.buildActivity(PasscodeSetterActivity.class, asked).setup().get();
		type(setter, "1234");
		type(setter, "1243");
		// A mismatch saves nothing and keeps the setter open.
		assertEquals(setter.getString(R.string.conflictPasscodes), error(setter));
		assertFalse(setter.isFinishing());
		assertFalse(prefs.contains("passcodeLockValue"));

		// After the mismatch, this entry counts as a new first entry, not as a confirmation.
		type(setter, "1234");
		type(setter, "1234");
		assertTrue(setter.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setter).getResultCode());
		assertTrue(prefs.getBoolean("passcodeLock", false));
		assertEquals("1234", prefs.getString("passcodeLockValue", null));
		// The checkbox turns on only once Settings receives RESULT_OK.
		shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(lock.isChecked());

		// turning it off clears the passcode
		lock.performClick();
		assertFalse(prefs.getBoolean("passcodeLock", true));
		assertNull(prefs.getString("passcodeLockValue", null));
	}

	@Test
	public void cancelledSetterLeavesTheLockOff() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox lock = (CheckBox) settings.findViewById(R.id.passcodeLock);
		lock.performClick();
		Intent asked = shadowOf(settings).getNextStartedActivity();
		PasscodeSetterActivity setter = Robolectric.buildActivity(PasscodeSetterActivity.class, asked).setup().get();
		setter.onBackPressed();
		assertTrue(setter.isFinishing());
		shadowOf(settings).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertFalse(lock.isChecked());
		assertFalse(prefs.getBoolean("passcodeLock", false));
	}

	@Test
	public void checkPasscodeRefusesAWrongOneAndAcceptsTheRightOne() {
		prefs.edit().putBoolean("passcodeLock", true).putString("passcodeLockValue", "2580").commit();
		CheckPasscodeActivity check = Robolectric.buildActivity(CheckPasscodeActivity.class).setup().get();
		type(check, "2581");
		assertEquals(check.getString(R.string.incorrectPasscode), error(check));
		assertEquals("", ((EditText) check.findViewById(R.id.editText4)).getText().toString());
		assertFalse(check.isFinishing());

		// Back does not close it (the locked screen stays covered), nor answers RESULT_OK
		check.onBackPressed();
		assertFalse(check.isFinishing());
		// RESULT_CANCELED is the default result of an activity that never set one.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());

		type(check, "2580");
		assertTrue(check.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
	}

	@Test
	public void passcodeScreenLeftWithoutLoginIsAskedAgain() {
		prefs.edit().putBoolean("passcodeLock", true).putString("passcodeLockValue", "2580").commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("session_preferences_name", 0).edit()
				.putLong("time_name", System.currentTimeMillis() - 5000).commit();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		Intent asked = shadowOf(controller.get()).getNextStartedActivity();
		// Pauses before the result arrives, as when the check screen covers Settings, so resume
		// follows receiveResult.
		controller.pause();
		shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
		controller.resume();
		Intent again = shadowOf(controller.get()).getNextStartedActivity();
		assertNotNull(again);
		assertEquals(CheckPasscodeActivity.class.getName(), again.getComponent().getClassName());
	}

	@Test
	public void lockedSettingsAsksForThePasscodeAfterTwoSecondsAway() {
		prefs.edit().putBoolean("passcodeLock", true).putString("passcodeLockValue", "2580").commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("session_preferences_name", 0).edit()
				.putLong("time_name", System.currentTimeMillis() - 5000).commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(CheckPasscodeActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
