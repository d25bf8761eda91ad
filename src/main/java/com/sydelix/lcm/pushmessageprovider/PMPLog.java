/*
 * Gates Android logging behind static level switches: warnings and errors are on from the start,
 * and init sets debug and info together. init reads a string flag from a private
 * shared-preferences file, and when that is empty it falls back to the boolean debugLog meta-data
 * in the application manifest. debug and info stay off until init runs, so it should come before
 * any logging.
 */
package com.sydelix.lcm.pushmessageprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

// Log controller
public class PMPLog {
	public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
	public static final String DEBUG_MODE = "lcm_debug_mode";

	private static boolean debug = false;
	private static boolean warning = true;
	private static boolean error = true;
	private static boolean info = false;

	// Initialize resource that are required to get debugLog setting.
	// Get debugLog setting
	public static void init(Context context) {
		boolean isDebug = false;

		SharedPreferences debugSettings = context.getSharedPreferences(
				DEBUG_CONFIG_NAME, Context.MODE_PRIVATE);
		// An empty string marks the flag as unset, so the manifest is read instead.
		String preferenceValue = debugSettings.getString(DEBUG_MODE, "");

		try {
			if (TextUtils.isEmpty(preferenceValue)) {
				ApplicationInfo ai = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);

				if (ai != null && ai.metaData != null) {
					isDebug = ai.metaData.getBoolean("debugLog");
				} else {
					Log.e(PMPLog.class.getSimpleName(),
							"no meta-data 'debugLog' set, please check your AndroidManifest.xml");
				}
			} else {
				// Boolean.parseBoolean gives true only for "true", ignoring case, so any other
				// stored text turns debug off.
				isDebug = Boolean.parseBoolean(preferenceValue);
				Log.e(PMPLog.class.getSimpleName(), "debug mode:" + isDebug);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup leaves isDebug false, so debug and info both end up off.
			Log.e(PMPLog.class.getSimpleName(), "no debug log");
		}

		// Each init call works out both flags again, so a changed preference takes effect on the
		// next call.
		PMPLog.debug = isDebug;
		PMPLog.info = isDebug;
	}

	public static void d(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable err) {
		if (debug) {
			Log.d(tag, msg, err);
		}
	}

	public static void e(String tag, String msg) {
		if (error) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable err) {
		if (error) {
			Log.e(tag, msg, err);
		}
	}

	public static void i(String tag, String msg) {
		if (info) {
			Log.i(tag, msg);
		}
	}

	public static void i(String tag, String msg, Throwable err) {
		if (info) {
			Log.i(tag, msg, err);
		}
	}

	public static void w(String tag, String msg) {
		if (warning) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable err) {
		if (warning) {
			Log.w(tag, msg, err);
		}
	}
}
