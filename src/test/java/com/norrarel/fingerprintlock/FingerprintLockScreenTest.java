/*
 * Drives the lock screen through Host as a user would and checks what the user sees and hears: the
 * start-up layout, the timed scan from touch through analysis to a denied or granted result,
 * aborting by letting go, title taps that flip the outcome, the quit dialog, the start counter's
 * dialogs, the menu, the ad containers, and leaving and returning. Every test begins with
 * Host.launch and moves time only through Host.idleFor or awaitStatus. The scan's timings are
 * therefore checked in milliseconds against the main looper's clock. Vibration and sound are read
 * as what is running at that moment, not as history.
 */
package com.norrarel.fingerprintlock;

import static com.norrarel.fingerprintlock.Host.assertDialog;
import static com.norrarel.fingerprintlock.Host.assertQuits;
import static com.norrarel.fingerprintlock.Host.assertViewIntent;
import static com.norrarel.fingerprintlock.Host.awaitStatus;
import static com.norrarel.fingerprintlock.Host.click;
import static com.norrarel.fingerprintlock.Host.dialog;
import static com.norrarel.fingerprintlock.Host.idleFor;
import static com.norrarel.fingerprintlock.Host.launch;
import static com.norrarel.fingerprintlock.Host.pressBack;
import static com.norrarel.fingerprintlock.Host.scanner;
import static com.norrarel.fingerprintlock.Host.selectMenuItem;
import static com.norrarel.fingerprintlock.Host.sound;
import static com.norrarel.fingerprintlock.Host.status;
import static com.norrarel.fingerprintlock.Host.tap;
import static com.norrarel.fingerprintlock.Host.text;
import static com.norrarel.fingerprintlock.Host.touch;
import static com.norrarel.fingerprintlock.Host.vibration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import de.madvertise.android.sdk.MadvertiseView;

