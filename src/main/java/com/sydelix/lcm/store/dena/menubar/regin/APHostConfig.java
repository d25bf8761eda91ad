/*
 * Chooses one of six fixed AP-region store hosts from the environment name and the sandbox flag.
 * init stores the choice and getDomain returns it, so getDomain yields null until init has run.
 */
package com.sydelix.lcm.store.dena.menubar.regin;

public class APHostConfig implements IHostConfig {
    private static final String DENA_TW_DOMAIN_STAGE_SANDBOX = "https://store-sand-ap-stage.example";
    private static final String DENA_TW_DOMAIN_STAGE_PRODUCT = "https://store-prod-ap-stage.example";
    private static final String DENA_TW_DOMAIN_DEV_SANDBOX = "https://store-sand-ap-dev.example";
    private static final String DENA_TW_DOMAIN_DEV_PRODUCT = "https://store-prod-ap-dev.example";
    private static final String DENA_TW_DOMAIN_LIVE_SANDBOX = "https://store-sand-ap-live.example";
    private static final String DENA_TW_DOMAIN_LIVE_PRODUCT = "https://store-prod-ap-live.tw.example";

    private String domain;

    @Override
    public void init(String env, boolean isSandbox) {
        // In each branch env is matched case-insensitively against stage and dev. Any other value,
        // null included, selects the live host, so for example ("STAGE", true) picks the stage
        // sandbox host.
        if(isSandbox) {
            if(HostConfig.ENV_STAGE.equalsIgnoreCase(env)) {
                domain =  DENA_TW_DOMAIN_STAGE_SANDBOX;
            } else if(HostConfig.ENV_DEV.equalsIgnoreCase(env)) {
                domain =  DENA_TW_DOMAIN_DEV_SANDBOX;
            } else {
                domain =  DENA_TW_DOMAIN_LIVE_SANDBOX;
            }
        } else {
            if(HostConfig.ENV_STAGE.equalsIgnoreCase(env)) {
                domain =  DENA_TW_DOMAIN_STAGE_PRODUCT;
            } else if(HostConfig.ENV_DEV.equalsIgnoreCase(env)) {
                domain =  DENA_TW_DOMAIN_DEV_PRODUCT;
            } else {
                domain =  DENA_TW_DOMAIN_LIVE_PRODUCT;
            }
        }
    }

    @Override
    public String getDomain() {
        return domain;
    }
}
