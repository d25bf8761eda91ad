/*
 * Credential callback: extension and credential, or code and message.
 */
package com.sydelix.lcm.store.googleplay;

public interface OnGetCredential {
    void onGetToken(String extension, String credential);

    void onError(int code, String msg);
}
