package com.EvteVex;

import android.os.Handler;

/**
 * Runs a task on the UI thread every half second between start and stop.
 */
final class BlinkTimer {
    /**
     * Kept under 500 ms so the task first runs half a second after start, not at once.
     */
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler();
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting from inside run keeps the task repeating until stop removes it; the
                // task runs before each repost.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        // Removing first means a second start restarts the wait instead of running two chains of
        // ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
