package com.sydelix.lcm.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Debug environment overrides (keys "CONFIG_ENV", "CONFIG_SANDBOX", "CONFIG_APP_VERSION"). Uses the
 * same preferences file as common.Utils.ChangeEnvSpUtils, which reads the env and sandbox back.
 */
public class LCMToolsSpUtil {
    /**
     * Holds the base name only until the constructor adds the package prefix.
     */
    private String PREFS_NAME = "lcm_sdk_tools.conf";
    private Context context;

    public LCMToolsSpUtil(Context context) {
        this.context = context;
        // For example package "a.b" gives "a.b_lcm_sdk_tools.conf".
        this.PREFS_NAME = this.context.getPackageName() + "_" + this.PREFS_NAME;
    }

    public String getCommonString(String key) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, 0);
        // A missing key returns null, not "".
        return settings.getString(key, null);
    }

    public void setCommonString(String key, String value) {
        SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored before the caller goes on.
        editor.commit();
    }
}
