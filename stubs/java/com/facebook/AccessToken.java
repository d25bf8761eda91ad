// Stand-in for the Facebook SDK's AccessToken class: the token a stand-in login hands out.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private final String token;
    final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }
}
