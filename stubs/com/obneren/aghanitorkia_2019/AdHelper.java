package com.obneren.aghanitorkia_2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. The screens ask it to show an ad in their ad layout and to refresh
 * the ad when they restart; no ad service is part of this build, so it shows no ad.
 */
public class AdHelper {

	/** Would show an ad in layout; shows none. */
	public static void show(Activity activity, LinearLayout layout) {
	}

	/** Would load a fresh ad; does nothing. */
	public static void refresh() {
	}
}
