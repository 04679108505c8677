/*
 * Shows a full-screen about page whose title, version line and body text all come from string
 * resources, then offers a menu that opens store links or shows help and imprint dialogs. onCreate
 * sets the window flags and inflates the layout, and onResume looks up the text views and fills
 * them, so the text is re-applied each time the screen returns to the foreground. Every string
 * lookup passes an extra "name" argument, which only matters if a resource contains a format
 * specifier.
 */
package com.norrarel.fingerprintlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class About extends Activity {

	/**
	 * Log tag for the lifecycle messages written in onResume and onStop.
	 */
	private static final String APP_TAG = "com.norrarel.nakedscanner";
	private TextView tvTitle, tvVersion, tvContent;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private float displayScale;
	private int displayWidth, displayHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The no-title feature must be requested before setContentView adds content, or Android
		// throws, so this stays ahead of the layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

	}

	@Override
	public void onResume() {

		super.onResume();
		Log.i(APP_TAG, "onResume about");
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels; 
		// Scale relative to a 640-pixel-wide reference, e.g. a 1280-pixel-wide display gives 2.0
		// and a 480-pixel one gives 0.75.
		displayScale = (float) displayWidth / 640;

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvContent = (TextView) findViewById(R.id.tvContent);

		tvTitle.setText(getResources().getString(R.string.app_name, "name"));
		// The version line joins two resources as "label: version".
		tvVersion.setText(getResources()
				.getString(R.string.about_version, "name") + ": "
				+ getResources().getString(R.string.app_version, "name"));
		tvContent.setText(getResources().getString(R.string.about_content,
				"name"));

	}

	@Override
	public void onStop() {

		super.onStop();
		Log.i(APP_TAG, "onStop about");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.about, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final Intent in;

		// Both store entries hand a URI from resources to whichever app handles ACTION_VIEW, and
		// startActivity throws ActivityNotFoundException if no app can handle it.
		switch (item.getItemId()) {

		case R.id.about_menu_moreapps:
			in = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(
							R.string.app_marketdeveloperlink, "name")));
			startActivity(in);
			break;

		case R.id.about_menu_rateapp:
			in = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.app_marketlink,
							"name")));
			startActivity(in);
			break;

		case R.id.about_menu_help:
			AlertDialog.Builder dlgHelp = new AlertDialog.Builder(About.this);
			dlgHelp.setTitle(getResources().getString(
					R.string.about_dialog_help_title, "name"));
			dlgHelp.setMessage(getResources().getString(
					R.string.about_dialog_help_summary, "name"));
			// The single Close button only dismisses the dialog, and the imprint dialog below
			// works the same way.
			dlgHelp.setPositiveButton(getResources().getString(
					R.string.dialog_button_close, "name"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog dialogHelp = dlgHelp.create();
			dialogHelp.show();
			break;

		case R.id.about_menu_imprint:
			AlertDialog.Builder dlgImpressum = new AlertDialog.Builder(
					About.this);
			dlgImpressum.setTitle(getResources().getString(
					R.string.about_dialog_imprint_title, "name"));
			dlgImpressum.setMessage(getResources().getString(
					R.string.about_dialog_imprint_summary, "name"));
			dlgImpressum.setPositiveButton(getResources().getString(
					R.string.dialog_button_close, "name"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog dialogImpressum = dlgImpressum.create();
			dialogImpressum.show();
			break;

		}

		// Reached for every item id, including ids no case matches, so each selection is reported
		// as handled.
		return true;

	}

}
