/*
 * Wraps android.util.Log so that each level is written only while its static flag is on, and those
 * flags are shared by every caller in the process. Debug and info start off until init runs. init
 * reads a setting from a SharedPreferences file first and the app manifest's meta-data second,
 * then sets both flags to the result.
 */
package com.sydelix.lcm.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class SLog {

	public final static String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
	public final static String DEBUG_MODE = "lcm_debug_mode";
	

	/**
	 * Warning and error start on and nothing here ever changes them; only debug and info follow
	 * the configured mode.
	 */
	private static boolean debug = false;
	private static boolean warning = true;
	private static boolean error = true;
	private static boolean info = false;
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

	public static void init(Context context){
		boolean prefDebug = false;
		

		SharedPreferences pref = context.getSharedPreferences(DEBUG_CONFIG_NAME,0);
		String lcmDebug = pref.getString(DEBUG_MODE,"");
		boolean isDebugMode = false;
		try {
			// A missing or empty preference falls through to the manifest boolean debugLog. A
			// non-empty one wins, and Boolean.parseBoolean treats anything but a case-insensitive
			// "true" as off, so "yes" gives false.
			if(TextUtils.isEmpty(lcmDebug)){
                String appPkgName = context.getPackageName();
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(appPkgName, PackageManager.GET_META_DATA);
                if (ai == null || ai.metaData == null) {
                    Log.e("SLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
                }
                else {
                    isDebugMode = ai.metaData.getBoolean("debugLog");
                }
			}else{
				isDebugMode = Boolean.parseBoolean(lcmDebug);
				Log.e("SLog", "debug mode:"+isDebugMode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("SLog", "no debug log");
		}
		

		// Reached on every path, so a failed lookup turns the flags off rather than leaving them
		// as they were; calling init again overwrites earlier values.
		prefDebug = isDebugMode;
			
		debug = prefDebug;
		info = prefDebug;
	}
}
