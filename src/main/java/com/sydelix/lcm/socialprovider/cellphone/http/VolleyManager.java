/*
 * Provides one shared network manager per process whose access token comes from the Application
 * object instead of stored state. getAccessToken looks up a public no-argument getAccessToken
 * method on the application context by reflection and returns its result as a string. When the
 * context is missing or the lookup or call throws, it returns an empty string, and setAccessToken
 * only logs a warning.
 */
package com.sydelix.lcm.socialprovider.cellphone.http;

import android.content.Context;

import com.sydelix.lcm.socialprovider.cellphone.SPLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VolleyManager extends com.sydelix.lcm.net.http.VolleyManager {
    private static VolleyManager instance;

    /**
     * The instance is created on the first call; later calls return that same object and ignore
     * the context they pass.
     */
    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    private VolleyManager(Context context) {
        super(context);
    }

    @Override
    public String getAccessToken() {
        if (mContext == null) {
            SPLog.w(TAG, "mContext is null, AccessToken will be null too.");
            return "";
        }

        Context appContext = mContext.getApplicationContext();

        // The access token is provided by the Application class via reflection
        try {
            Method getAccessToken = appContext.getClass().getMethod("getAccessToken");
            // String.valueOf turns a null return value into the four-character string "null"
            // rather than an empty string.
            return String.valueOf(getAccessToken.invoke(appContext));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public void setAccessToken(String accessToken) {
        SPLog.w(TAG, "no need to setAccessToken. AccessToken is from Application.");
    }
}
