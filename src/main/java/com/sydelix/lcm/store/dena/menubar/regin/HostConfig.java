/*
 * Process-wide entry point for the store host. The first getDomain(Context) reads env, sandbox and
 * region from Utils, then builds and initialises one instance that delegates to the CN config for
 * region cn and to the AP config otherwise. The domain is cached with a region suffix, so later
 * setting changes are not seen.
 */
package com.sydelix.lcm.store.dena.menubar.regin;

import android.content.Context;

import com.sydelix.lcm.store.dena.menubar.utils.Utils;

public class HostConfig implements IHostConfig {
    public static final String ENV_STAGE = "stage";
    public static final String ENV_DEV = "dev";
    public static final String ENV_LIVE = "live";
    private static HostConfig instance;

    private String domain;
    private String region;

    private IHostConfig hostImpl;

    private static void init(String region, String env, boolean sandbox) {
        instance = new HostConfig(region);
        instance.init(env, sandbox);
    }

    private HostConfig(String region) {
        this.region = region;
        if ("cn".equals(region)) {
            hostImpl = new CNHostConfig();
        } else {
            hostImpl = new APHostConfig();
        }
    }

    @Override
    public void init(String env, boolean isSandbox) {
        if (hostImpl != null) {
            hostImpl.init(env, isSandbox);
        }
    }

    @Override
    public String getDomain() {
        if (domain == null && hostImpl != null) {
            // Example: region ap with env live and no sandbox gives the AP live product host plus
            // /tw. Region cn appends /cn, and any other region uses the AP hosts with its own name
            // appended.
            domain = hostImpl.getDomain() + "/" + (("ap".equals(region)) ? "tw" : region);
        }
        return domain;
    }

    public static String getDomain(Context context) {
        if (instance == null) {
            String env = Utils.getEnv(context);
            boolean sandbox = Utils.getSandbox(context);
            String region = Utils.getRegion(context);
            init(region, env, sandbox);
        }
        return instance.getDomain();
    }
}
