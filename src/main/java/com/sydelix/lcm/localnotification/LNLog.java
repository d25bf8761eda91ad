/*
 * Gates android.util.Log output per level through static flags shared by the whole process.
 * Warnings and errors are always on; init sets debug and info together, from the lcm_debug_mode
 * preference when it is non-empty and otherwise from the application's debugLog meta-data.
 */
package com.sydelix.lcm.localnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class LNLog {
	/**
	 * 保存debug模式的文件名称
	 */
	public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
	public static final String DEBUG_MODE = "lcm_debug_mode";
	
	private static final String TAG = LNLog.class.getSimpleName();
	/**
	 * 是否显示调试信息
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

	public static void init(Context context) {
		boolean isDebug = false;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);

		// A stored string overrides the manifest; Boolean.parseBoolean gives true only for "true"
		// in any letter case, so any other non-empty value turns debugging off.
		String debugMode = sharedPreferences.getString(LNLog.DEBUG_MODE, "");
		try {
			if (TextUtils.isEmpty(debugMode)) {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo != null && appInfo.metaData != null) {
					isDebug = appInfo.metaData.getBoolean("debugLog");
				} else {
					Log.e(TAG, "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
				}
			} else {
				isDebug = Boolean.parseBoolean(debugMode);
				Log.e(TAG, "debug mode:" + isDebug);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no debug log");
		}

		debug = isDebug;
		info = isDebug;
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
}
