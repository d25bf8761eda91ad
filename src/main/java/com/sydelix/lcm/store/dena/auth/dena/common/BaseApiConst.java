/*
 * Resolves the base URL for store API calls from the app's "env" and "sandbox" settings. getDomain
 * reads the settings map and normalizes it through getEnv and getSandbox. It then picks one of six
 * URLs: sandbox chooses the sandbox or product family, and env chooses the live, stage or dev
 * member. The result is cached in a static field, so only the first call's settings decide the URL
 * for the rest of the process.
 */
package com.sydelix.lcm.store.dena.auth.dena.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public abstract class BaseApiConst {

    private static final String TAG = BaseApiConst.class.getSimpleName();

    private static final String ENV_LIVE = "live";
    private static final String ENV_STAGE = "stage";
    private static final String ENV_DEV = "dev";

    private static final String DOMAIN_LIVE_SANDBOX = "https://store-sand-ap-live.example";
    private static final String DOMAIN_STAGE_SANDBOX = "https://store-sand-ap-stage.example";
    private static final String DOMAIN_DEV_SANDBOX = "https://store-sand-ap-dev.example";

    private static final String DOMAIN_LIVE_PRODUCT = "https://store-prod-ap-live.example";
    private static final String DOMAIN_STAGE_PRODUCT = "https://store-prod-ap-stage.example";
    private static final String DOMAIN_DEV_PRODUCT = "https://store-prod-ap-dev.example";

    /**
     * Static cache shared by all callers; null until the first getDomain call.
     */
    private static String domain = null;

    public static String getDomain(final Context context) {

        final Map<String, String> appInfo = Utils.getAppInfoFromApplication(context);
        String env = getEnv(appInfo);
        boolean sandbox = getSandbox(appInfo);

        // Once set, later calls skip selection even if the settings have changed since. For
        // example, sandbox "TRUE" with env "Dev" gives DOMAIN_DEV_SANDBOX.
        if (domain == null) {
            if (sandbox) {

                if (ENV_STAGE.equalsIgnoreCase(env)) {
                    domain = DOMAIN_STAGE_SANDBOX;
                } else if (ENV_DEV.equalsIgnoreCase(env)) {
                    domain = DOMAIN_DEV_SANDBOX;
                } else {
                    domain = DOMAIN_LIVE_SANDBOX;
                }

            } else {

                if (ENV_STAGE.equalsIgnoreCase(env)) {
                    domain = DOMAIN_STAGE_PRODUCT;
                } else if (ENV_DEV.equalsIgnoreCase(env)) {
                    domain = DOMAIN_DEV_PRODUCT;
                } else {
                    domain = DOMAIN_LIVE_PRODUCT;
                }

            }
        }

        return domain;
    }

    /**
     * Returns "stage" or "dev" in lower case when matched ignoring case, otherwise "live". For
     * example, "STAGE" gives "stage", while "prod", "" or a missing key give "live".
     */
    public static String getEnv(final Map<String, String> appInfo) {
        String env = appInfo.get("env");

        if (!TextUtils.isEmpty(env)) {
            if (ENV_STAGE.equalsIgnoreCase(env) || ENV_DEV.equalsIgnoreCase(env)) {
                env = env.toLowerCase();
            } else {
                env = ENV_LIVE;
            }
        } else {
            env = ENV_LIVE;
        }

        return env;
    }

    /**
     * Only the text "true", in any case, yields true; "yes", "1", empty or missing values yield
     * false.
     */
    public static boolean getSandbox(final Map<String, String> appInfo) {
        String sandboxStr = appInfo.get("sandbox");

        if (!TextUtils.isEmpty(sandboxStr)) {
            if ("true".equalsIgnoreCase(sandboxStr)) {
                sandboxStr = "true";
            } else {
                sandboxStr = "false";
            }
        } else {
            sandboxStr = "false";
        }

        return Boolean.parseBoolean(sandboxStr);
    }
}
