/*
 * Chooses the server domain for this region's HostConfig from two inputs: whether the sandbox is
 * used and the environment name. The constructor stores both inputs in the inherited fields, then
 * maps "dev" and "stage", compared ignoring case, to their own domains. Any other value, null
 * included, selects the live domain. Example: (false, "STAGE") gives the product stage domain, and
 * (true, "qa") the sandbox live domain.
 */
package com.sydelix.lcm.region.ap;

import com.sydelix.lcm.sdk.HostConfig;

public class APHostConfig extends HostConfig {

    private static final String DOMAIN_DEV_SANDBOX = "https://sandbox-ap-dev.platform.example";
    private static final String DOMAIN_STAGE_SANDBOX = "https://sandbox-ap-stage.platform.example";
    private static final String DOMAIN_LIVE_SANDBOX = "https://sandbox-ap-live.platform.example";

    private static final String DOMAIN_DEV_PRODUCT = "https://product-ap-dev.platform.example";
    private static final String DOMAIN_STAGE_PRODUCT = "https://product-ap-stage.platform.example";
    private static final String DOMAIN_LIVE_PRODUCT = "https://product-ap-live.platform-tw.example";

    public APHostConfig(boolean isSandBox, String environment) {

        this.sandbox = isSandBox;
        this.environment = environment;

        // The sandbox flag picks which set of three domains applies; the environment then picks
        // within that set.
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
