/*
 * Runs a reminder program from one activity: a main screen shows whether the program is active and
 * which day it is on, and a setup wizard steps through the subject, period, alarm and day forms,
 * saving into the static Settings fields. An alarm intent carrying the "Alarm" extra plays through
 * Generator and shows a wake screen that holds a screen wake lock. The user either opens a riddle
 * screen, whose progress bar fills over about a minute in 600 ticks of 100 ms, or a 15‑minute
 * timer closes the hint. Settings.userActivity and Settings.currentForm are shared with later
 * launches, so a recreated activity can reopen the wake or riddle form. A "my minute" test times
 * the gap between two taps and starts the program when the gap falls in the accepted range.
 */
package ru.nortetia.zen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AnalogClock;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state lives in the static fields of Settings, Shell and Generator, so it outlives any one
 * instance. The fields below hold only the current screen's state.
 */
public class MainActivity extends Activity {
	
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog.
	 */
	static final int DIALOG_SELECT_MODE = 0;
	static final int DIALOG_SELECT_HINT = 1;
	static final int DIALOG_INPUT_HINT = 2;
	static final int DIALOG_INPUT_PERIOD = 3;

	/**
	 * Set to a literal by each open*Setup method. The back and next handlers compare it with ==,
	 * so they match only those same literals.
	 */
	public String currentForm = "";
	/**
	 * Wall-clock milliseconds at which the minute test was started.
	 */
	public long testPoint = 0;
	/**
	 * Number of finished minute-test attempts; reset to 0 before the test that follows the wizard.
	 */
	public int testCount = 0;
	public boolean zenTest = false;
	/**
	 * True when the wizard was entered through Start, so its last step leads to the minute test
	 * rather than the main screen.
	 */
	public boolean startMode = false;
	/**
	 * Ticks of the riddle progress bar, from 0 to 600; -1 stops the tick chain.
	 */
	public int progressCount = 0;
	/**
	 * True while the wake hint waits for an answer; cancelHint acts only while it stays true.
	 */
	public boolean noUserAnswer = false;

	EditText editBox = null;
	/**
	 * Subject form's hint field, captured before the input dialog opens so its OK button can write
	 * the text back.
	 */
	EditText hintBox = null;
    /**
     * Custom-period radio button whose label the period dialog rewrites.
     */
    RadioButton radioButton = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences handle is assigned before settings are loaded, in the same order
        // showMain uses.
        Settings.sPref = getPreferences(MODE_PRIVATE);
        Settings.loadSettings(getApplicationContext());
        
