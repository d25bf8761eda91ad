/*
 * Level-gated wrapper around Android Log for the cellphone package: error and warning calls always
 * reach Log, while debug and info calls do so only after init enables them. init prefers the
 * lcm_debug_mode string stored in the private preferences file DEBUG_CONFIG_NAME, parsed with
 * Boolean.parseBoolean. It falls back to the manifest meta-data boolean "debugLog" when that
 * string is empty.
 */
package com.sydelix.lcm.socialprovider.cellphone;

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
     * Starts false, so debug and info output stays silent until init runs; the cellphone
     * provider's constructor calls init.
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

    /**
     * Re-evaluated on every call. A stored "false" turns logging off even when the manifest says
     * true, because the manifest is read only for an empty value. A package name that cannot be
     * found is caught and leaves both flags false.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
        String mode = prefs.getString(DEBUG_MODE, "");
        boolean result = false;
        try {
            if (TextUtils.isEmpty(mode)) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // getBoolean gives false when "debugLog" is not in the meta-data bundle.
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
        // warning and error are not changed here, so they stay on whatever the mode.
        debug = info = result;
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
