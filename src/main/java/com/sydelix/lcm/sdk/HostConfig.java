package com.sydelix.lcm.sdk;

import com.sydelix.lcm.exception.LCMException;

/**
 * Server config of one region. The region subclasses fill sandbox, environment and domain in their
 * constructors; LCMSDK builds one at init and keeps it here.
 */
public abstract class HostConfig {
    private static HostConfig instance;

    protected boolean sandbox;
    protected String environment;
    protected String domain;

    /**
     * Throws until setInstance has been called, and again after setInstance(null).
     */
    public static HostConfig getInstance() throws LCMException {
        if (instance == null) {
            throw new LCMException("HostConfig is not initialized");
        }
        return instance;
    }

    /**
     * Not synchronized; the last call wins.
     */
    public static void setInstance(HostConfig hostConfig) {
        instance = hostConfig;
    }

    public String getDomain() {
        return domain;
    }
}
