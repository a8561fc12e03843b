/*
 * Looks up the application's label resource and its text. The screens use it as a fallback when
 * they have no track text to share.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.content.Context;

/** The app's label, which the screens share as their fallback "listening to" text. */
final class AppNames {
    private AppNames() {
    }

    /** The string resource id of the application's label. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the given label resource. */
    static String getTitle(Context context, int resId) {
        return context.getString(resId);
    }
}
