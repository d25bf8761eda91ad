/*
 * Drives the AppsFlyer SDK for the app. init stores the Activity in mActivity, reads devKey from
 * advParams and starts a chain of asynchronous steps: optionally fetch the IMEI, then fetch the
 * Android ID, then start tracking. Each step calls the next whether it succeeded or failed, so
 * tracking starts once the chain finishes. trackEvent maps purchase, login and register payloads
 * to AppsFlyer in-app events. The purchase path reads mActivity, so init must have run first.
 */
package com.sydelix.lcm.advertisementprovider.appsflyer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.Callback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerAdProvider{
    private static final String TAG = AppsFlyerAdProvider.class.getSimpleName();
    private boolean mSandbox;
    /**
     * Taken from manifest meta-data, separate from the shared-preferences override that
     * AppsFlyerAPLog honors. The SDK's logging and this class's logging can therefore differ.
     */
    private boolean debugLog;
    /**
     * Set by init, then used by every later step of the start chain and by trackingPurchase.
     */
    private Activity mActivity;

    public AppsFlyerAdProvider(Activity activity, boolean sandbox) {
        AppsFlyerAPLog.init(activity);
        mSandbox = sandbox;
        AppsFlyerAPLog.i(TAG, "Instantiate " +TAG+".");
    }

    private void appsflyerInit(final Context context, final String devKey){
        // readMetaDataFromApplication returns "" when the key is absent, and Boolean.valueOf("")
        // is false, so a missing key turns SDK debug logging off.
        debugLog = Boolean.valueOf(AFProviderUtil.readMetaDataFromApplication(mActivity, "debugLog").toString());
        AppsFlyerAPLog.d(TAG, "appsflyerInit(). devKey: "+devKey+", debugLog: "+debugLog);
        AppsFlyerLib.getInstance().setDebugLog(debugLog);

        // Without READ_PHONE_STATE the IMEI request is skipped entirely, and the chain goes
        // straight to the Android ID step.
        if (!PermissionUtils.checkPermission(mActivity,Manifest.permission.READ_PHONE_STATE)) {
            AppsFlyerAPLog.i(TAG, "appsflyer not has permission READ_PHONE_STATE");
            asyncGetAndroidId(devKey);
        } else {
            PermissionUtils.getIMEI(mActivity).start(new Callback<String>() {

                @Override
                public void onError(Exception e) {
                    AppsFlyerAPLog.e(TAG,"appsflyer Error get imei!");
                    // Continues to the Android ID step, so a failed IMEI read does not stop
                    // tracking from starting.
                    asyncGetAndroidId(devKey);
                }

                @Override
                public void onResult(String result) {
                    AppsFlyerAPLog.d(TAG,"appsflyer getImei: " + result);
                    AppsFlyerLib.getInstance().setImeiData(result);
                    asyncGetAndroidId(devKey);
                }
            });
        }
    }

    private void asyncGetAndroidId(final String devKey){
        PermissionUtils.getAndroidId(mActivity).start(new Callback<String>() {

            @Override
            public void onError(Exception e) {
                AppsFlyerAPLog.e(TAG,"appsflyer Error get androidId!");
                // Tracking still starts when the Android ID cannot be read; only the ID data is
                // left unset.
                init(devKey);
            }

            @Override
            public void onResult(String result) {
                AppsFlyerAPLog.d(TAG,"appsflyer getAndroidId: " + result);
                AppsFlyerLib.getInstance().setAndroidIdData(result);
                init(devKey);
            }
        });
    }

    /**
     * Last step of the start chain, reached only from the callbacks in asyncGetAndroidId. It
     * overloads the public init but takes just the key.
     */
    private void init(String devKey) {
        AppsFlyerLib.getInstance().startTracking(mActivity.getApplication(), devKey);
        // Sets USD as the SDK-level currency code; each purchase still sends its own currency in
        // the event values.
        AppsFlyerLib.getInstance().setCurrencyCode("USD");
        AppsFlyerAPLog.i(TAG,"AppsFlyer initiated and installation event tracking enabled");
    }

    public void init(Activity activity, JSONObject json) {
        AppsFlyerAPLog.i(TAG, "init(). json="+json.toString());
        mActivity = activity;
        if (activity == null || json == null){
            throw new IllegalArgumentException("activity & json can not be null");
        }

        JSONObject advParam = json.optJSONObject("advParams");
        String devKey = advParam.optString("devKey");

        appsflyerInit(activity, devKey);

        AppsFlyerAPLog.i(TAG, "AppsFlyerAdProvider initiate done.");
    }

    public void trackEvent(Activity activity, String event, JSONObject json) {
        AppsFlyerAPLog.i(TAG, "trackEvent event="+event+"  json="+json);
        if ("trackPurchase".equals(event)){
            trackingPurchase(activity, json);
        }else if ("trackLogin".equals(event)){
            trackingLogin(activity, json);
        }else if("trackRegister".equals(event)){
            trackingRegister(activity, json);
        }
    }

    /**
     * Only logs; no AppsFlyer call is made on resume or pause.
     */
    public void onResume(Activity activity) {
        AppsFlyerAPLog.i(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        AppsFlyerAPLog.i(TAG, "onPause");
    }

    private void trackingPurchase(Activity activity, JSONObject json) {
        // Revenue is passed to AppsFlyer as the raw string, not parsed. Missing keys give "" here,
        // or 0 for quantity.
        String revenue = json.optString("revenue");
        String sku = json.optString("sku");
        String orderId = json.optString("orderId");
        int quantity = json.optInt("quantity");
        String currency = json.optString("currency");
        String storeType = json.optString("storeType");
        String productId = json.optString("productId");
        String affcode = json.optString("affcode");

        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put(AFInAppEventParameterName.REVENUE, revenue);
        valueMap.put(AFInAppEventParameterName.CONTENT_TYPE, sku);
        valueMap.put(AFInAppEventParameterName.CONTENT_ID, orderId);
        valueMap.put(AFInAppEventParameterName.QUANTITY, quantity);
        valueMap.put(AFInAppEventParameterName.CURRENCY, currency);
        // The generic PARAM slots carry payload fields that have no dedicated AppsFlyer parameter
        // name.
        valueMap.put(AFInAppEventParameterName.PARAM_1, storeType);
        valueMap.put(AFInAppEventParameterName.PARAM_2, productId);
        valueMap.put(AFInAppEventParameterName.PARAM_3, affcode);

        AppsFlyerLib.getInstance().trackEvent(mActivity,AFInAppEventType.PURCHASE, valueMap);

        AppsFlyerAPLog.i(TAG, "AppsFlyer purchasing event tracking enabled." +
                "\nREVENUE: " + revenue +
                "\nCONTENT_TYPE: " + sku +
                "\nCONTENT_ID: " + orderId +
                "\nQUANTITY: " + quantity +
                "\nCURRENCY: " + currency +
                "\nPARAM_1(storeType): " + storeType +
                "\nPARAM_2(productId): " + productId +
                "\nPARAM_3(affcode): " + affcode);
    }

    private void trackingLogin(Activity activity, JSONObject json){
        // Reads the lowercase key "userid", so a payload using "userId" sends an empty customer
        // id.
        String userId = json.optString("userid");
        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put(AFInAppEventParameterName.CUSTOMER_USER_ID, userId);
        AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.LOGIN,valueMap);
    }

    private void trackingRegister(Activity activity, JSONObject json){
        // Uses the same lowercase "userid" key as trackingLogin and sends an empty id when it is
        // absent.
        String userId = json.optString("userid");
        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put(AFInAppEventParameterName.CUSTOMER_USER_ID, userId);
        AppsFlyerLib.getInstance().trackEvent(activity,AFInAppEventType.COMPLETE_REGISTRATION, valueMap);
    }
}
