/*
 * Gates android.util.Log calls for the Adbrix provider behind four static level flags. init
 * decides the debug and info flags from the shared-preferences file DEBUG_CONFIG_NAME. When its
 * DEBUG_MODE entry is empty, init falls back to the manifest meta-data key "debugLog". Warning and
 * error start on, and nothing here turns them off. Until init runs, d and i calls are dropped.
 */
package com.sydelix.lcm.advertisementprovider.adbrix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class AdbrixLog {
    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";

	private static final String TAG = AdbrixLog.class.getSimpleName();

	/**
	 * Static, so one init call affects every caller in the process, and a later init call
	 * overwrites both debug and info.
	 */
	private static boolean debug = false;
	private static boolean warning = true;
	private static boolean error = true;
	private static boolean info = false;

	public static void init(Context context) {
		// The empty default lets the TextUtils.isEmpty check below tell an absent preference from
		// one set to "false".
		String debugMode = context.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE).getString(DEBUG_MODE, "");
        boolean isDebug = false;
		try {

            if(TextUtils.isEmpty(debugMode)){
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (app == null || app.metaData == null) {
                    Log.e(TAG, "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                } else {
                    // Bundle.getBoolean yields false when the key is absent or holds a non-boolean
                    // value.
                    isDebug = app.metaData.getBoolean("debugLog");
                }
            }else{
                // A non-empty preference wins over the manifest value. parseBoolean is true only
                // for "true" in any letter case, so "1" or "yes" give false.
                isDebug = Boolean.parseBoolean(debugMode);
                Log.e(TAG,"debug mode:"+isDebug);
            }


		} catch (PackageManager.NameNotFoundException e) {
			// debug logging stays off
			Log.e(TAG, "no debug log");
		}

		// set log level
		debug = isDebug;
		info = isDebug;
	}

	public static void d(String tag, String msg) {
		if (debug) Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable e) {
		if (debug) Log.d(tag, msg, e);
	}

	public static void i(String tag, String msg) {
		if (info) Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable e) {
		if (info) Log.i(tag, msg, e);
	}

	public static void w(String tag, String msg) {
		if (warning) Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable e) {
		if (warning) Log.w(tag, msg, e);
	}

	public static void e(String tag, String msg) {
		if (error) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable e) {
		if (error) Log.e(tag, msg, e);
	}

}
