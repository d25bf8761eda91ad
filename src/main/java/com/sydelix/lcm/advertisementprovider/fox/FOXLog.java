/*
 * Puts level switches in front of android.util.Log, where error and warning output always passes
 * and debug and info output passes only once init enables it. init first reads a flag from a
 * private preferences file and uses the manifest meta-data boolean only when that flag is empty.
 * The switches are static, so one init call affects every caller in the process, and d and i stay
 * silent until it runs.
 */
package com.sydelix.lcm.advertisementprovider.fox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class FOXLog {

    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";

    private static final String TAG = FOXLog.class.getSimpleName();
    /**
     * Only init writes debug and info, and always with the same value; warning and error keep
     * their initial true.
     */
    private static boolean debug = false;
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;

    public static void d(String tag, String msg) {
        if (debug)
            Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (debug)
            Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (error)
            Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (error)
            Log.e(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (info)
            Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (info)
            Log.i(tag, msg, tr);
    }

    public static void init(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        // A missing key yields the empty default and so falls through to the manifest lookup.
        String debugflag = sharedPreferences.getString(DEBUG_MODE, "");
        boolean debugLog = false;
        try {
            // A non-empty preference overrides the manifest, even when it parses to false.
            if (TextUtils.isEmpty(debugflag)) {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);

                // Without meta-data debugLog stays false; this line logs through Log itself, so it
                // shows regardless of the switches.
                if (ai == null || ai.metaData == null) {
                    Log.e(TAG,
                            "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                } else
                    debugLog = ai.metaData.getBoolean("debugLog");
            } else {
                // Only "true", case-insensitive, parses as true; for example "on" or "1" yields
                // false.
                debugLog = Boolean.parseBoolean(debugflag);
                Log.e(TAG, "debug mode:" + debugLog);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no debug log");
        }

        // Both switches take the same value, so calling init again can turn them off as well as
        // on.
        debug = debugLog;
        info = debugLog;
    }

    public static void w(String tag, String msg) {
        if (warning)
            Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (warning)
            Log.w(tag, msg, tr);
    }
}
