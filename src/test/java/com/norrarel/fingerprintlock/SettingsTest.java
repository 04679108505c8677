/*
 * Checks that the three general settings reach the lock screen. The test opens Settings from the
 * lock screen's menu and moves both activities through the lifecycle in the order Android uses
 * when one screen covers another. It clears vibrate and sound, ticks the back button, and returns.
 * A full scan must then bring no vibration or sound, and back must bring no quit dialog. The lock
 * screen reads the settings on resume, so its restart and resume must come after the checkbox
 * clicks.
 */
package com.norrarel.fingerprintlock;

import static com.norrarel.fingerprintlock.Host.awaitStatus;
import static com.norrarel.fingerprintlock.Host.dialog;
import static com.norrarel.fingerprintlock.Host.launch;
import static com.norrarel.fingerprintlock.Host.pressBack;
import static com.norrarel.fingerprintlock.Host.selectMenuItem;
import static com.norrarel.fingerprintlock.Host.sound;
import static com.norrarel.fingerprintlock.Host.start;
import static com.norrarel.fingerprintlock.Host.text;
import static com.norrarel.fingerprintlock.Host.touch;
import static com.norrarel.fingerprintlock.Host.vibration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void clearingVibrateAndSoundAndTickingBackTakeEffectOnTheLockScreen() throws Exception {
		ActivityController<? extends Activity> lockScreen = launch();
		Activity lock = lockScreen.get();
		selectMenuItem(lock, R.id.fingerprintlockscreen_menu_settings);
		// The lock screen pauses before Settings starts and stops after it, as in a real switch.
		lockScreen.pause();
		// The intent recorded by the menu pick is started here, since Robolectric does not start
		// it.
		ActivityController<? extends Activity> settingsScreen = start(shadowOf(lock).getNextStartedActivity());
		lockScreen.stop();

		PreferenceActivity settings = (PreferenceActivity) settingsScreen.get();
		// Vibrate and sound start ticked and back unticked; clickCheckbox checks each starting
		// state and then its flip.
		clickCheckbox(settings, "settings_general_vibrate", R.string.settings_general_vibrate_title, R.string.settings_general_vibrate_summary, true);
		clickCheckbox(settings, "settings_general_sound", R.string.settings_general_sound_title, R.string.settings_general_sound_summary, true);
		clickCheckbox(settings, "settings_general_backbutton", R.string.settings_general_backbutton_title, R.string.settings_general_backbutton_summary, false);
		settingsScreen.pause();
		// Returning follows the same order in reverse: Settings pauses, the lock screen resumes,
		// then Settings is stopped and destroyed.
		lockScreen.restart().resume();
		settingsScreen.stop().destroy();

		touch(lock, R.id.ivFingerprintscanner, MotionEvent.ACTION_DOWN);
		// Nothing is felt or heard, either at the touch or at the result.
		assertEquals(0, vibration(lock));
		assertEquals(0, sound());
		awaitStatus(lock, R.string.fingerprintlockscreen_message_denied, 3900, 4200);
		assertEquals(0, vibration(lock));
		assertEquals(0, sound());
		// Clears the help dialog from this test's first launch, so a null dialog() proves that
		// back showed none.
		ShadowAlertDialog.reset();
		pressBack(lock);
		assertNull(dialog());
		// With the back setting ticked, back is ignored: no dialog shows and the activity keeps
		// running.
		assertFalse(lock.isFinishing());
	}

	// Clicks the checkbox's row in the list, as a finger does, after checking what the row says.
	private static void clickCheckbox(PreferenceActivity settings, String key, int titleId, int summaryId, boolean checked) {
		CheckBoxPreference checkbox = (CheckBoxPreference) settings.findPreference(key);
		assertEquals(text(titleId), checkbox.getTitle().toString());
		assertEquals(text(summaryId), checkbox.getSummary().toString());
		assertEquals(checked, checkbox.isChecked());
		ListView list = settings.getListView();
		for (int position = 0; position < list.getCount(); position++) {
			// The row is found by identity in the list, and performItemClick goes through the
			// preference screen's item-click handling as a tap does, which flips and stores the
			// value.
			if (list.getItemAtPosition(position) == checkbox) list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		}
		// A click must flip the stored state.
		assertEquals(!checked, checkbox.isChecked());
	}

}
