/*
 * Callback the cellphone provider reports results to, proxied by method name.
 */
package com.sydelix.lcm.socialprovider.cellphone;

import org.json.JSONObject;

public interface OnGetSocialAccount {
    public void onGetSocialAccountSuccess(JSONObject info);
    public void onGetSocialAccountError(int code, String error);
}
