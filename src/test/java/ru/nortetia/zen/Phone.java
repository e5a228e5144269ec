/*
 * Base for the screen tests. Before each test it resets the static state kept in Shell, Settings
 * and Generator, points them at the application and its store, and records in played every source
 * the media player is given. The helpers then plant preferences and open MainActivity as the
 * launcher does. They also read alarms and the intents those alarms carry through the shadow
 * AlarmManager, and click views by their visible text, idling the main looper so posted work runs
 * before a test asserts.
 */
package ru.nortetia.zen;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The phone around the tests: a fresh app, a media player that plays the tones, and a user's touch. */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
	final Context app = RuntimeEnvironment.getApplication();
	/** The sources the app asked the media player to play. */
	final List<DataSource> played = new ArrayList<>();

	@Before
	public void freshPhone() {
		// Static fields outlive a test in the same JVM, so Shell.wl is set back to null each time.
		Shell.wl = null;
		// What MainActivity hands Settings and Generator, for tests that call them before any screen opens.
		Settings.sPref = prefs();
		Generator.mainContext = app;
		// The provider is asked once per source, so played.size() counts the tones started, and
		// the empty MediaInfo lets playback go ahead.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo();
		});
	}

	/** The store that MainActivity.getPreferences opens. */
	SharedPreferences prefs() {
		return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	/** Stores a running program, started daysAgo days ago, with a reminder and waking hours all day long. */
	void running(int daysAgo) {
		// start is kept in minutes: getTodayMin minus 1440 per day, so daysAgo 2 stores today's
		// value minus 2880.
		prefs().edit().putBoolean("active", true).putInt("start", Shell.getTodayMin() - daysAgo * 1440)
				.putString("hintText", "Breathe").putInt("hintMode", 2).putBoolean("vibrator", true)
				.putInt("wake", 0).putInt("sleep", 0).commit();
	}

	MainActivity open() {
		return open(new Intent(app, MainActivity.class));
	}

	MainActivity open(Intent intent) {
		// setup takes the activity through create, start and resume, so its views exist when it is
		// returned.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The intent that the next alarm will start. */
	Intent nextAlarm() {
		// operation is the alarm's PendingIntent, and getSavedIntent returns the intent it wraps.
		return shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the shown view whose text is the string resource given. */
	static void click(Activity activity, int text) {
		View view = find(activity.getWindow().getDecorView(), activity.getString(text));
		assertNotNull(activity.getString(text), view);
		view.performClick();
		// Click handlers may post work to the main looper, and idling runs that work before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a dialog's button, whose handler runs on the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View view, String text) {
		// Invisible subtrees never match, so a view on a hidden page is not clicked by mistake.
		if (view.getVisibility() != View.VISIBLE) return null;
		// The whole text must match, and among duplicates the first one met depth first wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
