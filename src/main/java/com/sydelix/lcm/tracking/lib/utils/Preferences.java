/*
 * Wraps the private "lcm_tracking" SharedPreferences file in one cached instance with typed
 * getters and setters. Getters fall back to false, 0 or null for missing keys. Setters use apply,
 * which updates the in-memory values at once and writes to disk in the background.
 */
package com.sydelix.lcm.tracking.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static Preferences instance = null;
    private SharedPreferences sp;

    private Preferences(Context context) {
        this.sp = context.getSharedPreferences("lcm_tracking", 0);
    }

    /**
     * Only the Context from the first call is used; later calls return the cached instance and
     * ignore their argument.
     */
    public static Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return this.sp.getBoolean(key, false);
    }

    public int getInt(String key) {
        return this.sp.getInt(key, 0);
    }

    public String getString(String key) {
        return this.sp.getString(key, null);
    }

    public String getString(String key, String def) {
        return this.sp.getString(key, def);
    }

    public void setBoolean(String key, boolean value) {
        this.sp.edit().putBoolean(key, value).apply();
    }

    public void setInt(String key, int value) {
        this.sp.edit().putInt(key, value).apply();
    }

    public void setString(String key, String value) {
        this.sp.edit().putString(key, value).apply();
    }
}