/** The lock screen's jobs, each from the app's start as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLockScreenTest {

	/**
	 * A scan runs while the finger is down; an UP before the result aborts it.
	 */
	private static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP;

	@Test
	public void startShowsTheLockScreenFullScreenWithTitleStatusScannerAndAds() throws Exception {
		FingerprintLockScreen lock = (FingerprintLockScreen) launch().get();

		assertNotEquals(0, lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertNull(lock.getActionBar());
		// The title bitmap takes the screen width at an 88:480 aspect: a 480 px wide screen gives
		// 88 px, and 720 px gives (int)(63360 / 480f) = 132 px.
		int width = lock.getResources().getDisplayMetrics().widthPixels;
		Bitmap title = ((BitmapDrawable) ((ImageView) lock.findViewById(R.id.ivTitle)).getDrawable()).getBitmap();
		assertEquals(width, title.getWidth());
		assertEquals((int) (88 * width / 480f), title.getHeight());
		// The typeface field is read straight off the activity, so this test needs that field
		// visible within the package.
		assertEquals("Roboto-Regular.ttf", shadowOf(lock.fontRobotoRegular).getFontDescription().getFamilyName());
		assertEquals(text(R.string.fingerprintlockscreen_message_scan), status(lock));
		// An empty scanner means no bitmap is drawn over the frame yet.
		assertEquals("", scanner(lock));
		// While idle, the frame background is drawn at alpha 50 out of 255.
		assertEquals(50, lock.findViewById(R.id.ivFingerprintscanner).getBackground().getAlpha());
		// AdMob was asked for an ad; the Madvertise view called back, with no ad to show.
		assertFalse(ShadowLog.getLogsForTag("Ads").isEmpty());
		// The Madvertise stub always reports a failed load, so the AdMob container is the one left
		// visible.
		assertEquals(View.GONE, lock.findViewById(R.id.llAdMad).getVisibility());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.llAdMob).getVisibility());
	}

	@Test
	public void holdingTheScannerScansAnalyzesAndDeniesThenWaitsForTheNextScan() throws Exception {
		Activity lock = launch().get();

		// The touch starts the scan at once: the 30 ms vibration and the scanning sound are
		// already running before any time passes.
		touch(lock, R.id.ivFingerprintscanner, DOWN);
		assertEquals(30, vibration(lock));
		assertEquals(R.raw.malescanning, sound());
		assertEquals(text(R.string.fingerprintlockscreen_message_scanning), status(lock));

		// awaitStatus also fails if "analyze" already shows at 1950 ms, so analysis must begin
		// within (1950, 2100] ms of the touch.
		awaitStatus(lock, R.string.fingerprintlockscreen_message_analyze, 1950, 2100);
		assertTrue(scanner(lock).contains("drawable/fingerprint1"));
		// Analysis steps through three fingerprint images 250 ms apart.
		idleFor(250);
		assertTrue(scanner(lock).contains("drawable/fingerprint2"));
		idleFor(250);
		assertTrue(scanner(lock).contains("drawable/fingerprint3"));

		// The 1400 to 1600 ms window counts from 500 ms into analysis, so the denial lands roughly
		// 3850 to 4200 ms after the touch.
		awaitStatus(lock, R.string.fingerprintlockscreen_message_denied, 1400, 1600);
		assertTrue(scanner(lock).contains("drawable/access_denied"));
		assertEquals(1000, vibration(lock));
		assertEquals(R.raw.maleaccessdenied, sound());

		// The denied result stays about 2.5 s. Then the prompt returns, the scanner clears, and a
		// new touch starts a fresh scan.
		awaitStatus(lock, R.string.fingerprintlockscreen_message_scan, 2450, 2600);
		assertEquals("", scanner(lock));
		touch(lock, R.id.ivFingerprintscanner, DOWN);
		assertEquals(text(R.string.fingerprintlockscreen_message_scanning), status(lock));
	}

	@Test
	public void lettingGoDuringTheScanAbortsItAndANewScanCanStart() throws Exception {
		Activity lock = launch().get();

		touch(lock, R.id.ivFingerprintscanner, DOWN);
		idleFor(1000);
		// One second into the scan, the drawn bitmap changes within 10 ms, so the scan bar is
		// animated frame by frame.
		ImageView scanner = lock.findViewById(R.id.ivFingerprintscanner);
		Bitmap bar = ((BitmapDrawable) scanner.getDrawable()).getBitmap();
		idleFor(10);
		assertNotSame(bar, ((BitmapDrawable) scanner.getDrawable()).getBitmap());
		// Lifting the finger before analysis clears the scanner at once and shows the abort
		// message.
		touch(lock, R.id.ivFingerprintscanner, UP);
		assertEquals("", scanner(lock));
		assertEquals(text(R.string.fingerprintlockscreen_message_abort), status(lock));
		// 100 ms later nothing is drawn, so no pending animation frame survives the abort.
		idleFor(100);
		assertEquals("", scanner(lock));

		// Counting the earlier 100 ms, the prompt returns 450 to 600 ms after letting go, and a
		// new scan then runs in full.
		awaitStatus(lock, R.string.fingerprintlockscreen_message_scan, 350, 500);
		touch(lock, R.id.ivFingerprintscanner, DOWN);
		awaitStatus(lock, R.string.fingerprintlockscreen_message_analyze, 1950, 2100);
	}

	@Test
	public void tappingTheTitleFlipsTheOutcomeAndGrantedQuits() throws Exception {
		final Activity lock = launch().get();

		// Two taps flip the outcome twice, back to denied; each tap is a DOWN and an UP.
		tap(lock, R.id.ivTitle);
		tap(lock, R.id.ivTitle);
		touch(lock, R.id.ivFingerprintscanner, DOWN);
		awaitStatus(lock, R.string.fingerprintlockscreen_message_denied, 3900, 4200);
		// 2600 ms covers the denied result's display, so the screen is back at the prompt before
		// the next tap.
		idleFor(2600);

		// A third tap leaves the outcome flipped once, so this scan grants, with the short 30 ms
		// vibration and the granted sound.
		tap(lock, R.id.ivTitle);
		touch(lock, R.id.ivFingerprintscanner, DOWN);
		awaitStatus(lock, R.string.fingerprintlockscreen_message_granted, 3900, 4200);
		assertTrue(scanner(lock).contains("drawable/access_granted"));
		assertEquals(30, vibration(lock));
		assertEquals(R.raw.maleaccessgranted, sound());
		// A touch while the granted result shows starts no new scan.
		idleFor(1000);
		touch(lock, R.id.ivFingerprintscanner, DOWN);
		assertEquals(text(R.string.fingerprintlockscreen_message_granted), status(lock));
		assertTrue(scanner(lock).contains("drawable/access_granted"));
		// Granted quits about 2 s after its result: at 1000 + 900 ms the activity is still
		// running, and the next 100 ms crosses the mark.
		idleFor(900);
		assertFalse(lock.isFinishing());
		// assertQuits catches the System.exit(0) that granting ends in, so the test JVM goes on.
		assertQuits(() -> idleFor(100));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void backAsksWhetherToQuitAndYesQuits() throws Exception {
		final Activity lock = launch().get();

		// Back does not quit at once. It shows a Yes/No dialog, and No leaves the lock screen
		// running.
		pressBack(lock);
		assertDialog(R.string.app_name, R.string.dialog_quitapp_question, "Yes", "No");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		assertFalse(lock.isFinishing());

		pressBack(lock);
		// Yes ends in System.exit(0), which assertQuits catches.
		assertQuits(() -> click(AlertDialog.BUTTON_POSITIVE));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void startCounterShowsHelpFirstAndTheRateDialogAtTenAndTwentyFive() throws Exception {
		// The counter lives in the private "app_prefs" file, apart from the default preferences
		// that Settings writes.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		launch();
		// The first launch counts 1, stores a nonzero appStartFirst and shows the help dialog.
		assertEquals(1, prefs.getInt("appStartCounter", 0));
		int first = prefs.getInt("appStartFirst", 0);
		assertTrue(first > 0);
		assertDialog(R.string.about_dialog_help_title, R.string.about_dialog_help_summary, "Close", null);
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());

		// 8 makes the next two launches the 9th and the 10th. appStartFirst is set to 5 to prove
		// that a later launch leaves it untouched.
		prefs.edit().putInt("appStartCounter", 8).putInt("appStartFirst", 5).commit();
		// reset clears the latest dialog, so a null from dialog() proves the ninth launch showed
		// none.
		ShadowAlertDialog.reset();
		launch();
		assertNull(dialog());
		assertEquals(5, prefs.getInt("appStartFirst", 0));

		// The tenth launch asks for a rating, and Yes opens the market link.
		Activity lock = launch().get();
		assertEquals(10, prefs.getInt("appStartCounter", 0));
		assertDialog(R.string.app_name, R.string.dialog_ratemarket_question, "Yes", "No");
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		assertViewIntent(lock, R.string.app_marketlink);

		// 24 makes the next launch the 25th, which asks again; No starts no activity.
		prefs.edit().putInt("appStartCounter", 24).commit();
		lock = launch().get();
		assertDialog(R.string.app_name, R.string.dialog_ratemarket_question, "Yes", "No");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		assertNull(shadowOf(lock).getNextStartedActivity());
	}

	@Test
	public void menuOpensSettingsAboutAndTheMarketLinks() throws Exception {
		Activity lock = launch().get();

		// Settings and About are started by class name, while the two market items start view
		// intents for their links.
		selectMenuItem(lock, R.id.fingerprintlockscreen_menu_settings);
		assertEquals(Settings.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
		selectMenuItem(lock, R.id.fingerprintlockscreen_menu_about);
		assertEquals(About.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
		selectMenuItem(lock, R.id.fingerprintlockscreen_menu_moreapps);
		assertViewIntent(lock, R.string.app_marketdeveloperlink);
		selectMenuItem(lock, R.id.fingerprintlockscreen_menu_rateapp);
		assertViewIntent(lock, R.string.app_marketlink);
	}

	@Test
	public void madvertiseLoadShowsOneAdContainerAtATime() throws Exception {
		FingerprintLockScreen lock = (FingerprintLockScreen) launch().get();
		MadvertiseView madView = lock.findViewById(R.id.madad);
		View mad = lock.findViewById(R.id.llAdMad), mob = lock.findViewById(R.id.llAdMob);

		// onLoaded is called directly, as the SDK's listener would be: a loaded ad shows the
		// Madvertise container and hides AdMob's, and a failed load does the reverse.
		lock.onLoaded(true, madView);
		assertEquals(View.VISIBLE, mad.getVisibility());
		assertEquals(View.GONE, mob.getVisibility());
		lock.onLoaded(false, madView);
		assertEquals(View.GONE, mad.getVisibility());
		assertEquals(View.VISIBLE, mob.getVisibility());
	}

	@Test
	public void leavingFreesTheScannerAndReturningRebuildsIt() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		Activity lock = controller.get();
		touch(lock, R.id.ivFingerprintscanner, DOWN);
		idleFor(500);
		ImageView scannerView = lock.findViewById(R.id.ivFingerprintscanner);
		// The frame bitmap is kept so that it can be checked after stopping.
		Bitmap frame = ((BitmapDrawable) scannerView.getBackground()).getBitmap();

		// Stopping removes the frame background, recycles its bitmap and stops the sound.
		controller.pause().stop();
		assertNull(scannerView.getBackground());
		assertTrue(frame.isRecycled());
		assertEquals(0, sound());
		// 5 s is past when the scan would have ended, so the empty scanner shows that the stopped
		// scan posted no result.
		idleFor(5000);
		assertEquals("", scanner(lock));

		controller.restart().resume();
		// Runs the tasks queued by resuming before the views are read.
		idleFor(0);
		assertNotNull(scannerView.getBackground());
		assertEquals(text(R.string.fingerprintlockscreen_message_scan), status(lock));
		touch(lock, R.id.ivFingerprintscanner, DOWN);
		assertEquals(R.raw.malescanning, sound());
		// 4200 ms is the latest a denial may come after a touch, and the result then stays about
		// 2.5 s, so it shows here.
		idleFor(4200);
		assertTrue(scanner(lock).contains("drawable/access_denied"));
	}

}
