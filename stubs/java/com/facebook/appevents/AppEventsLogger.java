// Stand-in for the Facebook SDK's AppEventsLogger class: logs what it is given.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp");
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp: applicationId=" + applicationId);
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivateApp");
    }
}
