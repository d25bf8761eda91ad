/*
 * Receives a filter result as a status code and a result string.
 */
package com.sydelix.shieldsdk.api;

public interface FilterApiCallback {
    void onFinish(int code, String result);
}
