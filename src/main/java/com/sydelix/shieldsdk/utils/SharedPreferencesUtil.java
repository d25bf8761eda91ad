/*
 * Wraps one private SharedPreferences file and stores or reads values by their runtime type. put
 * picks the typed setter that matches the value's class and commits. get picks the typed getter by
 * the class of the default value, so the default must have the type the key was stored with.
 */
package com.sydelix.shieldsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file; values are stored and read by their runtime type.
 */
public class SharedPreferencesUtil {

    private SharedPreferences sharedPreferences;

    public SharedPreferencesUtil(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type is stored as its toString text, and a null value throws a
            // NullPointerException here.
            editor.putString(key, value.toString());
        }
        // commit writes to storage before returning, blocking the calling thread until the write
        // is done.
        editor.commit();
    }

    /**
     * Reads key with the type of defaultValue; any other type is read as a String.
     */
    public Object get(String key, Object defaultValue) {
        // A default of the wrong type makes the typed getter throw a ClassCastException, for
        // example getInt on a key stored as a String. Example: put(k, 5L) followed by get(k, 0L)
        // returns 5L.
        if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defaultValue);
        }
        // With a null default, a missing key returns null.
        return sharedPreferences.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public boolean contain(String key) {
        return sharedPreferences.contains(key);
    }
}
