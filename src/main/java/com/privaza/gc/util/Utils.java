package com.privaza.gc.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

import java.util.Random;

public class Utils {

    /**
     * Uses the same call as showLongToast, with the activity as the context.
     */
    public static void showLongToastOnUiThread(Activity activity, String message) {
        com.sydelix.lcm.common.Utils.showLongToast(activity, message);
    }

    /**
     * The context must be an Activity; the toast is posted to its UI thread.
     */
    public static void showLongToast(Context context, String message) {
        com.sydelix.lcm.common.Utils.showLongToast(context, message);
    }

    /**
     * Random int in [min, max].
     */
    public static int random(int min, int max) {
        // Both ends are included: random(1, 3) calls nextInt(3) and returns 1, 2 or 3. max must be
        // at least min, or nextInt gets a bound of 0 or less and throws.
        return new Random().nextInt(max - min + 1) + min;
    }

    /**
     * Full screen: hides the status bar and the navigation bar, which come back only briefly on a swipe.
     */
    public static void setHideVirtualKey(Window window) {
        // The LAYOUT flags keep the content laid out behind the bars, so it does not jump when a
        // swipe shows them.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.getDecorView().setSystemUiVisibility(uiOptions);
    }
}
