/*
 * Builds the full URLs of the account-settings endpoints by appending a fixed path to
 * DenaAuth.domain. Each getter reads the domain at call time, so a URL reflects the domain as it
 * is at that moment. SettingsTask calls a getter right before building each request.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings;

import android.app.Activity;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.common.BaseApiConst;

public class SettingsApiConst extends BaseApiConst {
    /**
     * Each path begins with a slash and is joined to the domain with no separator added.
     */
    private final static String API_BIND_MOBILE = "/user/bind/phone";
    private final static String API_SEND_VERIFY_CODE = "/account/verifycode";
    private final static String API_BIND_EMAIL = "/user/bind/email";
    private final static String API_SEND_VERIFY_EMAIL = "/account/verifyemail";
    private final static String API_MODIFY_NICKNAME = "/user/nickname";
    private final static String API_SET_PWD = "/user/password";
    private final static String API_GET_ACCOUNT_INFO = "/user/info";
    private final static String API_BIND_FACEBOOK = "/user/bind/facebook";

    /**
     * The activity argument is not read by these getters; the result depends only on
     * DenaAuth.domain and the path.
     */
    public static String getSetPwdApi(Activity activity){
        return DenaAuth.domain + API_SET_PWD;
    }
    public static String getAccountInfoApi(Activity activity){
        return DenaAuth.domain + API_GET_ACCOUNT_INFO;
    }
    public static String modifyNickNameApi(Activity activity){
        return DenaAuth.domain + API_MODIFY_NICKNAME;
    }
    public static String getSendVerifyCodeApi(Activity activity){
        return DenaAuth.domain + API_SEND_VERIFY_CODE;
    }
    public static String getBindMobileApi(Activity activity){
        return DenaAuth.domain + API_BIND_MOBILE;
    }
    public static String getSendVerifyEmailApi(Activity activity){
        return DenaAuth.domain + API_SEND_VERIFY_EMAIL;
    }
    public static String getBindEmailApi(Activity activity){
        return DenaAuth.domain + API_BIND_EMAIL;
    }
    /**
     * Takes no argument, but the URL is built the same way as in the other getters.
     */
    public static String getBindFacebookApi(){
        return DenaAuth.domain + API_BIND_FACEBOOK;
    }
}
