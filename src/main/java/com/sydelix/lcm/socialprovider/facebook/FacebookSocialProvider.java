/*
 * Runs a Facebook login and turns the logged-in user's profile into a JSON result for a
 * caller-supplied listener. The constructor sets up logging and the SDK and registers one login
 * callback. getSocialAccount stores the listener, then logs out and logs in again. The host
 * activity must pass its activity results to onActivityResult so the callback manager can dispatch
 * them. A successful login triggers a Graph "me" request, and every outcome reaches the listener
 * held in the shared onGetSocialAccount field as either a success JSON string or an error code
 * with a message.
 */
package com.sydelix.lcm.socialprovider.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookSocialProvider {
    private static final String TAG = FacebookSocialProvider.class.getSimpleName();
    private static final String[] PERMISSION_ARRAY = new String[]{
            "public_profile", "user_birthday", "email"
    };

    private CallbackManager callbackManager;
    /**
     * Arrays.asList gives a fixed-size list backed by PERMISSION_ARRAY; the SDK receives it on
     * each login.
     */
    private List<String> permissions = Arrays.asList(PERMISSION_ARRAY);
    private OnGetSocialAccount onGetSocialAccount;

    /**
     * Codes in the 701–704 range, passed as the first argument of onGetSocialAccountError.
     */
    public static class ErrorCode {
        public static int PARAM_ERROR = 701;
        public static int LOGIN_FAILED = 702;
        public static int FETCH_USER_INFO_FAILED = 703;
        public static int LOGIN_CANCELED = 704;
    }

    private void doLogin(final Activity activity) {
        SPLog.d(TAG, "do login");
        // The logout clears the SDK's current session so the login below starts fresh. The login
        // runs 200 ms later on a Handler bound to the calling thread's Looper, so this must be
        // called from a thread with a Looper, such as the UI thread.
        LoginManager.getInstance().logOut();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
            }
        }, 200);
    }

    private void init(final Activity activity) {
        SPLog.d(TAG, "do init");
        // init Facebook SDK
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        // init callbackManager & LoginManager
        callbackManager = CallbackManager.Factory.create();
        // Registered once per provider. These methods fire only after onActivityResult hands the
        // login activity's result to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        requestFacebookUserInfo(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        SPLog.w(TAG, "facebook login canceled");
                        onGetSocialAccount.onGetSocialAccountError(ErrorCode.LOGIN_CANCELED, "User canceled login.");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        SPLog.e(TAG, "facebook login failed error", error);
                        onGetSocialAccount.onGetSocialAccountError(ErrorCode.LOGIN_FAILED, error.getMessage());
                    }
                });

    }

    private void requestFacebookUserInfo(final AccessToken accessToken) {
        GraphRequest graphRequest = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        SPLog.d(TAG, response.toString());

                        // A Graph error is reported as FETCH_USER_INFO_FAILED with the error's
                        // text, and no user object is built.
                        if (response.getError() != null) {
                            SPLog.e(TAG, "Fetching facebook user profile failed");
                            SPLog.e(TAG, response.getError().toString());
                            onGetSocialAccount.onGetSocialAccountError(
                                    ErrorCode.FETCH_USER_INFO_FAILED, response.getError().toString());

                        } else {
                            // optString returns an empty string for any field the response lacks,
                            // so missing profile fields become "" rather than causing an
                            // exception.
                            JSONObject userJSONObject = response.getJSONObject();
                            FacebookGraphUser user = new FacebookGraphUser(accessToken,
                                    userJSONObject.optString("id"),
                                    userJSONObject.optString("birthday"),
                                    userJSONObject.optString("name"),
                                    userJSONObject.optString("gender"),
                                    userJSONObject.optString("link"),
                                    userJSONObject.optString("locale"));

                            onGetSocialAccount.onGetSocialAccountSuccess(user.toJson());
                        }

                    }

                });

        Bundle parameters = new Bundle();
        // The fields parameter limits the "me" response to these keys. The Graph API returns only
        // fields that the granted permissions allow.
        parameters.putString("fields", "id,name,email,gender,birthday,link,locale");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    /**
     * The host Activity must call this from its own onActivityResult, or the login callbacks above
     * never run.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        SPLog.d(TAG, "onActivityResult");
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This and the next two lifecycle hooks only log at debug level.
     */
    public void onPause(Activity activity) {
        SPLog.d(TAG, "onPause");
    }

    public void onResume(Activity activity) {
        SPLog.d(TAG, "onResume");
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        SPLog.d(TAG, "onSaveInstanceState");
    }

    public void getSocialAccount(final Activity activity, String language, OnGetSocialAccount onGetSocialAccount) {
        SPLog.d(TAG, "invoke getSocialAccount()");
        // The listener is stored before the check, so a null listener also leaves the field null.
        // For example, with a null activity and a valid listener, the error is reported. With a
        // null listener, nothing is reported.
        this.onGetSocialAccount = onGetSocialAccount;

        if (activity == null || onGetSocialAccount == null) {
            if (this.onGetSocialAccount != null) {
                this.onGetSocialAccount.onGetSocialAccountError(ErrorCode.PARAM_ERROR, "activity & onGetSocialAccount could not bu null.");
            }
            return;
        }

        doLogin(activity);
    }

    public FacebookSocialProvider(Activity activity) {
        // Logging is configured first so the debug calls inside init follow the stored settings.
        SPLog.init(activity);
        init(activity);
    }
}
