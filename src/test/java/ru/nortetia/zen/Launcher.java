/*
 * Runs MainActivity under Robolectric and prints the visible texts of its screen, with buttons in
 * brackets. start builds the launch intent and can flag it as an alarm. It then drives the
 * activity through setup and either reports that it closed itself or hands the content root to
 * print, which walks the view tree depth first.
 */
package ru.nortetia.zen;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts MainActivity as the phone does and prints the texts on its screen:
 * mvn -q test -Dtest=Launcher (add -Dalarm=true to hand it the alarm's intent).
 * Robolectric is the phone; its media player is told that it can play the app's tones.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		// Every source gets an empty MediaInfo, so any tone the app asks for is accepted.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// Boolean.getBoolean reads a JVM system property, so only -Dalarm=true adds the extra.
		if (Boolean.getBoolean("alarm")) intent.putExtra("Alarm", true);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		if (activity.isFinishing()) System.out.println("(MainActivity closed itself)");
		else print(activity.findViewById(android.R.id.content));
	}

	static void print(View view) {
		// A hidden or gone view is skipped together with everything below it.
		if (view.getVisibility() != View.VISIBLE) return;
		// Button extends TextView, so it must be tested first or buttons would print without
		// brackets.
		if (view instanceof Button) System.out.println("[" + ((Button) view).getText() + "]");
		else if (view instanceof TextView) System.out.println(((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
