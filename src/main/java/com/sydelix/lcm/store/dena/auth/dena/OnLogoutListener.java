package com.sydelix.lcm.store.dena.auth.dena;

/**
 * Logout notification. ext may be null, and the listener set through DenaAuth always passes null.
 */
public interface OnLogoutListener {
    /**
     * callback invoked on logout
     */
    void onLogout(String ext);
}
