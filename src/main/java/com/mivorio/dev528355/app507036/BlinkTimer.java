/*
 * Runs a task every 500 ms on the main looper from start() until stop(); the first run comes 500
 * ms after start(), not at once. The tick reposts itself only while running is true, and stop()
 * both clears the flag and removes the pending tick, so no run follows stop().
 */
package com.mivorio.dev528355.app507036;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(); the screens use it
 * to blink the time of a paused track.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running keeps the one schedule.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the posted tick is needed as well as clearing the flag: a start() before a
        // leftover tick fired would otherwise leave two tick chains running side by side.
        handler.removeCallbacks(tick);
    }
}
