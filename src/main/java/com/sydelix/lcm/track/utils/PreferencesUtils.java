/*
 * Saves, reads and removes string sets in one private SharedPreferences file. Below Honeycomb a
 * set is stored as a JSON array string; on later versions the native string-set API is used.
 * Either way, reads return an empty set rather than null when nothing usable is stored.
 */
package com.sydelix.lcm.track.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferencesUtils {

    private final static String PREFERENCES_NAME = "LCM_TRACK_MANAGER_PREFERENCES";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @SuppressLint("NewApi")
    public static Set<String> getStringSet(Context context, String key) {
        SharedPreferences pref = getSharedPreferences(context);
        Set<String> ss;
        // Below Honeycomb the set is parsed from a JSON array string. A missing, empty or
        // malformed value leaves the new empty set, or the items parsed before the error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ss = new HashSet<>();
            String string = pref.getString(key, null);
            if (!TextUtils.isEmpty(string)) {
                try {
                    JSONArray jsonArray = new JSONArray(string);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String failed = jsonArray.getString(i);
                        ss.add(failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The default is a fresh empty set, so a missing key gives an empty set, never null.
            ss = pref.getStringSet(key, new HashSet<String>());
        }
        return ss;
    }

    @SuppressLint("NewApi")
    public static void putStringSet(Context context, String key, Set<String> failedFileList) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        // A null set writes nothing and leaves any stored value in place; use remove to clear a
        // key.
        if (failedFileList != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                edit.putString(key, new JSONArray(failedFileList).toString());
            } else {
                edit.putStringSet(key, failedFileList);
            }
            // commit writes synchronously and blocks the calling thread until the file is saved.
            edit.commit();
        }
    }

    public static void remove(Context context, String key) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(key);
        edit.commit();
    }

}
