/*
 * Runs ExampleActivity under Robolectric against the local AdServer stub for two rounds. Each
 * round waits for the library's threads, fakes the WebView finishing its page so the ad can be
 * shown, and prints the banner's HTML. After the first round the activity is recreated, so the
 * second round shows the ad restored from the saved state.
 */
package com.melmelix.example;

import static com.melmelix.lib.SADViewTest.finishWork;
import static com.melmelix.lib.SADViewTest.shownHtml;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.AdServer;

/** The host's part: starts ExampleActivity, plays the WebView's page load, recreates it once. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// The port comes from https.proxyPort, the same property through which the library's HTTPS
		// requests reach the stub.
		AdServer.start(Integer.parseInt(System.getProperty("https.proxyPort")), "stubs/ads");
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();

		for(int i = 0; i < 2; i++){
			finishWork();
			ExampleActivity activity = controller.get();
			shadowOf(activity.adView).getWebViewClient().onPageFinished(activity.adView, "about:blank");
			System.out.println("Shown banner: " + shownHtml(activity.adView));
			if(i == 0)
				controller.recreate();
		}
	}
}
