// Stand-in for the Firebase FirebaseMessagingService class: the service the app's push handler
// extends; the host delivers messages by calling onMessageReceived. Its own callbacks only log.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessaging";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: from=" + remoteMessage.getFrom() + ", data=" + remoteMessage.getData());
    }

    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages");
    }

    public void onMessageSent(String msgId) {
        Log.d(TAG, "onMessageSent: " + msgId);
    }

    public void onSendError(String msgId, Exception exception) {
        Log.d(TAG, "onSendError: " + msgId, exception);
    }
}
