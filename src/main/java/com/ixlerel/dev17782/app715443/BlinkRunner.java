/*
 * Repeats a runnable on the main thread. Each tick runs the runnable and then reposts itself half
 * a second later, until stop removes the pending tick. start and stop can be called from any
 * thread, because the handler is bound to the main looper.
 */
package com.ixlerel.dev17782.app715443;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at once and then every half second until stopped; the
 * screens use it to blink the time of a paused track.
 */
public class BlinkRunner {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            // The repost follows the run, so a call made at time 0 runs at 0, 500, 1000 ms and so
            // on.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkRunner(Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starts blinking; a second start does not run it twice as often. */
    public void start() {
        // Removing first keeps a single tick chain; without it, two starts would interleave two
        // chains and the runnable would run twice per interval.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
