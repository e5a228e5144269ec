/*
 * Mirrors the app's preferences in static fields backed by sPref, which must be assigned before
 * any method is called. loadSettings reads every key, with defaults, and maps a stored level of 0
 * to 1. saveSettings writes the user-chosen values. updateSettings writes only the
 * program-progress keys (active, start, alarmTime, passedLevel), and updateFlags writes only
 * userActivity and currentForm. Times use mixed units: sleep, wake and period in seconds, start in
 * minutes since the epoch, and alarmTime in epoch milliseconds. Each writer uses commit, which
 * writes synchronously before returning.
 */
package ru.nortetia.zen;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
public static SharedPreferences sPref;
public static int level, period, sound, hintMode;
public static int sleep, wake;
public static boolean active, vibrator, soundOn, looped, userActivity;
public static int passedLevel;
public static int start;
public static String hintText, currentForm;
public static long alarmTime;

	public static void loadSettings(Context context)
	{
		active = sPref.getBoolean("active", false);
		hintMode = sPref.getInt("hintMode", 0);
		hintText = sPref.getString("hintText", "");
		
		level = sPref.getInt("level", 1);
		period = sPref.getInt("period", 45 * 60);
		sound = sPref.getInt("sound", 1);
		vibrator = sPref.getBoolean("vibrator", false);
		soundOn = sPref.getBoolean("soundOn", true);		
		sleep = sPref.getInt("sleep", 22 * 60 * 60);
		wake = sPref.getInt("wake", 8 * 60 * 60);
		start = sPref.getInt("start", 0);
		passedLevel = sPref.getInt("passedLevel", 0);
		looped = sPref.getBoolean("looped", false);
		alarmTime = sPref.getLong("alarmTime", 0);
		
		if (level == 0) level = 1;
		userActivity = sPref.getBoolean("userActivity", false);
		currentForm = sPref.getString("currentForm", "");		
		
	}
	
	public static void saveSettings()
	{
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("active", active);
		ed.putInt("hintMode", hintMode);
		ed.putString("hintText", hintText);
		
		ed.putInt("level", level);
		ed.putInt("period", period);
		ed.putInt("sound", sound);
		ed.putBoolean("vibrator", vibrator);
		ed.putBoolean("soundOn", soundOn);		
		ed.putInt("sleep", sleep);
		ed.putInt("wake", wake);
		
		ed.putInt("start", start);
		ed.putInt("passedLevel", passedLevel);
		ed.putBoolean("looped", looped);
		ed.putLong("alarmTime", alarmTime);
		
		// saveSettings leaves userActivity and currentForm untouched, so updateFlags is the only
		// writer for them.
		ed.commit();		
		
	}

	public static void updateSettings()
	{
		SharedPreferences.Editor ed = sPref.edit();		
		ed.putBoolean("active", active);
		ed.putInt("start", start);
		ed.putLong("alarmTime", alarmTime);
		ed.putInt("passedLevel", passedLevel);
		ed.commit();		
	}
	
	public static void updateFlags()
	{
		SharedPreferences.Editor ed = sPref.edit();		
		ed.putBoolean("userActivity", userActivity);
		ed.putString("currentForm", currentForm);
		ed.commit();		
	}
	
}
