/*
 * Store account callback: user id, device token, advertising id.
 */
package com.sydelix.lcm.store.googleplay;

public interface OnGetStoreAccount {
    void onSuccess(String storeUserId, String deviceToken, String advertisingId);

    void onError(int code, String msg);
}
