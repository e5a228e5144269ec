/*
 * Tests the reminder an alarm opens. Generator.run sets the alarm, and the test replays the
 * alarm's saved intent into MainActivity. It then clicks through the reminder, the hint with its
 * progress bar and the closing text. Along the way it checks the tones recorded in played, the
 * vibration, the "Zen-Master" notification, the wake lock and the next alarm. The last test
 * reopens the activity over the stored state to see an open reminder or riddle come back.
 */
package ru.nortetia.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 10 and 11: the reminder that the alarm opens, and its screens after a restart. */
public class ReminderTest extends Phone {

	/** Generator sets the alarm, then the phone fires it: the alarm goes and its intent starts the app. */
	MainActivity alarm() {
		Generator.run(false, false);
		// getNextScheduledAlarm also removes that alarm from the shadow, so any alarm seen
		// afterwards was set by the app anew.
		return open(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Skips the bar's first 599 ticks: the running chain's next tick, 100 ms away, is the last. */
	static void waitOutRiddle(MainActivity activity) throws InterruptedException {
		// One more tick brings the count to 600. The loop stops there or after 40 rounds of 50 ms,
		// idling the looper each time so posted ticks run.
		activity.progressCount = 599;
		for (int i = 0; i < 40 && activity.progressCount < 600; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void alarmWakesShowsRiddleAndSetsTheNextAlarm() throws InterruptedException {
		running(0);
		MainActivity activity = alarm();
		// The alarm is expected to start one tone, and a second one once the bar completes.
		assertEquals(1, played.size());
		assertEquals(777, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertNotNull(shadowOf(notifications()).getNotification("Zen-Master", 1));
		assertNotNull(activity.findViewById(R.id.butCancel));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock is held while the reminder is open, and the second OK must release it.
		assertTrue(lock.isHeld());

		click(activity, R.string.bt_ok);
		assertEquals("Breathe", text(activity, R.id.hintText));
		// OK stays invisible until the bar has run out.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonOK).getVisibility());
		waitOutRiddle(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOK).getVisibility());
		assertEquals(2, played.size());

		click(activity, R.string.bt_ok);
		assertFalse(lock.isHeld());
		assertNotNull(alarms().peekNextScheduledAlarm());
		// After the last OK the next alarm is set and the continue text is shown, and Close then
		// ends the activity.
		assertEquals(app.getString(R.string.cont_hint), text(activity, R.id.text));
		click(activity, R.string.bt_close);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missNoAnswerOrNoProgramCloseTheReminder() {
		running(0);
		MainActivity activity = alarm();
		click(activity, R.string.bt_miss);
		assertNull(shadowOf(notifications()).getNotification("Zen-Master", 1));
		assertNotNull(alarms().peekNextScheduledAlarm());
		assertTrue(activity.isFinishing());

		activity = alarm();
		// cancelHint is expected to still set the next alarm, store userActivity as false and
		// close the screen.
		activity.cancelHint();
		assertNotNull(alarms().peekNextScheduledAlarm());
		assertFalse(prefs().getBoolean("userActivity", true));
		assertTrue(activity.isFinishing());

		prefs().edit().putBoolean("active", false).commit();
		// An alarm intent that arrives when no program is active closes the activity at once.
		assertTrue(open(new Intent(app, MainActivity.class).putExtra("Alarm", true)).isFinishing());
	}

	@Test
	public void riddleModeShowsARiddleAndTheLastOneEndsTheProgram() throws InterruptedException {
		// Day seven with hintMode 3 shows a riddle from R.array.riddles, and answering it ends the
		// program with the finish text.
		running(7);
		prefs().edit().putInt("hintMode", 3).commit();
		MainActivity activity = open(new Intent(app, MainActivity.class).putExtra("Alarm", true));
		click(activity, R.string.bt_ok);
		String[] riddles = app.getResources().getStringArray(R.array.riddles);
		assertTrue(Arrays.asList(riddles).contains(text(activity, R.id.hintText)));

		waitOutRiddle(activity);
		click(activity, R.string.bt_ok);
		assertFalse(prefs().getBoolean("active", true));
		assertEquals(app.getString(R.string.finish_hint), text(activity, R.id.text));
	}

	@Test
	public void openReminderComesBackAndHoldsTheBackKey() {
		running(0);
		// alarm() leaves a reminder open, and a plain launch afterwards is expected to bring that
		// reminder back.
		alarm();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		MainActivity activity = open();
		activity.onBackPressed();
		assertNotNull(activity.findViewById(R.id.butCancel));
		assertFalse(activity.isFinishing());
		click(activity, R.string.bt_miss);
		// Miss releases the wake lock taken when the first alarm's screen opened.
		assertFalse(first.isHeld());

		// userActivity true and currentForm "riddle" make a new activity resume on the riddle
		// screen. There the back key is ignored, but pausing and stopping finishes it.
		prefs().edit().putBoolean("userActivity", true).putString("currentForm", "riddle").commit();
		ActivityController<MainActivity> riddle = Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(riddle.get().findViewById(R.id.progressBar));
		riddle.get().onBackPressed();
		assertFalse(riddle.get().isFinishing());
		riddle.pause().stop();
		assertTrue(riddle.get().isFinishing());
	}
}
