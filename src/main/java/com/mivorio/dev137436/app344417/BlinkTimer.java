/*
 * Repeats a task on the main looper every 500 ms. start() posts the first tick one period later,
 * and each tick runs the task and posts itself again. The chain lasts until stop() removes the
 * pending tick.
 */
package com.mivorio.dev137436.app344417;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second from start() until stop(). */
final class BlinkTimer {
    private static final long PERIOD_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    void start() {
        // The flag keeps a second start() from posting a second, parallel chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
