/*
 * Reads colours for the UI from themes. resolveThemeId turns a theme attribute into the resource
 * id of the theme it points to, getTheme wraps a Context in that theme, and getColor or
 * getContrastColor then reads a colour attribute from the wrapped Context, so callers resolve,
 * wrap, then read. getIndicatorColor needs no theme and only reworks a colour it is given.
 */
package com.obneren.aghanitorkia_2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app theme and from the theme an attribute names (toolbar_theme).
 */
public class ThemeAttrs {

	/** The resource id the theme attribute attr refers to; 0 when the theme leaves it unset. */
	public static int resolveThemeId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a reference chain is followed to its final resource before
		// resourceId is read.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A Context styled with the theme themeResId. */
	public static Context getTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, the one that stands out on the theme's background. */
	public static int getContrastColor(Context theme) {
		return getColor(theme, android.R.attr.textColorPrimary);
	}

	/** The colour of an inactive indicator beside color: color at half its opacity. */
	public static int getIndicatorColor(Context theme, int color) {
		// Integer halving rounds down: alpha 255 becomes 127, and a fully transparent colour stays
		// at 0.
		return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
	}

	/** The colour the theme attribute attr gives; 0 when unset. */
	public static int getColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, 0);
		// The colour is read before recycling because the TypedArray must not be used once it is
		// recycled.
		array.recycle();
		return color;
	}
}
