/*
 * Maps login method keys to the button classes that render them; the keys equal the LOGIN_METHOD_*
 * values in Const. A lookup of any other key returns null, as with any HashMap, and the map stays
 * mutable after construction.
 */
package com.sydelix.lcm.store.dena.auth.dena.common;

import com.sydelix.lcm.store.dena.auth.dena.ui.AccountLoginButton;
import com.sydelix.lcm.store.dena.auth.dena.ui.FacebookLoginButton;
import com.sydelix.lcm.store.dena.auth.dena.ui.GoogleLoginButton;
import com.sydelix.lcm.store.dena.auth.dena.ui.MobileLoginButton;
import com.sydelix.lcm.store.dena.auth.dena.ui.QuickLoginButton;

import java.util.HashMap;

public class LoginTypeMap extends HashMap<String, Class> {

    private static final String LOGIN_TYPE_ONE_CLICK = "oneClick";
    private static final String LOGIN_TYPE_MOBILE = "mobile";
    private static final String LOGIN_TYPE_FACEBOOK = "facebook";
    private static final String LOGIN_TYPE_ACCOUNT = "pwd";
    private static final String LOGIN_TYPE_GOOGLE = "google";

    /**
     * Fills the five entries at construction, so each new instance starts with the same contents.
     */
    public LoginTypeMap() {

        super.put(LOGIN_TYPE_ONE_CLICK, QuickLoginButton.class);
        super.put(LOGIN_TYPE_MOBILE, MobileLoginButton.class);
        super.put(LOGIN_TYPE_FACEBOOK, FacebookLoginButton.class);
        super.put(LOGIN_TYPE_ACCOUNT, AccountLoginButton.class);
        super.put(LOGIN_TYPE_GOOGLE, GoogleLoginButton.class);
    }
}
