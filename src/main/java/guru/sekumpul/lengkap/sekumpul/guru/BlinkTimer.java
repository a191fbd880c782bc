package guru.sekumpul.lengkap.sekumpul.guru;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(). */
final class BlinkTimer {
    static final long BEAT_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable beat;
    private boolean running;

    BlinkTimer(final Runnable task) {
        beat = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, BEAT_MILLIS);
            }
        };
    }

    /** Starts the beat; does nothing while it already runs. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(beat, BEAT_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(beat);
    }
}
