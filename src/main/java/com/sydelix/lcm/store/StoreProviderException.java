package com.sydelix.lcm.store;

/**
 * Thrown when no StoreProvider can be instantiated for the configured store.
 */
public class StoreProviderException extends Exception {

    /**
     * Only a message is kept; no cause is chained.
     */
    public StoreProviderException(String message) {
        super(message);
    }
}
