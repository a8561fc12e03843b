/*
 * Static helpers that turn theme attributes into resource ids, colours or whole themes. Each
 * passes a fresh TypedValue to Theme.resolveAttribute with resolveRefs true, so references are
 * followed to the final value. When nothing is found, the result falls back to 0, the caller's
 * colour or the application theme.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads values from themes. */
public class ThemeUtils {

	/** The resource id a theme attribute refers to, or 0 when the theme does not set it. */
	public static int getThemeResId(Context context, int attr) {
		return getAttributeResourceId(context.getTheme(), attr);
	}

	public static int getAttributeResourceId(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		// resolveAttribute returns false when the theme lacks the attribute; resourceId is also 0
		// when the attribute resolves to a literal value rather than a resource.
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		// Views inflated through the wrapper take themeResId's attributes on top of the base
		// context's theme.
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	public static int getSecondaryTextColor(Context context, int fallbackColor) {
		TypedValue value = new TypedValue();
		// The attribute is resolved twice: this first lookup only checks that the theme sets it,
		// so fallbackColor is returned when it does not.
		return context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)
				? getAttrColor(context, android.R.attr.textColorSecondary) : fallbackColor;
	}

	/** The colour of a theme attribute, a plain colour or a colour resource (its default state). */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// A resource id means a colour or colour-state-list resource, whose state-less default
		// colour is returned; otherwise data holds the colour directly, and an unresolved
		// attribute leaves it 0.
		if (value.resourceId != 0) {
			return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
		}
		return value.data;
	}

	/** The theme of the named activity, from its manifest entry or else the application's. */
	public static Resources.Theme getActivityTheme(Context context, String className) {
		Resources.Theme theme = context.getResources().newTheme();
		int themeResId;
		try {
			// getThemeResource gives the activity's own theme, or the application's when the
			// activity declares none.
			themeResId = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			// Reached when className is not an activity declared in this package.
			themeResId = context.getApplicationInfo().theme;
		}
		theme.applyStyle(themeResId, true);
		return theme;
	}
}