        // userActivity false means no hint or riddle was in progress. A launch without extras
        // shows the main screen, and an alarm launch shows the hint only while the program is
        // active.
        if( !Settings.userActivity ){
            Bundle extras = getIntent().getExtras();
        	if( null == extras ){
                showMain();
            }
            else{
            	// Bundle.getBoolean gives false when the key is absent.
            	boolean alarm = extras.getBoolean("Alarm");
            	if( alarm ){
            		// таймер просто сообщил, что настало время
            		if( Settings.active ){
            			Generator.mainContext = getApplicationContext();
            			Generator.play(false);

            			showHint();
            			
            			// Answering through missRiddle or onPassRiddle clears this flag, so the
            			// delayed cancelHint below then does nothing.
            			noUserAnswer = true; // следим за проявлением активности на понятие дзен
            			// 15 * 60000 = 900000 ms. The TimerTask runs on the Timer's own thread,
            			// not the UI thread.
            			Timer timer = new Timer();
            	        timer.schedule(new TimerTask() {
            	        	@Override
            	        	public void run() {
            	                    cancelHint();	                    
            	        	}
            	        }, 15 * 60000 ); // 15 мин задержки
            		}
            		else{
            			finish();
            		}
            	}
            	
            }
        }
        else{
        	// восстанавливаем форму, открытую до перезапуска
        	Generator.mainContext = getApplicationContext();
            // String.matches needs the whole string to match, and these literals hold no regex
            // characters, so it acts as equality here.
            currentForm = Settings.currentForm;
            if( currentForm.matches("wake") ){
            	showHint();
            }

            if( currentForm.matches("riddle") ){
            	showRiddle(null);
            }
        }
    }
	
	@Override
    public void onStop(){
       super.onStop();  // Always call the superclass method first
       
       // Leaving the riddle screen ends the activity and drops the wake lock, so the riddle cannot
       // be resumed half-way through a stop.
       if( Settings.currentForm.matches("riddle") ){
    	   if( Shell.wl != null ){
    		   Shell.wl.release();
    		   Shell.wl = null;
    	   }
    	   finish();
       }
    }
	
	@Override
    public void onStart(){
       super.onStart();  // Always call the superclass method first
    }
	

	@Override
	public void onPause() {
        super.onPause();  // Always call the superclass method first
        // The next scheduled progressTimer call sees -1 and neither advances nor schedules again,
        // so the chain stops while paused.
        progressCount = -1; // чтоб таймер не мешал
	}

	@Override
	public void onResume() {
        super.onResume();
        
        // Restarts the riddle bar from zero, so a bar paused at 350 begins again at 0. This is
        // also what starts the bar after onCreate restores the riddle with a null view, because
        // showRiddle schedules ticks only for a real view.
        if( Settings.currentForm.matches("riddle") ){
        	progressCount = 0;
            // A one-shot Timer fires after 100 ms and cancels itself. The Handler, created on the
            // UI thread, posts progressTimer back there, because views may only be touched from
            // that thread.
            final Timer timer = new Timer();
            final Handler uiHandler = new Handler();
            
            timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {                    
                    	progressTimer();
                    }
                });
            }
            }, 100);
        }
	}

	public void cancelHint(){
    	// Runs from the 15-minute timer. It acts only if no answer came, clearing the form flags
    	// so a later launch does not restore the wake screen.
    	if(noUserAnswer){
    		// отваливаемся по таймауту
    		if( Shell.wl != null ){
    			Shell.wl.release();
        		Shell.wl = null;
    		}
    		
    		Generator.run(false,false);
    		Settings.userActivity = false;
            Settings.currentForm = "";
            Settings.updateFlags();
            
    		finish();
    	}
	}

    
    /**
     * Reloads settings, then either shows an overdue hint at once or re-arms the pending alarm
     * before drawing the main screen.
     */
    public void showMain(){
    	Generator.loop = false;

        Settings.sPref = getPreferences(MODE_PRIVATE);
        Generator.mainContext = getApplicationContext();
        
        Settings.loadSettings(getApplicationContext());
        
        if( Settings.active && Settings.alarmTime != 0 ){
           
        	long now = System.currentTimeMillis();        	
        	// An alarm time already passed counts as missed: the hint is shown directly and the
        	// main screen is skipped.
        	if( Settings.alarmTime <= now ){
        		showHint();
        		return;
        	}
        	else{
	    		// устанавливаем новое время пробуждения и продолжаем
        		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
         	
        		Intent intent = new Intent(Generator.mainContext, MainActivity.class);
        		intent.putExtra("Alarm", true);
        		
        		// The same alarm intent as Generator.run sets (request code 0), so the
        		// cancel-then-set below leaves exactly one alarm at alarmTime.
        		PendingIntent pendingIntent = PendingIntent.getActivity(Generator.mainContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        		
        		am.cancel(pendingIntent);
        		am.set(AlarmManager.RTC_WAKEUP, Settings.alarmTime, pendingIntent);
        	}
        }
        
        updateMain(null);
    }
    
    public void updateMain(View view){
        // Rebuilds the whole main layout, so both button labels and the status line are set fresh
        // on every call.
        setContentView(R.layout.main);
        Button button = null;
        
        button = (Button) findViewById(R.id.butStart);
        if( Settings.active )
        	button.setText(R.string.bt_finish);
        else
        	button.setText(R.string.bt_start);

        button = (Button) findViewById(R.id.butProgram);
        if( Settings.active )
        	button.setText(R.string.bt_wishes);
        else{
        	button.setText(R.string.bt_description);
        }
        
        TextView sttext = (TextView) findViewById(R.id.statusText);
        
        if( Settings.active ){
        	// The difference from the program start is divided by 1440, the minutes in a day. With
        	// start 100 and now 3000, the difference is 2900, 2900/1440 = 2, and the status reads
        	// day 3.
        	int now = Shell.getTodayMin();
        	int days = now - Settings.start;
        	String str = Integer.toString(1 + days/1440);
        	String suf = getString(R.string.day_suffix);

        	// Only an English suffix of "th" is adjusted, and only for days exactly "1", "2" and
        	// "3". Day 2 gives "2-nd", while day 21 keeps "th".
        	if( suf.equals("th") ){
	        	if( str.equals("1") )
	        		suf = "st";
	        	if( str.equals("2") )
	        		suf = "nd";
	        	if( str.equals("3") )
	        		suf = "d";
        	}
        	
        	str = getString(R.string.run_program) + str + "-" + suf + getString(R.string.day_program);
        	sttext.setText(str);
        }
        else{
        	sttext.setText(R.string.not_run_program);
        }
    }
        
    /**
     * Mode 3 picks a random entry from the riddles array; any other mode returns the user's own
     * hint text.
     */
    public String getRiddle(){
    	String result;
    	
    	if( Settings.hintMode == 3 ){
    		String [] array = getResources().getStringArray(R.array.riddles);
    		int index = Shell.getRandom(array.length);
    		// Clamps whatever Shell.getRandom returns into the array's index range.
    		if( index < 0 ) index = 0;
    		if( index >= array.length ) index = array.length - 1; 
    		result = array[index];
    	}
    	else{
    		result = Settings.hintText;
    	}
    	
    	return result;
    }

    public void showHint(){
    	// The flags are saved before the layout is shown, so a recreated activity sees
    	// userActivity and the "wake" form and calls showHint again.
    	Settings.userActivity = true;
        Settings.currentForm = "wake";
        Settings.updateFlags();

        setContentView(R.layout.wake);
        
        // переключаем питание

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The screen dim lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when the hint is
		// shown. It is held until missRiddle, contProgram, cancelHint or the riddle's onStop
		// releases it; a hint shown again first releases the last one.
		if( Shell.wl != null ) Shell.wl.release();
		Shell.wl = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Motivaider" );
		Shell.wl.acquire();
    }
    
    /**
     * Declines the riddle: clears the answer flag so the pending timeout does nothing, drops the
     * lock and the notification (tag "Zen-Master", id 1), re-arms through Generator.run and
     * closes.
     */
    public void missRiddle(View view){
    	noUserAnswer = false;
    	Settings.userActivity = false;
        Settings.updateFlags();

    	if( Shell.wl != null ){
			Shell.wl.release();
    		Shell.wl = null;
		}
    	// удаляем напоминалку
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("Zen-Master", 1);

    	// устанавливаем новое время пробуждения и продолжаем
        Generator.run(false,false);        
        finish();
    }
    
    /**
     * Marking the form "riddle" makes onStop finish the activity and makes onResume restart the
     * bar.
     */
    public void showRiddle(View view){
        // удаляем напоминалку
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("Zen-Master", 1);
        
        Generator.loop = false; // на всякий случай
        
        Settings.currentForm = "riddle";
        Settings.updateFlags();
        Settings.loadSettings(getApplicationContext());
        
        setContentView(R.layout.riddle);
        
        TextView hintText = (TextView) findViewById(R.id.hintText);
        hintText.setText(getRiddle());

        Button button = (Button) findViewById(R.id.buttonOK);
        // OK stays hidden until progressTimer reaches 600.
        button.setVisibility(View.INVISIBLE);

        ProgressBar pbar = (ProgressBar) findViewById(R.id.progressBar);

        progressCount = 0;
        // 600 ticks of at least 100 ms each give about a minute before OK appears.
        pbar.setMax(600);
        pbar.setProgress(0);
        
        // таймер прогресса
        
        if(view != null){
	        // Only a button tap starts the chain here; a null view comes from onCreate, where
	        // onResume starts it.
	        final Timer timer = new Timer();
	        final Handler uiHandler = new Handler();
	        
	        timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	            timer.cancel();
	            uiHandler.post(new Runnable() {
	                @Override
	                public void run() {                    
	                    progressTimer();
	                }
	            });
	        }
	        }, 100);
        }
    }
    
    /**
     * Each call advances the bar by one and schedules the next call 100 ms later. At exactly 600
     * it reveals OK, plays the chosen sound if sound is on and stops scheduling.
     */
    public void progressTimer(){
    	if( progressCount != -1 ){
    		progressCount++;
    	
	        ProgressBar pbar;
	        pbar = (ProgressBar) findViewById(R.id.progressBar);
	        pbar.setProgress(progressCount);
	        
	        if( progressCount == 600 ){
	            Button button = (Button) findViewById(R.id.buttonOK);
	            button.setVisibility(View.VISIBLE);
	
	    		// время вышло, подаём звуковой сигнал
	    		if( Settings.soundOn ){
	    			Generator.mainContext = getApplicationContext();
	    			Generator.sound(Settings.sound);
	    		}
	        }
	        else{
	        
		        final Timer timer = new Timer();
		        final Handler uiHandler = new Handler();
		        
		        timer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		            timer.cancel();
		            uiHandler.post(new Runnable() {
		                @Override
		                public void run() {                    
		                    progressTimer();
		                }
		            });
		        }
		        }, 100);
	        }
    	}
    }

    public void zenTest(View view){
    	zenTest = true;
    	setContentView(R.layout.mtest);

    }
    
    /**
     * Marks the program active, records the start in the same units updateMain subtracts from,
     * saves, lets Generator set up the schedule with its first argument true, and shows the
     * instructions.
     */
    public void startProgram(){
    	Settings.active = true;
    	Shell.init();
    	
    	Settings.start = Shell.getTodayMin();   // сегодня, сейчас, с нуля
    	
    	Settings.updateSettings();
    	
        Generator.mainContext = getApplicationContext();
    	Generator.run(true,false);

    	Toast.makeText(this, R.string.program_start, 1000).show();
    	showInstructions();
    	
    }
    
    /**
     * Turns the program off (start reset to 0), removes the notification, vibrates for 777 ms and
     * closes.
     */
    public void finishProgram(View view){

    	
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("Zen-Master", 1);

        Settings.active = false;
        Settings.start = 0;

    	Settings.updateSettings();
    	
    	Toast.makeText(this, R.string.program_finish, 1000).show();
    	
    	Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    	v.vibrate(777);    	
    	
    	finish();
    }
    
    public void openSubjectSetup(){
        currentForm = "subject";
    	setContentView(R.layout.subject);
    	
    	EditText et = (EditText) findViewById(R.id.hintText);
    	// In zen mode the field shows the zen-mode text instead of the stored hint.
    	if( Settings.hintMode == 3 ){
    		et.setText(R.string.zen_hint_mode);
    	}
    	else{
    		et.setText(Settings.hintText);
    	}
    }
    
    public void openPeriodSetup(){
        currentForm = "period";
    	setContentView(R.layout.period);
    	
        RadioGroup levelGroup = (RadioGroup) findViewById(R.id.levelGroup);
        
    	// Levels 1–3 match the fixed radios. Level 100 is the custom period, whose label shows
    	// period/60: a period of 3600 shows 60 minutes.
    	if( Settings.level == 1 ){
    		levelGroup.check(R.id.radioLevel1);
    	}

    	if( Settings.level == 2 ){
    		levelGroup.check(R.id.radioLevel2);
    	}

    	if( Settings.level == 3 ){
    		levelGroup.check(R.id.radioLevel3);
    	}
    	
    	if( Settings.level == 100 ){
    		levelGroup.check(R.id.radioLevel0);
    		
    		radioButton = (RadioButton) findViewById(R.id.radioLevel0);
            
            String s = getString(R.string.text_level0) + " (" + Integer.toString(Settings.period/60)+ " " + getString(R.string.minutes) + ")";
    		
    		radioButton.setText(s);
    	}

    }

    
    public void openAlarmSetup(){
        currentForm = "alarm";
    	setContentView(R.layout.alarm);
    	
    	CheckBox soundFlag = (CheckBox) findViewById(R.id.soundFlag);
    	CheckBox vibroFlag = (CheckBox) findViewById(R.id.vibroFlag);

    	soundFlag.setChecked(Settings.soundOn);
    	vibroFlag.setChecked(Settings.vibrator);
        
    	// заполняем спинер
    	String [] array = getResources().getStringArray(R.array.sound_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(R.id.soundList);
        spinner.setAdapter(adapter);
        spinner.setPrompt(getString(R.string.sound_select));
        spinner.setSelection(Settings.sound-1);
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            	// The value is only kept in Settings; it is saved when the back or next button
            	// calls Settings.saveSettings.
            	Settings.sound = pos + 1;
            }

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}

        });
    }
    
    public void openDaySetup(){
        currentForm = "day";
        setContentView(R.layout.day);
        
    	TimePicker wakeText = (TimePicker) findViewById(R.id.wakeTime);
    	TimePicker sleepText = (TimePicker) findViewById(R.id.sleepTime);
    	
    	wakeText.setIs24HourView(true);
    	sleepText.setIs24HourView(true);
    	
        wakeText.setIs24HourView(true);
        // wake and sleep hold seconds since midnight. 27000 gives hour 27000/3600 = 7 and minute
        // (27000 − 25200)/60 = 30.
        int intHour = 0;
        intHour = Settings.wake / 3600;
        wakeText.setCurrentHour(intHour);
        wakeText.setCurrentMinute((Settings.wake - intHour * 3600)/60);
        
        sleepText.setIs24HourView(true);
        intHour = Settings.sleep / 3600;
        sleepText.setCurrentHour(intHour);
        sleepText.setCurrentMinute((Settings.sleep - intHour * 3600)/60);
    }

    public void onCheckFlag(View view){
    	CheckBox soundFlag = (CheckBox) findViewById(R.id.soundFlag);
    	CheckBox vibroFlag = (CheckBox) findViewById(R.id.vibroFlag);

        // Both flags are re-read on every tap, so one handler serves both checkboxes.
        Settings.soundOn = soundFlag.isChecked();
        Settings.vibrator = vibroFlag.isChecked();
    }

    public void selectHint(View view){
    	showDialog(DIALOG_SELECT_MODE);
    }

    public void onStartProgram(View view){
    	// An active program asks for confirmation to finish; otherwise the wizard starts in start
    	// mode.
    	if( Settings.active ){
    		setContentView(R.layout.qfinish);
    	}
    	else{
    		startMode = true;
    		openSubjectSetup();
    	}
    }

    public void openSetup(View view){
		startMode = false;
        openSubjectSetup();
    }
    
    public void onPlay(View view){
        Generator.sound(Settings.sound);
    }

    public String getWebText(String str){
        // "bbb" is replaced before "bb", so "bbbZenbb" becomes "<b><u>Zen</u></b>". In the reverse
        // order "bb" would eat the opening marker.
        String result = str.replaceAll("\n", "<br/>").replaceAll("bbb","<b><u>").replaceAll("bb", "</u></b>");
        result = "<html><head><title></title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body bgcolor=\"#666699\" text=\"#ccccff\"><p align=\"justify\">" + result + "</p></body></html>";
        
        return result;
    }

    public void programDescription(View view){
    	setContentView(R.layout.browser);
        WebView webView = (WebView) findViewById(R.id.webView);
    
        String text;
        if( Settings.active )
        	text = getString(R.string.instruction_text);
        else
        	text = getString(R.string.manual_text);
        
        text = getWebText(text);
        webView.loadData(text, "text/html", null);
    }

    public void showInstructions(){
    	setContentView(R.layout.browser);
        WebView webView = (WebView) findViewById(R.id.webView);
    
        String text = getString(R.string.instruction_text);

        text = getWebText(text);
        webView.loadData(text, "text/html", null);
    }

    
    public void testMyMinute(View view){
    	setContentView(R.layout.mtest);
    }

    public void showWhyStress(){
    	setContentView(R.layout.stress);
    }
    
    /**
     * Accepts the hint: drops the lock, clears the form flags so a relaunch shows the main screen,
     * and re-arms. If the program is no longer active, the continue screen shows the finish hint
     * instead.
     */
    public void contProgram(View view){
    	if( Shell.wl != null ){
			Shell.wl.release();
    		Shell.wl = null;
		}
    	
    	Settings.userActivity = false;
        Settings.currentForm = "";
        Settings.updateFlags();

    	Generator.run(false,false);
        
        if( Settings.active ){
        	setContentView(R.layout.cont);
        }
        else{
        	setContentView(R.layout.cont);
        	TextView text = (TextView) findViewById(R.id.text);
        	text.setText(R.string.finish_hint);
        }
    }
    
    public void closeView(View view){
    	finish();
    }

    public void onPassRiddle(View view){
    	// Clearing the flag first makes the pending 15-minute cancelHint do nothing.
    	noUserAnswer = false;
    	finish();
    }
    
    // анимация появления часов
    public class ImageAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(1000);
            setFillAfter(true);
            setInterpolator(new LinearInterpolator());
            centerX = width / 2;
            centerY = height / 2;
        }

        int centerX;
        int centerY;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            Matrix matrix = t.getMatrix();
            // масштабируем от нуля до полного размера
            matrix.setScale(interpolatedTime, interpolatedTime);
        }
    }    
    
    public void finishTestMyMinute(View view){
    	long stamp = System.currentTimeMillis();
    	// Whole seconds between the two taps, with integer division rounding down.
    	long result = (stamp - testPoint)/1000;
    	testCount++;
    	
    	setContentView(R.layout.mresult);
    	
        TextView resultText = (TextView) findViewById(R.id.resultText);
        Button button = (Button) findViewById(R.id.butNext);
        
    	// The attempt passes only for 31 to 74 whole seconds: 60 passes, while 30 and 75 fail.
    	if( result > 30 && result < 75 ){
    		resultText.setText(R.string.mm_ok);
    		button.setText(R.string.mm_run);
    		button.setOnClickListener(new View.OnClickListener() {
    		     public void onClick(View v) { startProgram(); }
    		   });
    	}
    	else{
    		// Only a failed attempt whose running count is exactly 3 leads to the stress screen;
    		// other failures offer a retry.
    		if( testCount == 3 ){
    			resultText.setText(R.string.mm_noready);
    			button.setText(R.string.mm_stress);
    			button.setOnClickListener(new View.OnClickListener() {
    		     public void onClick(View v) { showWhyStress(); }
    		   });
    		}
    		else{
    			resultText.setText(R.string.mm_nexttest);
    			button.setText(R.string.mm_repeat);
    			button.setOnClickListener(new View.OnClickListener() {
    		     public void onClick(View v) { testMyMinute(v); }
    		   });
    		}
    	}    	
    }

    /**
     * The same button is rewired from start to stop, so the second tap measures the interval.
     */
    public void startTestMyMinute(View view){
    	AnalogClock clock = (AnalogClock) findViewById(R.id.clock);    	
    	clock.setVisibility(View.VISIBLE);    	

    	TextView text = (TextView) findViewById(R.id.statusText);
    	text.setText(R.string.mm_test);
    	
    	testPoint = System.currentTimeMillis();
    	
    	Button button = (Button) findViewById(R.id.butStart);
    	button.setText(R.string.mm_stop);
    	button.setOnClickListener(new View.OnClickListener() {
   		     public void onClick(View v) { finishTestMyMinute(v); }
   		   });

    	
    	clock.setAnimation(new ImageAnimation());
    }

    public void exitTest(View view){
    	updateMain(view);
    }
    
    /**
     * Menu rows for the selection dialogs, each pairing a label with an icon.
     */
    class MenuAdapter extends BaseAdapter{
    	private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();
    	private final LayoutInflater mInflater;

    	public MenuAdapter(String[] list,Drawable img){
    		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		for( int i=0; i < list.length; i++){
    			mItems.add(new ListItem(list[i],img,i));
    		}
    	}
    	
    	/**
    	 * img must have at least as many entries as list.
    	 */
    	public MenuAdapter(String[] list,Drawable[] img){
    		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		for( int i=0; i < list.length; i++){
    			mItems.add(new ListItem(list[i],img[i],i));
    		}
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {

    	    ListItem item = (ListItem) getItem(position);
    	    View view = null;

    	    // A fresh row is inflated on every call and convertView is not reused. The cast below
    	    // requires the menu_item layout's root to be a TextView.
    	    view = mInflater.inflate(R.layout.menu_item, parent, false);

    	    TextView textView = (TextView) view;

    	    textView.setTag(item);

    	    textView.setText(item.text);

    	    textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
    	    
    	    return view;
    	}
        	
    	@Override
    	public int getCount() {
    		return mItems.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return mItems.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

        public class ListItem {
            public final String text;
            public final Drawable image;
            public final int actionTag;

            /**
             * actionTag holds the item's position in the source array.
             */
            public ListItem(String t, Drawable d,int tag) {
            	text = t;
                image = d;                
                actionTag = tag;
            }
    	}        	
    }
    
    public void saveSettings(){    	
    }
    
    /**
     * Reads the times off the day form, saves every setting, then steps back: subject to main,
     * period to subject, alarm to period, day to alarm.
     */
    public void onBackButton(View view){
        if( currentForm ==  "day" ){
        	
        	TimePicker wakeText = (TimePicker) findViewById(R.id.wakeTime);
        	TimePicker sleepText = (TimePicker) findViewById(R.id.sleepTime);

        	// Hours and minutes become seconds since midnight: 7:30 gives (60*7+30)*60 = 27000.
        	Settings.wake = 60 * wakeText.getCurrentHour() + wakeText.getCurrentMinute();
            Settings.wake *= 60;
    	
        	Settings.sleep = 60 * sleepText.getCurrentHour() + sleepText.getCurrentMinute();
        	Settings.sleep *= 60;
        }
        Settings.saveSettings();

        if( currentForm ==  "subject" ){
            updateMain(view);
        }
        else if( currentForm ==  "period" ){
            openSubjectSetup();
        }
        else if( currentForm ==  "alarm" ){
            openPeriodSetup();
        }
        else if( currentForm ==  "day" ){
            openAlarmSetup();
        }
    }

    /**
     * Steps the wizard forward in the order subject, period, alarm, day. After the day form it
     * runs the minute test in start mode, and otherwise returns to the main screen.
     */
    public void onNextButton(View view){
	    if( currentForm ==  "day" ){
        	
	    	TimePicker wakeText = (TimePicker) findViewById(R.id.wakeTime);
	    	TimePicker sleepText = (TimePicker) findViewById(R.id.sleepTime);

	    	Settings.wake = 60 * wakeText.getCurrentHour() + wakeText.getCurrentMinute();
	    	Settings.wake *= 60;
	    	
	    	Settings.sleep = 60 * sleepText.getCurrentHour() + sleepText.getCurrentMinute();
	    	Settings.sleep *= 60;
	        }
	    	
	    // проверим на непустоту
	    if( currentForm ==  "subject" && Settings.hintMode != 3 && Settings.hintText.isEmpty() ){
	        Toast.makeText(this, R.string.empty_hint, 3000).show();
	        return;
	    }
	            
	    Settings.saveSettings();
	            
         // The subject check above runs before saving, so a blocked step saves nothing.
         if( currentForm ==  "subject" ){
        	openPeriodSetup();
        }
        else if( currentForm ==  "period" ){
        	openAlarmSetup();
        }
        else if( currentForm ==  "alarm" ){
        	openDaySetup();
        }
        else if( currentForm ==  "day" ){
    		if( startMode ){
    			testCount = 0;
    			testMyMinute(view);
    		}
    		else{
    			updateMain(view);
    		}
        }
    }
    
    
    @Override
    public void onBackPressed(){
    	// Back is ignored while a hint or riddle is in progress. A screen with the hint list goes
    	// to setup, the main screen (identified by its setup button) uses the default back, and
    	// any other screen returns to main.
    	if(!Settings.userActivity){
            ListView list = (ListView) findViewById(R.id.hintlist);
            if( list != null ){
            	openSetup(null);
            }
            else{
                Button button = (Button) findViewById(R.id.butSetup);
                if( button != null ){
                    super.onBackPressed();
                }
                else{
                	updateMain(null);
                }
            }
    	}
    }
    
    public void onPeriodClick(View view) {
        
        // The fixed levels store their period in seconds: 45, 90 and 180 minutes give 2700, 5400
        // and 10800. The custom radio is kept so the dialog can relabel it.
        switch(view.getId()) {
            case R.id.radioLevel1:
            	Settings.level = 1;
                Settings.period = 45 * 60;
                break;
            case R.id.radioLevel2:
            	Settings.level = 2;
            	Settings.period = 90 * 60;
            	break;
            case R.id.radioLevel3:
            	Settings.level = 3;
                Settings.period = 180 * 60;
                break;
            case R.id.radioLevel0:
            	radioButton = (RadioButton) view;
            	showDialog(DIALOG_INPUT_PERIOD);
                break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
      AlertDialog dialog = null;
      AlertDialog.Builder builder;
      LayoutInflater inflater;
      Resources res;
      MenuAdapter mAdapter;
      String[] items;
      View layout;
      
      switch (id) {
        case DIALOG_SELECT_MODE:
             builder = new AlertDialog.Builder(this);
             res = getResources();

             items = res.getStringArray(R.array.select_mode_array);
             mAdapter = new MenuAdapter(items,res.getDrawable(R.drawable.menu));

             builder.setIcon(R.drawable.sicon);
             builder.setTitle(R.string.select_mode_header);

             builder.setCancelable(true);
             builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int item) {
                 // The chosen row gives the mode: row 0 is mode 1 (typed hint), row 1 is mode 2
                 // (hint from a list), and row 2 is mode 3 (zen text).
                 Settings.hintMode = item + 1;
            	 
                 switch( Settings.hintMode ){
                 case 1:
                	 hintBox = (EditText) findViewById(R.id.hintText);
                     showDialog(DIALOG_INPUT_HINT);
                	 break;
                 case 2:
                     showDialog(DIALOG_SELECT_HINT);
                	 break;
                 case 3:
                 	 Settings.hintText = getString(R.string.zen_hint_mode);
                     EditText et = (EditText) findViewById(R.id.hintText);
                     et.setText(R.string.zen_hint_mode);
                 }
             }
             });

             dialog = builder.create();
             break;
        case DIALOG_SELECT_HINT:
            builder = new AlertDialog.Builder(this);
            res = getResources();

            items = res.getStringArray(R.array.select_hint_array);
            mAdapter = new MenuAdapter(items,res.getDrawable(R.drawable.menu));

            builder.setIcon(R.drawable.sicon);
            builder.setTitle(R.string.select_hint_header);

            builder.setCancelable(true);
            builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	
                // The same array backs the adapter, so the clicked position indexes the chosen
                // hint.
                String [] items = getResources().getStringArray(R.array.select_hint_array);
                Settings.hintText = items[item];
                EditText et = (EditText) findViewById(R.id.hintText);
                et.setText(items[item]);
            }
            });

            dialog = builder.create();
            break;
          case DIALOG_INPUT_HINT:
            builder = new AlertDialog.Builder(this);
            
            builder.setTitle(R.string.hint_input_header);
          
            inflater = getLayoutInflater();
            layout = inflater.inflate(R.layout.input,null);
            builder.setView(layout);

            editBox = (EditText) layout.findViewById(R.id.inputText);
            editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editBox.setLines(5);
              
            builder.setNeutralButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// The text is read from the dialog that was clicked rather than from editBox,
                	// which the period dialog also reassigns.
                	String str = ((EditText) ((Dialog) dialog).findViewById(R.id.inputText)).getText().toString();
                	Settings.hintText = str;
                	hintBox.setText(str);
                }
            });

            // Labelled cancel, this button closes the dialog and leaves the hint unchanged.
            builder.setPositiveButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// ничего не делаем, дефолтный текст уже был поставлен                	
                }
            });

            dialog = builder.create();
            break;
          
        case DIALOG_INPUT_PERIOD:
            builder = new AlertDialog.Builder(this);
            
            builder.setTitle(R.string.manual_period_header);
          
            inflater = getLayoutInflater();
            layout = inflater.inflate(R.layout.input,null);
            builder.setView(layout);

            editBox = (EditText) layout.findViewById(R.id.inputText);
            editBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            editBox.setLines(1);
            
            builder.setNeutralButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	
                	String str = ((EditText) ((Dialog) dialog).findViewById(R.id.inputText)).getText().toString();
                	// An empty entry, or digits too many for a number, means 60 minutes. The
                	// number-only input type keeps the text to digits.
                	int minutes = 60;
                	if( str.length() > 0 ){
                		try{
                			// Entering "90" stores a period of 5400 seconds and a label of 90
                			// minutes.
                			minutes = Integer.parseInt(str);
                		}
                		catch( NumberFormatException e ){}
                	}
                	
                	Settings.level = 100;
                	Settings.period = 60*minutes;
                	
                	String s = getString(R.string.text_level0) + " (" + Integer.toString(minutes)+ " " + getString(R.string.minutes) + ")";
            		radioButton.setText(s);
                }
            });

            builder.setPositiveButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// по умолчанию 60 минут
                	Settings.level = 100;
                	Settings.period = 3600;
                	
                	int minutes = 60;
                	String s = getString(R.string.text_level0) + " (" + Integer.toString(minutes)+ " " + getString(R.string.minutes) + ")";
            		radioButton.setText(s);
                }
            });

            dialog = builder.create();
            break;
      }
      // An unknown id yields null.
      return dialog;
    }
    
}
