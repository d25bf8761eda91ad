/*
 * Gates every log call on static flags, wrapping android.util.Log. Warnings and errors print by
 * default; debug and info stay silent until init turns them on. init reads a saved preference
 * first and falls back to the manifest meta-data flag "debugLog" only when no preference is
 * stored. Calls made before init therefore print only warnings and errors.
 */
package com.sydelix.lcm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class VolleyLog {
    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";

    /**
     * The debug and info flags start off. Nothing in this class changes warning or error.
     */
    private static boolean debug = false;// 是否需要打印bug
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;

    public static void d(String tag, String content) {
        if (debug)
            android.util.Log.d(tag, content);
    }

    public static void d(String tag, String content, Throwable tr) {
        if (debug)
            android.util.Log.d(tag, content, tr);
    }

    public static void e(String tag, String content) {
        if (error)
            android.util.Log.e(tag, content);
    }

    public static void e(String tag, String content, Throwable tr) {
        if (error)
            android.util.Log.e(tag, content, tr);
    }

    public static void i(String tag, String content) {
        if (info)
            android.util.Log.i(tag, content);
    }

    public static void i(String tag, String content, Throwable tr) {
        if (info)
            android.util.Log.i(tag, content, tr);
    }

    public static void w(String tag, String content) {
        if (warning)
            android.util.Log.w(tag, content);
    }

    public static void w(String tag, String content, Throwable tr) {
        if (warning)
            android.util.Log.w(tag, content, tr);
    }

    public static void init(Context context) {
        // 是否开启日志打印
        boolean debugParam = false;

        SharedPreferences sp = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        // A missing key returns "", which selects the manifest meta-data path below.
        String configValue = sp.getString(DEBUG_MODE, "");

        // sp存储优先级高于meta-data
        try {
            if (TextUtils.isEmpty(configValue)) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // Bundle.getBoolean gives false when the key is absent, so logging stays off.
                    debugParam = appInfo.metaData.getBoolean("debugLog");
                } else {
                    android.util.Log.e("VolleyLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                }
            } else {
                // parseBoolean is true only for "true" in any letter case. Any other stored text
                // turns logging off without checking meta-data.
                debugParam = Boolean.parseBoolean(configValue);
                android.util.Log.e("VolleyLog", "debug mode:" + debugParam);
            }
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e("VolleyLog", "no debug log");
        }

        // On NameNotFoundException debugParam is still false, so both flags end up off. Calling
        // init again can switch logging off as well as on.
        debug = info = debugParam;
    }
}
