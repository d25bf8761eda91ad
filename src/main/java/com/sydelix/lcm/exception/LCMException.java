package com.sydelix.lcm.exception;

/**
 * Checked exception of the LCM SDK, e.g. "domain is null" when the server config is not ready.
 */
public class LCMException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is chained.
     */
    public LCMException(String message) {
        super(message);
    }
}
