// Stand-in for the Play services GoogleSignIn class. The result of the sign-in screen
// (GoogleSignInClient.getSignInIntent) is read here: the app passes only the result's data Intent,
// so a non-null data Intent is taken as RESULT_OK and null data (what a cancelled screen gives back)
// as a cancel (status 12501). On success the account is named by the data's "authAccount" extra,
// or else a new stand-in account "player<n>@gmail.com" is made; it stays the signed-in account
// until sign-out.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public final class GoogleSignIn {
    private static final int SIGN_IN_FAILED = 12500;
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final AtomicInteger accounts = new AtomicInteger();

    private static GoogleSignInAccount lastSignedInAccount;
    private static GoogleSignInOptions pendingSignIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Held only in memory, so it is lost with the process; the real one is persisted.
        return lastSignedInAccount;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInOptions options = pendingSignIn;
        pendingSignIn = null;
        if (data == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        if (options == null) {
            return Tasks.forException(new ApiException(SIGN_IN_FAILED, "No sign-in in progress"));
        }
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName == null) {
            accountName = "player" + accounts.incrementAndGet() + "@gmail.com";
        }
        lastSignedInAccount = new GoogleSignInAccount(accountName, options);
        return Tasks.forResult(lastSignedInAccount);
    }

    static synchronized void signInStarted(GoogleSignInOptions options) {
        pendingSignIn = options;
    }

    static synchronized void signedOut() {
        lastSignedInAccount = null;
    }
}
