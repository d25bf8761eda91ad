/*
 * Generic one-method function from a T to an R.
 */
package com.sydelix.lcm.permission.async;

public interface Func<T, R> {
    R call(T t);
}
