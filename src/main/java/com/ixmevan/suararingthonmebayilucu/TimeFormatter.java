/*
 * Static m:ss formatting for player times that drops partial seconds, e.g. 125999 ms gives "2:05".
 */
package com.ixmevan.suararingthonmebayilucu;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, so 0 gives "0:00". */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input counts as 0, and minutes never roll over into hours, so 3725000 ms gives
        // "62:05"; Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
