/*
 * Runs the given task on the main thread once per tick, through a single Handler tied to the main
 * looper. Each tick runs the task and then posts itself again after the interval, so ticks keep
 * coming until stop() removes the pending one.
 */
package com.mivorio.dev455392.app1067059;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at once and then every half second until stopped, e.g. to
 * blink the time of a paused track.
 */
public class BlinkScheduler {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next tick is posted only after task.run() returns, so each gap is measured from
            // the end of one run to the start of the next.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkScheduler(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start restarts it rather than running it twice. */
    public void start() {
        // Removing the pending tick before posting keeps at most one tick chain queued. Without
        // it, a second start() would run the task twice per interval.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
