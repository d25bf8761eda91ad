package com.sydelix.lcm.store.dena.auth.dena;

/**
 * The sdk version.
 */
public final class SdkVersion {

    /**
     * The auth sdk version.
     */
    public static final String AUTH_VERSION = "RC9.5.6";
}
