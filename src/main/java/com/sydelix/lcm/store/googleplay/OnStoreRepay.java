/*
 * Repay callback: JSON result, or error code and message.
 */
package com.sydelix.lcm.store.googleplay;

import org.json.JSONObject;

public interface OnStoreRepay {
    void onSuccess(JSONObject result);

    void onError(int code, String msg);
}
