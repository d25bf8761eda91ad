package com.sydelix.lcm.pushmessageprovider.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives FCM token refreshes and hands them to FCMPushMessageProvider's receiver, which reads
 * the new token and uploads it, as it does for the first token.
 */
public class LCMFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = LCMFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        PMPLog.i(TAG, "onTokenRefresh()");
        Intent intent = new Intent();
        // Restricted to this package so no other app receives the broadcast.
        intent.setPackage(getPackageName());
        intent.setAction(LCMFirebaseMessagingReceiver.GCM_ACTION_TOKEN_REFRESH);
        // The new token is not read here; the broadcast only announces the refresh.
        sendBroadcast(intent);
    }
}
