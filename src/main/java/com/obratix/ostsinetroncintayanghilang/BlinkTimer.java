/*
 * Repeats a task on the main looper every 500 ms. The tick runs the task and then reposts itself,
 * so the beat goes on until stop removes the pending tick. The first run comes one beat after
 * start, not at once.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
final class BlinkTimer {

    private static final long BEAT_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task times the next beat from the end of this run, so a slow
                // task stretches the interval.
                BlinkTimer.this.handler.postDelayed(this, BEAT_MILLIS);
            }
        };
    }

    /**
     * Starting again restarts the beat rather than adding a second one.
     */
    void start() {
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, BEAT_MILLIS);
    }

    void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
