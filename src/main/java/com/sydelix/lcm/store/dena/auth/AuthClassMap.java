/*
 * Holds the string table AuthProvider uses to reach each store auth implementation by reflection.
 * Each key is an AuthType value, alone or followed by one of the suffix constants. The bare type
 * maps to the implementation class name, and a *_CALLBACK suffix maps to that implementation's
 * callback interface name. The success, error and complete suffixes map to method names on that
 * interface, which the proxies in AuthProvider match against incoming calls.
 */
package com.sydelix.lcm.store.dena.auth;

import com.sydelix.lcm.store.dena.auth.AuthProvider.AuthType;

import java.util.HashMap;

public class AuthClassMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Suffixes are appended directly to the auth type with no separator, so AuthType.DENA +
     * STORE_CREDENTIAL_CALLBACK gives the key "denaStoreCredentialCallback".
     */
    public static final String STORE_CREDENTIAL_CALLBACK = "StoreCredentialCallback";
    public static final String STORE_CREDENTIAL_CALLBACK_SUCCESS = "StoreCredentialCallbackSuccess";
    public static final String STORE_CREDENTIAL_CALLBACK_ERROR = "StoreCredentialCallbackError";

    public static final String STORE_ACCOUNT_CALLBACK = "StoreAccountCallback";
    public static final String STORE_ACCOUNT_CALLBACK_SUCCESS = "StoreAccountCallbackSuccess";
    public static final String STORE_ACCOUNT_CALLBACK_ERROR = "StoreAccountCallbackError";
    public static final String STORE_LOGOUT_CALLBACK = "StoreLogoutCallback";
    public static final String STORE_LOGOUT_CALLBACK_SUCCESS = "StoreLogoutCallbackSuccess";

    /**
     * The key suffix "OnComplete" differs from the mapped method name "onComplete"; only the
     * mapped value is compared with the name of a proxied call.
     */
    public static final String DO_REAL_NAME_CALLBACK = "OnRealNameListener";
    public static final String DO_REAL_NAME_CALLBACK_COMPLETE = "OnComplete";


    public AuthClassMap() {
        super();
        put(AuthType.DENA, "com.sydelix.lcm.store.dena.auth.dena.DenaAuth");
        put(AuthType.DENA + STORE_CREDENTIAL_CALLBACK,
                "com.sydelix.lcm.store.dena.auth.dena.OnGetCredential");
        put(AuthType.DENA + STORE_CREDENTIAL_CALLBACK_SUCCESS, "onGetToken");
        put(AuthType.DENA + STORE_CREDENTIAL_CALLBACK_ERROR, "onError");
        put(AuthType.DENA + STORE_ACCOUNT_CALLBACK,
                "com.sydelix.lcm.store.dena.auth.dena.OnGetStoreAccount");
        put(AuthType.DENA + STORE_ACCOUNT_CALLBACK_SUCCESS, "onSuccess");
        put(AuthType.DENA + STORE_ACCOUNT_CALLBACK_ERROR, "onError");
        put(AuthType.DENA + STORE_LOGOUT_CALLBACK,
                "com.sydelix.lcm.store.dena.auth.dena.OnLogoutListener");
        put(AuthType.DENA + STORE_LOGOUT_CALLBACK_SUCCESS, "onLogout");
        // GFI gets no logout or real-name entries, so lookups of those keys return null for it.
        put(AuthType.GFI, "com.sydelix.lcm.auth.gfi.GfiAuth");
        put(AuthType.GFI + STORE_CREDENTIAL_CALLBACK,
                "com.sydelix.lcm.auth.gfi.OnGetCredential");
        put(AuthType.GFI + STORE_CREDENTIAL_CALLBACK_SUCCESS, "onGetToken");
        put(AuthType.GFI + STORE_CREDENTIAL_CALLBACK_ERROR, "onError");
        put(AuthType.GFI + STORE_ACCOUNT_CALLBACK,
                "com.sydelix.lcm.auth.gfi.OnGetStoreAccount");
        put(AuthType.GFI + STORE_ACCOUNT_CALLBACK_SUCCESS, "onSuccess");
        put(AuthType.GFI + STORE_ACCOUNT_CALLBACK_ERROR, "onError");

        //LCM auth 国内版实名认证插件
        put(AuthType.LCM_A_CN, "com.sydelix.lcm.store.dena.cn.DenaAuth");
        put(AuthType.LCM_A_CN + STORE_CREDENTIAL_CALLBACK,
                "com.sydelix.lcm.store.dena.cn.OnGetCredential");
        put(AuthType.LCM_A_CN + STORE_CREDENTIAL_CALLBACK_SUCCESS, "onGetToken");
        put(AuthType.LCM_A_CN + STORE_CREDENTIAL_CALLBACK_ERROR, "onError");
        put(AuthType.LCM_A_CN + STORE_ACCOUNT_CALLBACK,
                "com.sydelix.lcm.store.dena.cn.OnGetStoreAccount");
        put(AuthType.LCM_A_CN + STORE_ACCOUNT_CALLBACK_SUCCESS, "onSuccess");
        put(AuthType.LCM_A_CN + STORE_ACCOUNT_CALLBACK_ERROR, "onError");
        put(AuthType.LCM_A_CN + STORE_LOGOUT_CALLBACK,
                "com.sydelix.lcm.store.dena.cn.OnLogoutListener");
        put(AuthType.LCM_A_CN + STORE_LOGOUT_CALLBACK_SUCCESS, "onLogout");
        // Only LCM_A_CN maps the real-name keys that AuthProvider.doRealNameAuth reads; DENA and
        // GFI have none.
        put(AuthType.LCM_A_CN + DO_REAL_NAME_CALLBACK,
                "com.sydelix.lcm.store.dena.cn.OnRealNameListener");
        put(AuthType.LCM_A_CN + DO_REAL_NAME_CALLBACK_COMPLETE, "onComplete");
    }
}
