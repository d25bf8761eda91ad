// Stand-in for the IGAWorks SDK's IgawCommon class: logs what it is given.
package com.igaworks;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.igaworks.interfaces.DeferredLinkListener;

/**
 * Each method only logs, where the IGAWorks SDK starts and tracks sessions.
 */
public class IgawCommon {
    private static final String TAG = "IgawCommon";

    public static void startApplication(Context context) {
        Log.i(TAG, "startApplication");
    }

    public static void setDeferredLinkListener(Context context, DeferredLinkListener listener) {
        Log.i(TAG, "setDeferredLinkListener: " + listener);
    }

    public static void startSession(Activity activity) {
        Log.i(TAG, "startSession: " + activity);
    }

    public static void endSession() {
        Log.i(TAG, "endSession");
    }
}
