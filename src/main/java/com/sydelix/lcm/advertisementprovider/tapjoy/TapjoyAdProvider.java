/*
 * Starts the Tapjoy SDK from a JSON config whose "advParams" object holds the app key and secret;
 * the pause, resume and event hooks only write info logs. The constructor sets up TapjoyAPLog
 * before anything else, and it stores the sandbox flag in mSandbox.
 */
package com.sydelix.lcm.advertisementprovider.tapjoy;

import android.app.Activity;
import android.content.Context;

import com.tapjoy.TapjoyConnect;

import org.json.JSONObject;

public class TapjoyAdProvider {
    private boolean mSandbox;
    private static final String TAG = TapjoyAdProvider.class.getSimpleName();
    
    public TapjoyAdProvider(Activity activity, boolean isSandbox) {
        // This must run before the next line; otherwise info logging is still at its default of
        // off and the message is dropped.
        TapjoyAPLog.init(activity);
        TapjoyAPLog.i(TAG, "Instantiate " + TAG + ". sandbox=" + isSandbox);
        mSandbox = isSandbox;
    }

    /**
     * Activity的onPause()回调，可在此进行onPause相关的处理，不需要可以不重写
     */
    public void onPause(Activity context) {
        TapjoyAPLog.i(TAG, "onPause");
    }

    /**
     * Activity的onResume()回调，可在此进行onResume相关的处理，不需要可以不重写
     */
    public void onResume(Activity context) {
        TapjoyAPLog.i(TAG, "onResume");
    }

    /**
     * 事件定制
     */
    public void trackEvent(Activity activity, String event, JSONObject extra){
        TapjoyAPLog.i(TAG, "trackEvent event=" + event + "  json=" + extra);
        TapjoyAPLog.i(TAG, "Not implemented for this adProvider.");
    };


    /**
     * Tapjoy sdk初始化
     */
    private void tapjoyInit(Context context, String appID, String secretKey) {
        // The secret is replaced by "***" when non-empty and by an empty string otherwise, so the
        // real key never reaches the log.
        TapjoyAPLog.d(TAG, "tapjoyInit(). appID=" + appID + ", secretKey=" + (secretKey == null || secretKey.isEmpty() ? "" : "***"));
        TapjoyConnect.requestTapjoyConnect(context, appID, secretKey);
    }

    /**
     * 初始化入口
     */
    public void init(Activity activity, JSONObject json) {
        // advParams 中含有 appsecret，不输出完整 json
        TapjoyAPLog.i(TAG, "init().");
        // Both arguments are checked before any field is read; a null throws instead of starting
        // the SDK.
        if (activity == null || json == null) {
            throw new IllegalArgumentException("activity & json can not be null");
        }
        // optJSONObject gives null when "advParams" is absent, so the config must contain that
        // object for the reads below.
        JSONObject advParams = json.optJSONObject("advParams");
        // optString returns "" for a missing key, so appID and secretKey are empty rather than
        // null when the config leaves them out.
        String appID = advParams.optString("appkey");
        String secretKey = advParams.optString("appsecret");
        // Init Tapjoy
        tapjoyInit(activity, appID, secretKey);
        TapjoyAPLog.i(TAG, "TapjoyAdProvider initiate done.");
    }

}
