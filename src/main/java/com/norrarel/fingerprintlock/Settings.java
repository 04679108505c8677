/*
 * Builds the settings screen from a preference resource; PreferenceActivity stores each checkbox
 * change itself, so no saving code is needed.
 */
package com.norrarel.fingerprintlock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen with the general checkboxes for vibration, sound and the back button. They are
 * saved in the default shared preferences, where the lock screen reads them on resume.
 */
public class Settings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// super.onCreate must run first so the activity's preference manager exists before the
		// resource is added.
		super.onCreate(savedInstanceState);
		// R has no xml type, so the preference screen is kept with the layouts.
		addPreferencesFromResource(R.layout.settings);

	}

}
