// Stand-in for the Play services GoogleAuthUtil class. The account name is the one the account
// chooser's result named; an empty name means no account was chosen. Tokens and account ids are
// derived from the account name, so the same account always gets the same ones.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        // No main-thread check here; the real getToken throws IllegalStateException on the main
        // thread.
        return "ya29." + UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes("UTF-8")).toString().replace("-", "");
    }

    public static String getAccountId(Context context, String accountName) throws GoogleAuthException, IOException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        return String.valueOf(UUID.nameUUIDFromBytes(accountName.getBytes("UTF-8")).getMostSignificantBits() & Long.MAX_VALUE);
    }
}
