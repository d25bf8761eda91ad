package com.sydelix.lcm.store.dena.auth;

/**
 * Thrown when no AuthProvider can be instantiated for the configured store.
 */
public class AuthProviderException extends Exception {

    /**
     * Only a message is kept; no cause is chained.
     */
    public AuthProviderException(String message) {
        super(message);
    }
}
