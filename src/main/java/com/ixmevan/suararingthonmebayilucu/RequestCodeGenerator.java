/*
 * A process-wide counter whose atomic increment gives distinct codes across threads, starting at 1
 * each time the process starts.
 */
package com.ixmevan.suararingthonmebayilucu;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh request code for each PendingIntent, so no two share one. */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
