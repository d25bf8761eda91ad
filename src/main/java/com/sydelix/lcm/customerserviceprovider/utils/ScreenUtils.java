/*
 * Caches the screen's pixel size, taken from the first context passed, and derives thumbnail size
 * limits from its shorter edge.
 */
package com.sydelix.lcm.customerserviceprovider.utils;

import android.content.Context;

public class ScreenUtils {
    private static ScreenUtils mInstace;
    /**
     * These values are static and are written only by the constructor.
     */
    private static int screenHeight = 0;
    private static int screenWidth = 0;

    private ScreenUtils(Context context) {
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    public static ScreenUtils getInstance(Context context) {
        // Only the first call's context is read; later contexts are ignored, and the sizes are not
        // refreshed afterwards.
        if (mInstace == null) {
            synchronized (ScreenUtils.class) {
                if (mInstace == null) {
                    mInstace = new ScreenUtils(context);
                }
            }
        }
        return mInstace;
    }

    public int getMinSize() {
        // With a 1080-pixel shorter edge this gives 255, and getMaxSize gives 450.
        return (int) (Math.min(screenWidth, screenHeight) * 0.2361111111111111);
    }

    public int getMaxSize() {
        return (int) (Math.min(screenWidth, screenHeight) * 0.4166666666666667);
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

}
