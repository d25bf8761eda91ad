package com.sydelix.shieldsdk;

/**
 * Result codes that ShieldSDK passes to FilterApiCallback.onFinish.
 */
public class FilterCode {
    /**
     * 0
     * The switcher is off, the input string is returned unchanged.
     */
    public final static int FILTER_FAILED = 0;
    /**
     * 1
     * The switcher is on, and the string has been processed by shield words.
     */
    public final static int FILTER_WORDS_SUCCESS = 1;

}
