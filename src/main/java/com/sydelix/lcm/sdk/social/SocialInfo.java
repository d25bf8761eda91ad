package com.sydelix.lcm.sdk.social;

import com.google.gson.Gson;

/**
 * One social account linked to the current user: its type (e.g. "facebook", "phoneno"), the
 * account id, the provider payload (JSON text) and the provider app id.
 */
public class SocialInfo {
    private String socialType;
    private String socialAccount;
    private String socialInfo;
    private String socialAppId;

    /**
     * Built through Gson field names, so the JSON keys are socialType, socialAccount, socialInfo
     * and socialAppId.
     */
    public static SocialInfo parseFromJson(String json) {
        // Gson leaves missing keys null, returns null for null input and throws
        // JsonSyntaxException on malformed text.
        return new Gson().fromJson(json, SocialInfo.class);
    }

    public String getSocialType() {
        return socialType;
    }

    public String getSocialAccount() {
        return socialAccount;
    }

    public String getSocialInfo() {
        return socialInfo;
    }

    public String getSocialAppId() {
        return socialAppId;
    }

    /**
     * Only account and payload can be changed; type and app id stay as parsed.
     */
    public void setSocialAccount(String socialAccount) {
        this.socialAccount = socialAccount;
    }

    public void setSocialInfo(String socialInfo) {
        this.socialInfo = socialInfo;
    }
}
