package com.sydelix.lcm.store.dena.auth.dena.http;

import android.content.Context;

/**
 * Request manager of the store login and the menubar. Unlike the other subclasses it does not read
 * the token from the Application: it keeps the store token given to setAccessToken (null after
 * logout).
 */
public class VolleyManager extends com.sydelix.lcm.net.http.VolleyManager {
    private static VolleyManager instance;

    private VolleyManager(Context context) {
        super(context);
    }

    /**
     * The first call fixes the context; later calls return the same instance and ignore their
     * argument.
     */
    public static VolleyManager getInstance(Context context) {
        // A second instance would hold its own token, so every caller must obtain it here.
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }
}
