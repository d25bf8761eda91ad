package com.sydelix.lcm.http.session;

import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;

/**
 * Where the http module reads the current access tokens: the store token is the one the store
 * login keeps in DenaAuth, the LCM token the one the SDK keeps in its Application.
 */
public class Session {

    private static Session instance;

    private Session() {
    }

    /**
     * Lazily created under the class lock, so concurrent first calls get the same instance.
     */
    public static Session getInstance() {
        synchronized (Session.class) {
            if (instance == null) {
                instance = new Session();
            }
            return instance;
        }
    }

    /**
     * Read at call time; nothing is cached here.
     */
    public String getStoreAccessToken() {
        return DenaAuth.mAccessToken;
    }

    public String getLcmAccessToken() {
        return LCMSDK.getAccessToken();
    }
}
