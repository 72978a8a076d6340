package com.garlevel.qatami;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop(), e.g. to blink the
 * current time while playback is paused.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(final Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start() restarts the period instead of adding a second loop. */
    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
