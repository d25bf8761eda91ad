// Stand-in for the TalkingData ad-tracking SDK's TalkingDataAppCpa class: logs what it is given.
package com.tendcloud.appcpa;

import android.content.Context;
import android.util.Log;

public class TalkingDataAppCpa {
    private static final String TAG = "TalkingData";

    public static void init(Context context, String appId, String channelId) {
        Log.i(TAG, "init: appId=" + appId + ", channelId=" + channelId);
    }

    public static void onLogin(String accountId) {
        Log.i(TAG, "onLogin: " + accountId);
    }

    public static void onRegister(String accountId) {
        Log.i(TAG, "onRegister: " + accountId);
    }
}
