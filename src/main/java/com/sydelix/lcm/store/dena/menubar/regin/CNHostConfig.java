/*
 * Makes the same selection as the AP config but over the CN hosts. init maps the environment and
 * sandbox flag to one of six hosts, and getDomain returns that choice, or null before init.
 */
package com.sydelix.lcm.store.dena.menubar.regin;

public class CNHostConfig implements IHostConfig {
    /**
     * These constants are protected, so code in this package and subclasses can reuse the CN host
     * list.
     */
    protected static final String DOMAIN_STAGE_SANDBOX = "https://store-sand-cn-stage.example";
    protected static final String DOMAIN_STAGE_PRODUCT = "https://store-prod-cn-stage.example";
    protected static final String DOMAIN_DEV_SANDBOX = "https://store-sand-cn-dev.example";
    protected static final String DOMAIN_DEV_PRODUCT = "https://store-prod-cn-dev.example";
    protected static final String DOMAIN_LIVE_SANDBOX = "https://store-sand-cn-live.example";
    protected static final String DOMAIN_LIVE_PRODUCT = "https://store-prod-cn-live.example";

    private String domain;

    @Override
    public void init(String env, boolean isSandbox) {
        // Unmatched env strings, including null, fall through to the live host for the chosen
        // sandbox setting.
        if(isSandbox) {
            if(HostConfig.ENV_STAGE.equalsIgnoreCase(env)) {
                domain =  DOMAIN_STAGE_SANDBOX;
            } else if(HostConfig.ENV_DEV.equalsIgnoreCase(env)) {
                domain =  DOMAIN_DEV_SANDBOX;
            } else {
                domain =  DOMAIN_LIVE_SANDBOX;
            }
        } else {
            if(HostConfig.ENV_STAGE.equalsIgnoreCase(env)) {
                domain =  DOMAIN_STAGE_PRODUCT;
            } else if(HostConfig.ENV_DEV.equalsIgnoreCase(env)) {
                domain =  DOMAIN_DEV_PRODUCT;
            } else {
                domain =  DOMAIN_LIVE_PRODUCT;
            }
        }
    }

    @Override
    public String getDomain() {
        return domain;
    }
}
