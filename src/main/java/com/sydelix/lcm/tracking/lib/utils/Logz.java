/*
 * Filters Android logcat output by level through static flags that every wrapper checks before
 * calling the matching Log method. init turns debug and info output on or off together, first from
 * a string in a private shared-preferences file and otherwise from the boolean "debugLog" in the
 * app's manifest meta-data. Warning and error output start on, and no code here changes those two
 * flags. Until init runs, debug and info output stay off.
 */
package com.sydelix.lcm.tracking.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class Logz {
    private static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    private static final String DEBUG_MODE = "lcm_debug_mode";
    private static boolean debug = false;
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;

    public static void init(Context context) {
        boolean debugModeFromMetaData;
        // An empty or missing stored value counts as unset, so the manifest decides; any non-empty
        // value overrides the manifest.
        String modeFromFile = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE).getString(DEBUG_MODE, "");
        try {
            if (TextUtils.isEmpty(modeFromFile)) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // Bundle.getBoolean returns false when the key is absent or holds a
                    // non-boolean, so debug and info then stay off.
                    debugModeFromMetaData = appInfo.metaData.getBoolean("debugLog");
                    debug = debugModeFromMetaData;
                    info = debugModeFromMetaData;
                } else {
                    Log.e("LCMLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                    debugModeFromMetaData = false;
                    debug = debugModeFromMetaData;
                    info = debugModeFromMetaData;
                }
            } else {
                // parseBoolean is true only for "true" in any case; values such as "1" or "yes"
                // turn debug and info off.
                debugModeFromMetaData = Boolean.parseBoolean(modeFromFile);
                Log.e("LCMLog", "debug mode:" + debugModeFromMetaData);
                debug = debugModeFromMetaData;
                info = debugModeFromMetaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("LCMLog", "no debug log");
            debugModeFromMetaData = false;
            debug = debugModeFromMetaData;
            info = debugModeFromMetaData;
        }
    }

    public static void i(String tag, String msg) {
        if (info) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable t) {
        if (info) {
            Log.i(tag, msg, t);
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (debug) {
            Log.d(tag, msg, t);
        }
    }

    public static void e(String tag, String msg) {
        if (error) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (warning) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable t) {
        if (warning) {
            Log.w(tag, msg, t);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (error) {
            Log.e(tag, msg, t);
        }
    }
}
