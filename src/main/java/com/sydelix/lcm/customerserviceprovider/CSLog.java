/*
 * Routes android.util.Log calls through four static switches. Each method logs only when its
 * switch is on. init sets debug and info together, from a saved preference or, when none is saved,
 * from manifest meta-data. It leaves warning and error as they are.
 */
package com.sydelix.lcm.customerserviceprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Log wrapper of the customer-service module. Warning and error output is on by default; debug and
 * info stay off until init turns them on.
 */
public class CSLog {
    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";

    private static boolean debug = false;
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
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

    public static void w(String tag, String msg) {
        if (warning) {
            Log.w(tag, msg);
        }
    }

    public static void init(Context context) {
        boolean debugMode = false;
        SharedPreferences prefs = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        // An empty string, which is also the default for a missing key, means there is no saved
        // override.
        String debugString = prefs.getString(DEBUG_MODE, "");
        try {
            if (TextUtils.isEmpty(debugString)) {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    // getBoolean gives false when the debugLog key is absent.
                    debugMode = ai.metaData.getBoolean("debugLog");
                } else {
                    Log.e("CSLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                }
            } else {
                // parseBoolean accepts only "true", in any letter case; any other text turns debug
                // off, so "yes" gives false.
                debugMode = Boolean.parseBoolean(debugString);
                // Written with Log.e directly, so it shows even while debug is off.
                Log.e("CSLog", "debug mode:" + debugMode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Debug and info stay off when the package cannot be looked up.
            Log.e("CSLog", "no debug log");
        }
        // Both switches take the same value; init has no way to turn on only one of them.
        CSLog.debug = debugMode;
        CSLog.info = debugMode;
    }
}
