/*
 * Answers connectivity questions from a static application Context set elsewhere in the package.
 * Both checks read the active network through ConnectivityManager, and both answer false until
 * that Context is set.
 */
package com.obneren.aghanitorkia_2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public class NetworkState {
	/**
	 * The application Context, set by AudioCacheService.onCreate, since isOnline() takes none.
	 * AudioCacheMap finds its cache directory through it too.
	 */
	static Context appContext;

	/** True when the active network is connected; false without one or before a Context is set. */
	public static boolean isOnline() {
		if (appContext == null) return false;
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** True when a queued download may start: online on a network that is not metered. */
	public static boolean isDownloadAllowed() {
		// A false here also covers a null appContext, so the line below can use it without a
		// check.
		if (!isOnline()) return false;
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The system decides whether the active network is metered.
		return !cm.isActiveNetworkMetered();
	}
}
