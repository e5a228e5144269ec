/*
 * Opens the setup wizard with the Setup button and checks what each step writes to the preferences
 * and to Settings' static fields. The steps run reminder, period, alarm, then waking hours, and
 * end back on the main screen. Next saves a step and Back returns one step. Dialogs are reached
 * through ShadowAlertDialog and pressed with Phone.press, so their handlers run before the
 * asserts.
 */
package ru.nortetia.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 3 to 7: the setup wizard and its subject, period, alarm and day steps. */
public class SetupTest extends Phone {

	MainActivity setup() {
		MainActivity activity = open();
		activity.findViewById(R.id.butSetup).performClick();
		return activity;
	}

	@Test
	public void wizardWalksForwardAndBackSavingEachStep() {
		// A hint is planted first, because Next on an empty reminder stays on that step and only
		// toasts.
		prefs().edit().putString("hintText", "Breathe").commit();
		MainActivity activity = setup();
		assertEquals("Breathe", text(activity, R.id.hintText));
		click(activity, R.string.bt_next);
		activity.findViewById(R.id.radioLevel3).performClick();
		click(activity, R.string.bt_next);
		// The chosen level is saved to the store as soon as Next leaves the period step.
		assertEquals(3, prefs().getInt("level", 0));
		assertNotNull(activity.findViewById(R.id.soundList));
		click(activity, R.string.bt_next);
		assertNotNull(activity.findViewById(R.id.wakeTime));
		click(activity, R.string.bt_next);
		assertNotNull(activity.findViewById(R.id.butSetup));

		activity.findViewById(R.id.butSetup).performClick();
		click(activity, R.string.bt_next);
		// Reopening the wizard restores the radio button from the stored level.
		assertEquals(R.id.radioLevel3, ((RadioGroup) activity.findViewById(R.id.levelGroup)).getCheckedRadioButtonId());
		click(activity, R.string.bt_next);
		click(activity, R.string.bt_next);
		click(activity, R.string.bt_back);
		assertNotNull(activity.findViewById(R.id.soundList));
		click(activity, R.string.bt_back);
		assertNotNull(activity.findViewById(R.id.levelGroup));
		click(activity, R.string.bt_back);
		assertNotNull(activity.findViewById(R.id.hintText));
		// Back from the first step leaves the wizard for the main screen.
		click(activity, R.string.bt_back);
		assertNotNull(activity.findViewById(R.id.butSetup));
	}

