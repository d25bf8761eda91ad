package com.sydelix.lcm.store.dena.auth.dena;

/**
 * get the store the basic information of user.
 */
public interface OnGetStoreAccount {

    /**
     * get the basic information success.
     *
     * @param storeUserId  the store user id of the user logged in.
     * @param storeUserExt the ext of user logged in.
     */
    void onSuccess(String storeUserId, String storeUserExt, String advertisingid);

    /**
     * get the basic information error.
     *
     * @param errorCode account module error code
     * @param errorMessage error message
     */
    void onError(int errorCode, String errorMessage);

}
