// Stand-in for the Firebase FirebaseInstanceIdService class: a service nothing binds to. The
// stand-in device token changes only when deleted, so onTokenRefresh is only called by the host.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseInstanceIdService extends Service {
    private static final String TAG = "FirebaseInstanceId";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
        Log.d(TAG, "onTokenRefresh");
    }
}
