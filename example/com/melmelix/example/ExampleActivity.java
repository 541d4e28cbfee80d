/*
 * Shows one SADView in an activity. onCreate builds the view with an application id and attaches a
 * listener that only logs each callback. It then places the view in a LinearLayout and either
 * restores the saved ad or requests a new English one. onSaveInstanceState writes the view's state
 * into the outgoing Bundle so that a recreated activity can restore it.
 */
package com.melmelix.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.melmelix.lib.SADView;

public class ExampleActivity extends Activity {
	static final String TAG = "Example";

	SADView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adView = new SADView(this, "example-app");
		adView.setAdListener(new SADView.SADListener() {
			public void onReceiveAd() { Log.d(TAG, "onReceiveAd"); }
			public void onShowedAd() { Log.d(TAG, "onShowedAd"); }
			public void onError(SADView.ErrorCode code) { Log.d(TAG, "onError " + code); }
			public void onAdClicked() { Log.d(TAG, "onAdClicked"); }
			public void noAdFound() { Log.d(TAG, "noAdFound"); }
		});

		LinearLayout layout = new LinearLayout(this);
		layout.addView(adView);
		setContentView(layout);

		// A non-null Bundle means the activity is being recreated, so the view takes back its
		// saved ad instead of calling loadAd and sending a new request.
		if(savedInstanceState != null)
			adView.restoreInstanceState(savedInstanceState);
		else
			adView.loadAd(SADView.LANGUAGE_EN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		adView.saveInstanceState(outState);
	}
}
