/*
 * Reads the application's label resource id from its ApplicationInfo and turns that id back into
 * the display name through getString.
 */
package com.obneren.aghanitorkia_2019;

import android.content.Context;

/**
 * The app's id and name.
 */
public class AppInfo {

	/** The app's id: the resource id of its name. */
	public static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name for the id getAppId gave. */
	public static String getAppName(Context context, int appId) {
		return context.getString(appId);
	}
}
