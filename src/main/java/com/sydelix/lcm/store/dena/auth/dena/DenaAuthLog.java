/*
 * Gates android.util.Log output by level. Warnings and errors always log, while debug and info
 * stay off unless init finds debug mode on. init reads the setting from the app's private
 * preferences first and uses the manifest meta-data "debugLog" only when that preference is
 * missing or empty, so a stored value wins over the manifest.
 */
package com.sydelix.lcm.store.dena.auth.dena;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class DenaAuthLog {
    private static final String TAG = DenaAuthLog.class.getSimpleName();
    public static final String DEBUG_MODE = "lcm_debug_mode";
    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";

    private static boolean debug = false;
    /**
     * init never changes warning or error, so they always log; debug and info stay off for any
     * call made before init.
     */
    private static boolean warning = true;

    private static boolean error = true;
    private static boolean info = false;

    public static void init(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);

        // A stored string other than "true" in any letter case parses as false, which turns debug
        // mode off even when the manifest enables it.
        String debugModeStr = sharedPreferences.getString(DEBUG_MODE, "");

        boolean bIsDebugMode = false;

        try {
            if (!TextUtils.isEmpty(debugModeStr)) {
                bIsDebugMode = Boolean.parseBoolean(debugModeStr);
                Log.e(TAG, "debug mode:" + bIsDebugMode);
            } else {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    // getBoolean returns false when the key is absent, so a missing "debugLog"
                    // leaves debug mode off.
                    bIsDebugMode = ai.metaData.getBoolean("debugLog");
                } else {
                    Log.e(TAG, "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no debug log");
        }

        // debug and info always change together; there is no separate switch for either one.
        debug = bIsDebugMode;
        info = bIsDebugMode;
    }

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
}
