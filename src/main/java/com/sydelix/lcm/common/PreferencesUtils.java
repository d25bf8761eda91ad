/*
 * Wrapper over one private SharedPreferences file named from the package, with typed getters and
 * setters and fixed-key accessors. Each call looks up the preferences again, and setters write
 * synchronously with commit. String sets are stored natively from Honeycomb on and as a JSON array
 * string on older platforms, so reads and writes of one key must run on the same platform level.
 */
package com.sydelix.lcm.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferencesUtils {

	/**
	 * Public key names that callers pass to the generic getters and setters below.
	 */
	public static final String SP_ERROR_TRACK_PREF = "lcm_track";
	public static final String SP_NOTIFY_ERROR_PURCHASES = "lcm_notify_error_purchases";

	private Context context;
	/**
	 * The file name is "lcm_" plus the package name, so each app using this class gets its own
	 * file.
	 */
	private String PREFS_NAME;

	public PreferencesUtils(Context context) {
		this.context = context;
		this.PREFS_NAME = "lcm_" + context.getPackageName();
	}

	/**
	 * Below Honeycomb the set is rebuilt from a stored JSON array string; a missing or empty
	 * string returns null. If the JSON cannot be parsed, the trace is printed and the method
	 * returns null, or a partly filled set if it fails mid-array. From Honeycomb on, null is
	 * returned when the key is absent.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Set<String> getCommonStringSet(String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		Set<String> result = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			String cacheString = prefs.getString(key, null);

			JSONArray array;
			try {
				if (!TextUtils.isEmpty(cacheString)) {
					array = new JSONArray(cacheString);
					result = new HashSet<String>();
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							result.add(array.getString(i));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			result = prefs.getStringSet(key,null);
		}

		return result;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setCommonStringSet(String key, Set<String> value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// JSONArray built from the collection serializes it as a JSON array string for the
			// older-platform path of the getter.
			editor.putString(key, new JSONArray(value).toString());
		} else {
			editor.putStringSet(key, value);
		}
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}

	/**
	 * Returns false when the key is absent.
	 */
	public boolean getCommonBoolean(String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}

	public void setCommonBoolean(String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Returns 0 when the key is absent; use the overload below to choose another default.
	 */
	public int getCommonInt(String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(key, 0);
	}

	public int getCommonInt(String key, int defValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(key, defValue);
	}


	public void setCommonInt(String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getCommonString(String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	public String getCommonString(String key, String defValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defValue);
	}



	public void setCommonString(String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * The task accessors use fixed keys "utask_url", "utask_spath" and "unfinished_flag" in the
	 * same file as the generic methods, so generic calls with those keys touch the same values.
	 */
	public String getUTaskUrl() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString("utask_url", null);
	}

	public void setUTaskUrl(String utask_url) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("utask_url", utask_url);
		editor.commit();
	}

	public String getUTaskSPath() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString("utask_spath", null);
	}

	public void setUTaskSPath(String utask_spath) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("utask_spath", utask_spath);
		editor.commit();
	}

	/**
	 * Returns false when the flag has never been set.
	 */
	public boolean getUnfinishedTaskFlag() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean("unfinished_flag", false);
	}

	public void setUnfinishedTaskFlag(boolean unfinished_flag) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("unfinished_flag", unfinished_flag);
		editor.commit();
	}

}
