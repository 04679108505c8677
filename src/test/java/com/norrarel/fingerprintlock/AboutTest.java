/*
 * Checks the About screen end to end, reaching it as a user would: the lock screen is launched,
 * its About menu item is picked, and the intent that pick records is handed to Host.start to build
 * the About activity. The test then reads the title, version and content views and walks the About
 * menu. The two market items must each start a view intent for their link, and the help and
 * imprint items must each show a one-button dialog that Close dismisses.
 */
package com.norrarel.fingerprintlock;

import static com.norrarel.fingerprintlock.Host.assertDialog;
import static com.norrarel.fingerprintlock.Host.assertViewIntent;
import static com.norrarel.fingerprintlock.Host.click;
import static com.norrarel.fingerprintlock.Host.dialog;
import static com.norrarel.fingerprintlock.Host.launch;
import static com.norrarel.fingerprintlock.Host.selectMenuItem;
import static com.norrarel.fingerprintlock.Host.start;
import static com.norrarel.fingerprintlock.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutShowsNameVersionAndTextAndItsMenuOpensLinksAndDialogs() throws Exception {
		Activity lock = launch().get();
		selectMenuItem(lock, R.id.fingerprintlockscreen_menu_about);
		// getNextStartedActivity only returns the intent the lock screen asked for; Robolectric
		// does not start it, so it is started here.
		Activity about = start(shadowOf(lock).getNextStartedActivity()).get();

		// Nonzero means the fullscreen bit is set among the window's flags.
		assertNotEquals(0, about.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(text(R.string.app_name), ((TextView) about.findViewById(R.id.tvTitle)).getText().toString());
		// The version line is the label, a colon and a space, then the version string.
		assertEquals(text(R.string.about_version) + ": " + text(R.string.app_version), ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
		assertEquals(text(R.string.about_content), ((TextView) about.findViewById(R.id.tvContent)).getText().toString());

		selectMenuItem(about, R.id.about_menu_moreapps);
		// assertViewIntent consumes the next recorded intent, so each menu pick must be checked
		// before the next one is made.
		assertViewIntent(about, R.string.app_marketdeveloperlink);
		selectMenuItem(about, R.id.about_menu_rateapp);
		assertViewIntent(about, R.string.app_marketlink);
		selectMenuItem(about, R.id.about_menu_help);
		// A null negative label asserts that the dialog has no second button.
		assertDialog(R.string.about_dialog_help_title, R.string.about_dialog_help_summary, "Close", null);
		// click also runs the looper's due tasks, so the dialog's state is settled before
		// isShowing is read.
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		selectMenuItem(about, R.id.about_menu_imprint);
		assertDialog(R.string.about_dialog_imprint_title, R.string.about_dialog_imprint_summary, "Close", null);
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
	}

}
