/*
 * Runs a full-screen fake fingerprint scanner: pressing the scanner image starts a two-second
 * timer that sweeps a red bar down and back up, and finishing it starts a second two-second timer
 * that cycles three fingerprint frames, after which a granted or denied image, text, vibration and
 * sound appear depending on isAdmin, which each release on the title image flips. onResume builds
 * all per-visit state (preferences, ads, bitmaps, listeners, both timers) and onStop recycles
 * bitmaps, releases the player, cancels the timers and nulls the views, so the two must stay
 * paired. The flags isScanning, isChecking and isOutput move forward in that order and block a new
 * scan until the previous result is cleared. isRunning gates every drawing routine and delayed
 * callback so nothing paints after onStop. Granted ends the process after two seconds; denied
 * returns to the scan prompt after 2.5 seconds.
 */
package com.norrarel.fingerprintlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.madvertise.android.sdk.MadvertiseView;

public class FingerprintLockScreen extends Activity implements View.OnTouchListener, MadvertiseView.MadvertiseViewCallbackListener {

    /**
     * Tag passed to every Log call in this activity.
     */
    private static final String APP_TAG = "com.norrarel.fingerprintlock";
    
    // AdMob
    private AdView adAdView = null;
    /**
     * Container of the AdMob view; onLoaded hides it when Madvertise delivers an ad and shows it
     * again when Madvertise fails.
     */
    private LinearLayout llAdMob = null;
    
    // Madvertise
    private MadvertiseView adMadView = null;
    /**
     * Container of the Madvertise view, toggled opposite to llAdMob in onLoaded.
     */
    private LinearLayout llAdMad = null;
    
    // Graphics
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Loaded from assets in onResume before drawTitle runs, because drawTitle paints the heading
     * with it.
     */
    public Typeface fontRobotoRegular = null;
    /**
     * Screen width divided by 480, so every size is laid out for a 480-pixel-wide screen; on a
     * 720-pixel-wide screen it is 1.5 and the 200x270 scanner becomes 300x405 pixels.
     */
    private float displayScale = 0;
	private int displayHeight = 0;
	private int displayWidth = 0;

    // Widgets
	private TextView tvStatus = null;
	/**
	 * Found again in each onResume and set to null in onStop, so touch and drawing code relies on
	 * onResume having run.
	 */
	private ImageView ivFingerprintscanner = null;
	/**
	 * Every bitmap drawn for the scanner view (background, bar, frames, result) is created at this
	 * width and height.
	 */
	private int ivFingerprintscannerWidth = 0;
	private int ivFingerprintscannerHeight = 0;
	/**
	 * Touches on this view do not start a scan; a release on it flips isAdmin in onTouch.
	 */
	private ImageView ivTitle = null;
	
	// Countdown
	private CountDownTimer countdownFingerprintScroller = null;
	/**
	 * Duration in milliseconds shared by both timers, set to 2000 in onResume.
	 */
	private int countdownFingerprintScrollerTime = 0;
	private CountDownTimer countdownFingerprintPrintscan = null;
	/**
	 * Frame number shown by the print-scan timer; it runs 1, 2, 3 and then wraps back to 1.
	 */
	private int countdownFingerprintPrintscanCount = 0;

	// Settings
    private boolean settingsGeneralVibrate = true;
    private boolean settingsGeneralSound = true;
    /**
     * When true, the back key is swallowed without showing the quit dialog.
     */
    private boolean settingsGeneralBackbutton = false;

    // Various
	private boolean isScanning = false;
	/**
	 * isScanning is true from press until the bar timer ends, isChecking while the print-scan
	 * timer runs, and isOutput while the result is shown; a new press is accepted only when all
	 * three are false.
	 */
	private boolean isChecking = false;
	private boolean isOutput = false;
	
	// Bitmaps
	private Bitmap imgFingerprint1 = null;
	/**
	 * The three fingerprint frames are each scaled to 133x200 units times displayScale, so
	 * drawFingerprintscannerPrintscan can centre them with one offset.
	 */
	private Bitmap imgFingerprint2 = null;
	private Bitmap imgFingerprint3 = null;
	private Bitmap imgAccessGranted = null;
	/**
	 * Granted and denied images share the size 133x141 units, so drawAccess centres both with the
	 * granted image's offset.
	 */
	private Bitmap imgAccessDenied = null;
	
	// Output
	private boolean isAdmin = false;
    /**
     * System vibrator; fetched in onResume and used for short 30 ms pulses and a 1000 ms pulse on
     * denial.
     */
    private Vibrator vib = null;
    /**
     * Created on the UI thread, so the delayed quit and reset runnables run on the UI thread and
     * may touch views.
     */
    private Handler handler = new Handler();
    
