/*
 * Gives every audio screen one lifecycle skeleton: subclasses fill in the abstract hooks and the
 * base calls them in a fixed order. onCreate runs the framework setup and then the subclass's
 * no-argument setContentView, so a subclass that calls super.onCreate first finds its views
 * already in place. onPostCreate, which the framework calls after the whole onCreate has returned,
 * then pushes the default toolbar colours and runs the ad hook. The nested ActivityHelper only
 * answers whether the screen names any parent class.
 */
package com.obneren.aghanitorkia_2019;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the audio screens. onCreate sets the screen's layout through its setContentView()
 * hook; the action bar comes from the theme, so setToolbarTitle works right after super.onCreate.
 * Once the screen's onCreate has run, the screen gets its toolbar colours (-1, -1: none given, use
 * the theme) and its delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether the parent screen of an activity can be reached. */
	public static class ActivityHelper {

		/** True if the activity names a parent screen; the theme name does not change that. */
		public boolean isReachable(Activity activity, String themeName) {
			// The instanceof test makes any other Activity, and null, give false instead of
			// failing on the cast; an empty parent array also gives false.
			return activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** The class names of the parent screens, empty for none. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * The toolbar's colours: primaryColor is its background, titleTextColor its text; -1 means none
	 * given.
	 */
	protected abstract void onToolbarSwatchReady(int primaryColor, int titleTextColor);

	/** Sets the screen's layout; onCreate calls it right after super.onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		onDelayedAdLoad();
	}

	/** Called once the screen's views exist; screens load their ad here. */
	public void onDelayedAdLoad() {
	}

	/** The screen has inflated its menu into menu; true shows it. */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused) {
		// Subclasses inflate their own menu and then return this call's result, so the menu is
		// shown unless a subclass overrides this method.
		return true;
	}

	/** Shows the string resId as the title in the action bar. */
	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}
}
