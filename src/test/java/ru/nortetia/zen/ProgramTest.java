/*
 * Tests starting the program through the start wizard and the minute test, then the schedule
 * Generator computes: the delays between reminders, the sleeping hours, the first alarm's time and
 * the end after day seven. Wizard tests work by clicks on the screen. Schedule tests set Settings
 * fields or preferences directly and call Generator's static methods, relying on Phone having
 * handed Generator and Settings the app and its store.
 */
package ru.nortetia.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 8, starting the program, and job 9, its schedule. */
public class ProgramTest extends Phone {

	MainActivity minuteTest() {
		// A hint and waking hours of 0 and 0 let the four Next clicks pass the reminder, period,
		// alarm and hours steps and reach the minute test.
		prefs().edit().putString("hintText", "Breathe").putInt("wake", 0).putInt("sleep", 0).commit();
		MainActivity activity = open();
		activity.findViewById(R.id.butStart).performClick();
		for (int i = 0; i < 4; i++) click(activity, R.string.bt_next);
		return activity;
	}

	/** Starts the clock and stops it as if that many milliseconds had passed. */
	static void tryMinute(MainActivity activity, long millis) {
		activity.findViewById(R.id.butStart).performClick();
		// Moving testPoint back by millis is what makes the stop click see that much elapsed time,
		// so no real time has to pass.
		activity.testPoint -= millis;
		activity.findViewById(R.id.butStart).performClick();
	}

