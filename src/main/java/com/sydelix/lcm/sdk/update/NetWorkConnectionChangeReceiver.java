package com.sydelix.lcm.sdk.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydelix.lcm.sdk.LCMLog;

/**
 * Connectivity-change receiver: tells the updater the current network type so that an unfinished
 * download goes on once the device is connected again.
 */
public class NetWorkConnectionChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetWorkConnectionChangeReceiver.class.getSimpleName();

    /**
     * Static, so it is shared by every receiver instance the system creates per broadcast; only
     * one listener is held at a time.
     */
    private static OnGetNetworkState mOnGetNetworkState;

    /**
     * @param onGetNetworkState the listener, or null to stop reporting
     */
    public static void setOnGetNetworkState(OnGetNetworkState onGetNetworkState) {
        mOnGetNetworkState = onGetNetworkState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 stays when there is no ConnectivityManager, no active network, or the network is not
        // yet connected. The listener can then tell "offline" from any TYPE_* value.
        int netType = -1;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            netType = info.getType();
        }
        LCMLog.d(TAG, "Network changed. netType: " + netType);
        // Broadcasts that arrive while no listener is set are only logged.
        if (mOnGetNetworkState != null) {
            mOnGetNetworkState.onGetState(netType);
        }
    }
}
