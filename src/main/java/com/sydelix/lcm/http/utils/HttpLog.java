package com.sydelix.lcm.http.utils;

import android.util.Log;

/**
 * Log wrapper of the http module. Verbose output is on when the "HttpLog" tag is loggable at
 * VERBOSE (adb shell setprop log.tag.HttpLog VERBOSE).
 */
public class HttpLog {
    private static final String LOG_TAG = "HttpLog";

    public static void v(String tag, String msg) {
        // The check uses the fixed tag, so one property switches output for every tag callers
        // pass.
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }
}
