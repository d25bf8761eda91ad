/*
 * Wraps android.util.Log with per-level switches. Warnings and errors are on by default. Debug and
 * info stay off until init() turns both on or off together.
 */
package com.sydelix.lcm.store.googleplay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public class SLog {
    public static final String DEBUG_CONFIG_NAME = "dena_lcm_debug_log.cfg";
    public static final String DEBUG_MODE = "lcm_debug_mode";
    
	private static boolean debug = false;
	private static boolean warning = true;
	private static boolean error = true;
	private static boolean info = false;

	/**
	 * A non-empty "lcm_debug_mode" value in the preferences file named by DEBUG_CONFIG_NAME takes
	 * priority over the manifest's "debugLog" meta-data. Logging level is process-wide static
	 * state, so this should run before other logging.
	 */
	public static void  init(Context activity){
	    String debugMode = activity.getSharedPreferences(DEBUG_CONFIG_NAME, Context.MODE_PRIVATE).getString(DEBUG_MODE, "");
        boolean isDebug = false;
        
	    try {
	         
	    	if(!TextUtils.isEmpty(debugMode)) {
	    	    // parseBoolean treats only a case-insensitive "true" as true, so e.g. "yes" turns
	    	    // debug output off.
	    	    isDebug = Boolean.parseBoolean(debugMode);
	    	    Log.e("SLog", "debug mode:" + isDebug);
	    	} else {
	    	    ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
	            if(appInfo != null && appInfo.metaData != null) {
	                // Bundle.getBoolean gives false when the key is missing from existing
	                // meta-data.
	                isDebug = appInfo.metaData.getBoolean("debugLog");
	            } else {
	            	Log.e("SLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
	            }
	    	}
            
        } catch (PackageManager.NameNotFoundException e) {
        	Log.e("SLog", "no debug log");
        }
	    
	    // Any failure above leaves isDebug false, which switches debug and info logging off.
	    debug = isDebug;
	    info = isDebug;
	}

	public static void d(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable cause) {
		if (debug) {
			Log.d(tag, msg, cause);
		}
	}
	public static void w(String tag, String msg) {
		if (warning) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable cause) {
		if (warning) {
			Log.w(tag, msg, cause);
		}
	}

	public static void e(String tag, String msg) {
		if (error) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable cause) {
		if (error) {
			Log.e(tag, msg, cause);
		}
	}

	public static void i(String tag, String msg) {
		if (info) {
			Log.i(tag, msg);
		}
	}

	public static void i(String tag, String msg, Throwable cause) {
		if (info) {
			Log.i(tag, msg, cause);
		}
	}
}
