/*
 * Connects the Adjust SDK to the app. The constructor records whether to use the sandbox
 * environment. init reads the app token and the purchase event token from the advParams object and
 * starts the SDK. onResume and onPause forward the lifecycle to the SDK. trackEvent reports only
 * "trackPurchase", building the event from the token saved by init, so init must run before any
 * purchase is tracked.
 */
package com.sydelix.lcm.advertisementprovider.adjust;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import org.json.JSONObject;

public class AdjustAdProvider{
    private static final String TAG = AdjustAdProvider.class.getSimpleName();
    /**
     * Set once in the constructor, it chooses both the Adjust environment and how verbose the
     * SDK's own logging is.
     */
    private boolean mSandbox;
    private String purchaseToken;

    public AdjustAdProvider(Activity activity, boolean sandbox) {
        AdjustAPLog.init(activity);
        AdjustAPLog.i(TAG, "Instantiate " +TAG+". sandbox="+sandbox);
        mSandbox = sandbox;
    }

    private void adjustInit(Context context, String appToken){
        AdjustAPLog.d(TAG, "adjustInit(). appToken="+appToken);
        String environment;
        if(mSandbox){
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }else{
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        }
        AdjustConfig config = new AdjustConfig(context, appToken, environment);
        config.setLogLevel(LogLevel.INFO);
        // Overrides the INFO level just set, so sandbox runs log VERBOSE and production runs log
        // INFO.
        if(mSandbox){
            config.setLogLevel(LogLevel.VERBOSE);
        }
        Adjust.onCreate(config);
    }

    public void init(Activity activity, JSONObject json) {
        AdjustAPLog.i(TAG, "init(). json="+json.toString());
        if (activity == null || json == null){
            throw new IllegalArgumentException("activity & json can not be null");
        }

        JSONObject advParam = json.optJSONObject("advParams");
        String appToken = advParam.optString("appToken");
        // Kept for trackingPurchase. An absent key leaves it as the empty string.
        purchaseToken = advParam.optString("purchaseToken");

        adjustInit(activity, appToken);

        AdjustAPLog.i(TAG, "AdjustAdProvider initiate done.");
    }

    public void trackEvent(Activity activity, String event, JSONObject json) {
        AdjustAPLog.i(TAG, "trackEvent event="+event+"  json="+json);
        if ("trackPurchase".equals(event)){
            trackingPurchase(activity, json);
        }
    }

    public void onResume(Activity activity) {
        AdjustAPLog.i(TAG, "onResume");
        Adjust.onResume();
    }

    public void onPause(Activity activity) {
        AdjustAPLog.i(TAG, "onPause");
        Adjust.onPause();
    }

    private void trackingPurchase(Activity activity, JSONObject json){
        double revenue =0.00 ;
        try{
            // Parsing the string form means a missing key gives "", which throws and leaves
            // revenue at 0.0 with a warning logged. A value of "4.99" or 4.99 gives 4.99.
            revenue = Double.valueOf(json.optString("revenue"));
        }catch(Exception e){
            AdjustAPLog.w(TAG,"trackingPurchase revenue error.",e);
        }
        String orderId = json.optString("orderId");
        String currency = json.optString("currency");

        AdjustAPLog.d(TAG, "trackingPurchase, revenue=" + revenue + ", orderId=" + orderId + ", currency=" +currency + ", eventToken=" +purchaseToken);

        // Every purchase uses the single event token stored by init, whatever the product.
        AdjustEvent adjustEvent = new AdjustEvent(purchaseToken);
        adjustEvent.setRevenue(revenue, currency);
        adjustEvent.setOrderId(orderId);
        Adjust.trackEvent(adjustEvent);
    }
}
