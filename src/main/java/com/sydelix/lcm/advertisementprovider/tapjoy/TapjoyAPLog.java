/*
 * Wraps android.util.Log so that each level forwards a message only while its static flag is set.
 * Warnings and errors are on from class load; debug and info start off and are switched together
 * by init. init takes the mode from a string flag in a private preferences file and falls back to
 * the boolean "debugLog" manifest meta-data entry when that flag is empty. The flags are statics
 * shared by every caller, so debug and info output appears only after some caller has run init.
 */
package com.sydelix.lcm.advertisementprovider.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class TapjoyAPLog {
    /**
     * Only init assigns debug and info; warning and error keep their initial values.
     */
    private static boolean debug = false;
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;
    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";
    private static final String TAG = TapjoyAPLog.class.getSimpleName();
    
    public static void d(String tag, String msg) {
        if(debug) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if(debug) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if(error) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if(error) {
            Log.e(tag, msg, tr);
        }

    }

    public static void i(String tag, String msg) {
        if(info) {
            Log.i(tag, msg);
        }

    }

    public static void i(String tag, String msg, Throwable tr) {
        if(info) {
            Log.i(tag, msg, tr);
        }
    }

    public static void init(Context ctx) {
        boolean debug_mode = false;

        SharedPreferences preferences = ctx.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        // The empty default separates "no preference stored" from an explicit "false", so only the
        // empty case reaches the manifest lookup.
        String flag = preferences.getString(DEBUG_MODE,"");
        try {
            if(TextUtils.isEmpty(flag)) {
                PackageManager pm = ctx.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    // Bundle.getBoolean yields false when the key is absent, so a meta-data bundle
                    // without "debugLog" leaves the mode off.
                    debug_mode = info.metaData.getBoolean("debugLog");
                } else {
                    Log.e(TAG, "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                }
            } else {
                // Anything other than "true" in any letter case parses as false; for example "yes"
                // turns debug and info off.
                debug_mode = Boolean.parseBoolean(flag);
                Log.e(TAG, "debug mode:" + debug_mode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // debug_mode is still false here, so the assignments below turn debug and info off.
            Log.e(TAG, "no debug log");
        }

        debug = debug_mode;
        info = debug_mode;
    }

    public static void w(String tag, String msg) {
        if(warning) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if(warning) {
            Log.w(tag, msg, tr);
        }
    }
}