    // App
    private boolean isRunning = false;
    
    // Sounds
	private MediaPlayer mp = null;
	
	
// Code
//################################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {
 	   Log.i(APP_TAG, "onStart FingerprintLockScreen");
 	   // The window feature has to be requested before any content is set, which is why this
 	   // precedes setContentView below.
 	   requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
	   super.onCreate(savedInstanceState);
	   // Only the layout is set here; views, bitmaps and timers are looked up and built in
	   // onResume because onStop discards them.
	   setContentView(R.layout.fingerprintlockscreen);
	}

//################################################################################
	@Override
	public void onResume() {
		super.onResume();
   	   Log.i(APP_TAG, "onResume FingerprintLockScreen");
   	   // Set before drawTitle and drawFingerprintscannerBackground are called below, since both
   	   // return an empty transparent bitmap while isRunning is false.
   	   isRunning = true;

   	   // Get graphics metrics
   	   getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
   	   displayWidth = displayMetrics.widthPixels;
   	   displayHeight = displayMetrics.heightPixels;
   	   // Display size is re-read each resume, so a rotation or size change is picked up before the
   	   // bitmaps are sized.
   	   displayScale = ((float) displayWidth) / 480;

   	// Read settings
   	   SharedPreferences prefsSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
   	   // Settings are read on every resume so changes made in the Settings activity apply when the
   	   // user comes back.
   	   settingsGeneralVibrate = prefsSettings.getBoolean("settings_general_vibrate", true);
   	   settingsGeneralSound = prefsSettings.getBoolean("settings_general_sound", true);
   	   settingsGeneralBackbutton = prefsSettings.getBoolean("settings_general_backbutton", false);

	   // Load AdMob
	   adAdView = (AdView) findViewById(R.id.adView);
	   // AdMob is loaded on every resume; which container stays visible is decided later by the
	   // Madvertise callback.
	   llAdMob = (LinearLayout) findViewById(R.id.llAdMob);
	   // Initiate a generic request to load AdMob ads
	   AdRequest adRequest = new AdRequest();
	   // Put in an ad request to AdMob
	   adAdView.loadAd(adRequest);

	   // Load Madvertise
	   adMadView = (MadvertiseView) findViewById(R.id.madad);
       // Registers this activity so onLoaded, onError and onIllegalHttpStatusCode receive
       // Madvertise results.
       adMadView.setMadvertiseViewCallbackListener(this);
	   llAdMad = (LinearLayout) findViewById(R.id.llAdMad);

	   // Others
       vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);

       // Load font
       fontRobotoRegular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
 	   
	   // Init title
	   ivTitle = (ImageView) findViewById(R.id.ivTitle);
	   // drawTitle sizes its bitmap from displayWidth and displayScale, so it must run after the
	   // metrics above.
	   ivTitle.setImageBitmap(drawTitle());
	   ivTitle.setOnTouchListener(this);
       // Init textview status messages
	   tvStatus = (TextView) findViewById(R.id.tvStatus);
	   tvStatus.setTypeface(Typeface.MONOSPACE);
	   tvStatus.setTextSize(16);
	   // The screen opens on the scan prompt; the delayed reset after an abort or a denial shows
	   // the same string.
	   tvStatus.setText(getResources().getString(R.string.fingerprintlockscreen_message_scan, "name"));

	   // Init the widget <ImageView>
	   ivFingerprintscanner = (ImageView) findViewById(R.id.ivFingerprintscanner);
	   // Init dimension 
	   ivFingerprintscannerWidth = (int) (200 * displayScale);
	   // These sizes must be set before drawFingerprintscannerBackground is called next, because
	   // it creates its bitmap at this size.
	   ivFingerprintscannerHeight = (int) (270 * displayScale);
	   // Init background
	   BitmapDrawable drawableFingerprintscannerBackground = new BitmapDrawable(getResources(), drawFingerprintscannerBackground("#000000"));
	   ivFingerprintscanner.setBackgroundDrawable(drawableFingerprintscannerBackground);
	   // Alpha 50 on the drawable makes the black-bordered white panel mostly transparent behind
	   // the scanner images.
	   ivFingerprintscanner.getBackground().setAlpha(50);
	   ivFingerprintscanner.setOnTouchListener(this);

	   // Init outputs
	   isScanning = false;
	   isChecking = false;
	   // Reset here so a scan or result cut short by onStop cannot leave a flag set that would
	   // block every later press.
	   isOutput = false;
	   
       // Get fingerprint images
   	   imgFingerprint1 = BitmapFactory.decodeResource(getResources(), R.drawable.fingerprint1);
   	   // Each decoded bitmap is replaced by a scaled copy; onStop recycles the copies through
   	   // these fields and the next resume decodes them again.
   	   imgFingerprint1 = Bitmap.createScaledBitmap(imgFingerprint1, (int) (133 * displayScale), (int) (200 * displayScale), true);
   	   imgFingerprint2 = BitmapFactory.decodeResource(getResources(), R.drawable.fingerprint2);
   	   imgFingerprint2 = Bitmap.createScaledBitmap(imgFingerprint2, (int) (133 * displayScale), (int) (200 * displayScale), true);
   	   imgFingerprint3 = BitmapFactory.decodeResource(getResources(), R.drawable.fingerprint3);
   	   imgFingerprint3 = Bitmap.createScaledBitmap(imgFingerprint3, (int) (133 * displayScale), (int) (200 * displayScale), true);

   	   // Get access images
   	   imgAccessGranted = BitmapFactory.decodeResource(getResources(), R.drawable.access_granted);
   	   // Access images use a height of 141 units instead of 200, but they are centred in the same
   	   // scanner-sized bitmap.
   	   imgAccessGranted = Bitmap.createScaledBitmap(imgAccessGranted, (int) (133 * displayScale), (int) (141 * displayScale), true);
   	   imgAccessDenied = BitmapFactory.decodeResource(getResources(), R.drawable.access_denied);
   	   imgAccessDenied = Bitmap.createScaledBitmap(imgAccessDenied, (int) (133 * displayScale), (int) (141 * displayScale), true);

   	   	// Check dialogs => helpdialog/ratedialog/...
	    SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
	    // Zero defaults mean "never started" for the counter and "no first-start time" for the
	    // timestamp.
	    int prefsStartCounter = prefs.getInt("appStartCounter", 0);
	    int prefsStartFirst = prefs.getInt("appStartFirst", 0);

	    // The counter rises on every resume, not just on process start, so returning from Settings
	    // or About also counts as a start.
	    prefsStartCounter = prefsStartCounter + 1;

	    // Write values back to shared preferences
	    SharedPreferences.Editor prefEditor = prefs.edit();
	    prefEditor.putInt("appStartCounter", prefsStartCounter);
	    // The first-start time is stored once, in seconds since the epoch, and kept on later
	    // starts because it is then above zero.
	    if (prefsStartFirst <= 0) {
	    	prefsStartFirst = (int) (System.currentTimeMillis() / 1000);
	    	prefEditor.putInt("appStartFirst", prefsStartFirst);
	    }
	    // commit writes synchronously, so the new count is stored before either dialog is shown.
	    prefEditor.commit();
	 
	    // Show Help at first start
	    if (prefsStartCounter == 1) {
		   	// The help dialog appears only when the counter has just become 1.
		   	AlertDialog.Builder dlgHelp = new AlertDialog.Builder(this);
		   	dlgHelp.setTitle(getResources().getString(R.string.about_dialog_help_title, "name"));
		   	dlgHelp.setMessage(getResources().getString(R.string.about_dialog_help_summary, "name"));
		   	dlgHelp.setPositiveButton(getResources().getString(R.string.dialog_button_close, "name"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
		   	});
		   	// Create the alert dialog
		   	AlertDialog dialogHelp = dlgHelp.create();
		   	// Show the alert dialog
		   	dialogHelp.show();
	   	} else
	    // Show rate dialog on 10th or 25th start
		if ((prefsStartCounter == 10) || (prefsStartCounter == 25)) {
		   	// The rate dialog appears only on exactly the 10th or 25th resume; any other count
		   	// shows nothing.
		   	AlertDialog.Builder dlgRate = new AlertDialog.Builder(this);
		   	dlgRate.setIcon(android.R.drawable.ic_dialog_alert);
		   	dlgRate.setTitle(getResources().getString(R.string.app_name, "name"));
		   	dlgRate.setMessage(getResources().getString(R.string.dialog_ratemarket_question, "name"));
		   	dlgRate.setPositiveButton(getResources().getString(R.string.dialog_button_yes, "name"), new DialogInterface.OnClickListener() {
		   		public void onClick(DialogInterface dialog, int id) {
		   			// Get Intent
		   			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink, "name")));
		   			startActivity(in);
		   			dialog.dismiss();
		   		}
		   	});
		   	dlgRate.setNegativeButton(getResources().getString(R.string.dialog_button_no, "name"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
		   	});
		
		   	// Create the alert dialog using alert dialog builder
		   	AlertDialog dialog = dlgRate.create();
		   	// Finally, display the alert dialog
		   	dialog.show();
		}
	    
        // countdown objects
        countdownFingerprintScrollerTime = 2000;
        // Sweeps the bar for 2000 ms, asking for a tick every 10 ms, and on finishing hands over
        // to the print-scan timer.
        countdownFingerprintScroller = new CountDownTimer(countdownFingerprintScrollerTime, 10) {
        	// Count down
        	public void onTick(long millisUntilFinished) {
        		// With a scale of 1 the scanner is 270 high and the bar travels 270 - 30 = 240; y
        		// stays 0 if a tick arrives with no time left.
        		int y = 0;
        		
        		// Scan events => down:up
        		if (millisUntilFinished > (1 * (countdownFingerprintScrollerTime / 2))) {
        			// First half (more than 1000 ms left): y = 240 - 240 * (remaining - 1000) /
        			// 1000, so 2000 ms gives 0, 1500 ms gives 120 and 1000 ms gives 240, moving
        			// the bar down.
        			y = (int) (ivFingerprintscannerHeight - (30 * displayScale) - ((((ivFingerprintscannerHeight - (30 * displayScale))) * (millisUntilFinished - (1 * (countdownFingerprintScrollerTime / 2)))) / (countdownFingerprintScrollerTime / 2)));
        		} else
        		if (millisUntilFinished > 0) {
        			// Second half: y = 240 * remaining / 1000, so 1000 ms gives 240 and 500 ms
        			// gives 120, moving the bar back up towards the top.
        			y = (int) (((ivFingerprintscannerHeight - (30 * displayScale)) * (millisUntilFinished)) / (countdownFingerprintScrollerTime / 2));
        		}

        		// Do visualization only if View is currently visible
        		if (isRunning) {
        			// A new bitmap is created on each tick and replaces the previous image.
        			ivFingerprintscanner.setImageBitmap(drawFingerprintscannerScanning(y));
        		}
        	}

        	// Counter has finished
        	public void onFinish() {
        		// Do visualization only if View is currently visible
        		isScanning = false;
        		// isScanning is cleared above before this check, so the flag is reset even when
        		// the activity is no longer running.
        		if (isRunning) {
	        		// Vibrate
	        		if (settingsGeneralVibrate) vib.vibrate(30);
	        		// Output text
	        		tvStatus.setText(getResources().getString(R.string.fingerprintlockscreen_message_analyze, "name"));
	        		// Start checking
	        		isChecking = true;
	        		// Reset so the first print-scan tick increments to 1 and shows the first
	        		// fingerprint frame.
	        		countdownFingerprintPrintscanCount = 0;
	        		// Null-checked because onStop sets the timer fields to null.
	        		if (countdownFingerprintPrintscan != null) countdownFingerprintPrintscan.start();
        		}
        	}
        };
        
        // countdown objects
        countdownFingerprintPrintscan = new CountDownTimer(countdownFingerprintScrollerTime, 250) {
    		// Count down
    		public void onTick(long millisUntilFinished) {
        		// Do visualization only if View is currently visible
       			if (isRunning) {
       				// Incremented before drawing, so with 250 ms ticks over 2000 ms the frames run
       				// roughly 1, 2, 3, 1, 2, 3 and so on.
       				countdownFingerprintPrintscanCount++;
       				
       				// Do visualization only if View is currently visible
       				if (isRunning) ivFingerprintscanner.setImageBitmap(drawFingerprintscannerPrintscan(countdownFingerprintPrintscanCount));
       				
       				// Cycle through the fingerprint frames
       				if (countdownFingerprintPrintscanCount >= 3) countdownFingerprintPrintscanCount = 0;
       			}
    		}

    		// Counter has finished
    		public void onFinish() {
        		// Do visualization only if View is currently visible
        		if (isRunning) {
	    			// End checking
	    			isChecking = false;
	    			// Output
	    			isOutput = true;
	    			// Replaces the last fingerprint frame with the granted or denied image chosen
	    			// by isAdmin.
	    			ivFingerprintscanner.setImageBitmap(drawAccess(isAdmin));

	    			// Stops and releases the player from the scan (its sound may still be playing)
	    			// before a result sound is created below.
	    			if (settingsGeneralSound && (mp != null)) {
						// stop and release former sounds, if still active
						if (mp.isPlaying()) mp.stop();
						mp.release();
						mp = null;
	    			}
	    			
	    			// isAdmin is flipped only by releases on the title image, so it alone decides
	    			// the result here.
	    			if (isAdmin) {
	    				// Finish application after 2 seconds
	    				handler.postDelayed(new Runnable(){
	    					public void run() {
	    	        			// Do visualization only if View is currently visible
	    	        			if (isRunning) {
			    					// Runs two seconds after a grant and only if still running;
			    					// finish is followed by System.exit, which ends the whole
			    					// process.
			    					isOutput = false;
			    					Log.i(APP_TAG, "Access => quit app");
		    						finish();
		    						System.exit(0);
	    	        			}
	    					}
	    				}, 2000);
	    				// Show text for access granted
	    				tvStatus.setText(getResources().getString(R.string.fingerprintlockscreen_message_granted, "name"));
	        			// Vibrate
	    				if (settingsGeneralVibrate) vib.vibrate(30);
	    				// Play sound
	    				if (settingsGeneralSound) mp = MediaPlayer.create(getApplicationContext(), R.raw.maleaccessgranted);
	    			} else {
	    				// Reset result back to scanner after 2.5 seconds
	    				handler.postDelayed(new Runnable(){
	    					public void run() {
	    	        			// Do visualization only if View is currently visible
	    	        			if (isRunning) {
			    					// Clearing the image and isOutput returns to the idle state,
			    					// so the next press on the scanner starts a new scan.
			    					ivFingerprintscanner.setImageBitmap(null);
			    					tvStatus.setText(getResources().getString(R.string.fingerprintlockscreen_message_scan, "name"));
			    					isOutput = false;
	    	        			}
	    					}
	    				}, 2500);
	    				// Show text for access denied
	    				tvStatus.setText(getResources().getString(R.string.fingerprintlockscreen_message_denied, "name"));
	        			// Vibrate
	    				if (settingsGeneralVibrate) vib.vibrate(1000);
	    				// Play sound
	    				if (settingsGeneralSound) mp = MediaPlayer.create(getApplicationContext(), R.raw.maleaccessdenied);
	    			}
	    			
	    			// Starts whichever result sound was created above; the null check covers a
	    			// failed MediaPlayer.create.
	    			if (settingsGeneralSound && (mp != null)) mp.start();
        		}
    		}
    	};
    }

