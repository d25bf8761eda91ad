/*
 * Logout callback carrying a single result string.
 */
package com.sydelix.lcm.store.googleplay;

public interface OnLogoutListener {
    void onLogout(String result);
}
