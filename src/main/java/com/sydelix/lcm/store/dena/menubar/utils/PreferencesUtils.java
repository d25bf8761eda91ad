/*
 * Keeps the SDK's small settings (strings, ints, booleans, string sets and a few fixed keys) in
 * one private preferences file whose name comes from the host package. Each getter and setter
 * opens that file through the stored context, so no in-memory state is shared between calls and
 * instances agree on every value. Every write goes through commit(), which returns only after the
 * value is saved. String sets use the platform's native set storage on API 11 and above and are
 * stored as JSON array text below that.
 */
package com.sydelix.lcm.store.dena.menubar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferencesUtils {
	public static final String SP_ERROR_TRACK_PREF = "lcm_track";
	public static final String SP_NOTIFY_ERROR_PURCHASES = "lcm_notify_error_purchases";
	
    /**
     * Only used to open the preferences file, so any context of the host app works.
     */
    private Context context;
    /**
     * Built once as "lcm_" plus the package name, e.g. "lcm_com.example.game", so each host app
     * gets its own file.
     */
    private String PREFS_NAME;

    public PreferencesUtils(Context context) {
        this.context = context;
        PREFS_NAME = "lcm_" + context.getPackageName();
    }

	public String getCommonString(String stringName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Null when the key was never written.
		String commonString = settings.getString(stringName, null);
		return commonString;
	}
	public String getCommonString(String stringName, String defaultString) {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String commonString = settings.getString(stringName, defaultString);
		return commonString;
	}
	public void setCommonString(String stringName, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(stringName, value);
		// commit() saves synchronously on the calling thread, so a read right after this call sees
		// the new value.
		editor.commit();
	}
    public int getCommonInt(String stringName) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 for a missing key, which cannot be told apart from a stored 0; use the
        // overload with a default when that matters.
        int commonInt = settings.getInt(stringName, 0);
        return commonInt;
    }

    public int getCommonInt(String stringName, int defaultInt) {
        SharedPreferences settings = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int commonInt = settings.getInt(stringName, defaultInt);
        return commonInt;
    }

    public void setCommonInt(String stringName, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(stringName, value);
        editor.commit();
    }

	/**
	 * Returns null when nothing is stored, when the stored text is empty, or when it cannot be
	 * parsed as a JSON array.
	 */
	public Set<String> getCommonStringSet(String setName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Set<String> commonStringSet = null;
        
        // The native and JSON formats are not interchangeable, so the branch taken must match the
        // one setCommonStringSet used for the same key.
        if(Build.VERSION.SDK_INT >= 11) {
        	commonStringSet = settings.getStringSet(setName, null);
        } else {
        	String str = settings.getString(setName, null);
        	try {
        		if(!TextUtils.isEmpty(str)) {
        			JSONArray jsonArray = new JSONArray(str);
        			// The set is created only after the text parses, so a parse error leaves the
        			// result null instead of partly filled.
        			commonStringSet = new HashSet<String>();
        			if(jsonArray != null) {
        				for(int i=0; i<jsonArray.length(); i++) {
        					commonStringSet.add(jsonArray.getString(i));
        				}
        			}
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        }

        return commonStringSet;
	}

	public void setCommonStringSet(String setName, Set<String> set) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        
        if(Build.VERSION.SDK_INT >= 11) {
        	editor.putStringSet(setName, set);
        } else {
        	// Turns the set into JSON array text, e.g. {"a","b"} becomes ["a","b"] (set order is
        	// not fixed), which the fallback branch of getCommonStringSet reads back.
        	JSONArray jsonArray = new JSONArray(set);
        	editor.putString(setName, jsonArray.toString());
        }
        editor.commit();
	}

	public boolean getCommonBoolean(String stringName) {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// False for a missing key.
		boolean commonBoolean = settings.getBoolean(stringName, false);
		return commonBoolean;
	}

	public void setCommonBoolean(String stringName, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(stringName, value);
		editor.commit();
	}
	
	public boolean getUnfinishedTaskFlag() {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Uses the fixed key "unfinished_flag" in the same file as the generic accessors, so
		// setCommonBoolean("unfinished_flag", ...) writes the same value.
		boolean unfinishedFlag = settings.getBoolean("unfinished_flag", false);
		return unfinishedFlag;
	}
	
	public void setUnfinishedTaskFlag(boolean isUnfinished) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("unfinished_flag", isUnfinished);
		editor.commit();
	}
	
	public String getUTaskUrl() {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Null until setUTaskUrl has stored a value.
		String uurl = settings.getString("utask_url", null);
		return uurl;
	}
	
	public void setUTaskUrl(String url) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("utask_url", url);
		editor.commit();
	}
	
	public String getUTaskSPath() {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Null until setUTaskSPath has stored a value.
		String sPath = settings.getString("utask_spath", null);
		return sPath;
	}
	
	public void setUTaskSPath(String sPath) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("utask_spath", sPath);
		editor.commit();
	}
}