//################################################################################
	@Override 
	public void onStop() {
		super.onStop();
   	   Log.i(APP_TAG, "onStop FingerprintLockScreen");
   	   // Cleared first so timer ticks and delayed runnables that fire after this point draw
   	   // nothing.
   	   isRunning = false;

       // free the memory of the scanner background bitmap
       if (ivFingerprintscanner != null) {
	       // The drawable is kept before it is detached so its bitmap can be recycled once no view
	       // references it.
	       BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivFingerprintscanner.getBackground();
	       ivFingerprintscanner.setBackgroundDrawable(null);
	       ivFingerprintscanner.setImageBitmap(null);
	       ivFingerprintscanner.setImageDrawable(null);
	       // Nulling the field lets onResume find the view again and build a new background.
	       ivFingerprintscanner = null;
	
	       Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
	       if ((tmpBitmap != null) && !tmpBitmap.isRecycled()) {
	    	   tmpBitmap.recycle();
	       }
       }

       // free the memory of old header bitmap
       if (ivTitle != null) {
	       // Same detach-then-recycle order for the title bitmap that drawTitle created in
	       // onResume.
	       BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
	       ivTitle.setImageBitmap(null);
	       ivTitle.setImageDrawable(null);
	       ivTitle = null;
	
	       Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
	       if ((tmpBitmap != null) && !tmpBitmap.isRecycled()) {
	    	   tmpBitmap.recycle();
	       }
       }
       
       // Bitmaps
       if ((imgFingerprint1 != null) && !imgFingerprint1.isRecycled()) {
    	   imgFingerprint1.recycle();
    	   imgFingerprint1 = null;
       }
       if ((imgFingerprint2 != null) && !imgFingerprint2.isRecycled()) {
    	   imgFingerprint2.recycle();
    	   imgFingerprint2 = null;
       }
       if ((imgFingerprint3 != null) && !imgFingerprint3.isRecycled()) {
    	   imgFingerprint3.recycle();
    	   imgFingerprint3 = null;
       }
       if ((imgAccessGranted != null) && !imgAccessGranted.isRecycled()) {
    	   imgAccessGranted.recycle();
    	   imgAccessGranted = null;
       }
       if ((imgAccessDenied != null) && !imgAccessDenied.isRecycled()) {
    	   imgAccessDenied.recycle();
    	   imgAccessDenied = null;
       }

       // Mediaplayer
       if (mp != null) {
    	   // stop and release former sounds, if still active
    	   if (mp.isPlaying()) mp.stop();
    	   // Stopped if still playing and then released, so no player outlives the visible
    	   // activity.
    	   mp.release();
       }
	   mp = null;

	   // cancel the countdown timers
       if (countdownFingerprintScroller != null) {
    	   // Both timers are cancelled and nulled; onResume creates new ones, so a resume always
    	   // starts with fresh timers.
    	   countdownFingerprintScroller.cancel();
    	   countdownFingerprintScroller = null;
       }
       if (countdownFingerprintPrintscan != null) {
    	   countdownFingerprintPrintscan.cancel();
    	   countdownFingerprintPrintscan = null;
       }
	}
	
