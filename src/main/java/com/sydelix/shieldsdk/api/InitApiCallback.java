/*
 * Receives the outcome of initialization, with a message for failure or success.
 */
package com.sydelix.shieldsdk.api;

public interface InitApiCallback {
    void onFailure(String msg);

    void onSuccess(String msg);
}
