/*
 * Receives the outcome of an asynchronous job, either an error or a result.
 */
package com.sydelix.lcm.permission.async;

public interface Callback<T> {
    void onError(Exception e);
    void onResult(T result);
}
