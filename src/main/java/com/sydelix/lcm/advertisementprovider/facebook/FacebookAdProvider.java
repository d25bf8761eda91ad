package com.sydelix.lcm.advertisementprovider.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;

/**
 * Sets up Facebook app event logging and ties activation to the activity lifecycle.
 */
public class FacebookAdProvider {

    private static final String TAG = FacebookAdProvider.class.getSimpleName();
    private static final String FACEBOOK_APP_ID = "com.facebook.sdk.ApplicationId";
    private boolean mSandbox;

    public FacebookAdProvider(Activity activity, boolean sandbox) {

        FacebookAPLog.init(activity);
        FacebookAPLog.i(TAG, "Instantiate " + TAG + ". sandbox=" + sandbox);
        mSandbox = sandbox;
    }

    /**
     * Initialize the Facebook SDK and activate app event logging.
     *
     * @param context the context use to initialize FacebookSDK
     * @param appID Facebook App ID
     */
    private void facebookInit(Context context, String appID) {
        FacebookAPLog.d(TAG, "facebookInit(). appID=" + appID);
        // The SDK is initialized with the application context before the app is activated with the
        // chosen ID.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        AppEventsLogger.activateApp(context, appID);
    }

    /**
     * Get FacebookAd appID from meta-data named "com.facebook.sdk.ApplicationId".
     *
     * @param context
     * @return the {@code appID} string.
     */
    private String getFacebookAppID(Activity context) {
        String appID = null;
        try {
            // Meta-data from the manifest takes priority over the ID sent by the server.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                appID = metaData.getString(FACEBOOK_APP_ID);
            }
        } catch (PackageManager.NameNotFoundException e) {
            FacebookAPLog.e(TAG, "Get meta-data named \"" + FACEBOOK_APP_ID + "\" failed.", e);
        }

        FacebookAPLog.d(TAG, "Get facebook appID from meda-data. appID=" + appID);
        return appID;
    }

    /**
     * Initialize the adProvider.
     *
     * @param activity
     * @param json     should include appID
     */
    public void init(Activity activity, JSONObject json) {
        FacebookAPLog.i(TAG, "init(). json=" + json);
        if (activity == null || json == null) {
            throw new IllegalArgumentException("activity & json can not be null");
        }

        // get appID from meta-data or json
        String facebookAppID = getFacebookAppID(activity);
        // Only a missing value triggers the fallback; an empty string in the manifest is used as
        // it is.
        if (facebookAppID == null) {
            FacebookAPLog.w(TAG, "Get facebook appID from meta-data failed, use appID passed " +
                    "from " + "server instead.");
            // The key here is lowercase "appid". If it is absent, optString yields "", and that
            // empty ID is still passed on.
            facebookAppID = json.optJSONObject("advParams").optString("appid");
        }
        facebookInit(activity, facebookAppID);
        FacebookAPLog.i(TAG, "FacebookAdProvider initiate done.");
    }

    /**
     * Deactivate app
     *
     * @param activity
     */
    public void onPause(Activity activity) {
        FacebookAPLog.i(TAG, "onPause");
        // Pair this with onResume so that app sessions are counted from activation to
        // deactivation.
        AppEventsLogger.deactivateApp(activity);
    }

    /**
     * Activate app
     *
     * @param activity
     */
    public void onResume(Activity activity) {
        FacebookAPLog.i(TAG, "onResume");
        AppEventsLogger.activateApp(activity);
    }

    /**
     * Track custom events. Only logs the event.
     *
     * @param activity
     * @param event
     * @param parameters
     */
    public void trackEvent(Activity activity, String event, JSONObject parameters) {
        // Nothing is sent to Facebook; the event only reaches the info log.
        FacebookAPLog.i(TAG, "trackEvent event=" + event + "  json=" + parameters);
    }
}
