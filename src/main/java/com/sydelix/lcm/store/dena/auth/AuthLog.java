/*
 * Gates Android logging by level. Warning and error output is on from the start, while debug and
 * info are switched together by init. Init reads the switch first from a shared-preferences entry
 * and otherwise from the app manifest's meta-data. AuthProvider calls init on every getInstance,
 * so the setting is read again each time.
 */
package com.sydelix.lcm.store.dena.auth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class AuthLog {
	
	/**
	 * TAG at the beginning of the log string
	 */
	private static final String TAG = AuthLog.class.getSimpleName();
	
	public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
	public static final String DEBUG_MODE = "lcm_debug_mode";
	
	/**
	 * Only init changes debug and info; no shown code changes warning or error after they start as
	 * true.
	 */
	private static boolean debug = false;
	private static boolean warning = true;
	private static boolean error = true;
	private static boolean info = false;
	
	/**
	 * A non-empty preference value wins over the manifest. Boolean.parseBoolean gives true only
	 * for "true" in any letter case, so "TRUE" turns logging on and "yes" turns it off. With no
	 * preference, the boolean meta-data "debugLog" is used, false when absent. A missing package
	 * or bundle leaves it false.
	 */
	public static void init (Context context){
		String mode = context.getSharedPreferences(DEBUG_CONFIG_NAME, 0).getString(DEBUG_MODE, "");
		boolean debugMode = false;
		try {
			if (!TextUtils.isEmpty(mode)) {
				debugMode = Boolean.parseBoolean(mode);
				Log.e(AuthLog.class.getSimpleName(), "debug mode:" + debugMode);
			} else {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				if (info != null && info.metaData != null) {
					debugMode = info.metaData.getBoolean("debugLog");
				} else {
					Log.e(AuthLog.class.getSimpleName(), "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(AuthLog.class.getSimpleName(), "no debug log");
		}
		// Set after the try so every path, including the failing one, overwrites both flags and a
		// value from an earlier init does not persist.
		AuthLog.debug = debugMode;
		AuthLog.info = debugMode;
	}

	/**
	 * Debug level log
	 */
	public static void d(String tag, String content) {
		if (!debug)
			return;
		Log.d(tag,  content);
	}

	/**
	 * Debug level log
	 */
	public static void d(String tag, String content, Throwable tr) {
		if (!debug)
			return;
		Log.d(tag,  content, tr);
	}

	/**
	 * Warn level log
	 */
	public static void w(String tag, String content) {
		if (!warning)
			return;
		Log.w(tag,  content);
	}

	/**
	 * Warn level log
	 */
	public static void w(String tag, String content, Throwable tr) {
		if (!warning)
			return;
		Log.w(tag,  content, tr);
	}

	/**
	 * Error level log
	 */
	public static void e(String tag, String content) {
		if (!error)
			return;
		Log.e(tag,  content);
	}

	/**
	 * Error level log
	 */
	public static void e(String tag, String content, Throwable tr) {
		if (!error)
			return;
		Log.e(tag,  content, tr);
	}

	/**
	 * Info level log
	 */
	public static void i(String tag, String content) {
		if (!info)
			return;
		Log.i(tag,  content);
	}

	/**
	 * Info level log
	 */
	public static void i(String tag, String content, Throwable tr) {
		if (!info)
			return;
		Log.i(tag,  content, tr);
	}
}
