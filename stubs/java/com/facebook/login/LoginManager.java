// Stand-in for the Facebook SDK's LoginManager class. Its login screen is an Intent with action
// ACTION_LOGIN started for a result (request code LOGIN_REQUEST_CODE); nothing answers it but the
// host. When that result comes back RESULT_OK, the registered callback gets a new stand-in account
// (user id from a counter, random token valid for 60 days); RESULT_CANCELED reports a cancel, any
// other code an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginManager {
    private static final String TAG = "LoginManager";
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;
    private static final AtomicInteger accounts = new AtomicInteger();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Only logs; the real logOut also clears the current access token and profile.
     */
    public void logOut() {
        Log.i(TAG, "logOut");
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    String userId = String.valueOf(100000000000000L + accounts.incrementAndGet());
                    AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId,
                            new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                    // Unlike the real SDK, the new token is not made the current access token.
                    callback.onSuccess(new LoginResult(token));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login failed, result code " + resultCode));
                }
                return true;
            }
        });
    }
}
