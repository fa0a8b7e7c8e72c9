/*
 * Repeats one action on the main looper every half second: start posts the first tick, each tick
 * runs the action and reposts itself while running is set, and stop clears the flag and drops the
 * pending tick.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread at a fixed interval from start() until stop(). The screens
 * use it to toggle the visibility of the elapsed-time label while playback is paused.
 */
public class BlinkTimer {
    private static final long BLINK_INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked at every tick, so a tick that still runs after stop does nothing and is not
            // posted again.
            if (running) {
                action.run();
                handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /**
     * A timer already running keeps its rhythm; a second start does not add another tick.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, BLINK_INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
