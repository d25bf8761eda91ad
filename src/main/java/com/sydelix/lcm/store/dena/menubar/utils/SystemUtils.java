package com.sydelix.lcm.store.dena.menubar.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen size including the system decorations (status and navigation bars).
 */
public class SystemUtils {

    public static int getRealScreenWidth(Context context, WindowManager windowManager) {
        return getRealMetrics(windowManager).widthPixels;
    }

    public static int getRealScreenHeight(Context context, WindowManager windowManager) {
        return getRealMetrics(windowManager).heightPixels;
    }

    private static DisplayMetrics getRealMetrics(WindowManager windowManager) {
        // A fresh DisplayMetrics on each call, so every getter reads the current size and
        // rotation.
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        // getRealMetrics exists from API 17; before that only the app area can be read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        return metrics;
    }
}