	@Test
	public void startRunsWizardMinuteTestAndProgram() {
		MainActivity activity = minuteTest();
		activity.findViewById(R.id.butStart).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clock).getVisibility());
		assertEquals("Stop", text(activity, R.id.butStart));
		// 74.5 s is accepted as a minute, while the test below rejects 30.5 s and 75 s, so the
		// accepted window holds 74.5 s but stops short of 75 s.
		activity.testPoint -= 74500;
		activity.findViewById(R.id.butStart).performClick();
		assertEquals(app.getString(R.string.mm_ok), text(activity, R.id.resultText));

		activity.findViewById(R.id.butNext).performClick();
		assertTrue(prefs().getBoolean("active", false));
		// start is stored as today's minute value from getTodayMin, the same unit running uses.
		assertEquals(Shell.getTodayMin(), prefs().getInt("start", 0));
		assertNotNull(alarms().peekNextScheduledAlarm());
		assertEquals(app.getString(R.string.program_start), ShadowToast.getTextOfLatestToast());
		String page = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadData().data;
		assertTrue(page, page.contains("The program has started."));
	}

	@Test
	public void failedTriesOfferRetryThenWhyStress() {
		MainActivity activity = minuteTest();
		// The first two failed tries each offer a retry (mm_nexttest), and the third, at 0 ms,
		// gives mm_noready.
		for (long millis : new long[] {30500, 75000}) {
			tryMinute(activity, millis);
			assertEquals(app.getString(R.string.mm_nexttest), text(activity, R.id.resultText));
			activity.findViewById(R.id.butNext).performClick();
		}
		tryMinute(activity, 0);
		assertEquals(app.getString(R.string.mm_noready), text(activity, R.id.resultText));
		activity.findViewById(R.id.butNext).performClick();

		// Continuing after the failed tries is expected to enter zenTest with a clock, and closing
		// the why-stress page closes the app without starting the program.
		click(activity, R.string.mm_cont);
		assertTrue(activity.zenTest);
		assertNotNull(activity.findViewById(R.id.clock));
		activity.showWhyStress();
		click(activity, R.string.bt_close);
		assertTrue(activity.isFinishing());
		assertFalse(prefs().getBoolean("active", false));
	}

	void program(int daysAgo, int level, int period) {
		running(daysAgo);
		prefs().edit().putInt("level", level).putInt("period", period).commit();
	}

	@Test
	public void firstAlarmFallsOnWakeTimePlusWholeDelays() {
		// level 100 with period 421 means a reminder every 421 seconds. The first alarm must fall
		// within one period ahead, on a whole multiple of 421 seconds counted from getTodayMin,
		// with a one-second allowance for rounding.
		program(0, 100, 421);
		Generator.run(true, false);
		long alarmTime = prefs().getLong("alarmTime", 0);
		assertTrue(alarmTime > System.currentTimeMillis());
		assertTrue(alarmTime <= System.currentTimeMillis() + 421000);
		// getTodayMin is in minutes, so 60000L converts it to milliseconds before subtracting, and
		// the long literal keeps the product from overflowing int.
		long sinceWake = (alarmTime - Shell.getTodayMin() * 60000L) / 1000;
		assertTrue(Long.toString(sinceWake), sinceWake % 421 <= 1);
		assertEquals(alarmTime, alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void nextDelayByDayAndLevel() {
		// Day 1 delays are fixed at level 2 = 5400 s, level 1 = half (2700) and level 3 = double
		// (10800), while day 8 at level 1 gives 5400 rather than 2700.
		assertEquals(5400, Generator.nextDelay(1, 2, 60));
		assertEquals(2700, Generator.nextDelay(1, 1, 60));
		assertEquals(10800, Generator.nextDelay(1, 3, 60));
		assertEquals(5400, Generator.nextDelay(8, 1, 60));
		// At level 100 Settings.period is returned as it stands on any day.
		Settings.period = 1234;
		assertEquals(1234, Generator.nextDelay(3, 100, 60));

		// Each row bounds the level 2 delay for days 2 to 7, widening around 5400, from 5137..5663
		// on day 2 to 2490..8310 on day 7. Level 1 must fall within the halved bounds, with
		// integer division, so day 2 gives 2568..2831. Fifty draws per day are used because the
		// delay varies from call to call.
		int[][] ranges = {{5137, 5663}, {4975, 5825}, {4712, 6088}, {4288, 6512}, {3601, 7199}, {2490, 8310}};
		for (int day = 2; day <= 7; day++)
			for (int i = 0; i < 50; i++) {
				int delay = Generator.nextDelay(day, 2, 60);
				assertTrue(day + ": " + delay, delay >= ranges[day - 2][0] && delay <= ranges[day - 2][1]);
				delay = Generator.nextDelay(day, 1, 60);
				assertTrue(day + ": " + delay, delay >= ranges[day - 2][0] / 2 && delay <= ranges[day - 2][1] / 2);
			}
	}

	/**
	 * Returns epoch seconds for today at that time in the default time zone. MILLISECOND is left
	 * as it was, and the division by 1000 drops it.
	 */
	static long today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void sleepingHoursForEveningAndAfterMidnightBedtimes() {
		// wake and sleep are seconds after midnight, here 08:00 and 22:00, so 07:00 and 23:00 are
		// sleeping and noon is not.
		Settings.wake = 8 * 3600;
		Settings.sleep = 22 * 3600;
		assertTrue(Generator.sleeping(today(7, 0)));
		assertFalse(Generator.sleeping(today(12, 0)));
		assertTrue(Generator.sleeping(today(23, 0)));

		// A bedtime of 01:00, earlier than the 08:00 wake, makes waking hours run past midnight,
		// so 00:30 and 23:30 count as awake and 02:00 as asleep.
		Settings.sleep = 3600;
		assertFalse(Generator.sleeping(today(0, 30)));
		assertFalse(Generator.sleeping(today(23, 30)));
		assertTrue(Generator.sleeping(today(2, 0)));
	}

	@Test
	public void programEndsAfterDaySeven() {
		// A program started seven days ago at level 3 is expected to end on the next run, storing
		// 3 as passedLevel and leaving no alarm scheduled.
		program(7, 3, 0);
		Generator.run(false, false);
		assertFalse(prefs().getBoolean("active", true));
		assertEquals(3, prefs().getInt("passedLevel", 0));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
