// Stand-in for the Play services GoogleSignInClient class. Its sign-in screen is an Intent with
// action ACTION_SIGN_IN that the app starts for a result; the host answers it. Silent sign-in gives
// back the account of the last sign-in that came back RESULT_OK, or fails with status 4 (sign-in
// required) when there is none or after sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    private static final int SIGN_IN_REQUIRED = 4;

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.signInStarted(options);
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account == null) {
            return Tasks.forException(new ApiException(SIGN_IN_REQUIRED, "Sign-in required"));
        }
        return Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedOut();
        return Tasks.forResult(null);
    }

    /**
     * Same as signOut here; the real call also revokes the app's granted access.
     */
    public Task<Void> revokeAccess() {
        GoogleSignIn.signedOut();
        return Tasks.forResult(null);
    }
}
