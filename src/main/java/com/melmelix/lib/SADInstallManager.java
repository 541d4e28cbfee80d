/*
 * Reports the host app's install once per publisher app id and remembers success in private shared
 * preferences. checkInstall reads the stored flag, and only when it is missing starts a background
 * thread that fetches the install URL built from the id and device id. A reply without an error
 * field leads to saveInstall writing the flag, so later calls return early. A null reply, an error
 * field or an exception leaves the flag unset, so the report is retried on the next call.
 */
package com.melmelix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melmelix.lib.utils.UrlLoader;

import org.json.JSONObject;

public class SADInstallManager {
	/**
	 * Preferences file name; each key in it is a publisher app id mapped to true once its install
	 * was reported.
	 */
	protected String SHARED_PREF_NAME_INSTALLS = "installs";
	protected SharedPreferences sharedPrefs;

	public SADInstallManager(Context context){
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME_INSTALLS, Context.MODE_PRIVATE);
	}

	protected void saveInstall(String publisherAppId){
		if(sharedPrefs == null) return;

		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(publisherAppId, true);
		// commit writes synchronously; when reached from checkInstall it runs on the worker
		// thread.
		editor.commit();

		Log.d(SADView.TAG, "Install status saved");
	}

	protected Boolean isInstalled(String publisherAppId){
		if(sharedPrefs == null) return false;

		return sharedPrefs.getBoolean(publisherAppId, false);
	}

	protected void checkInstall(final String publisherAppId, final String deviceId){
		if(isInstalled(publisherAppId)){
			Log.d(SADView.TAG, "already installed");
			return;
		}

		new Thread(){
			public void run( ){
				try{
					UrlLoader loader = new UrlLoader();
					String url = String.format(SADView.URL_INSTALL, publisherAppId, deviceId);

					JSONObject jsonObj = loader.loadUrlJSONObjectData(url);

					if(jsonObj == null) return;

					if(!jsonObj.isNull("error")){
						Log.d(SADView.TAG, "Error: " + jsonObj.toString());
						return;
					}

					saveInstall(publisherAppId);
				}catch(Exception ex){
					ex.printStackTrace();
					Log.d(SADView.TAG, String.valueOf(ex.getMessage()));
				}
			}
		}.start();
	}
}
