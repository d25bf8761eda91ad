/*
 * Gates Android logging behind per-level switches, so callers can log unconditionally and let
 * configuration decide what reaches logcat. init resolves a single debug flag and applies it to
 * the debug and info levels. It reads the flag from a private preferences file first and otherwise
 * from the application's manifest meta-data. Warning and error are never changed in the shown code
 * and stay on. Until init runs, d and i print nothing while w and e still print, and since the
 * switches are static, one init call affects every caller in the process.
 */
package com.sydelix.lcm.store.dena.menubar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class MLog {

    //Target App should Set meta data [debugLog, <true or false>] 's value in AndroidManifest.xml
    //ex: <meta-data android:name="debugLog" android:value="true"/>
    public static final String DEBUG_MODE = "lcm_debug_mode";
    private static final String TAG = MLog.class.getSimpleName();
    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    private static boolean debug = false;
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;

    public static void init(Context activity) {
        SharedPreferences sp = activity.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        // An empty default marks the value as not set in preferences, which sends init to the
        // manifest fallback below.
        String flag = sp.getString(DEBUG_MODE, "");
        boolean debugFlag = false;
        try {
            if (!TextUtils.isEmpty(flag)) {
                // Boolean.parseBoolean ignores case and returns false for anything but "true"; for
                // example "TRUE" enables debug, while "yes" or "1" disables it.
                debugFlag = Boolean.parseBoolean(flag);
                Log.e(TAG, "debug mode:" + debugFlag);
            } else {
                ApplicationInfo appInfo = activity.getPackageManager()
                        .getApplicationInfo(activity.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // Bundle.getBoolean yields false when the key is absent or not a boolean, so a
                    // manifest without debugLog leaves logging off.
                    debugFlag = appInfo.metaData.getBoolean("debugLog");
                } else {
                    Log.e(TAG,
                            "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no debug log");
        }
        // A missing package name lands here with debugFlag still false, so debug and info are
        // switched off rather than left unchanged.
        debug = debugFlag;
        info = debugFlag;
    }

    public static void d(String mTag, String message) {
        if (debug) {
            Log.d(mTag, message);
        }
    }

    public static void d(String mTag, String message, Throwable throwable) {
        if (debug) {
            Log.d(mTag, message, throwable);
        }
    }

    public static void w(String mTag, String message) {
        if (warning) {
            Log.w(mTag, message);
        }
    }

    public static void w(String mTag, String message, Throwable throwable) {
        if (warning) {
            Log.w(mTag, message, throwable);
        }
    }

    public static void e(String mTag, String message) {
        if (error) {
            Log.e(mTag, message);
        }
    }

    public static void e(String mTag, String message, Throwable throwable) {
        if (error) {
            Log.e(mTag, message, throwable);
        }
    }

    public static void i(String mTag, String message) {
        if (info) {
            Log.i(mTag, message);
        }
    }

    public static void i(String mTag, String message, Throwable throwable) {
        if (info) {
            Log.i(mTag, message, throwable);
        }
    }
}
