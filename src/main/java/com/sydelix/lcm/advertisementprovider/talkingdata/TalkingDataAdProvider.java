/*
 * Connects the host app to the TalkingData CPA SDK. The constructor configures TalkingDataAPLog
 * from the activity, init reads appId and channelId from the advParams object of the given JSON
 * and starts the SDK with them, and onLogin and onRegister pass a user id on to the SDK.
 */
package com.sydelix.lcm.advertisementprovider.talkingdata;

import android.app.Activity;

import com.tendcloud.appcpa.TalkingDataAppCpa;

import org.json.JSONObject;

public class TalkingDataAdProvider {

    private static final String TAG = TalkingDataAdProvider.class.getSimpleName();
    private boolean mSandbox;

    public TalkingDataAdProvider(Activity activity , boolean sandbox) {

        // Configures the logging switches first, so the info line just below already follows the
        // stored or manifest debug flag.
        TalkingDataAPLog.init(activity);
        TalkingDataAPLog.i(TAG, "Instantiate " + TAG + ". sandbox=" + sandbox);
        mSandbox = sandbox;
    }


    /**
     * Initialize the adProvider.
     *
     * @param activity
     * @param json     should include appID
     */
    public void init(Activity activity, JSONObject json) {

        TalkingDataAPLog.i(TAG, "init(). json=" + json);
        if (activity == null || json == null) {
            throw new IllegalArgumentException("activity & json can not be null");
        }

        // org.json optString returns an empty string for a missing key, so absent appId or
        // channelId values reach the SDK as empty strings instead of failing here.
        JSONObject admodel = json.optJSONObject("advParams");
        TalkingDataAppCpa.init(activity, admodel.optString("appId") , admodel.optString("channelId"));
        TalkingDataAPLog.i(TAG, "TalkingDataAdProvider initiate done.");
        TalkingDataAPLog.i(TAG, "MATAdProvider start collecting Device Identifiers.");
    }


    public void onLogin(String userid){
        TalkingDataAPLog.i(TAG, "onlogin. userid=" + userid);
        // Only null is rejected before the SDK call, and an empty id is passed through.
        if (userid == null ) {
            throw new IllegalArgumentException("userid can not be null");
        }

        TalkingDataAppCpa.onLogin(userid);
        TalkingDataAPLog.i(TAG, "talkingdata onlogin complete");
    }


    public void onRegister(String userid){
        TalkingDataAPLog.i(TAG, "onRegister. userid=" + userid);
        // Same null check as onLogin, done before the id reaches the SDK's register call.
        if (userid == null ) {
            throw new IllegalArgumentException("userid can not be null");
        }

        TalkingDataAppCpa.onRegister(userid);
        TalkingDataAPLog.i(TAG, "talkingdata onRegister complete");
    }

}
