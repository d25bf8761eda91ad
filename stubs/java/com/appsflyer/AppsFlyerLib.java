// Stand-in for the AppsFlyer SDK's AppsFlyerLib class: logs what it is given.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean shouldEnable) {
        Log.i(TAG, "setDebugLog: " + shouldEnable);
    }

    public void setImeiData(String imei) {
        Log.i(TAG, "setImeiData: " + imei);
    }

    public void setAndroidIdData(String androidId) {
        Log.i(TAG, "setAndroidIdData: " + androidId);
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "startTracking: devKey=" + devKey);
    }

    public void setCurrencyCode(String currencyCode) {
        Log.i(TAG, "setCurrencyCode: " + currencyCode);
    }

    /**
     * Only logs the event, while the real AppsFlyerLib sends it to AppsFlyer's servers.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent: " + eventName + " " + eventValues);
    }
}