//################################################################################
    @Override
    public void onDestroy() {
        // Only logs; all cleanup happens in onStop.
        super.onDestroy();
   	   Log.i(APP_TAG, "onDestroy FingerprintLockScreen");
    }

//################################################################################
    public boolean onTouch(View v, MotionEvent event) {
        // Shared by the scanner view and the title view; v tells them apart.
        int action = event.getAction();
        switch (action) {
         case MotionEvent.ACTION_DOWN: {
         	// A press starts a scan only on the scanner and only when no scan, check or result is
         	// in progress.
         	if ((v == ivFingerprintscanner) && !isScanning && !isChecking && !isOutput) {
        		// Vibrate
        		if (settingsGeneralVibrate) vib.vibrate(30);
     			isScanning = true;
     			tvStatus.setText(getResources().getString(R.string.fingerprintlockscreen_message_scanning, "name"));
            	// Any earlier sound is stopped and released before the scanning sound is created,
            	// so at most one player is kept in mp.
            	if (settingsGeneralSound) {
					if (mp != null) {
						// stop and release former sounds, if still active
						if (mp.isPlaying()) mp.stop();
						mp.release();
						mp = null;
					}
		            mp = MediaPlayer.create(getApplicationContext(), R.raw.malescanning);
					mp.start();
            	}
     			// Starting the bar timer begins the chain that ends in the result display.
     			countdownFingerprintScroller.start();
         	}
         	break;
         }
         case MotionEvent.ACTION_UP: {
         	if (v == ivFingerprintscanner) {
        		// Abort only while a scan is in progress
        		if (isScanning) {
         			// Cancel progress
         			countdownFingerprintScroller.cancel();
					// On release during a scan the bar timer is cancelled, so it never reaches
					// onFinish and no check starts; clearing the image removes the bar.
					ivFingerprintscanner.setImageBitmap(null);
					tvStatus.setText(getResources().getString(R.string.fingerprintlockscreen_message_abort, "name"));
    				// isScanning stays true for 500 ms, so a press in that window is ignored;
    				// afterwards the prompt returns and a new scan may start.
    				handler.postDelayed(new Runnable(){
    					public void run() {
    						// Do stuff only if View is currently visible
    						if (isRunning) {
	        					tvStatus.setText(getResources().getString(R.string.fingerprintlockscreen_message_scan, "name"));
	    						isScanning = false;
    						}
    					}
    				}, 500);
        		}
         	} else
        	 if (v == ivTitle) {
         		 // Each release on the title flips isAdmin, so two taps restore the previous
         		 // result.
         		 isAdmin = isAdmin ? false : true;
        	 }
         	break;
         }
        }

        // Returning true for every event keeps the view receiving the rest of the gesture, so
        // ACTION_UP arrives after ACTION_DOWN.
        return true;
    }

