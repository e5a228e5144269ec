/*
 * Opens MainActivity through Phone's helpers and checks what the main screen shows, stores,
 * schedules and cancels. Tests that need a program call running before open, so the activity they
 * build starts from the planted store.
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
import android.os.Vibrator;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 12, 13 and 14: the main screen, the description, finishing, re-arming and the back key. */
public class MainScreenTest extends Phone {

	@Test
	public void showsStatusAndButtons() {
		MainActivity activity = open();
		assertEquals(app.getString(R.string.not_run_program), text(activity, R.id.statusText));
		assertEquals("Start", text(activity, R.id.butStart));
		assertEquals("Setup", text(activity, R.id.butSetup));
		assertEquals("Description", text(activity, R.id.butProgram));

		// running(1) moves start back one day and the status is expected to say day 2, so the
		// start day counts as day 1.
		running(1);
		activity = open();
		assertEquals("The program is running: 2-nd day", text(activity, R.id.statusText));
		assertEquals("Finish", text(activity, R.id.butStart));
		assertEquals("Wishes", text(activity, R.id.butProgram));
	}

	@Test
	public void descriptionShowsMarkedTextAndGoesBack() {
		MainActivity activity = open();
		activity.findViewById(R.id.butProgram).performClick();
		// getLastLoadData returns what was handed to loadData, so the test reads the page's HTML
		// rather than a rendering.
		String page = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadData().data;
		assertTrue(page, page.contains("<b><u>Seven days of mindfulness</u></b><br/>"));

		click(activity, R.string.bt_back);
		assertNotNull(activity.findViewById(R.id.butSetup));

		// With a program started today, the description button is expected to show the
		// started-program text instead of the course text.
		running(0);
		activity = open();
		activity.findViewById(R.id.butProgram).performClick();
		page = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadData().data;
		assertTrue(page, page.contains("The program has started."));
	}

	@Test
	public void finishStopsTheProgram() {
		running(2);
		MainActivity activity = open();
		// The assertion below shows that Generator.play(false) leaves a notification tagged
		// "Zen-Master" with id 1, which cancelling must remove.
		Generator.play(false);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification("Zen-Master", 1));

		activity.findViewById(R.id.butStart).performClick();
		// The first Finish press asks for confirmation, and choosing to continue leaves the
		// program running and the button unchanged.
		click(activity, R.string.program_continue);
		assertEquals("Finish", text(activity, R.id.butStart));

		activity.findViewById(R.id.butStart).performClick();
		click(activity, R.string.program_cancel);
		assertFalse(prefs().getBoolean("active", true));
		// Cancelling is expected to reset start to 0, clear active, drop the notification, toast,
		// vibrate for 777 ms and close the activity.
		assertEquals(0, prefs().getInt("start", -1));
		assertNull(shadowOf(nm).getNotification("Zen-Master", 1));
		assertEquals(app.getString(R.string.program_finish), ShadowToast.getTextOfLatestToast());
		assertEquals(777, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reArmsTheAlarmOrShowsTheMissedReminder() {
		running(0);
		Generator.run(false, false);
		long alarmTime = prefs().getLong("alarmTime", 0);

		// Opening the main screen is expected to re-arm exactly one alarm at the stored alarmTime,
		// with an intent that restarts MainActivity carrying the Alarm extra.
		open();
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(alarmTime, alarms().peekNextScheduledAlarm().triggerAtTime);
		assertTrue(nextAlarm().getBooleanExtra("Alarm", false));
		assertEquals(MainActivity.class.getName(), nextAlarm().getComponent().getClassName());

		// A reminder time one second in the past makes open show the reminder screen, which has
		// butCancel, instead of the main screen.
		prefs().edit().putLong("alarmTime", System.currentTimeMillis() - 1000).commit();
		assertNotNull(open().findViewById(R.id.butCancel));
	}

	@Test
	public void backKeyReturnsToMainThenLeaves() {
		MainActivity activity = open();
		activity.findViewById(R.id.butSetup).performClick();
		// The first back press from setup returns to the main screen, and the second closes the
		// activity.
		activity.onBackPressed();
		assertNotNull(activity.findViewById(R.id.butSetup));
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
