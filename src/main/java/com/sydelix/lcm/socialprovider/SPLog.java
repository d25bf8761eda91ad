/*
 * Gates Android log output by level through static flags: warning and error messages are always
 * passed to Log, while debug and info messages pass only after init has switched them on. init
 * reads a string from the private preferences file named DEBUG_CONFIG_NAME. A non-empty value
 * there decides the mode; otherwise the boolean meta-data "debugLog" from the app manifest does.
 * Calls made before init run with debug and info off.
 */
package com.sydelix.lcm.socialprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class SPLog {
    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";
    /**
     * Set together with info by init. Both start false, so nothing below warning level is printed
     * before init runs.
     */
    private static boolean debug = false;
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;
    public static void d(String tag, String msg){
        if(debug) Log.d(tag, msg);
    }
    public static void d(String tag, String msg, Throwable tr){
        if(debug) Log.d(tag, msg, tr);
    }
    public static void e(String tag, String msg){
        if(error) Log.e(tag, msg);
    }
    public static void e(String tag, String msg, Throwable tr){
        if(error) Log.e(tag, msg, tr);
    }
    public static void i(String tag, String msg){
        if(info) Log.i(tag, msg);
    }
    public static void i(String tag, String msg, Throwable tr){
        if(info) Log.i(tag, msg, tr);
    }
    public static void w(String tag, String msg){
        if(warning) Log.w(tag, msg);
    }
    public static void w(String tag, String msg, Throwable tr){
        if(warning) Log.w(tag, msg, tr);
    }
    /**
     * Each call re-evaluates the mode, so a later call can switch debug output off again. A stored
     * "TRUE" gives true because parseBoolean ignores case, and a stored "yes" gives false. An
     * empty value with no "debugLog" meta-data also leaves false.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        String mode = prefs.getString(DEBUG_MODE, "");
        boolean result = false;
        try {
            if (TextUtils.isEmpty(mode)) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // getBoolean returns false when the key is absent from the bundle.
                    result = appInfo.metaData.getBoolean("debugLog");
                } else {
                    Log.e("SPLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                }

            } else {
                result = Boolean.parseBoolean(mode);
                Log.e("SPLog", "debug mode:" + result);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SPLog", "no debug log");
        }
        // warning and error are not touched here, so they stay on whatever the mode.
        debug = info = result;
    }
}