//################################################################################
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
 	    // Keys other than back are not consumed and go on to default handling.
 	    boolean eventConsumed = false;

 	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed either way; the quit dialog appears only when the
			// back-button setting is off.
			if (!settingsGeneralBackbutton) quitApp();
 	    	eventConsumed = true;
 	    }

 	    return eventConsumed;
    }
	
//################################################################################
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Items from this menu are handled in onOptionsItemSelected.
		inflater.inflate(R.menu.fingerprintlockscreen, menu);
		return true;
	}
	   
//################################################################################
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
   	   // Get Intent
   	    Intent in = null;

   		// Each item opens an activity or a market link; true is returned for any item, including
   		// ones not matched here.
   		switch(item.getItemId()) {
   			case R.id.fingerprintlockscreen_menu_settings:
   		        in = new Intent(this, Settings.class);
   	   		    startActivity(in);
   				break;
   			case R.id.fingerprintlockscreen_menu_about:
   		        in = new Intent(this, About.class);
   	   		    startActivity(in);
   				break;
   			case R.id.fingerprintlockscreen_menu_moreapps:
   			    in = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketdeveloperlink, "name")));
   	   		    startActivity(in);
   				break;
   			case R.id.fingerprintlockscreen_menu_rateapp:
   			    in = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink, "name")));
   	   		    startActivity(in);
   				break;
   		}
   		return true;
	}
 
