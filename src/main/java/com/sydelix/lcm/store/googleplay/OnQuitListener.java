/*
 * Quit callback carrying a single result string.
 */
package com.sydelix.lcm.store.googleplay;

public interface OnQuitListener {
    void onQuitComplete(String result);
}
