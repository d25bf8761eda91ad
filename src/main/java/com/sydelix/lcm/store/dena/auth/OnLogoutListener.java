package com.sydelix.lcm.store.dena.auth;

/**
 * Callback for logout, given the access token as a string.
 */
public interface OnLogoutListener {
    /**
     * callback of logout
     *
     * @param accessToken the access token
     */
    void onLogout(String accessToken);
}