//################################################################################
    // Draws the title image
    public Bitmap drawTitle() {
    	// Create a new bitmap
    	Bitmap bitmap = Bitmap.createBitmap(displayWidth, (int) (88 * displayScale), Bitmap.Config.ARGB_8888);
    	// Draw into the bitmap
    	Canvas canvas = new Canvas(bitmap);

    	// Create a paint brush for the bitmap
    	Paint paint = new Paint();
    	
        // Do visualization only if View is currently visible
    	if (isRunning) {
	       	// Paint the background transparent
	        paint.setAntiAlias(false);
	        // The band is full screen width and 88 units high, filled with a translucent blue
	        // (alpha 100).
	        paint.setColor(Color.parseColor("#79A2CE"));
	        paint.setAlpha(100);
	        canvas.drawRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
	    	// Paint frame
	        paint.setColor(Color.parseColor("#79A2CE"));
	        paint.setAlpha(250);
	        paint.setStrokeWidth(2);
	        // Opaque lines mark the band's top and bottom edges.
	        canvas.drawLine(0, 0, bitmap.getWidth(), 0, paint);
	        canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);
	    	// Write text
	        paint.setAntiAlias(true);
	        paint.setAlpha(200);
	        paint.setColor(Color.parseColor("#FFFFFF"));
	        paint.setTypeface(fontRobotoRegular);
	        paint.setFakeBoldText(true);
	        paint.setTextSize(38 * displayScale);
	        paint.setTextScaleX(1.25f);
	        paint.setTextAlign(Paint.Align.CENTER);
	        // Text is centred horizontally on the middle of the bitmap, with its baseline 60 units
	        // down.
	        canvas.drawText("FINGERPRINT LOCK", bitmap.getWidth() / 2, (int) (60 * displayScale), paint);
    	}

        // Return the bitmap
        return bitmap;
    }
  
