/*
 * Wraps Facebook login in one lazily created shared instance. onCreate stores the activity, starts
 * the SDK if needed and logs the app's signing key hashes. login logs out, then after 200 ms
 * starts a read-permission login; the host activity must pass its results to onActivityResult so
 * the CallbackManager can deliver them. On success a Graph "me" request fetches the user, and
 * buildCredential packs id, name, token and expiry into JSON for the caller's
 * FacebookLoginCallback. The activity, login manager, callback manager, permission list and caller
 * callback are fields shared across these steps.
 */
package com.sydelix.lcm.store.dena.auth.dena.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FacebookLoginUtility {

    private static final String TAG = FacebookLoginUtility.class.getSimpleName();

    /**
     * Read permissions copied into permissionList by init whenever that list is null or empty.
     */
    private static final String[] DEFAULT_PERMISSIONS = new String[]{
            "public_profile",
            "user_birthday",
            "email",
            "user_status",
            "user_friends",
    };

    private List<String> permissionList;

    private Activity mActivity;

    private static FacebookLoginUtility facebookLoginUtility;

    private FacebookLoginUtility() {
    }

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static FacebookLoginUtility getInstance() {
        if (null == facebookLoginUtility) {
            facebookLoginUtility = new FacebookLoginUtility();
        }
        return facebookLoginUtility;
    }

    /**
     * mActivity must be set before init, because init passes it to FacebookSdk.sdkInitialize;
     * login relies on this having run first.
     */
    public void onCreate(Activity activity) {
        DenaAuthLog.i(TAG, "onCreate");
        mActivity = activity;
        this.init();
        this.getKeyHash();
    }

    /**
     * The host activity must forward its results here. Until init has run, callbackManager is null
     * and the result is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DenaAuthLog.i(TAG, "onActivityResult");
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestory() {
    }


    /**
     * The callback is stored before init, because the FacebookCallback registered in init reads
     * this field when a result arrives. Logging out first clears any earlier session. The new
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one.
     */
    public void login(final Activity activity, FacebookLoginCallback facebookLoginCallback) {
        this.facebookLoginCallback = facebookLoginCallback;
        this.init();
        this.logout();

        // 先登出，延迟后再登入
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                facebookLoginManager.logInWithReadPermissions(activity, permissionList);
            }
        }, 200);
    }

    public void logout() {
        if (facebookLoginManager != null) {
            facebookLoginManager.logOut();
        }
    }

    private LoginManager facebookLoginManager;

    private FacebookLoginCallback facebookLoginCallback;

    /**
     * 构造登入凭证，通过回调返回
     */
    private void buildCredential(String id, String name, String token, String expire) {
        // The caller receives a JSON object with keys f_id, f_name, f_access_token and
        // f_access_expire. f_access_expire holds the token expiry as epoch milliseconds in string
        // form.
        Map<String, Object> userMap = new HashMap<>();

        userMap.put("f_id", id);
        userMap.put("f_name", name);
        userMap.put("f_access_token", token);
        userMap.put("f_access_expire", expire);

        JSONObject userInfo = new JSONObject(userMap);

        DenaAuthLog.i(TAG, "user info: f_id=" + id + ", f_name=" + name);
        // With no callback set, the credential is only logged as an error and is otherwise lost.
        if (facebookLoginCallback != null) {
            facebookLoginCallback.onSucess(userInfo);
        } else {
            DenaAuthLog.e(TAG, "facebookLoginCallback is null");
        }
    }

    /**
     * Runs asynchronously. Fields id, name and link are requested, but only id and name reach the
     * credential. A null object means the request failed and is reported through onError.
     */
    private void requestFacebookUserInfo(final AccessToken accessToken) {
        GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                DenaAuthLog.i(TAG, "obj:" + object);
                if (object != null) {
                    buildCredential(object.optString("id"), object.optString("name"),
                            accessToken.getToken(), String.valueOf(accessToken.getExpires().getTime()));
                } else {
                    DenaAuthLog.e(TAG, "get facebook user info error");
                    facebookLoginCallback.onError("get facebook user info error");
                }
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id,name,link");
        graphRequest.setParameters(bundle);
        graphRequest.executeAsync();
    }

    private CallbackManager callbackManager;

    /**
     * Safe to call repeatedly. The SDK is initialised once, and the login callback is registered
     * only while facebookLoginManager is null, so repeated logins never register a second
     * callback.
     */
    private void init() {
        // 1.if not init sdk,need init first.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(mActivity);
        }
        // login manager init
        if (facebookLoginManager == null) {
            facebookLoginManager = LoginManager.getInstance();
            // This callback manager is the one onActivityResult feeds, which routes the login
            // result into the callback registered below.
            callbackManager = CallbackManager.Factory.create();
            DenaAuthLog.i(TAG, "registerCallback");
            facebookLoginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    requestFacebookUserInfo(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    facebookLoginCallback.onCancel();
                }

                @Override
                public void onError(FacebookException error) {
                    facebookLoginCallback.onError(error.getMessage());
                }
            });
        }

        // permission
        if (permissionList == null || permissionList.isEmpty()) {
            permissionList = new ArrayList<>();
            Collections.addAll(permissionList, DEFAULT_PERMISSIONS);
        }

    }

    /**
     * Results for the caller. onSucess gets the credential JSON built by buildCredential, and
     * onError gets a message string.
     */
    public interface FacebookLoginCallback {
        void onSucess(JSONObject jsonObject);

        void onCancel();

        void onError(String msg);
    }

    /**
     * Logs, for each signing certificate, the Base64 of its SHA-1 digest, the key hash a Facebook
     * app setup needs. A missing package or algorithm is silently ignored.
     */
    private void getKeyHash() {
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(
                    mActivity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                DenaAuthLog.d(TAG, "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

}
