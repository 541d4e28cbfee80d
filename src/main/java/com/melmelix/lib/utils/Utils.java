/*
 * Static Android helpers used by the ad view: a network presence check, a dp-to-pixel conversion,
 * and a filter that drops banners whose package is already installed. Each method keeps no state
 * and reads only the context it is given.
 */
package com.melmelix.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.melmelix.lib.SADBannerData;

import java.util.ArrayList;
import java.util.List;

public class Utils {

	public static boolean isNetworkAvailable(Context ctx){
		ConnectivityManager cm = (ConnectivityManager)ctx.getApplicationContext()
		.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// Returns true whenever an active network entry exists; its connected state is not
		// examined.
		if(netInfo != null)
			return true;
		else
			return false;
	}

	public static int convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);

		// The cast truncates toward zero, e.g. 120 dp at density 1.33 is 159.6 and becomes 159.
		return (int)px;
	}

	public static ArrayList<SADBannerData> removeInstalledApps(Activity context, ArrayList<SADBannerData> adList) {
		// A null or empty list is returned as the same object, not a copy.
		if (adList == null || adList.size() == 0)
			return adList;

		PackageManager pm = context.getPackageManager();
		// Flags 0 lists installed packages without extra metadata; the list is fetched once and
		// scanned for every banner.
		List<ApplicationInfo> allApplication = pm.getInstalledApplications(0);
		ArrayList<SADBannerData> preparedAdList = new ArrayList<SADBannerData>();

		for (int i = 0; i < adList.size(); i++) {
			Boolean appInstalled = false;

			for (int iApp = 0; iApp < allApplication.size(); iApp++) {
				// Exact package-name match; a banner with an empty package never matches and so is
				// kept, and kept banners stay in their original order.
				if (allApplication.get(iApp).packageName.equals(adList.get(i).appPackage)) {
					appInstalled = true;
					break;
				}
			}

			if (!appInstalled) {
				preparedAdList.add(adList.get(i));
			}
		}

		return preparedAdList;
	}
}