//################################################################################
    // Draw the fingerprintscanner
    public Bitmap drawFingerprintscannerBackground(String bordercolor) {
    	// Create a new bitmap
    	Bitmap bitmap = Bitmap.createBitmap(ivFingerprintscannerWidth, ivFingerprintscannerHeight, Bitmap.Config.ARGB_8888);
    	// Draw into the bitmap
    	Canvas canvas = new Canvas(bitmap);

    	// Create a paint brush for the bitmap
    	Paint paint = new Paint();
    	
        // Do visualization only if View is currently visible
    	if (isRunning) {
	       	// Draw background
	    	paint.setAntiAlias(true);
	    	// Two rounded rectangles make the frame: the outer one in the given border colour, the
	    	// inner white one inset by 2 pixels, leaving a 2-pixel border.
	    	paint.setColor(Color.parseColor(bordercolor));
	        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 12, 12, paint);
	    	// Paint inner
	    	paint.setColor(Color.parseColor("#FFFFFF"));
	        canvas.drawRoundRect(new RectF(2, 2, bitmap.getWidth()-2, bitmap.getHeight()-2), 12, 12, paint);
    	}

        // Return the bitmap
        return bitmap;
    }

//################################################################################
    // Draws the scanning bar
    public Bitmap drawFingerprintscannerScanning(int position) {
    	// Create a new bitmap
    	Bitmap bitmap = Bitmap.createBitmap(ivFingerprintscannerWidth, ivFingerprintscannerHeight, Bitmap.Config.ARGB_8888);
    	// Draw into the bitmap
    	Canvas canvas = new Canvas(bitmap);

    	// Create a paint brush for the bitmap
    	Paint paint = new Paint();
    	
        // Do visualization only if View is currently visible
    	if (isRunning) {
	       	// Draw the scanning bar at the given position
	    	paint.setColor(Color.parseColor("#FF0000"));
	    	paint.setAlpha(125);
	        paint.setStrokeWidth(9);
	        // The bar is drawn 15 pixels below the computed position and inset 2 pixels on each
	        // side; with a scale of 1 the positions 0 to 240 place it between 15 and 255 in the
	        // 270-high bitmap.
	        canvas.drawLine(2, position + 15, bitmap.getWidth()-2, position + 15, paint);
    	}

        // Return the bitmap
        return bitmap;
    }

