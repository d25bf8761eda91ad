/*
 * Runs store login for a host activity. The constructor reads login settings from a JSON extra,
 * the lifecycle methods forward to the Google, Facebook and menubar helpers, and
 * getStoreCredential runs the credential flow. That flow tries an SSO token first. If there is
 * none, it either fetches the login-type list and shows a picker dialog, or, when the
 * isHideLoginWidow meta-data is "true", does a one-click login. Results go to the OnGetCredential
 * held in a static field, so the static helpers report to whichever callback the latest
 * getStoreCredential call registered. onCreate must run before getStoreCredential, because it
 * creates the Handler and reads the widget flag.
 */
package com.sydelix.lcm.store.dena.auth.dena;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.facebook.FacebookLoginUtility;
import com.sydelix.lcm.store.dena.auth.dena.google.GoogleLoginManager;
import com.sydelix.lcm.store.dena.auth.dena.http.VolleyManager;
import com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo.AccountInfoActivity;
import com.sydelix.lcm.store.dena.auth.dena.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.menubar.MenubarController;
import com.sydelix.lcm.store.dena.menubar.MenubarPosition;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DenaAuth {

    private static final String TAG = DenaAuth.class.getSimpleName();

    /**
     * Static settings filled from the constructor's extra JSON and shared by every instance; each
     * new construction overwrites them, and isMigration is passed to Utils.getSSO.
     */
    public static String loginMethod;
    public static String domain;
    public static boolean isMigration;
    /**
     * Filled by getLoginType from the server's loginList, sorted in place by showLoginDialog, and
     * set back to null in onDestroy.
     */
    public static List<JSONObject> loginTypeList;
    public static String mAccessToken;
    /**
     * Read by getStoreAccount and reported as the store user id.
     */
    public static String openId;

    /**
     * Static so the static request and dialog callbacks can reach it. It is replaced on each
     * getStoreCredential call and is null before the first one, which is why most uses check it
     * first.
     */
    private static OnGetCredential onGetCredential;

    private OnLogoutListener onLogoutListener;

    /**
     * When true, the credential flow skips the login-method picker and goes straight to the
     * one-click login; it is set only in onCreate.
     */
    private boolean isHideLoginWidow = false;

    /**
     * Created in onCreate on the calling thread, and null until then. It is used only to delay the
     * process exit after the SSO lookup fails.
     */
    private Handler handler;

    /**
     * account module error code
     */
    public static class ErrorCode {
        /** the store authorized auth failed */
        public static final int STORE_AUTH_ERROR = 501;
        /**
         * Of these codes, this class itself raises only GET_CREDENTIAL_ERROR (503, also passed as
         * a literal in doQuickLogin) and GET_ADVERTISING_ID_ERROR.
         */
        public static final int STORE_ACCOUNT_CREATION_ERROR = 502;
        public static final int GET_CREDENTIAL_ERROR = 503;
        public static final int GET_ADVERTISING_ID_ERROR = 504;
        public static final int GET_DEVICE_TOKEN_ERROR = 505;
        public static final int GET_STORE_USER_ID_ERROR = 506;
        public static final int GET_CREDENTIAL_GOOGLE_ERROR = 507;
    }

    /**
     * optString gives an empty string and optBoolean gives false for a missing key. Extra text
     * that fails to parse is only printed, and the earlier static values stay in place.
     */
    public DenaAuth(Activity activity,String extra) {
        // Must come first so the log levels are set before the info log just below.
        DenaAuthLog.init(activity);

        DenaAuthLog.i(TAG, "extra:" + extra);

        try {
            JSONObject object = new JSONObject(extra);
            loginMethod = object.optString("login_method");
            domain = object.optString("domain");
            isMigration = object.optBoolean("isMigration");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onCreate(Activity activity) {
        DenaAuthLog.i(TAG, "onCreate()");
        handler = new Handler();
        // Any Throwable from the Google login setup is caught and logged, so the Facebook and
        // menubar setup below still runs.
        try {
            GoogleLoginManager.getInstance(activity).init();
        } catch (Throwable e) {
            DenaAuthLog.d(TAG, "google的登录出现异常");
            e.printStackTrace();
        }
        FacebookLoginUtility.getInstance().onCreate(activity);

        String isHideLoginWidowStr = Utils.getMetadataKey(activity, "isHideLoginWidow");
        // Only the exact string "true" enables the flag; a missing key, "TRUE" or any other value
        // keeps the picker enabled.
        if (!TextUtils.isEmpty(isHideLoginWidowStr) && "true".equals(isHideLoginWidowStr)) {
            isHideLoginWidow = true;
        } else {
            isHideLoginWidow = false;
        }

        MenubarController.init(activity);
    }

    public void onResume(Activity activity) {
        DenaAuthLog.i(TAG, "onResume()");
        MenubarController.onResume(activity);
    }

    public void onPause(Activity activity) {
        DenaAuthLog.i(TAG, "onPause()");
        MenubarController.onPause(activity);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        DenaAuthLog.i(TAG, "onConfigurationChanged()");
        MenubarController.onConfigurationChanged(activity, newConfig);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        DenaAuthLog.i(TAG, "onRequestPermissionsResult()");
        MenubarController.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onDestroy(Activity activity) {
        DenaAuthLog.i(TAG, "onDestroy()");
        // Dropping the cached list and token means the next login in a new activity fetches the
        // login types again.
        loginTypeList = null;
        mAccessToken = null;
        MenubarController.onDestory(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        DenaAuthLog.i(TAG, "onActivityResult(). requestCode=" + requestCode + ", resultCode=" + resultCode);
        // The same result goes to the Facebook, Google and menubar helpers in turn, with no
        // filtering by request code here.
        FacebookLoginUtility.getInstance().onActivityResult(requestCode, resultCode, data);
        GoogleLoginManager.getInstance(activity).onActivityResult(activity,requestCode,resultCode,data);
        MenubarController.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * 获取显示登录方式的列表
     */
    public static void getLoginType(final Activity activity){
        // Requests the init API and, on success, copies its loginList array into loginTypeList and
        // shows the picker. A null response, a missing or malformed loginList, an empty list or a
        // network error all end in getCredentialError.
        DenaAuthLog.i(TAG,"getLoginType");
        String url = Utils.getInitAPI(activity);

        DenaAuthLog.i(TAG,"getLoginType/url:" + url);

        LCMJsonObjectRequest request = new LCMJsonObjectRequest(url, null
                , new Response.Listener<JSONObject>(){

            @Override
            public void onResponse(JSONObject response) {
                DenaAuthLog.i(TAG,"response:" + response);
                if (response == null) {
                    String msg = "init respone is null";
                    DenaAuthLog.e(TAG,msg);
                    msg = "dena store init error";
                    getCredentialError(msg);
                    return;
                }
                try {
                    JSONArray jsonArray = response.getJSONArray("loginList");
                    // A fresh list replaces any earlier one on each response, so repeated calls do
                    // not pile up entries.
                    loginTypeList = new ArrayList<JSONObject>();
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        loginTypeList.add(obj);
                    }
                    if (loginTypeList.isEmpty()) {
                        String msg = "login type is empty";
                        getCredentialError(msg);
                    } else {
                        showLoginDialog(activity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String msg = "dena store init response error";
                    getCredentialError(msg);
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DenaAuthLog.e(TAG, "err msg:" + Utils.getErrorMsgFromVolleyError(error), error);
                String msg = "dena store init error";
                getCredentialError(msg);
            }
        });
        // The request is queued and runs asynchronously; the listeners above fire later, after
        // this method has returned.
        VolleyManager.getInstance(activity).onRunHttp(request);
     }


    /**
     * 得到登录信息
     */
    public void getStoreCredential(final Activity activity, final OnGetCredential onGetCredential) {
        DenaAuthLog.i(TAG, "getStoreCredential()");
        // Stored before anything else so every later path, including the static ones, reports to
        // this caller.
        DenaAuth.onGetCredential = onGetCredential;
        final String[] ssoToken = new String[1];
        Utils.getSSO(activity, isMigration).start(new Callback<String>() {
            @Override
            public void onResult(String result) {
                ssoToken[0] = result;

                DenaAuthLog.d(TAG, "ssoToken exists: " + !TextUtils.isEmpty(ssoToken[0]));
                // With a token, login is tried with the method "sso" and a credential JSON of the
                // form {"loginMethod":"sso","credential":token}. The wrapper below passes success
                // through but swallows the failure.
                if (!TextUtils.isEmpty(ssoToken[0])) {

                    String loginMethod = "sso";
                    Map<String, String> param = new HashMap<>();
                    param.put("loginMethod", loginMethod);
                    param.put("credential", ssoToken[0]);
                    JSONObject dSdkCredential = new JSONObject(param);
                    // on SSO login failure fall back to the login widget or the quick login
                    OnGetCredential temp = new OnGetCredential() {
                        @Override
                        public void onGetToken(String tokenType, String token) {
                            if (onGetCredential != null) {
                                onGetCredential.onGetToken(tokenType, token);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                             // The SSO failure's code and message are dropped, so the caller never
                             // sees them. The fallback uses the same flag as the no-token branch
                             // below: picker when the flag is false, one-click login when it is
                             // true.
                             if (!isHideLoginWidow) {
                                 getLoginType(activity);
                             } else {
                                 doQuickLogin(activity);
                             }

                        }
                    };
                    AuthTask.getInstance(activity).loginAndCallback("sso", dSdkCredential.toString(), temp);

                } else {
                    DenaAuthLog.d(TAG, "ssoToken doesn't exist, needs to get credential.");
                    if (isHideLoginWidow) {
                     doQuickLogin(activity);
                    } else {
                        getLoginType(activity);
                    }
                }
            }


            @Override
            public void onError(Exception e) {
                // A failure to read the SSO token is fatal. The message is toasted, and one second
                // later the activity finishes and the process exits, without calling the
                // credential callback. This relies on handler from onCreate.
                Utils.showShortToast(activity, e.getMessage());
                // Finish the activity and exit the process.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                        System.exit(0);
                    }
                }, 1000);
            }
        });
    }

    /**
     * 得到登录账号的信息
     */
    public void getStoreAccount(final Context context,final OnGetStoreAccount onGetStoreAccount) {
        DenaAuthLog.i(TAG, "getStoreAccount()");
        // The advertising-id lookup blocks, so it runs on a new thread. As a result, onSuccess and
        // onError are both called on that worker thread, not the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String advertisingId = adInfo.getId();

                    DenaAuthLog.w(TAG, "AuthProvider is DenaAuth, so the StoreAccount returned is null.");

                    DenaAuthLog.i(TAG, "storeUserId=" + openId);

                    DenaAuthLog.i(TAG, "advertisingId=" + advertisingId);
                    // storeUserExt is always null; storeUserId is whatever openId holds at this
                    // moment.
                    onGetStoreAccount.onSuccess(openId, null, advertisingId);
                } catch (IOException e) {
                    e.printStackTrace();
                    String err = "signaling connection to Google Play Services failed.";
                    DenaAuthLog.e(TAG, err);
                    onGetStoreAccount.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, err);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                    String err = "Google Play is not installed on this device.";
                    DenaAuthLog.e(TAG, err);
                    onGetStoreAccount.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, err);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    String err = "there was a recoverable error connecting to Google Play Services.";
                    DenaAuthLog.e(TAG, err);
                    onGetStoreAccount.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, err);

                }
            }
        }.start();
    }

    private static void getCredentialError(String msg){
        // With no registered callback, the message is neither logged nor delivered.
        if(onGetCredential != null) {
            DenaAuthLog.e(TAG, msg);
            onGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, msg);
        }
    }

    private static void showLoginDialog(final Activity activity){
        if (loginTypeList != null && !loginTypeList.isEmpty()) {
            // Sorts the shared list in place by ascending priority, with a missing priority
            // counting as 0; for example, priorities 2, 0 and 1 end up in the order 0, 1, 2.
            Collections.sort(loginTypeList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    int a = o1.optInt("priority");
                    int b = o2.optInt("priority");
                    return a - b;
                }
            });

            // Dialog results are checked before they reach the caller. An empty token becomes
            // GET_CREDENTIAL_ERROR, and any dialog error is re-coded as GET_CREDENTIAL_ERROR but
            // keeps its message.
            LoginMethodPickerDialog.showDialog(activity, new OnGetCredential() {
                @Override
                public void onGetToken(String tokenType, String token) {
                    if (onGetCredential != null) {
                        if (TextUtils.isEmpty(token)) {
                            String errMsg = "Get store credential error, the token is empty!";
                            DenaAuthLog.e(TAG, errMsg);
                            onGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, errMsg);
                        } else {
                            onGetCredential.onGetToken(tokenType, token);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    DenaAuthLog.e(TAG, errorMsg);
                    if (onGetCredential != null) {
                        onGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, errorMsg);
                    }
                }
            }, false);
        } else if(onGetCredential != null){
            String errMsg = "Get login type list is empty";
            DenaAuthLog.e(TAG, errMsg);
            onGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, errMsg);
        }

    }

    public void setOnLogoutListener(Activity activity, final OnLogoutListener onLogoutListener) {
        // The listener is kept for logout. The one registered with AccountInfoActivity forwards to
        // the same listener but always passes null, dropping the data it receives.
        this.onLogoutListener = onLogoutListener;
        AccountInfoActivity.setOnLogoutListener(activity, new OnLogoutListener() {
            @Override
            public void onLogout(String data) {
                onLogoutListener.onLogout(null);
            }
        });
    }

    public void logout(Activity activity) {
        DenaAuthLog.i(TAG, "logout");
        // Uses the listener from setOnLogoutListener, which stays null if that method was never
        // called.
        Utils.logout(activity, onLogoutListener);
    }

    public void showMenubar(Activity activity) {
        MenubarController.showMenubar(activity);
    }

    public void showMenubar(Activity activity, Integer position) {
        MenubarController.showMenubar(activity, MenubarPosition.getMenubarPosition(position));
    }

    public void hideMenubar(Activity activity) {
        MenubarController.hideMenubar(activity);
    }

    public void setHasMenubar(Boolean hasMenubar) {
        MenubarController.setHasMenubar(hasMenubar);
    }

    private void doQuickLogin(final Activity activity) {
        // Builds a one-click credential and logs in with the method "oneClick" through
        // loginAndCallbackToLSDK. Success and the original error code go straight to the
        // registered callback. An empty credential or a build failure is reported with code 503,
        // the value of GET_CREDENTIAL_ERROR.
        Utils.buildCredential(activity).start(new Callback<String>() {
            @Override
            public void onResult(final String result) {
                if (!TextUtils.isEmpty(result)) {
                    String loginMethod = "oneClick";
                    Map<String, String> param = new HashMap<>();
                    param.put("loginMethod", loginMethod);
                    param.put("credential", result);
                    JSONObject dSdkCredential = new JSONObject(param);
                    AuthTask.getInstance(activity).loginAndCallbackToLSDK("oneClick", dSdkCredential.toString(), new OnGetCredential() {
                        @Override
                        public void onGetToken(String tokenType, String token) {
                            onGetCredential.onGetToken(tokenType,token);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            onGetCredential.onError(errorCode,errorMsg);
                        }
                    });

                } else {
                    onGetCredential.onError(503, "gen oneclick credential error.");
                }
            }

            @Override
            public void onError(Exception e) {
                onGetCredential.onError(503, e.getMessage());
            }
        });
    }

    public void additionalFunction(Activity activity,Integer additional){
        DenaAuthLog.i(TAG,"additionalFunction");
        DenaAuthLog.i(TAG,"additional:" + additional);
        // The switch unboxes additional, so it must not be null. Only 0 is handled, opening the
        // account-manager native UI; any other value just logs.
        switch (additional) {
            case 0 :
                DenaAuthLog.i(TAG,"STORE_ACCOUNT_MANAGER");
                MenubarController.openNativeUI(activity,"com.dena.lcm.account");
                break;
            default:
                DenaAuthLog.i(TAG,"default");
        }
    }

}
