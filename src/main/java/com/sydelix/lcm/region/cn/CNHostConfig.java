/*
 * Sets up this region's HostConfig: it records the sandbox flag and environment name in the
 * inherited fields and derives the domain from them. "dev" and "stage" are matched ignoring case,
 * and every other environment, including null or an empty string, falls through to the live
 * domain. For example, (true, "Dev") selects the sandbox dev domain, while (false, "prod") selects
 * the product live domain.
 */
package com.sydelix.lcm.region.cn;

import com.sydelix.lcm.sdk.HostConfig;

public class CNHostConfig extends HostConfig {

    private static final String DOMAIN_DEV_SANDBOX = "https://sandbox-region1-dev.platform.example";
    private static final String DOMAIN_STAGE_SANDBOX = "https://sandbox-region1-stage.platform.example";
    private static final String DOMAIN_LIVE_SANDBOX = "https://sandbox-region1-live.platform.example";

    private static final String DOMAIN_DEV_PRODUCT = "https://product-region1-dev.platform.example";
    private static final String DOMAIN_STAGE_PRODUCT = "https://product-region1-stage.platform.example";
    private static final String DOMAIN_LIVE_PRODUCT = "https://product-region1-live.platform.example";

    public CNHostConfig(boolean isSandBox, String environment) {

        this.sandbox = isSandBox;
        this.environment = environment;

        // The product set is used when sandbox is off; each branch assigns the domain exactly
        // once.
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
