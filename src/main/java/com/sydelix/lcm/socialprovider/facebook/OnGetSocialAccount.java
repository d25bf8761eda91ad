package com.sydelix.lcm.socialprovider.facebook;

import org.json.JSONObject;

/**
 * The method names must match the values for "facebook" + "CallbackSuccess" and "facebook" +
 * "CallbackError" in SocialProviderClassMap.
 */
public interface OnGetSocialAccount {
    /**
     * Renaming either method also requires changing the entries in that map.
     */
    public void onGetSocialAccountSuccess(JSONObject info);
    public void onGetSocialAccountError(int code, String error);
}
