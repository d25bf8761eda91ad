/*
 * Turns the package-internal broadcasts sent by LCMFirebaseMessagingService and
 * FCMPushMessageProvider into calls on a PushMessageListener. Each action constant maps to one
 * listener method, and payload values travel in the EXTRA_KEY_ extras. A token refresh is handled
 * on a background thread that asks FirebaseInstanceId for the current token; every other action is
 * delivered on the thread that runs onReceive.
 */
package com.sydelix.lcm.pushmessageprovider.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.Executors;

public class LCMFirebaseMessagingReceiver extends BroadcastReceiver {
    private static final String TAG = LCMFirebaseMessagingReceiver.class.getSimpleName();

    public static final String GCM_ACTION_TOKEN_REFRESH       = "lcm.gcm.action.token_refresh";
    public static final String GCM_ACTION_DELETED_MESSAGE     = "lcm.gcm.action.deleted_message";
    public static final String GCM_ACTION_SENT_ERROR          = "lcm.gcm.action.sent_error";
    public static final String GCM_ACTION_MESSAGE_SENT        = "lcm.gcm.action.message_sent";
    public static final String GCM_ACTION_MESSAGE_RECEIVED    = "lcm.gcm.action.message_received";

    /**
     * Extra keys shared with the sending service. Both sides must use the same names, or values
     * arrive as null.
     */
    public static final String EXTRA_KEY_FROM                 = "extra_from";
    public static final String EXTRA_KEY_EXTRAS               = "extra_extras";
    public static final String EXTRA_KEY_MESSAGE              = "extra_message";
    public static final String EXTRA_KEY_MSGID                = "extra_msgId";
    public static final String EXTRA_KEY_ERROR                = "extra_error";

    private PushMessageListener listener;
    /**
     * These fields only hold the values from the most recent broadcast. Each case overwrites the
     * fields it uses before calling the listener.
     */
    private String extra;
    private String message;
    private String from;
    private String msgId;
    private String error;

    public LCMFirebaseMessagingReceiver(PushMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PMPLog.i(TAG, "action:" + action);
        // With no listener every broadcast is dropped, including the token request from
        // initPushNotification.
        if (TextUtils.isEmpty(action) || listener == null) {
            return;
        }

        switch (action) {
            case GCM_ACTION_TOKEN_REFRESH:
                // Fetching the token is kept off the thread that runs onReceive. As a result
                // onDeviceTokenRefresh is called on a worker thread, not the main thread.
                Executors.newCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        String token = FirebaseInstanceId.getInstance().getToken();
                        Log.d(TAG, "token refresh:" + token);
                        // getToken can return null before a token has been issued. In that case
                        // the listener is not called and waits for a later refresh broadcast.
                        if (token != null) {
                            listener.onDeviceTokenRefresh(token);
                        }
                    }
                });

                break;
            case GCM_ACTION_DELETED_MESSAGE:
                listener.onDeletedMessages();
                break;
            case GCM_ACTION_SENT_ERROR:
                // A missing extra comes through as null, so listeners must accept null message IDs
                // and error text.
                msgId = intent.getStringExtra(EXTRA_KEY_MSGID);
                error = intent.getStringExtra(EXTRA_KEY_ERROR);
                listener.onSendError(msgId, error);
                break;
            case GCM_ACTION_MESSAGE_SENT:
                msgId = intent.getStringExtra(EXTRA_KEY_MSGID);
                listener.onMessageSent(msgId);
                break;
            case GCM_ACTION_MESSAGE_RECEIVED:
                // These three extras are set together by the service's foreground branch. Any of
                // them may still be null if the remote data lacked that key.
                from = intent.getStringExtra(EXTRA_KEY_FROM);
                extra = intent.getStringExtra(EXTRA_KEY_EXTRAS);
                message = intent.getStringExtra(EXTRA_KEY_MESSAGE);
                listener.onMessageReceived(from, message, extra);
                break;
            default:
        }
    }
}
