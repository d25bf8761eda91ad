/*
 * Builds this region's HostConfig by saving the sandbox flag and the environment in the inherited
 * fields and choosing one of six domains from them. The environment is compared ignoring case
 * against "dev" and "stage" only, so anything else, null included, means live. Example: (false,
 * "dev") yields the product dev domain, and (true, null) yields the sandbox live domain.
 */
package com.sydelix.lcm.region.na;

import com.sydelix.lcm.sdk.HostConfig;

public class NAHostConfig extends HostConfig {

    private static final String DOMAIN_DEV_SANDBOX = "https://sandbox-na-dev.platform.example";
    private static final String DOMAIN_STAGE_SANDBOX = "https://sandbox-na-stage.platform.example";
    private static final String DOMAIN_LIVE_SANDBOX = "https://sandbox-na-live.platform.example";

    private static final String DOMAIN_DEV_PRODUCT = "https://product-na-dev.platform.example";
    private static final String DOMAIN_STAGE_PRODUCT = "https://product-na-stage.platform.example";
    private static final String DOMAIN_LIVE_PRODUCT = "https://product-na-live.platform.example";

    public NAHostConfig(boolean isSandBox, String environment) {

        this.sandbox = isSandBox;
        this.environment = environment;

        // When sandbox is off the product domains are chosen, otherwise the sandbox ones.
        if (!isSandBox) {
            if ("dev".equalsIgnoreCase(environment)) {
                domain = DOMAIN_DEV_PRODUCT;
            } else if ("stage".equalsIgnoreCase(environment)) {
                domain = DOMAIN_STAGE_PRODUCT;
            } else {
                domain = DOMAIN_LIVE_PRODUCT;
            }
        } else {
            if ("dev".equalsIgnoreCase(environment)) {
                domain = DOMAIN_DEV_SANDBOX;
            } else if ("stage".equalsIgnoreCase(environment)) {
                domain = DOMAIN_STAGE_SANDBOX;
            } else {
                domain = DOMAIN_LIVE_SANDBOX;
            }
        }
    }
}
