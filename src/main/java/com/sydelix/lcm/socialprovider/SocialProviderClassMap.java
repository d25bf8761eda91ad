/*
 * Fixed lookup table from social type strings to the provider class names and callback names that
 * SocialProvider resolves by reflection. For each of the four types it stores four entries. The
 * bare type maps to the provider class, and type plus "Callback" maps to its callback interface.
 * Type plus "CallbackSuccess" or "CallbackError" maps to the interface's method names.
 */
package com.sydelix.lcm.socialprovider;

import java.util.HashMap;

public class SocialProviderClassMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * These suffixes must stay equal to the ones SocialProvider appends; "facebook" +
     * CALLBACK_ERROR, for example, yields the key "facebookCallbackError".
     */
    private final String CALLBACK = "Callback";
    private final String CALLBACK_SUCCESS = "CallbackSuccess";
    private final String CALLBACK_ERROR = "CallbackError";

    private final String FACEBOOK = "facebook";
    private final String WECHAT = "wechat";
    private final String CELLPHONE = "phoneno";
    private final String LINE = "line";

    /**
     * A new type needs all four entries. Without the callback entry, loadClass receives null
     * inside getSocialAccount and the call ends in its catch.
     */
    public SocialProviderClassMap() {

        put(FACEBOOK, "com.sydelix.lcm.socialprovider.facebook.FacebookSocialProvider");
        put(FACEBOOK + CALLBACK, "com.sydelix.lcm.socialprovider.facebook.OnGetSocialAccount");
        put(FACEBOOK + CALLBACK_SUCCESS, "onGetSocialAccountSuccess");
        put(FACEBOOK + CALLBACK_ERROR, "onGetSocialAccountError");

        put(WECHAT, "com.sydelix.lcm.socialprovider.wechat.WechatSocialProvider");
        put(WECHAT + CALLBACK, "com.sydelix.lcm.socialprovider.wechat.OnGetSocialAccount");
        put(WECHAT + CALLBACK_SUCCESS, "onGetSocialAccountSuccess");
        put(WECHAT + CALLBACK_ERROR, "onGetSocialAccountError");

        put(CELLPHONE, "com.sydelix.lcm.socialprovider.cellphone.CellphoneSocialProvider");
        put(CELLPHONE + CALLBACK, "com.sydelix.lcm.socialprovider.cellphone.OnGetSocialAccount");
        put(CELLPHONE + CALLBACK_SUCCESS, "onGetSocialAccountSuccess");
        put(CELLPHONE + CALLBACK_ERROR, "onGetSocialAccountError");

        put(LINE, "com.sydelix.lcm.socialprovider.lineprovider.LineSocialProvider");
        put(LINE + CALLBACK, "com.sydelix.lcm.socialprovider.lineprovider.OnGetSocialAccount");
        put(LINE + CALLBACK_SUCCESS, "onGetSocialAccountSuccess");
        put(LINE + CALLBACK_ERROR, "onGetSocialAccountError");
    }

}
