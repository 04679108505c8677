// Stand-in for the AdMob SDK's AdView, written for this build: the real SDK is not served by any
// registry here, and there is no ad server to ask. The view shows nothing; loadAd logs the request
// and fetches nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "loadAd: no ad server, nothing fetched");
	}
}
