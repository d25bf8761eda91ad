/*
 * Wraps android.util.Log behind static per-level switches. Warning and error logs are on by
 * default, while debug and info stay off until init sets both from one flag. init prefers a string
 * stored in a private shared-preferences file. When that string is empty, init falls back to the
 * boolean meta-data "debugLog" in the app manifest.
 */
package com.sydelix.lcm.socialprovider.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class SPLog {
    private static boolean debug = false;
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (debug) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (error) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (error) {
            Log.e(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (info) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (info) {
            Log.i(tag, msg, tr);
        }
    }

    public static void init(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. DEBUG_MODE is read with an empty-string default, so an
        // absent key takes the manifest branch.
        SharedPreferences cfg = context.getSharedPreferences(DEBUG_CONFIG_NAME, 0);
        String debugMode = cfg.getString(DEBUG_MODE, "");
        boolean debugLog = false;
        try {
            if (TextUtils.isEmpty(debugMode)) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo == null || appInfo.metaData == null) {
                    Log.e("SPLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                } else {
                    // Bundle.getBoolean returns false when the "debugLog" key is absent.
                    debugLog = appInfo.metaData.getBoolean("debugLog");
                }
            } else {
                // parseBoolean is case-insensitive and only matches "true". For example, "TRUE"
                // gives true, while "yes" or "1" gives false.
                debugLog = Boolean.parseBoolean(debugMode);
                // Logged through Log.e directly so the chosen mode shows even when debug output
                // ends up off.
                Log.e("SPLog", "debug mode:" + debugLog);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, debugLog keeps its false default.
            Log.e("SPLog", "no debug log");
        }
        // Only debug and info change here. The warning and error switches keep their initial true
        // values.
        debug = debugLog;
        info = debugLog;
    }

    public static void w(String tag, String msg) {
        if (warning) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (warning) {
            Log.w(tag, msg, tr);
        }
    }

    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";
}
