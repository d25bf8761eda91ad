/*
 * Consume callback: success, or an error with no detail.
 */
package com.sydelix.lcm.store.googleplay;

public interface OnConsume {
    void onSuccess();

    void onError();
}
