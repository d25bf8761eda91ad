package com.sydelix.lcm.sdk.update;

/**
 * Network type reported by NetWorkConnectionChangeReceiver: a ConnectivityManager TYPE_* value
 * (0 mobile, 1 wifi, ...) or -1 when there is no connection.
 */
public interface OnGetNetworkState {
    /**
     * Called for every connectivity broadcast, so the same type may be reported more than once.
     */
    void onGetState(int netType);
}