	@Test
	public void reminderComesFromInputListOrRiddles() {
		MainActivity activity = setup();
		click(activity, R.string.bt_next);
		assertEquals(app.getString(R.string.empty_hint), ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.findViewById(R.id.hintText));

		click(activity, R.string.bt_select);
		// mode is looked up once and clicked after every later Select, so the test relies on the
		// same choice list being shown each time. Item 0 is typed text, 1 a row from a list and 2
		// riddles.
		ShadowAlertDialog mode = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		mode.clickOnItem(0);
		AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.inputText)).setText("Be here");
		// The neutral button accepts typed text, storing it as the hint with hintMode 1.
		press(input, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Be here", text(activity, R.id.hintText));
		assertEquals(1, Settings.hintMode);

		click(activity, R.string.bt_select);
		mode.clickOnItem(1);
		// Row 2 of select_hint_array becomes both the shown hint and Settings.hintText.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		String row = app.getResources().getStringArray(R.array.select_hint_array)[2];
		assertEquals(row, text(activity, R.id.hintText));
		assertEquals(row, Settings.hintText);

		click(activity, R.string.bt_select);
		mode.clickOnItem(2);
		assertEquals(app.getString(R.string.zen_hint_mode), text(activity, R.id.hintText));
		click(activity, R.string.bt_next);
		// Choosing riddles shows zen_hint_mode as the hint and stores hintMode 3 when Next leaves
		// the step.
		assertEquals(3, prefs().getInt("hintMode", 0));
		assertNotNull(activity.findViewById(R.id.levelGroup));

		// The period's input dialog, made after the reminder's, leaves the reminder's input its own box.
		activity.findViewById(R.id.radioLevel0).performClick();
		// The positive button closes the period dialog, so Back can return to the reminder step.
		press((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		click(activity, R.string.bt_back);
		click(activity, R.string.bt_select);
		mode.clickOnItem(0);
		((EditText) input.findViewById(R.id.inputText)).setText("Be still");
		// The typed text reaches Settings.hintText, so the reminder's dialog still reads its own
		// EditText.
		press(input, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Be still", Settings.hintText);
	}

	@Test
	public void periodIsALevelOrTypedMinutes() {
		prefs().edit().putString("hintText", "Breathe").commit();
		MainActivity activity = setup();
		click(activity, R.string.bt_next);
		// Each row holds the radio id, the level and the minutes. period is kept in seconds, so 45
		// minutes becomes 2700.
		int[][] levels = {{R.id.radioLevel1, 1, 45}, {R.id.radioLevel2, 2, 90}, {R.id.radioLevel3, 3, 180}};
		for (int[] level : levels) {
			activity.findViewById(level[0]).performClick();
			assertEquals(level[1], Settings.level);
			assertEquals(level[2] * 60, Settings.period);
		}

		activity.findViewById(R.id.radioLevel0).performClick();
		AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText minutes = input.findViewById(R.id.inputText);
		minutes.setText("25");
		// 25 typed minutes give level 100, a period of 25 × 60 = 1500 s, and a label showing the
		// minutes.
		press(input, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(100, Settings.level);
		assertEquals(1500, Settings.period);
		assertEquals("My own period (25 minutes)", text(activity, R.id.radioLevel0));

		activity.findViewById(R.id.radioLevel0).performClick();
		minutes.setText("");
		// An empty entry falls back to 3600 s, that is 60 minutes.
		press(input, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(3600, Settings.period);

		Settings.period = 0;
		activity.findViewById(R.id.radioLevel0).performClick();
		// With period at 0, the positive button also gives 3600 s and relabels the option to 60
		// minutes.
		press(input, AlertDialog.BUTTON_POSITIVE);
		assertEquals(3600, Settings.period);
		assertEquals("My own period (60 minutes)", text(activity, R.id.radioLevel0));
	}

	@Test
	public void alarmFlagsSoundAndPlay() {
		prefs().edit().putString("hintText", "Breathe").commit();
		MainActivity activity = setup();
		click(activity, R.string.bt_next);
		click(activity, R.string.bt_next);
		CheckBox vibro = activity.findViewById(R.id.vibroFlag);
		CheckBox sound = activity.findViewById(R.id.soundFlag);
		// Sound starts checked, so one click each leaves vibration on and sound off.
		assertTrue(sound.isChecked());
		vibro.performClick();
		sound.performClick();
		assertTrue(Settings.vibrator);
		assertFalse(Settings.soundOn);

		((Spinner) activity.findViewById(R.id.soundList)).setSelection(2);
		// The spinner's selection listener runs from the main looper, and spinner position 2 is
		// stored as sound 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, Settings.sound);
		activity.findViewById(R.id.bt_play).performClick();
		// Play is expected to hand the media player the raw track3 as an android.resource URI
		// built from the package and resource id.
		assertEquals(DataSource.toDataSource("android.resource://ru.nortetia.zen/" + R.raw.track3), played.get(0));
	}

	@Test
	public void wakingHoursAreSecondsAfterMidnight() {
		prefs().edit().putString("hintText", "Breathe").commit();
		MainActivity activity = setup();
		for (int i = 0; i < 3; i++) click(activity, R.string.bt_next);
		TimePicker wake = activity.findViewById(R.id.wakeTime);
		TimePicker sleep = activity.findViewById(R.id.sleepTime);
		// The wake picker starts at 8 o'clock.
		assertEquals(8, (int) wake.getCurrentHour());
		wake.setCurrentHour(6);
		wake.setCurrentMinute(30);
		sleep.setCurrentHour(22);
		sleep.setCurrentMinute(15);
		click(activity, R.string.bt_next);
		// 06:30 is 6 × 3600 + 30 × 60 = 23400 s, and 22:15 is 22 × 3600 + 15 × 60 = 80100 s.
		assertEquals(23400, prefs().getInt("wake", 0));
		assertEquals(80100, prefs().getInt("sleep", 0));

		activity.findViewById(R.id.butSetup).performClick();
		for (int i = 0; i < 3; i++) click(activity, R.string.bt_next);
		sleep = activity.findViewById(R.id.sleepTime);
		// Reopening the hours step shows the stored bedtime converted back to hours and minutes.
		assertEquals(22, (int) sleep.getCurrentHour());
		assertEquals(15, (int) sleep.getCurrentMinute());
	}
}
