/*
 * Schedules and rings a recurring reminder over a seven-day program. run reloads Settings and
 * starts from now, or from today's wake time when start is true. It adds nextDelay seconds until
 * the time is in the future, moves past the sleep window found by sleeping, and sets an RTC_WAKEUP
 * alarm that opens MainActivity with an "Alarm" extra. play rings once with sound and/or
 * vibration, posts a notification when start is false, and copies the loop flag that looping
 * checks before each repeat. mainContext and Settings.sPref must be set before these methods are
 * called.
 */
package ru.nortetia.zen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class Generator {
	public static Context mainContext;
	public static AlarmManager am;
	public static long startSound;
	public static int musicId; 
	/**
	 * Set by play from Settings.looped; looping reads it before every ring and reschedule, so
	 * clearing it stops the chain.
	 */
	public static boolean loop = false;
	
	public static void sound(int track)
	{
		int resId = 0;
		
		switch (track)
		{
			case 1 : resId = R.raw.track1;
					 break;
			case 2 : resId = R.raw.track2;
					 break;
			case 3 : resId = R.raw.track3;
					 break;
			case 4 : resId = R.raw.track4;
					 break;
			case 5 : resId = R.raw.track5;
					 break;					
		}
		MediaPlayer mediaPlayer = MediaPlayer.create(mainContext, resId);
		// The player releases itself when the track ends, so no reference to it is kept.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) { mp.release(); }
		});
		mediaPlayer.start();				

	}
	
	public static void looping()
	{
		boolean soundOn = Settings.soundOn;
		
		if (Settings.vibrator && loop){
			Vibrator v = (Vibrator) mainContext.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(777);
		}
		if (soundOn && loop) sound(Settings.sound);
		
		// The chain stops on its own: while less than 30 s have passed since startSound, another
		// ring is scheduled 7 s later.
		if (loop && startSound + 1000 * 30 > System.currentTimeMillis())
		{
			int step = 1000 * 7;
		      final Timer timer = new Timer();
		      timer.schedule(
		          new TimerTask() {
		            @Override
		            public void run() {		              
		            	// Cancelling the one-shot Timer inside its own task ends its thread before
		            	// the next pass creates a new Timer.
		            	timer.cancel();
		            	looping();
		            }
		          },
		        step
		      );

		}

	}
	
	public static void play(boolean start)
	{
		
		if (Settings.soundOn) sound(Settings.sound);
		if (Settings.vibrator){
			Vibrator v = (Vibrator) mainContext.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(777);
		}
		// Copied after the first ring, so looping decides on repeats from the current setting.
		loop = Settings.looped; 
		
		//если это не будильник, то нарисуем нотификацию бара
		if (!start)
		{
		//ВЫВОД УВЕДОМЛЕНИЯ
		String hd = mainContext.getString(R.string.notif_header);
		NotificationManager nm = (NotificationManager) mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(mainContext, MainActivity.class);		
		Notification notification = new Notification.Builder(mainContext).setSmallIcon(R.drawable.icon).setTicker(hd)
				.setWhen(System.currentTimeMillis()).setContentTitle(hd).setContentText(mainContext.getString(R.string.ntf_header))
				.setContentIntent(PendingIntent.getActivity(mainContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT)).build();
		
		// FLAG_INSISTENT repeats the notification sound until the notification is dismissed, and
		// FLAG_AUTO_CANCEL removes it when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;		 
		nm.notify("Zen-Master", 1, notification);
		//КОНЕЦ ВЫВОДА УВЕДОМЛЕНИЯ
		}		
	}
	
	public static void run(boolean start, boolean basic)
	{
		
		Settings.loadSettings(mainContext);
		if (!Settings.active) return;
		
		long now;
		int day;
		long nextTime;
		
		// Settings.start is in minutes since the epoch, like getTodayMin, so a start at today's
		// midnight gives day 1 and one a day earlier gives 1440/1440+1 = 2.
		day = (Shell.getTodayMin() - Settings.start) / (24 * 60) + 1;		

		now = Shell.getSecNow();
		if (start) 
		{
			// Midnight in epoch seconds plus wake, which is in seconds of the day, gives today's
			// wake time.
			nextTime = Shell.getTodayMin() * 60L;
			nextTime += Settings.wake;
		}
		else nextTime = now;
			
		
		while (nextTime <= now) nextTime += nextDelay(day, Settings.level, 60);
		
		// skip the night: move past the sleep period minute by minute, then start the next day
		if (sleeping(nextTime))
		{
		 while (sleeping(nextTime)) nextTime += 60;
		 // Leaving the sleep window counts as a new day, and the delay is drawn from that day's
		 // table.
		 day++;
		 nextTime += nextDelay(day, Settings.level, 60);
		}
		
		// Past day 7 the program ends: progress is cleared, the level is recorded as passed, and
		// no alarm is set.
		if (day > 7)
		{
			Settings.active = false;
			Settings.start = 0;
			Settings.alarmTime = 0;
			Settings.passedLevel = Settings.level;
			Settings.updateSettings();
			return;
		}
		
		am = (AlarmManager)mainContext.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(mainContext, MainActivity.class);
		intent.putExtra("Alarm", true);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(mainContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// FLAG_CANCEL_CURRENT together with this cancel replaces any alarm pending for the same
		// intent.
		am.cancel(pendingIntent);		
		// The gap in seconds is converted to milliseconds and added to the wall clock, so
		// alarmTime is stored as an epoch-millisecond stamp.
		long stamp = (nextTime - now) * 1000;
		stamp += System.currentTimeMillis();
		am.set(AlarmManager.RTC_WAKEUP, stamp, pendingIntent);
		
		Settings.alarmTime = stamp;
		Settings.updateSettings();		
		
	}

	/**
	 * Returns a delay in seconds. Day 1 and days after 7 return a fixed 5400. For days 2 to 7, a
	 * gaussian over x1..x2 is redrawn until it falls in y1..y2. Every row is centred on 5400, and
	 * the spread widens each day. For example, a day-2 draw of 5500 becomes 2750 at level 1, or
	 * 11000 at level 3.
	 */
	public static int nextDelay(int day, int level, int zenMinute){
		int res = 0;
		
		if (day > 7) return 60*90;
			
		
		int x1 = 0;
		int x2 = 0;
		int y1 = 0;
		int y2 = 0;
		
		if (day == 1) 
			res = 60*90;
		else
		{
			// x1..x2: spread of the gaussian, y1..y2: accepted range
			switch (day)
			{
			case 2 : x1 = 5006;
					 x2 = 5794;
					 y1 = 5137;
					 y2 = 5663;
					 break;
			case 3 : x1 = 4763;
					 x2 = 6037;
					 y1 = 4975;
					 y2 = 5825; 
					 break;
			case 4 : x1 = 4369;
					 x2 = 6431;
					 y1 = 4712;
					 y2 = 6088;
					 break;
			case 5 : x1 = 3731;
					 x2 = 7069;
					 y1 = 4288;
					 y2 = 6512;
					 break;
			case 6 : x1 = 2702;
					 x2 = 8098;
					 y1 = 3601;
					 y2 = 7199;
					 break;
			case 7 : x1 = 1034;
					 x2 = 9766;
					 y1 = 2490;
					 y2 = 8310;
					 break;
			}
			
			res = nextGaussian(x1, x2);
			while (res < y1 || res > y2) res = nextGaussian(x1, x2);
			
		}

		if (level == 1) res = res / 2;
		if (level == 3) res = res * 2;
		// Level 100 ignores the drawn value and uses the fixed Settings.period.
		if (level == 100) res = Settings.period;
			
		return res;
		
	}	
	
	public static int nextGaussian(int a, int b) {
		if (Shell.rnd == null) Shell.init();
	    
		// map a standard gaussian (about -3..3) onto the range a..b
		double y;		
		y = Shell.rnd.nextGaussian() + 3;
		// The mean becomes (a+b)/2 and the sigma (b-a)/6. For a=5006 and b=5794 that is 5400 ±
		// about 131. Draws beyond ±3 sigma still fall outside a..b, and the cast truncates toward
		// zero.
		y = y * (b - a) / 6 + a;
	    
		return (int)y;		
	}

	
	public static boolean sleeping(long nextTime)
	{
		int nextSec;
		boolean res = false;
		nextSec = Shell.getSecInDay(nextTime);
		
		// Example with sleep=3600 and wake=28800: second 1800 is set true here and then false
		// below, while second 5000 stays true.
		if (nextSec <= Settings.wake) res = true;
		// A sleep time before noon is a bedtime after midnight, and the seconds before it are
		// still awake; otherwise an evening one. The defaults mark seconds ≤ 28800 or ≥ 79200 as
		// sleeping.
		if (Settings.sleep < 12 * 60 * 60)
		{
			if (nextSec < Settings.sleep) res = false;
		}
		else
		{	
			if (nextSec >= Settings.sleep) res = true;
			
		}		
		
	return res;
	}	
	
}
