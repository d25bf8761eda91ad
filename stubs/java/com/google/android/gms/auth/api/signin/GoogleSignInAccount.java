// Stand-in for the Play services GoogleSignInAccount class: a stand-in account. Its id is derived
// from the account name; the other fields are filled only when the sign-in options asked for them.
package com.google.android.gms.auth.api.signin;

import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final String serverAuthCode;

    GoogleSignInAccount(String accountName, GoogleSignInOptions options) {
        String accountId = String.valueOf(
                UUID.nameUUIDFromBytes(accountName.getBytes(Charset.forName("UTF-8"))).getMostSignificantBits() & Long.MAX_VALUE);
        id = options.id ? accountId : null;
        email = options.email ? accountName : null;
        displayName = options.profile ? accountName.split("@")[0] : null;
        idToken = options.idTokenClientId != null ? "idtoken." + options.idTokenClientId + "." + accountId : null;
        serverAuthCode = options.serverAuthCodeClientId != null ? "authcode." + UUID.randomUUID() : null;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
