// Stand-in for the Facebook SDK's FacebookSdk class: remembers that it was initialized and logs it.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static boolean initialized;

    public static synchronized void sdkInitialize(Context applicationContext) {
        Log.i(TAG, "sdkInitialize");
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
