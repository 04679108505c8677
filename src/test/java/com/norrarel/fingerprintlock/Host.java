/*
 * Test helpers that do what Android does around the app: starting the launcher activity, sending
 * touches, keys and menu picks, and moving the main looper's clock. They also read back the status
 * text, the scanner image, the vibrator, the playing sound, the latest dialog and started intents.
 * launch resets the player list and hooks Robolectric so every MediaPlayer the app creates is
 * recorded, which is what sound() scans. Tests must therefore launch before reading sound. Time
 * passes only through idleFor, which keeps the scan's millisecond timings exact.
 */
package com.norrarel.fingerprintlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app as its host does: the launcher's intent, touches, keys, menu items and the main
 * looper's clock; and reads what the user gets.
 */
final class Host {

	/**
	 * Players created since the last launch, in creation order; sound() reports the first of them
	 * that is started.
	 */
	private static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	// Starts the manifest's launcher entry as the launcher does.
	static ActivityController<? extends Activity> launch() throws Exception {
		// The host knows no sound until it is given the sounds' media info: one second each.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Cleared on every launch, so players from an earlier activity in the same test don't
		// count.
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	// Starts the activity that an intent names, as the system does.
	static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		// The intent must name its component explicitly, since the class is loaded from that name.
		Class<? extends Activity> named = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible in turn.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(named, intent).setup();
		// Runs the tasks posted during start-up, such as the Madvertise stub's callback, without
		// advancing the clock.
		idleFor(0);
		return controller;
	}

	static void idleFor(long millis) {
		// Runs every task due within the given time and advances the clock by it; 0 runs only what
		// is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// Runs the clock until the status turns to the given text, as it must between the given
	// times from now and not before.
	static void awaitStatus(Activity activity, int stringId, long earliest, long latest) {
		idleFor(earliest);
		assertNotEquals(text(stringId), status(activity));
		// Polls in 5 ms steps, so a match counts anywhere in (earliest, latest]. With 1950 and
		// 2100, a mismatch still seen at 2100 fails.
		for (long waited = earliest; !text(stringId).equals(status(activity)); waited += 5) {
			assertTrue("no \"" + text(stringId) + "\" by " + latest + " ms", waited < latest);
			idleFor(5);
		}
	}

	static void touch(Activity activity, int viewId, int action) {
		// One event at (1,1) with down and event times 0, dispatched as a finger's touch would be.
		activity.findViewById(viewId).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	static void tap(Activity activity, int viewId) {
		// A tap is a DOWN then an UP with no clock advance between them.
		touch(activity, viewId, MotionEvent.ACTION_DOWN);
		touch(activity, viewId, MotionEvent.ACTION_UP);
	}

	static void pressBack(Activity activity) {
		// Both down and up are sent, so back handling on either key event is reached.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	// Opens the options menu, inflated from its resource, and picks the item.
	static void selectMenuItem(Activity activity, int itemId) {
		// Fails when the item is not in the menu or picking it is not handled.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0));
	}

	static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
	}

	static String text(int stringId) {
		return RuntimeEnvironment.getApplication().getString(stringId);
	}

	// What the scanner shows above its frame: "" when empty, else the drawn bitmap's description.
	static String scanner(Activity activity) {
		BitmapDrawable image = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivFingerprintscanner)).getDrawable();
		// Robolectric's bitmap description names the resource the bitmap came from, which is why
		// tests match text such as "drawable/fingerprint1".
		return image == null || image.getBitmap() == null ? "" : shadowOf(image.getBitmap()).getDescription();
	}

	// The length of the vibration going on now, or 0.
	static long vibration(Activity activity) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Reading the length only while isVibrating makes an ended vibration count as 0.
		return shadowOf(vibrator).isVibrating() ? shadowOf(vibrator).getMilliseconds() : 0;
	}

	// The raw sound that is playing now, or 0.
	static int sound() {
		for (MediaPlayer player : players) {
			// With several players started at once, only the earliest created is reported.
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) return shadowOf(player).getSourceResId();
		}
		return 0;
	}

	static AlertDialog dialog() {
		// The latest dialog created in the test, shown or not; ShadowAlertDialog.reset() clears it
		// so this returns null.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void assertDialog(int titleId, int messageId, String positive, String negative) {
		AlertDialog dialog = dialog();
		assertTrue(dialog.isShowing());
		assertEquals(text(titleId), shadowOf(dialog).getTitle().toString());
		assertEquals(text(messageId), shadowOf(dialog).getMessage().toString());
		assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// A null negative label requires the second button to be GONE.
		assertEquals(negative == null ? View.GONE : View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		if (negative != null) assertEquals(negative, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		// Runs any tasks the click posted before the caller checks the result.
		idleFor(0);
	}

	static void assertViewIntent(Activity activity, int linkId) {
		// Each call takes the next recorded intent, so each check consumes one.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(text(linkId), started.getDataString());
	}

	// Runs what ends in System.exit(0), which is stopped there so that the test JVM goes on.
	@SuppressWarnings("removal")
	static void assertQuits(Runnable action) {
		// Allows every permission but exit, which it turns into an exception that carries the
		// status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			// Reached only when the action returned without trying to exit.
			fail("the app did not quit");
		} catch (SecurityException quit) {
			// Any exit status other than 0 fails the test.
			assertEquals("exit 0", quit.getMessage());
		} finally {
			// Removed in finally, whether or not the exit came, so later tests run without it.
			System.setSecurityManager(null);
		}
	}

}
