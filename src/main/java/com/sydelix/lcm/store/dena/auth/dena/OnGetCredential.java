package com.sydelix.lcm.store.dena.auth.dena;

/**
 * get credential callback, response success/error.
 */
public interface OnGetCredential {

    /**
     * get credential success
     */
    void onGetToken(String platformUserId, String token);

    /**
     * get credential error
     *
     * @param errorCode account module error code
     * @param errorMessage error message
     */
    void onError(int errorCode,String errorMessage);
}
