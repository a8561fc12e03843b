/*
 * Starts another screen of this app by its class name, through an explicit intent built from the
 * calling activity.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher {

	/** Starts the screen of the given fully qualified class name. */
	public static void launch(Activity activity, String className) {
		activity.startActivity(new Intent().setClassName(activity, className));
	}
}
