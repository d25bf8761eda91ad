/*
 * Wraps one SharedPreferences file for storing strings and booleans under caller-chosen keys. A
 * single shared instance is created on the first getInstanse call and keeps that call's context.
 * The file name is fixed at that point from a prefix plus the app's package name. Each read or
 * write reopens the file through the context, and every write is committed synchronously before
 * returning.
 */
package com.sydelix.lcm.store.dena.auth.dena.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;

public class DenaStorePreferencesUtil {

    private static DenaStorePreferencesUtil mInstanse;
    private String PREFS_NAME;

    private static final String TAG = DenaStorePreferencesUtil.class.getSimpleName();

    private DenaStorePreferencesUtil(final Context context) {
        this.context = context;
        PREFS_NAME = "dena_cn_store_" + context.getPackageName();
    }

    /**
     * Lazily creates the instance; later calls ignore their context argument and return the first
     * instance.
     */
    public static DenaStorePreferencesUtil getInstanse(final Context context) {

        if (mInstanse == null) {
            mInstanse = new DenaStorePreferencesUtil(context);

        }
        return mInstanse;

    }

    private Context context;

    public String getCommonString(final String stringName) {
        // Mode 0 is Context.MODE_PRIVATE; returns null when the key has never been written.
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final String commonString = settings.getString(stringName, null);
        return commonString;
    }

    public String getCommonString(final String stringName, final String defaultString) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final String commonString = settings.getString(stringName, defaultString);
        return commonString;
    }

    public void setCommonString(final String stringName, final String value) {
        // The key and value are written to the debug log before storing.
        DenaAuthLog.d(TAG, "Write String into SharedPreferences. \nKey: " + stringName
                + "\nValue: " + value);
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(stringName, value);
        // commit blocks until the value is written to disk; its success flag is discarded.
        editor.commit();
    }

    public boolean getCommonBoolean(final String stringName) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Absent keys read as false, so an unset flag and a stored false look the same.
        final boolean commonBoolean = settings.getBoolean(stringName, false);
        return commonBoolean;
    }

    public void setCommonBoolean(final String stringName, final boolean value) {
        DenaAuthLog.d(TAG, "Write Boolean into SharedPreferences. \nKey: " + stringName
                + "\nValue: " + value);
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(stringName, value);
        editor.commit();

    }

    /**
     * Removing a key that is absent leaves the file unchanged.
     */
    public void removeCommon(final String key) {
        DenaAuthLog.i(TAG, "remove common  key:" + key);
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();

    }
}
