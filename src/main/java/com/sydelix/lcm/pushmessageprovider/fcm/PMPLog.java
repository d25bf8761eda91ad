/*
 * Wraps android.util.Log so that each level prints only while its static flag is set. Warnings and
 * errors are on from class load, while debug and info stay off until init turns both on together.
 * init reads a string flag from a private SharedPreferences file first and falls back to the
 * boolean manifest meta-data "debugLog"; any lookup failure leaves both off.
 */
package com.sydelix.lcm.pushmessageprovider.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * This class include functions to print log with different level.
 */
public class PMPLog {
    /**
     * The flags are static and shared by every caller. Only init changes them, and it never
     * touches warning or error.
     */
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;
    private static boolean debug = false;
    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";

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
        SharedPreferences preferences = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        boolean isDebug = false;

        // An absent or empty preference means no override, so the manifest decides. A stored value
        // always wins over the manifest.
        String debug = preferences.getString(DEBUG_MODE, "");

        try {
            if (TextUtils.isEmpty(debug)) {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle;
                if (ai != null && (aBundle = ai.metaData) != null) {
                    isDebug = aBundle.getBoolean("debugLog");
                } else {
                    Log.e("PMPLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                }
            } else {
                // parseBoolean yields true only for "true" in any letter case, so a stored "yes"
                // or "1" turns debug logging off.
                isDebug = Boolean.parseBoolean(debug);
                Log.e("PMPLog", "debug mode:" + isDebug);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("LCMPMPLog Log", "no debug log");
        }
        // The local String named debug shadows the field, which is why these assignments are
        // class-qualified.
        PMPLog.debug = isDebug;
        PMPLog.info = isDebug;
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
}