//################################################################################
    // Draws the fingerprintscanner printscan image
    public Bitmap drawFingerprintscannerPrintscan(int frame) {
    	// Create a new bitmap
    	Bitmap bitmap = Bitmap.createBitmap(ivFingerprintscannerWidth, ivFingerprintscannerHeight, Bitmap.Config.ARGB_8888);
    	// Draw into the bitmap
    	Canvas canvas = new Canvas(bitmap);

    	// Create a paint brush for the bitmap
    	Paint paint = new Paint();
    	
        // Do visualization only if View is currently visible
    	if (isRunning) {
	       	paint.setAlpha(150);
	    	// Offsets taken from the first frame also centre the other two, because all three were
	    	// scaled to the same size.
	    	int x = (bitmap.getWidth() - imgFingerprint1.getWidth()) / 2;
	    	int y = (bitmap.getHeight() - imgFingerprint1.getHeight()) / 2;
	    	// A frame number outside 1 to 3 leaves the bitmap transparent.
	    	if (frame == 1) canvas.drawBitmap(imgFingerprint1, x, y, paint);
	    	else if (frame == 2) canvas.drawBitmap(imgFingerprint2, x, y, paint);
	    	else if (frame == 3) canvas.drawBitmap(imgFingerprint3, x, y, paint);
    	}

        // Return the bitmap
        return bitmap;
    }
    
//################################################################################
    // Draws the access image
    public Bitmap drawAccess(boolean access) {
    	// Create a new bitmap
    	Bitmap bitmap = Bitmap.createBitmap(ivFingerprintscannerWidth, ivFingerprintscannerHeight, Bitmap.Config.ARGB_8888);
    	// Draw into the bitmap
    	Canvas canvas = new Canvas(bitmap);

    	// Create a paint brush for the bitmap
    	Paint paint = new Paint();
    	
        // Do visualization only if View is currently visible
    	if (isRunning) {
	       	paint.setAlpha(175);
	    	// Granted and denied images were scaled to the same size, so this one offset centres
	    	// either of them.
	    	int x = (bitmap.getWidth() - imgAccessGranted.getWidth()) / 2;
	    	int y = (bitmap.getHeight() - imgAccessGranted.getHeight()) / 2;
	    	if (access) {
	        	canvas.drawBitmap(imgAccessGranted, x, y, paint);
	    	} else {
	        	canvas.drawBitmap(imgAccessDenied, x, y, paint);
	    	}
    	}

        // Return the bitmap
        return bitmap;
    }

//################################################################################
    // Quit dialog
    public void quitApp() {
       	// Asks before quitting; yes ends the activity and then the process, no only closes the
       	// dialog.
       	AlertDialog.Builder dlgExit = new AlertDialog.Builder(this);
       	dlgExit.setIcon(android.R.drawable.ic_dialog_alert);
       	dlgExit.setTitle(getResources().getString(R.string.app_name, "name"));
       	dlgExit.setMessage(getResources().getString(R.string.dialog_quitapp_question, "name"));
       	dlgExit.setPositiveButton(getResources().getString(R.string.dialog_button_yes, "name"), new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int id) {
       			dialog.dismiss();
       			Log.i(APP_TAG, "quit app");
       			// finish is followed by System.exit, so the process ends as well as the activity.
       			finish();
       		    System.exit(0);
       		}
       	});
       	dlgExit.setNegativeButton(getResources().getString(R.string.dialog_button_no, "name"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
       	});

       	// Create the alert dialog using alert dialog builder
        AlertDialog dialog = dlgExit.create();
 
        // Finally, display the alert dialog
        dialog.show();
    }
    
//################################################################################
	@Override
	public void onError(Exception e) {
		// do nothing;
	}

	/**
	 * HTTP errors from Madvertise are ignored, leaving the ad containers as they are.
	 */
	@Override
	public void onIllegalHttpStatusCode(int statusCode, String url) {
		// do nothing;
	}

	@Override
	public void onLoaded(boolean succeed, MadvertiseView madView) {
		// Exactly one ad container ends up visible: Madvertise's on success, AdMob's on failure.
		if (succeed) {
	        Log.i(APP_TAG, "Madvertise: succeed => true");
	        if (llAdMob.getVisibility() == View.VISIBLE) llAdMob.setVisibility(View.GONE);
	        if (llAdMad.getVisibility() == View.GONE) llAdMad.setVisibility(View.VISIBLE);
		} else {
	        Log.i(APP_TAG, "Madvertise: succeed => false");        
	        if (llAdMad.getVisibility() == View.VISIBLE) llAdMad.setVisibility(View.GONE);
	        if (llAdMob.getVisibility() == View.GONE) llAdMob.setVisibility(View.VISIBLE);			
		}
	}

}
