/*
 * Callback that receives each measured rate, in frames per second, on the main thread.
 */
package com.sydelix.lcm.tracking.lib.fps;

public interface FpsListener {
    void fpsCallback(double fps);
}
