/*
 * Wraps a preferences file named "lcm_" plus the package name, with getters and setters for
 * strings, string sets, booleans and fixed keys for an unfinished-task flag and two task strings.
 * Each method fetches the preferences again, and every setter commits synchronously. Missing
 * strings and sets come back as null, and missing booleans as false. SP_ERROR_TRACK_PREF is a key
 * prefix that callers join with another value.
 */
package com.sydelix.lcm.store.googleplay.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferencesUtils {
	/**
	 * Set per instance in the constructor despite the constant-style name.
	 */
	private String PREFS_NAME;
	private Context context;
	
	public static final String SP_ERROR_TRACK_PREF = "lcm_track";

	public PreferencesUtils(Context context) {
		this.context = context;
		// For a package "com.example.app" the file is "lcm_com.example.app".
		this.PREFS_NAME = "lcm_" + context.getPackageName();
	}
	
	public String getCommonString(String stringName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String commonString = settings.getString(stringName, null);
		return commonString;
	}
	
	public String getCommonString(String stringName, String defaultString) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String commonString = settings.getString(stringName, defaultString);
		return commonString;
	}
	
	public void setCommonString(String stringName, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(stringName, value);
		editor.commit();
	}

	public Set<String> getCommonStringSet(String setName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// The set SharedPreferences returns must not be modified, so callers copy it before
		// editing, as TrackTask does.
		Set<String> commonStringSet = settings.getStringSet(setName, null);
		return commonStringSet;
	}
	
	public void setCommonStringSet(String setName, Set<String> set) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// A null set removes the key.
		editor.putStringSet(setName, set);
		editor.commit();
	}
	
	public boolean getCommonBoolean(String stringName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		boolean commonBoolean = settings.getBoolean(stringName, false);
		return commonBoolean;
	}
	
	public void setCommonBoolean(String stringName, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(stringName, value);
		editor.commit();
	}
	
	public boolean getUnfinishedTaskFlag() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Same key and default as getCommonBoolean("unfinished_flag").
		boolean unfinishedFlag = settings.getBoolean("unfinished_flag", false);
		return unfinishedFlag;
	}
	
	public void setUnfinishedTaskFlag(boolean isUnfinished) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("unfinished_flag", isUnfinished);
		editor.commit();
	}
	
	public String getUTaskUrl() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Null until setUTaskUrl has stored a value.
		String uurl = settings.getString("utask_url", null);
		return uurl;
	}
	
	public void setUTaskUrl(String url) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("utask_url", url);
		editor.commit();
	}
	
	public String getUTaskSPath() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Null until setUTaskSPath has stored a value.
		String sPath = settings.getString("utask_spath", null);
		return sPath;
	}
	
	public void setUTaskSPath(String sPath) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("utask_spath", sPath);
		editor.commit();
	}
	
}
