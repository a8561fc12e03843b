/*
 * Repeats a given Runnable on the main looper every PERIOD_MILLIS until stopped; the running flag
 * keeps start from launching a second chain of posts.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start and stop. */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Rescheduling after each tick keeps the chain going, and stop ends it by removing
            // this pending post.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running timer does nothing, so the tick is never scheduled twice. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick runs on the next main-loop turn, not after a delay.
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
