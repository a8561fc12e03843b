/*
 * Holds the two ad entry points that the screens call. Both methods have empty bodies, so they
 * show nothing and change nothing.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not reach: it shows no ad and leaves the ad
 * layout empty.
 */
public class AdManager {

	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	public static void resumeAds() {
	}
}
