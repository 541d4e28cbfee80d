/*
 * A WebView that fetches ad banners for one app id and shows the first one as HTML. loadAd builds
 * a request URL and loads JSON on a worker thread, then posts every listener callback and the
 * parsing step through a Handler to the thread that created the view. prepareAdPlaceData fills
 * bannerList and adPlaceSize from the reply and drops apps already on the device, and showAd loads
 * the first banner, turning the view visible once the page finishes. Setting the app id also
 * starts an install report through SADInstallManager, and the banner list can be kept across
 * recreation with saveInstanceState and restoreInstanceState.
 */
package com.melmelix.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.iharder.Base64;
import com.melmelix.lib.utils.UrlLoader;
import com.melmelix.lib.utils.Utils;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SADView extends WebView {

	public static final String 	LANGUAGE_RU 		= "ru";
	public static final String 	LANGUAGE_EN 		= "en";

	public static final String 	PLACE_ID_DEFAULT 	= "default";

	public static final int  	BANNERSIZE_80 		= 80;
	public static final int  	BANNERSIZE_120 		= 120;

	/**
	 * Placeholders are filled in order: app id, place id, language, hashed device id; URL_INSTALL
	 * takes app id then device id.
	 */
	protected static final String URL_GET_AD = "https://api.adnetwork.example/ad/get/?aid=%s&pid=%s&l=%s&did=%s";
	protected static final String URL_INSTALL = "https://api.adnetwork.example/ad/install/?aid=%s&did=%s";

	protected static final String TAG = "StartAD";

	protected static final String FIELD_ADPLACESIZE = "adPlaceSize";
	protected static final String FIELD_BANNERLIST 	= "bannerList";

	public static enum ErrorCode {
		INTERNAL_ERROR, RECEIVEAD_ERROR, SHOWAD_ERROR
	}

	public interface SADListener {
		public void onReceiveAd();
		public void onShowedAd();
		public void onError(ErrorCode code);
		public void onAdClicked();
		public void noAdFound();
	}

	protected Handler 			handler;
	protected String  			applicationId;
	/**
	 * Index into bannerList of the banner on screen; -1 until showAd first loads one, and showAd
	 * always sets it to 0.
	 */
	protected int 				showedAdIndex = -1;
	protected String 	 		showedLanguage;
	protected ArrayList<SADBannerData> bannerList = new ArrayList<SADBannerData>();
	/**
	 * Banner height in dp, reset to 80 by clearAdPlaceData and replaced from the server's
	 * banner_size.
	 */
	protected int 				adPlaceSize = BANNERSIZE_80;//default

	protected SADListener 		listener;
	protected SADInstallManager installManager;
	protected String 			deviceId;

	public SADView(Context context, String applicationId) {
		this(context);

		this.setApplicationId(applicationId);
	}

	public SADView(Context context) {
		super(context);

		// A Handler binds to the Looper of the constructing thread, so the view must be built on a
		// thread with a Looper, normally the UI thread, for callbacks posted from loadAd to arrive
		// there.
		handler = new Handler();

		// Stays hidden until onPageFinished below, so nothing shows while no banner has loaded.
		setVisibility(View.GONE);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		setFocusable(false);
		setFocusableInTouchMode(false);

		// Initial height is the raw value 80 used as pixels; these params are also what
		// updateHeight later edits with the dp-converted size.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , adPlaceSize));

		// This client replaces the plain one set above, adding click handling and the visibility
		// switch.
		this.setWebViewClient(new WebViewClient() {
			// Any link the banner navigates to opens in an external app through openUrl and counts
			// as a click; returning true keeps the WebView itself from loading the URL, and if
			// starting the activity throws, the click callback is skipped.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				try{
					openUrl(url);

					if(listener != null)
						listener.onAdClicked();
				}catch(Exception ex){
					ex.printStackTrace();
				}

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				setVisibility(View.VISIBLE);

				if(listener != null)
					listener.onShowedAd();
			}
		});
	}

	public void setApplicationId(String applicationId){
		this.applicationId = applicationId;

		// Each call starts an install check; SADInstallManager returns at once when this id was
		// already reported.
		getInstallManager().checkInstall(this.applicationId, getDeviceId());
	}

	public void setAdListener(SADListener listener){
		this.listener = listener;
	}

	public void loadAd(String language){
		loadAd(PLACE_ID_DEFAULT, language);
	}

	public void loadAd(final String placeId, final String language){
		showedLanguage = language;

		new Thread(){
			public void run( ){
				try{
					UrlLoader loader = new UrlLoader();
					// getDeviceId runs here on the worker thread, so the first hash is computed
					// off the creating thread.
					String url = String.format(URL_GET_AD, applicationId, placeId, language, getDeviceId());

					JSONObject jsonObj = loader.loadUrlJSONObjectData(url);

					// A null reply and a reply carrying an error field both end as
					// RECEIVEAD_ERROR, with the current banners left unchanged.
					if(jsonObj == null){
						if(listener != null)
							handler.post(new Runnable() {
								public void run() {
									listener.onError(ErrorCode.RECEIVEAD_ERROR);
								}
							});

						return;
					}

					if(!jsonObj.isNull("error")){
						Log.d(TAG, "Error: " + jsonObj.toString());

						if(listener != null)
							handler.post(new Runnable() {
								public void run() {
									listener.onError(ErrorCode.RECEIVEAD_ERROR);
								}
							});

						return;
					}

					// onReceiveAd is posted before the data is parsed, so it can be followed by
					// noAdFound when the list filters down to empty, or by INTERNAL_ERROR when the
					// data object is missing and getJSONObject throws.
					if(listener != null)
						handler.post(new Runnable() {
							public void run() {
								listener.onReceiveAd();
							}
						});

					final JSONObject data = jsonObj.getJSONObject("data");

					// Parsing and showing are posted to the handler thread because they change
					// bannerList and the WebView, which the other methods use from that thread.
					handler.post(new Runnable() {
						public void run() {
							prepareAdPlaceData(data);
							showAd();
						}
					});
				}catch(Exception ex){
					// Any exception from the request or from reading the reply is reported as
					// INTERNAL_ERROR.
					Log.d(TAG, String.valueOf(ex.getMessage()));
					ex.printStackTrace();

					if(listener != null)
						handler.post(new Runnable() {
							public void run() {
								listener.onError(ErrorCode.INTERNAL_ERROR);
							}
						});
				}

			}
		}.start();
	}

	protected void openUrl(String url){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		getContext().startActivity(i);
	}

	protected void clearAdPlaceData(){
		bannerList.clear();
		adPlaceSize = BANNERSIZE_80;
	}

	protected void prepareAdPlaceData(JSONObject data){
		clearAdPlaceData();

		// A missing or zero banner_size gives 80, and so does a non-numeric value because optInt
		// then returns 0; banner_size 120 gives 120.
		adPlaceSize = data.optInt("banner_size") == 0 ? SADView.BANNERSIZE_80 : data.optInt("banner_size");

		JSONArray adList = data.optJSONArray("ad");

		// With no ad array the list stays empty and showAd reports noAdFound.
		if(adList == null || adList.length() == 0){
			return;
		}

		for(int i=0; i<adList.length(); i++){
			SADBannerData banner = new SADBannerData();
			JSONObject obj = adList.optJSONObject(i);

			// Entries that are not JSON objects are skipped; missing fields become empty strings
			// through optString.
			if(obj == null) continue;

			banner.appPackage 	= obj.optString("package");
			banner.html 		= obj.optString("html");
			banner.appId 		= obj.optString("app_id");

			this.bannerList.add(banner);
		}

		//filter apps
		if (getContext() instanceof Activity) {
			bannerList = Utils.removeInstalledApps((Activity)getContext(), bannerList);
		}

	}

	protected void updateHeight(){
		// Converts adPlaceSize from dp to pixels, e.g. 80 dp at density 2.0 gives 160 px;
		// setLayoutParams is called again so the new height takes effect.
		getLayoutParams().height = Utils.convertDpToPixel(adPlaceSize, getContext());
		this.setLayoutParams(getLayoutParams());
	}

	protected void showAd(){
		// An empty list keeps the view hidden and reports noAdFound instead of loading anything.
		if(bannerList.size() == 0){
			if(listener != null)
				listener.noAdFound();

			return;
		}

		updateHeight();

		try{
			showedAdIndex = 0;

			// The HTML is Base64-encoded and loaded with the base64 encoding so characters such as
			// # or % in the markup are not read as URL syntax by loadData.
			String base64 = Base64.encodeBytes(bannerList.get(showedAdIndex).html.getBytes("UTF-8"), Base64.ENCODE);

			loadData(base64, "text/html; charset=utf-8", "base64");
		}catch(Exception ex){
			// A failure, such as a restored banner whose html is null, hides the view and reports
			// SHOWAD_ERROR.
			ex.printStackTrace();

			setVisibility(View.GONE);

			if(listener != null)
				listener.onError(ErrorCode.SHOWAD_ERROR);
		}
	}

	protected SADInstallManager getInstallManager(){
		// Created lazily and reused, so all install checks from this view share one preferences
		// handle.
		if(installManager == null)
			installManager = new SADInstallManager(getContext());

		return installManager;
	}

	public void saveInstanceState(Bundle state){
		// Nothing is saved when there is no banner, so restoreInstanceState then finds no key and
		// leaves the view as it is.
		if(state == null || bannerList == null || bannerList.size() == 0)
			return;

		state.putSerializable(FIELD_BANNERLIST, bannerList);
		state.putInt(FIELD_ADPLACESIZE, adPlaceSize);

		Log.d(TAG, "State saved.");
	}

	public void restoreInstanceState(Bundle state){
		if(state == null || !state.containsKey(FIELD_BANNERLIST)) return;

		try{
			// Restoring skips the network and redisplays straight from the saved list; any
			// exception here is only logged.
			bannerList = (ArrayList<SADBannerData>)state.getSerializable(FIELD_BANNERLIST);
			// The default 80 covers a bundle holding the list but no size.
			adPlaceSize = state.getInt(FIELD_ADPLACESIZE, SADView.BANNERSIZE_80);

			showAd();

			Log.d(TAG, "State restored.");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	protected String getDeviceId(){
		// Computed once per view and cached; the value is the MD5 of the serial number, an
		// underscore and the Android ID.
		if(deviceId == null){
			StringBuilder builder = new StringBuilder();

			try{
				Class systemProperties = Class.forName("android.os.SystemProperties");
				Method get = systemProperties.getMethod("get", String.class);
				// SystemProperties is read by reflection; since get is static, the first invoke
				// argument is ignored. If reflection fails the literal serialno is used instead.
				builder.append(get.invoke(systemProperties, "ro.serialno"));//device serial number
			}catch(Exception ex){
				builder.append("serialno");
			}

			builder.append("_");

			try{
				ContentResolver cr = this.getContext().getContentResolver();
				String android_id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

				// A null Android ID is appended as the text null; an exception substitutes the
				// literal androidid.
				builder.append(android_id);//device android id
			}catch(Exception ex){
				builder.append("androidid");
			}

			deviceId = md5(builder.toString());
		}

		return deviceId;
	}

	protected String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
			.getInstance("MD5");
			// Bytes come from the platform default charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0 to 255; padding makes each byte
				// two hex digits, e.g. 0x0A gives a then 0a, so the result is always 32
				// characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// If MD5 is unavailable the input is returned unhashed.
		return s;
	}

}
