/*
 * Wraps android.util.Log behind static level switches. Warnings and errors print by default; debug
 * and info stay off until init turns them on. init first reads a flag string from a private
 * preferences file and falls back to the boolean "debugLog" manifest meta-data only when that
 * string is empty, so a stored value overrides the manifest. The switches are process-wide, so the
 * last init call decides.
 */
package com.sydelix.lcm.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * 日志信息打印类，仅供track接口内部使用。DEBUG 模式下打印日志信息.
 */
public class TrackLog {
    /**
     * Preferences file and key that init reads the debug override from.
     */
    public final static String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public final static String DEBUG_MODE = "lcm_debug_mode";
    
    private final static String TAG = TrackLog.class.getSimpleName();

    /**
     * debug and info start false and change only in init; warning and error are never changed
     * here.
     */
    private static boolean debug = false;
    private static boolean warning = true;
    private static boolean error = true;
    private static boolean info = false;
    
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
    
    /**
     * mode stays false when the package lookup fails or there is no meta-data. A stored "TRUE"
     * parses to true, while "yes" parses to false.
     */
    public static void init(Context context) {
        boolean mode = false;
        SharedPreferences sp = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        String debugMode = sp.getString(DEBUG_MODE, "");
        try {
            if(TextUtils.isEmpty(debugMode)) {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if(ai != null && ai.metaData != null) {
                    // getBoolean returns false when "debugLog" is absent or not a boolean.
                    mode = ai.metaData.getBoolean("debugLog");
                } else {
                    Log.e(TAG, "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                }
            } else {
                mode = Boolean.parseBoolean(debugMode);
                // Log.e is used directly, so this line prints whatever the debug switch is.
                Log.e(TAG, "debug mode:" + mode);
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no debug log");
        }
        
        // Both switches follow the same flag; there is no way here to enable debug without info.
        debug = mode;
        info = mode;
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
