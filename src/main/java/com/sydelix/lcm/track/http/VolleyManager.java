/*
 * Wraps the shared networking VolleyManager as a lazily created singleton whose access token comes
 * from the host Application. Later getInstance calls return the first instance and ignore their
 * context. getAccessToken calls a public no-argument getAccessToken on the Application subclass by
 * reflection. If that method is missing or fails, the error is logged and null is returned.
 */
package com.sydelix.lcm.track.http;

import android.app.Application;
import android.content.Context;

import com.sydelix.lcm.track.TrackLog;

import java.lang.reflect.Method;

public class VolleyManager extends com.sydelix.lcm.net.http.VolleyManager {

    private static VolleyManager volleyManager;

    private VolleyManager(Context context) {
        super(context);
        mContext = context;
    }

    public static VolleyManager getInstance(Context context) {
        if (volleyManager == null) {
            volleyManager = new VolleyManager(context);
        }
        return volleyManager;
    }


    @Override
    public String getAccessToken() {
        Application application = (Application) mContext.getApplicationContext();
        String token = null;
        try {
            Method method = application.getClass().getMethod("getAccessToken");
            token = (String) method.invoke(application);
        } catch (Exception e) {
            TrackLog.e(TAG, "getStoreAccessToken error.", e);
        }
        return token;
    }

}
