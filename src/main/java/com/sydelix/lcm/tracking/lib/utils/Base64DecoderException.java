package com.sydelix.lcm.tracking.lib.utils;

/**
 * Thrown by {@link Base64#decode(byte[])} when the input is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    /**
     * Checked, so callers must handle bad input. The message gives the reason or the offending
     * position.
     */
    public Base64DecoderException(String message) {
        super(message);
    }
}
