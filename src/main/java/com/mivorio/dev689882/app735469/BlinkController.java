/*
 * Runs a caller's tick on the main thread every 500 ms until stopped; the runnable posts itself
 * again after each tick, so one posted copy keeps the cycle going.
 */
package com.mivorio.dev689882.app735469;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, between start and stop.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public BlinkController(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Clearing first keeps repeated starts from running two chains at once.
        stop();
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
