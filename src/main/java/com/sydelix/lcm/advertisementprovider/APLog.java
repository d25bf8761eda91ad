/*
 * Gates android.util.Log for the advertisement provider code: each d, i, w and e call forwards to
 * Log only when its level flag is on. Warnings and errors are on from class load. Debug and info
 * start off and are switched together by init. init reads a private preference first and falls
 * back to the app's debugLog manifest meta-data, so the preference overrides the manifest.
 */
package com.sydelix.lcm.advertisementprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * @hide
 */
public class APLog {

    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";

    private static boolean debug = false;
    private static boolean warning = true;
    private static boolean info = false;

    private static boolean error = true;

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

    public static void init(Context context) {
        boolean debugLog = false;
        // The config lives in a private SharedPreferences file, and an unset or empty value means
        // no override.
        SharedPreferences sp = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        String debugConfig = sp.getString(DEBUG_MODE, "");
        try {
            // Use debug config first
            if (TextUtils.isEmpty(debugConfig)) {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (info == null || info.metaData == null) {
                    Log.e("APLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                } else {
                    // getBoolean returns false when the debugLog key is absent.
                    debugLog = info.metaData.getBoolean("debugLog");
                }
            } else {
                // parseBoolean gives true only for the text true in any case; any other non-empty
                // text, such as 1, turns logging off.
                debugLog = Boolean.parseBoolean(debugConfig);
                Log.e("APLog", "debug mode:" + debugLog);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, debugLog stays false and both flags are switched off.
            Log.e("APLog", "no debug log");
        }
        // A second init can turn debug and info off as well as on; the warning and error flags are
        // never changed here.
        debug = debugLog;
        info = debugLog;
    }
}
