// Stand-in for the Madvertise SDK's MadvertiseView, written for this build: the real SDK is not
// served by any registry here, and there is no ad server to ask. The view shows nothing; once a
// listener is set it is told that the load failed.
package de.madvertise.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MadvertiseView extends View {

	public interface MadvertiseViewCallbackListener {
		void onLoaded(boolean succeed, MadvertiseView madView);

		void onError(Exception exception);

		void onIllegalHttpStatusCode(int statusCode, String url);
	}

	public MadvertiseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMadvertiseViewCallbackListener(final MadvertiseViewCallbackListener listener) {
		post(new Runnable() {
			public void run() {
				// The outcome is fixed to false here, unlike the Madvertise SDK, where the flag
				// tells whether an ad loaded.
				listener.onLoaded(false, MadvertiseView.this);
			}
		});
	}
}
