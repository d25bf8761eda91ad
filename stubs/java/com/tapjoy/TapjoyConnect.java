// Stand-in for the Tapjoy SDK's TapjoyConnect class: logs what it is given.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String TAG = "Tapjoy";

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        Log.i(TAG, "requestTapjoyConnect: appId=" + appId);
    }
}
