/*
 * Holds shared constants for the store login flow: API paths, environment names, login method
 * keys, field status codes and account-setting types. Only getMenubarListApi has logic. It joins
 * the domain held in DenaAuth.domain with the menubar path, so it depends on that field being set
 * first.
 */
package com.sydelix.lcm.store.dena.auth.dena.common;

import android.content.Context;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;

public class Const {

    public static final int STORE_ACCOUNT_MANAGER = 0;

    public static final String SSO_TOKEN_DENA_STORE_TW = "sso_token_dena_store_tw";

    /**
     * API paths start with "/" and are appended directly to a domain that has no trailing slash.
     */
    public static final String API_DENA_TW_SMS_VERIFY = "/account/verifycode";
    public static final String SIG_KEY = "YOUR_SIG_KEY";

    /**
     * These six URLs carry the same values as the private domain constants in BaseApiConst.
     */
    public static final String DENA_TW_DOMAIN_LIVE_SANDBOX = "https://store-sand-ap-live.example";
    public static final String DENA_TW_DOMAIN_STAGE_SANDBOX = "https://store-sand-ap-stage.example";
    public static final String DENA_TW_DOMAIN_DEV_SANDBOX = "https://store-sand-ap-dev.example";

    public static final String DENA_TW_DOMAIN_LIVE_PRODUCT = "https://store-prod-ap-live.example";
    public static final String DENA_TW_DOMAIN_STAGE_PRODUCT = "https://store-prod-ap-stage.example";
    public static final String DENA_TW_DOMAIN_DEV_PRODUCT = "https://store-prod-ap-dev.example";

    public static final String API_DENA_INIT = "/init";

    public static final String API_DENA_LOGIN = "/account/login";

    public static final String API_SET_NEW_PWD = "/user/password/reset";

    public static final String COMMA = ",";

    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_ON_FOCUS = 1;
    public static final int STATUS_ERROR = 2;

    /**
     * These values match the keys of LoginTypeMap, where each one selects a login button class.
     */
    public static final String LOGIN_METHOD_FACEBOOK = "facebook";
    public static final String LOGIN_METHOD_ONE_CLICK = "oneClick";
    public static final String LOGIN_METHOD_MOBILE = "mobile";
    public static final String LOGIN_METHOD_PWD = "pwd";
    public static final String LOGIN_METHOD_GOOGLE = "google";

    public static final String EXTENSION_FROM_SSO = "sso";

    public static final String MENUBAR_LIST_API = "/menubar/info";

    /**
     * Request type codes for the verification-code API; the values are not consecutive, so refer
     * to them by name rather than by range.
     */
    public static final int SEND_VERIFY_API_TYPE_BIND_MOBILE = 1;
    public static final int SEND_VERIFY_API_TYPE_FORGET_PASSWORD = 4;
    public static final int SEND_VERIFY_API_TYPE_MOBILE_QUICK_LOGIN = 3;
    public static final int SEND_VERIFY_API_TYPE_NEW_MODIFY_MOBILE = 10;

    public static final int TYPE_SET_PWD = 0;
    public static final int TYPE_MODIFY_PWD = 1;

    public static final String SERVER_KEY_FORGOT_PWD = "YOUR_SERVER_KEY";

    public static final String ACCOUNT_SETTING_TYPE_PHONE = "phone";
    public static final String ACCOUNT_SETTING_TYPE_EMAIL = "email";
    public static final String ACCOUNT_SETTING_TYPE_FACEBOOK = "facebook";

    public static final String ACCOUNT_SETTING_TYPE_PASSWORD = "password";
    public static final String ACCOUNT_SETTING_TYPE_LOGOUT = "logout";

    /**
     * The context parameter is unused. The result is DenaAuth.domain plus "/menubar/info", so if
     * that field is still null the string begins with "null".
     */
    public static String getMenubarListApi(final Context context) {
        return DenaAuth.domain + MENUBAR_LIST_API;
    }

    /**
     * Same environment names as in BaseApiConst, which compares them ignoring case.
     */
    public static final String ENV_LIVE = "live";
    public static final String ENV_STAGE = "stage";
    public static final String ENV_DEV = "dev";
}
