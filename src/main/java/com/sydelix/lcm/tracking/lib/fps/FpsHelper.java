/*
 * Measures the frame rate with a Choreographer frame callback. init builds a Program bound to the
 * main looper, play starts sampling and stop ends it. Each sample resets the counters and waits
 * for a first frame to fix the start time. It then counts the following frames until at least one
 * second has passed, reports frames per second to the listener, and schedules the next sample five
 * seconds later. play and stop post their work to the main handler, and the frame callbacks arrive
 * there too, so the flag and counters are only touched on the main thread.
 */
package com.sydelix.lcm.tracking.lib.fps;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Choreographer;

/**
 * Frame-rate monitor: every few seconds it counts the Choreographer frames of one second on the
 * main thread and reports the rate.
 */
public class FpsHelper {

    public static FpsHelper.Program init(Context context) {
        return new Program(context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static class Program implements Choreographer.FrameCallback {
        private static final long SAMPLE_NANOS = 1000000000L;
        private static final long SAMPLE_INTERVAL_MILLIS = 5000L;

        private Handler mainHandler;
        private FpsListener listener;
        private boolean running;
        private long startFrameTimeNanos;
        private int frameCount;

        private Runnable sampleRunnable = new Runnable() {
            @Override
            public void run() {
                // Zero means no start frame yet, so doFrame takes the next frame only as the start
                // time and does not count it.
                startFrameTimeNanos = 0;
                frameCount = 0;
                Choreographer.getInstance().postFrameCallback(Program.this);
            }
        };

        private Program(Context context) {
            // Using the main looper makes play, stop and the sampling run on the UI thread,
            // whichever thread calls them.
            mainHandler = new Handler(context.getMainLooper());
        }

        public FpsHelper.Program setFpsListener(FpsListener listener) {
            this.listener = listener;
            return this;
        }

        public void play() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The guard makes a repeated play do nothing; without it, a second sampling
                    // chain would run beside the first.
                    if (!running) {
                        running = true;
                        sampleRunnable.run();
                    }
                }
            });
        }

        public void stop() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        running = false;
                        // Removing both the pending delayed sample and any queued frame callback
                        // ensures no fpsCallback fires after stop has run.
                        mainHandler.removeCallbacks(sampleRunnable);
                        Choreographer.getInstance().removeFrameCallback(Program.this);
                    }
                }
            });
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            // A frame dispatched after stop ends the chain here without posting again.
            if (!running) {
                return;
            }
            if (startFrameTimeNanos == 0) {
                startFrameTimeNanos = frameTimeNanos;
            } else {
                frameCount++;
                long elapsed = frameTimeNanos - startFrameTimeNanos;
                if (elapsed >= SAMPLE_NANOS) {
                    if (listener != null) {
                        // Counted frames are the intervals after the start frame. Example: 61
                        // frames, with the last at 1,016,000,000 ns, gives 61e9 / 1.016e9 ≈ 60.04
                        // fps.
                        listener.fpsCallback(frameCount * 1000000000d / elapsed);
                    }
                    // It returns without posting again, so the chain pauses for five seconds until
                    // sampleRunnable restarts it with fresh counters.
                    mainHandler.postDelayed(sampleRunnable, SAMPLE_INTERVAL_MILLIS);
                    return;
                }
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}
