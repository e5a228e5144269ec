/*
 * Time and randomness helpers for the scheduler. getTodayMin gives local midnight in minutes since
 * the epoch, getSecNow the current epoch second, and getSecInDay the local seconds of the day for
 * an epoch-second value. rnd is created lazily and shared with Generator.nextGaussian.
 */
package ru.nortetia.zen;

import android.os.PowerManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Shell {
public static Random rnd = null;
public static boolean repeatMode = false;
static PowerManager.WakeLock wl = null;

public static void init()
{
	rnd = new Random();
}

public static int getTodayMin(){
	Calendar cld = Calendar.getInstance();		
	cld.setTime(new Date());
	cld.set(Calendar.HOUR_OF_DAY, 0);
	cld.set(Calendar.MINUTE, 0);
	cld.set(Calendar.SECOND, 0);
	cld.set(Calendar.MILLISECOND, 0);
	Date d = cld.getTime();		
	// Minutes since the epoch are around tens of millions, which fits in an int.
	return (int) (d.getTime() / (1000 * 60));
}

public static long getSecNow(){
	Date d = new Date();	
	return d.getTime() / 1000;
}

/**
 * Example: a point at local 08:00:05 returns 28805, the same scale as Settings.wake.
 */
public static int getSecInDay(long point){
	Calendar cld = Calendar.getInstance();		
	cld.setTime(new Date(point * 1000));
	
	int h = cld.get(Calendar.HOUR_OF_DAY);
	int m = cld.get(Calendar.MINUTE);
	int s =  cld.get(Calendar.SECOND);
	
	return h * 60 * 60 + m * 60 + s;
	  
}

public static int getRandom(int limit)
{
	if (rnd == null) rnd = new Random();
	
	// Random.nextInt throws unless limit is positive.
	return rnd.nextInt(limit);
}

}
