/*
 * Robolectric tests for SADView, run against the AdServer stub, which is started once for the
 * class. Each test gets a fresh Activity and an empty request log. A proxy listener records every
 * callback in calls, so a test compares the whole sequence as one string. finishWork settles
 * background work before the assertions, and shownHtml reads back the decoded banner.
 */
package com.melmelix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SADViewTest {
	static final String WEATHER = "<a href=\"http://apps.example/weather\">Weather: the forecast for your town</a>";
	static final String NOTES = "<a href=\"http://apps.example/notes\">Notes: write it down</a>";

	static HttpServer server;

	Activity activity;
	List<String> calls = new ArrayList<String>();
	/**
	 * Each entry is the method name followed directly by its first argument, so
	 * onError(RECEIVEAD_ERROR) is recorded as onErrorRECEIVEAD_ERROR. A callback that arrives off
	 * the main looper gets a suffix, which makes the sequence assertions fail.
	 */
	SADView.SADListener listener = (SADView.SADListener)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {SADView.SADListener.class}, (proxy, method, args) -> {
				calls.add(method.getName() + (args == null ? "" : args[0]) + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
				return null;
			});

	@BeforeClass
	public static void startAdServer() throws Exception {
		server = AdServer.start(Integer.parseInt(System.getProperty("https.proxyPort")), "stubs/ads");
	}

	@AfterClass
	public static void stopAdServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		AdServer.requests.clear();
	}

	/** Lets the library's own threads finish, then runs what they posted to the main looper. */
	public static void finishWork() throws InterruptedException {
		// Only threads whose class is declared under com.melmelix.lib are matched, so a plain
		// Thread running a library Runnable is not joined. Each join waits at most ten seconds.
		for(Thread thread : Thread.getAllStackTraces().keySet())
			if(thread.getClass().getName().startsWith("com.melmelix.lib."))
				thread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String shownHtml(SADView view) {
		return new String(Base64.getMimeDecoder().decode(shadowOf(view).getLastLoadData().data));
	}

	/**
	 * Constructing the view for app-1 also sends its install report, and returning only after
	 * finishWork means the listener calls are already recorded.
	 */
	SADView loadAd(String language) throws Exception {
		SADView view = new SADView(activity, "app-1");
		view.setAdListener(listener);
		view.loadAd(language);
		finishWork();
		return view;
	}

	/**
	 * Two views send two install reports, but only app-1 is stored, because the stub answers the
	 * empty id with an error. A later setApplicationId with app-1 sends nothing, since app-1 is
	 * already recorded.
	 */
	@Test
	public void installIsReportedOnceAndSavedUnlessTheServerRefuses() throws Exception {
		new SADView(activity, "app-1");
		new SADView(activity, "");
		finishWork();
		assertEquals(2, AdServer.requests.size());
		assertTrue(activity.getSharedPreferences("installs", Context.MODE_PRIVATE).getBoolean("app-1", false));
		assertFalse(activity.getSharedPreferences("installs", Context.MODE_PRIVATE).contains(""));

		new SADView(activity).setApplicationId("app-1");
		finishWork();
		assertEquals(2, AdServer.requests.size());
	}

	/**
	 * The height is checked in pixels as dp times density: at density 1.0, en gives 120 and ru
	 * gives 80. The view stays GONE until onPageFinished, which makes it visible and fires
	 * onShowedAd.
	 */
	@Test
	public void loadAdShowsTheFirstBannerAtTheServersSize() throws Exception {
		SADView view = loadAd("en");
		assertTrue(AdServer.requests.contains("https://api.adnetwork.example/ad/get/?aid=app-1&pid=default&l=en&did=" + view.getDeviceId()));
		assertEquals("[onReceiveAd]", calls.toString());
		assertEquals(WEATHER, shownHtml(view));
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals((int)(120 * density), view.getLayoutParams().height);
		assertEquals(View.GONE, view.getVisibility());

		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("[onReceiveAd, onShowedAd]", calls.toString());

		assertEquals((int)(80 * density), loadAd("ru").getLayoutParams().height);
	}

	/**
	 * With the weather app installed, the notes banner is shown instead. With both apps installed,
	 * onReceiveAd is followed by noAdFound, and de produces only an error callback.
	 */
	@Test
	public void installedAppsAreDroppedAndErrorsReported() throws Exception {
		PackageInfo weather = new PackageInfo();
		weather.packageName = "com.example.weather";
		shadowOf(activity.getPackageManager()).installPackage(weather);
		assertEquals(NOTES, shownHtml(loadAd("en")));

		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		shadowOf(activity.getPackageManager()).installPackage(notes);
		calls.clear();
		loadAd("en");
		assertEquals("[onReceiveAd, noAdFound]", calls.toString());

		calls.clear();
		loadAd("de");
		assertEquals("[onErrorRECEIVEAD_ERROR]", calls.toString());
	}

	/**
	 * Returning true keeps the link out of the banner's WebView; the activity starts an
	 * ACTION_VIEW intent for it instead.
	 */
	@Test
	public void clickOpensTheLinkOutsideTheView() throws Exception {
		SADView view = loadAd("en");
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://apps.example/weather"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://apps.example/weather", intent.getDataString());
		assertEquals("[onReceiveAd, onAdClicked]", calls.toString());
	}

	/**
	 * A view without an ad saves nothing, and restoring that empty Bundle does not block loadAd. A
	 * saved ad comes back in a new view with the same HTML and height, and the request count stays
	 * the same.
	 */
	@Test
	public void savedStateShowsTheSameAdWithoutARequest() throws Exception {
		Bundle state = new Bundle();
		SADView view = new SADView(activity, "app-1");
		view.saveInstanceState(state);
		assertTrue(state.isEmpty());
		view.restoreInstanceState(state);
		view.loadAd("en");
		finishWork();

		view.saveInstanceState(state);
		int requests = AdServer.requests.size();
		SADView restored = new SADView(activity);
		restored.restoreInstanceState(state);
		assertEquals(WEATHER, shownHtml(restored));
		assertEquals((int)(120 * activity.getResources().getDisplayMetrics().density), restored.getLayoutParams().height);
		finishWork();
		assertEquals(requests, AdServer.requests.size());
	}
}
