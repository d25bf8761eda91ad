/*
 * Connects an SDK's login, account and in-app purchase calls to Google Play. When an AuthProvider
 * class can be found by name, lifecycle and account calls are forwarded to it through reflection,
 * with dynamic proxies standing in for its callback interfaces; otherwise account picking and
 * GoogleAuthUtil tokens are used. Purchases run through an IabHelper built in onCreate: purchase
 * sets it up, doIab queries inventory and either consumes an owned SKU or launches the billing
 * flow, whose result returns through onActivityResult. Recovery and repay look up owned purchases
 * for SKU lists. The chosen account persists in private SharedPreferences; the last credential
 * sits in a static field.
 */
package com.sydelix.lcm.store.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sydelix.lcm.store.googleplay.track.TrackTask;
import com.sydelix.lcm.store.googleplay.util.IabHelper;
import com.sydelix.lcm.store.googleplay.util.IabResult;
import com.sydelix.lcm.store.googleplay.util.Inventory;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.googleplay.util.OrderUtils;
import com.sydelix.lcm.store.googleplay.util.PreferencesUtils;
import com.sydelix.lcm.store.googleplay.util.Purchase;
import com.sydelix.lcm.store.googleplay.util.Util;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayStoreProvider {
    private static final String TAG = GooglePlayStoreProvider.class
            .getSimpleName();

    /**
     * Static, so it is shared by every instance and overwritten by each constructor call with the
     * value Util.getMetadata returns for "googleProjectNumber"; the account task passes it to
     * getDeviceToken as the sender id.
     */
    private static String PROJECT_NUMBER;
    /**
     * Static and overwritten by each constructor call from "googleBase64EncodedPublicKey";
     * onCreate reads it when it builds the IabHelper, so whichever instance was constructed last
     * decides the key every later helper gets.
     */
    private static String BASE64_ENCODED_PUBLIC_KEY;
    /**
     * OAuth scope passed to GoogleAuthUtil.getToken in the fallback credential path; the token it
     * returns becomes the credential string sent to the caller and kept in mCredential.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    private static boolean gfiMounted;
    /**
     * Value of the "from" field in the extension JSON that the fallback credential path sends with
     * onGetToken, for example {"from":"googleplay"}.
     */
    private static final String EXTENSION_FROM = "googleplay";
    /**
     * Shared error text used when building a recovery result throws JSONException; the caller then
     * gets RECOVERY_FAILURE with this message instead of any partial list.
     */
    private static final String ERROR_MSG_JSON_EXCEPTION = "JSONException occurred";
    private static final int EXIT_CODE = 2000;
    private static final String GOOGLE = "google";
    private static final String LOGIN_METHOD_GOOGLE = "google";

    private Handler handler;
    /**
     * Keep the store credential which got when getStoreCredential running.
     */
    private static String mCredential;

    /**
     * Callback for getAdvertisingIdInfoAsync. Both methods are called on the worker thread that
     * call starts, never on the caller's thread, so an implementation that touches UI must switch
     * threads itself.
     */
    public interface OnGetAdvertisingIdInfo {
        void onGetAdvertisingIdInfo(String advertisingId, boolean isLAT);

        void onError(int errorCode, String errorMsg);
    }

    // Request code
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 9001;
    /**
     * Request code for the billing flow started in doPurchase; onActivityResult hands results with
     * this code to IabHelper.handleActivityResult, which is what finally calls the purchase
     * listener.
     */
    private static final int REQUEST_CODE_PURCHASE = 9002;
    /**
     * Request code for the account picker opened by sendRequestAccountName; onActivityResult reads
     * the picked account from the result data under this code.
     */
    private static final int REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT = 9003;

    /**
     * Fully qualified name of the optional auth provider. If Class.forName cannot find it,
     * authProviderClazz stays null and every lifecycle, account and menu call either does nothing
     * or takes the Google Play path.
     */
    private static final String AUTHPROVIDER_CLASS_NAME = "com.sydelix.lcm.store.dena.auth.AuthProvider";
    /**
     * Callback interface loaded by name in getStoreCredential. The proxy built there dispatches
     * purely on method names, so the two names below must match the interface's methods exactly or
     * calls fall through to the handler itself.
     */
    private static final String AUTHPROVIDER_GETCREDENTIAL_CALLBACK_CLASSNAME = "com.sydelix.lcm.store.dena.auth.OnGetCredential";
    private static final String AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_SUCCESS = "onGetToken";
    private static final String AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_FAILED = "onError";

    /**
     * Callback interface for getStoreAccount; its success method is expected to pass three strings
     * in order: store user id, device token and advertising id, and its error method an Integer
     * code and a String message.
     */
    private static final String AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_CLASSNAME = "com.sydelix.lcm.store.dena.auth.OnGetStoreAccount";
    private static final String AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_SUCCESS = "onSuccess";
    private static final String AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_FAILED = "onError";

    /**
     * Logout callback interface; the proxy in setOnLogoutListener forwards only onLogout and
     * expects its first argument to be the extension string.
     */
    private static final String AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_CLASSNAME = "com.sydelix.lcm.store.dena.auth.OnLogoutListener";
    private static final String AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_METHOD_ONLOGOUT = "onLogout";
    public static final String GOOGLE_ORDER = "google_order";
    public static final String IS_GOOGLE_ORDER_CONSUME= "is_google_order_consume";
    /**
     * Assigned only by getStoreCredential and getStoreAccount, yet read by TrackTask and
     * OrderUtils during purchases, by the retry path that reopens the account picker and by
     * getSharedPreferences; if neither account call has run first, those readers receive null.
     */
    private Activity mActivity;
    /**
     * Google account name used by the fallback auth tasks. It is filled from preferences or from
     * the account picker result and set to null by logout when no provider is present.
     */
    private String email;

    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    /**
     * Kept so that a second quit call can dismiss a confirmation dialog that is still showing
     * before a new one is built.
     */
    private AlertDialog quitConfirmDialog;

    /**
     * The constructor's extra JSON after domain, sdk_version and login_method are rewritten; it is
     * handed to the provider's getInstance. It stays null when the constructor argument is not
     * valid JSON.
     */
    private String extra;
    /**
     * Billing helper, alive between onCreate and onDestroy. onDestroy sets it to null, which is
     * why every asynchronous billing listener checks it for null before using its result and
     * reports an error instead.
     */
    private IabHelper mHelper;
    /**
     * Cached provider instance from its static getInstance. Null when the class is absent or
     * construction failed; every public method tests it together with authProviderClazz to choose
     * between forwarding to the provider and the Google path.
     */
    private Object authProvider;
    private Class<?> authProviderClazz;
    /**
     * Credential callback for the fallback flow. It must be stored because the outcome of the
     * account picker and of auth recovery arrives later through onActivityResult, which calls it
     * without a null check.
     */
    private OnGetCredential mOnGetCredential;
    /**
     * Logout listener kept only when no provider exists; logout calls it with a null extension
     * after clearing the saved account names.
     */
    private OnLogoutListener mOnLogoutListener;
    /**
     * Domain read from the caller's original extra before the constructor replaces it; every
     * TrackTask instance in the purchase, consume and track paths is created with this value.
     */
    private String mLDomain;
    /**
     * Private preferences file holding the two account-name keys below; it is opened in the
     * constructor and cleared as a whole by cleanSharedPreferences.
     */
    private SharedPreferences sharedPreferences;
    private static final String LCM_GOOGLE_STORE_SHARED_PREFERENCES = "LCM_GOOGLE_STORE_SHARED_PREFERENCES";
    /**
     * Key of the account name that getStoreAccount reads to decide whether an account id can be
     * fetched; it is written when the user picks an account.
     */
    private static final String LCM_GOOGLE_STORE_USER_NAME = "LCM_GOOGLE_STORE_USER_NAME";
    /**
     * Second key holding the picked account name. Billing failures with response 3 test whether it
     * is set to tell a missing Google account apart from other failures, and setup failures
     * outside a purchase remove it.
     */
    private static final String LCM_GOOGLE_STORE_USER_NAME_KEEP_SYNC_WITH_DEVICE = "LCM_GOOGLE_STORE_USER_NAME_KEEP_SYNC_WITH_DEVICE";
    /**
     * True from the moment purchase calls startSetup until onIabSetupFinished returns; setup
     * failures are reported to the purchase caller only while it is true.
     */
    private boolean isInPurchaseSartSetup = false;
    /**
     * Copied from the purchase JSON's isNewPay on each purchase call and read when the billing
     * flow finishes: false consumes the item at once, true returns the unconsumed purchase so the
     * caller can call consume later. Overlapping purchases share this one field.
     */
    private boolean isNewPay = false;
    private boolean mIsRepayFlag = false;
    /**
     * Setup listener reused by every purchase call: purchase creates it once and then swaps in the
     * current wrapper and item JSON before each startSetup. On success it continues with doIab; on
     * failure it reports only when a purchase started the setup, otherwise it forgets the synced
     * account name.
     */
    class LCMonIabSetupFinishedListener implements
            IabHelper.OnIabSetupFinishedListener {

        /**
         * Activity from the purchase call that first created this listener; later purchases reuse
         * the same listener, so doIab always receives this first activity.
         */
        private Activity activity;

        private OnPurchaseWrapper mOnPurchaseWrapper;

        /**
         * Item JSON from the latest purchase call, carrying transactionId, sku and
         * developerPayLoad, passed unchanged to doIab.
         */
        private JSONObject jo;

        public LCMonIabSetupFinishedListener(Activity activity) {
            SLog.d(TAG,", object: " + this);
            this.activity = activity;
        }

        /**
         * Has to run before setup finishes, because onIabSetupFinished reads the wrapper without a
         * null check; purchase always calls it right before startSetup.
         */
        public void setOnPurchaseWrapperAndJo(OnPurchaseWrapper onPurchaseWrapper, JSONObject jo) {
            this.mOnPurchaseWrapper = onPurchaseWrapper;
            this.jo = jo;
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            SLog.d(TAG, "Setup finished. isPurchaseOnGoing: " + mOnPurchaseWrapper.isPurchaseOnGoing + ", object: " + this);
            if (result.isSuccess()) {
                SLog.d(TAG, "IabHelper setup successful.");
                // Now query the purchased
                doIab(activity, jo, mOnPurchaseWrapper);
            } else {
                // Only report the error when the setup was started by a purchase
                if (mOnPurchaseWrapper.isPurchaseOnGoing && isInPurchaseSartSetup) {
                    // Response 3 with no synced account name becomes
                    // GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN (5555); response 3 with a synced
                    // name, or any other response, becomes PURCHASE_FAILURE, and the response-3
                    // case gets a prefix noting that an account exists.
                    int errorCode;
                    String errorMsg;
                    if (result.getResponse() == 3
                            && sharedPreferences.getString(LCM_GOOGLE_STORE_USER_NAME_KEEP_SYNC_WITH_DEVICE, null) == null) {
                        errorMsg = "Maybe no google account during iab setup. IABSetupMsg: " + result.getMessage();
                        errorCode = ErrorCode.GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN;
                    } else {
                        errorMsg = result.getMessage();
                        if (result.getResponse() == 3
                                && sharedPreferences.getString(LCM_GOOGLE_STORE_USER_NAME_KEEP_SYNC_WITH_DEVICE, null) != null) {
                            errorMsg = "Google account is exist. IABSetupMsg: " + errorMsg;
                        }
                        errorCode = ErrorCode.PURCHASE_FAILURE;
                    }
                    // The error text is the JSON string from genFinalFailureResult, for example
                    // {"payType":"google","errorMsg":"..."}, not the bare message.
                    mOnPurchaseWrapper.onError(errorCode, genFinalFailureResult(errorMsg).toString());
                } else {
                    String errorMsg = "Not during purchasing, onIabSetupFinishedListener maybe triggered by user removing google account, do nothing.  IABSetupMsg: " + result.getMessage();
                    SLog.w(TAG, errorMsg);
                    // Passing null to SharedPreferences.Editor.putString removes the key, so the
                    // next response-3 failure is classified as a missing Google account.
                    putString(LCM_GOOGLE_STORE_USER_NAME_KEEP_SYNC_WITH_DEVICE, null);
                }
            }
            // Cleared on every outcome so that a later setup callback that a purchase did not
            // start is treated as unrelated and never reported.
            isInPurchaseSartSetup = false;
        }
    }

    /**
     * Reads the two billing keys, then builds two views of extra: mLDomain keeps the caller's
     * domain for tracking, while this.extra replaces domain with Util.getDomain plus "/tw" and
     * adds sdk_version and a fixed login_method for the provider. For example {"domain":"a"}
     * leaves mLDomain as "a" and gives the provider a domain ending in "/tw". Invalid JSON leaves
     * both fields null and is only logged.
     */
    public GooglePlayStoreProvider(Activity activity, String extra) {
        SLog.init(activity);
        sharedPreferences = activity.getSharedPreferences(LCM_GOOGLE_STORE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        PROJECT_NUMBER = Util.getMetadata(activity, "googleProjectNumber").toString();
        BASE64_ENCODED_PUBLIC_KEY = Util.getMetadata(activity, "googleBase64EncodedPublicKey").toString();
        SLog.d(TAG, "PROJECT_NUMBER=" + PROJECT_NUMBER);
        SLog.d(TAG, "BASE64_ENCODED_PUBLIC_KEY=" + BASE64_ENCODED_PUBLIC_KEY);
        try {
            JSONObject jo = new JSONObject(extra);
            mLDomain = jo.optString("domain");
        } catch (JSONException e) {
            SLog.e(TAG, "L domain get error.", e);
        }
        gfiMounted = false;
        try {
            JSONObject jo = new JSONObject(extra);
            jo.put("domain", Util.getDomain(activity) + "/tw");
            jo.put("sdk_version", Util.getSDKVersion(activity));
            jo.put("login_method", "DENA_A_TW");
            this.extra = jo.toString();
        } catch (JSONException e) {
            SLog.e(TAG, "L domain get error.", e);
        }

    }

    /**
     * Forwards onPause to the provider only when it was created earlier; a missing method or an
     * exception thrown inside it is logged and otherwise ignored.
     */
    public void onPause(Activity activity) {
        SLog.d(TAG, "onPause");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod("onPause",
                        new Class[]{Activity.class});
                method.invoke(authProvider, new Object[]{activity});
            } catch (Exception e) {
                SLog.e(TAG, "AuthProvider onResume error." + "It is normal in no grafting mode."
                        + e.toString(), e);
            }
        }

    }

    /**
     * Creates the provider once through its static getInstance(Activity, String) and caches it;
     * later calls return the cached object even when activity or extra differ. On any failure it
     * returns null and the next call tries again.
     */
    private Object getAuthProvider(Activity activity, String extra) {
        if (authProvider == null) {
            try {
                authProviderClazz = getAuthProviderClazz();
                if (authProviderClazz != null) {
                    Method method = authProviderClazz.getMethod("getInstance",
                            new Class[]{Activity.class, String.class});
                    authProvider = method.invoke(null, new Object[]{activity, extra});
                }
            } catch (Exception e) {
                SLog.e(TAG, "getAuthProvider error.It is normal in no grafting mode.", e);
            }
        }
        return authProvider;
    }

    /**
     * Resolves the provider class once with Class.forName; on ClassNotFoundException the field
     * stays null and the lookup is retried on the next call.
     */
    private Class<?> getAuthProviderClazz() {
        if (authProviderClazz == null) {
            try {
                authProviderClazz = Class.forName(AUTHPROVIDER_CLASS_NAME);
            } catch (ClassNotFoundException e) {
                SLog.e(TAG, "getAuthProviderClazz error.It is normal in no grafting mode.", e);
            }
        }
        return authProviderClazz;
    }


    /**
     * Obtains a login credential. With the provider present, a dynamic proxy implementing its
     * callback interface goes to the provider's getStoreCredential, and a success stores the
     * credential in mCredential before forwarding. Any exception in that path, from a missing
     * class to one thrown inside the provider method and wrapped in InvocationTargetException,
     * switches to the Google fallback in the catch block.
     */
    public void getStoreCredential(Activity activity, final OnGetCredential auth) {
        mActivity = activity;
        try {
            authProviderClazz = getAuthProviderClazz();
            authProvider = getAuthProvider(activity, extra);
            ClassLoader classLoader = activity.getClassLoader();
            final Class<?> interfazz = classLoader.loadClass(AUTHPROVIDER_GETCREDENTIAL_CALLBACK_CLASSNAME);
            // Only the two named callback methods are handled, and their arguments are cast by
            // position: two Strings for success, an Integer and a String for the error, so a
            // provider calling with other types raises ClassCastException inside its own call.
            Object clazzInstance = Proxy.newProxyInstance(classLoader, new Class<?>[]{interfazz}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args)
                        throws Throwable {
                    if (method.getName().equals(AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_SUCCESS)) {
                        SLog.d(TAG, AUTHPROVIDER_GETCREDENTIAL_CALLBACK_CLASSNAME + "." + AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_SUCCESS);
                        String extension = (String) args[0];
                        String credential = (String) args[1];
                        mCredential = credential;
                        auth.onGetToken(extension, credential);
                        return null;
                    } else if (method.getName().equals(AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_FAILED)) {
                        SLog.d(TAG, AUTHPROVIDER_GETCREDENTIAL_CALLBACK_CLASSNAME + "." + AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_FAILED);
                        int errorCode = (Integer) args[0];
                        String msg = (String) args[1];
                        auth.onError(errorCode, msg);
                        return null;
                    } else {
                        // equals compares proxy identity; other Object methods such as hashCode
                        // and toString are invoked on this handler object, so the proxy has a
                        // stable identity.
                        return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
                    }
                }
            });
            // The method is looked up with the loaded interface as its parameter type, so the
            // provider must declare exactly getStoreCredential(Activity, callback interface).
            Method method = authProviderClazz.getMethod("getStoreCredential", new Class[]{Activity.class, interfazz});
            method.invoke(authProvider, new Object[]{activity, clazzInstance});
        } catch (Exception e) {
            SLog.e(TAG, "getStoreCredential from authProvider error.", e);
            SLog.w(TAG, "getStoreCredential from authProvider error, use google play auth.");
            // The callback is saved before anything else because the picker and auth-recovery
            // paths deliver their outcome later through onActivityResult.
            this.mOnGetCredential = auth;
            sharedPreferences.edit().putString(LCM_GOOGLE_STORE_USER_NAME, "").commit();
            email = sharedPreferences.getString(LCM_GOOGLE_STORE_USER_NAME, null);
            if (!TextUtils.isEmpty(email)) {
                SLog.i(TAG,"emial is not empty, do sso login");
                doGoogleAuthTask(activity, email, this.mOnGetCredential, true);
            } else {
                sendRequestAccountName(activity,auth);
            }
        }
    }

    /**
     * Opens the Google account picker, limited to "com.google" accounts, when Play services
     * reports SUCCESS; the chosen account comes back through onActivityResult under
     * REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT. Any other status is turned into a readable message and
     * reported at once as GET_CREDENTIAL_ERROR without opening anything.
     */
    private void sendRequestAccountName(Activity activity, OnGetCredential auth) {
        int isGoolePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        SLog.i(TAG,"isGooglePlayServicesAvailable:"+isGoolePlayServicesAvailable);
        if (isGoolePlayServicesAvailable == ConnectionResult.SUCCESS) {
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
            activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT);
        } else {
            String msg = null;
            switch (isGoolePlayServicesAvailable) {
                case ConnectionResult.SERVICE_MISSING:
                    msg = "Google Play services is missing on this device.";
                    break;
                case ConnectionResult.SERVICE_UPDATING:
                    msg = "Google Play service is currently being updated on this device.";
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    msg = "The installed version of Google Play services is out of date.";
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    msg = "The installed version of Google Play services has been disabled on this device.";
                    break;
                case ConnectionResult.SERVICE_INVALID:
                    msg = "The version of the Google Play services installed on this device is not authentic.";
                    break;
                // Every non-success status not listed above ends up here with a generic message.
                default:
                    msg = "The current device does not support Google Play services.";
            }
            SLog.i(TAG,"message:"+msg);
            auth.onError(ErrorCode.GET_CREDENTIAL_ERROR, msg);
        }
    }

    /**
     * Gets the store account. The provider path returns right after a successful invoke and leaves
     * the result to the proxy callback; an exception there falls through to the Google path. That
     * path requires a saved account name: with it, worker threads fetch the account id and
     * advertising id; without it, GET_STORE_USER_ID_ERROR is reported immediately.
     */
    public void getStoreAccount(Activity activity, final OnGetStoreAccount accountCreator) {
        SLog.d(TAG, "getStoreAccount");
        if (authProviderClazz != null && authProvider != null) {
            try {
                ClassLoader classLoader = activity.getClassLoader();
                final Class<?> interfazz = classLoader.loadClass(AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_CLASSNAME);
                Object clazzInstance = Proxy.newProxyInstance(classLoader, new Class<?>[]{interfazz}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
                        if (method.getName().equals(AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_SUCCESS)) {
                            SLog.d(TAG, AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_CLASSNAME + "." + AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_SUCCESS);
                            String storeUserId = (String) args[0];
                            String deviceToken = (String) args[1];
                            String advertisingId = (String) args[2];
                            accountCreator.onSuccess(storeUserId, deviceToken, advertisingId);
                            return null;
                        } else if (method.getName().equals(AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_FAILED)) {
                            SLog.d(TAG, AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_CLASSNAME + "." + AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_FAILED);
                            int errorCode = (Integer) args[0];
                            String msg = (String) args[1];
                            accountCreator.onError(errorCode, msg);
                            return null;
                        } else {
                            return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
                        }
                    }
                });
                Method method = authProviderClazz.getMethod("getStoreAccount", new Class[]{Context.class, interfazz});
                method.invoke(authProvider, new Object[]{activity, clazzInstance});
                return;
            } catch (Exception e) {
                SLog.e(TAG, "getStoreAccount from authProvider error.", e);
            }
        }
        // mActivity is refreshed here because tracking, order saving and the preferences fallback
        // read it later.
        this.mActivity = activity;
        email = sharedPreferences.getString(LCM_GOOGLE_STORE_USER_NAME, null);
        if (!TextUtils.isEmpty(email)) {
            SLog.i(TAG,"email is not empy");
            SLog.i(TAG, "email:" + email);
            // Overload resolution picks the OnGetStoreAccount version by argument type, not the
            // credential version with the same name.
            doGoogleAuthTask(activity, email, accountCreator);
        } else {
            accountCreator.onError(ErrorCode.GET_STORE_USER_ID_ERROR,"the email is null");
        }
    }

    /**
     * Runs once setup has succeeded: reads transactionId, sku and developerPayLoad from the item
     * JSON, with missing keys becoming empty strings through optString, queries inventory for that
     * single sku, records a storeQueryInventory track with the SKU details, then either consumes
     * an owned copy or starts the billing flow. When the sku is already owned, the wrapper gets
     * that earlier purchase's data as its result.
     */
    private void doIab(final Activity activity, JSONObject jo, final OnPurchaseWrapper onPurchaseWrapper) {
        SLog.d(TAG, "start doIab.");
        final String transactionId = jo.optString("transactionId");
        final String sku = jo.optString("sku");
        final String developerPayLoad = jo.optString("developerPayLoad");
        // Now let's query inventory.
        SLog.d(TAG, "First, let's query inventory.");
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                SLog.d(TAG, "Query inventory finished.");
                // The helper is null when onDestroy ran while the query was pending; the code 1004
                // is the value of PURCHASE_QUERY_INVENTORY_FAILURE.
                if (mHelper == null) {
                    String errorMsg = "onQueryInventoryFinished, but IABHelper is null.";
                    SLog.e(TAG, errorMsg);
                    onPurchaseWrapper.onError(1004, genFinalFailureResult(errorMsg).toString());
                } else if (result.isFailure()) {
                    String errorMsg = "Query inventory error. Cancel purchasing. IabResult:" + result.getMessage();
                    int errorCode = ErrorCode.PURCHASE_QUERY_INVENTORY_FAILURE;
                    // Same classification as the setup listener: response 3 with no synced account
                    // name is reported as GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN instead of an
                    // inventory failure.
                    if (result.getResponse() == 3 && sharedPreferences.getString(LCM_GOOGLE_STORE_USER_NAME_KEEP_SYNC_WITH_DEVICE, null) == null){
                        errorCode = ErrorCode.GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN;
                        errorMsg = "Query inventory error. Maybe no google account. IabResult:" + result.getMessage();
                    }
                    SLog.e(TAG, "errorMsg: " + errorMsg + ", errorCode: " + errorCode);
                    onPurchaseWrapper.onError(errorCode, genFinalFailureResult(errorMsg).toString());
                } else {
                    SLog.d(TAG, "Query inventory was successful.");
                    String price = "";
                    String title = "";
                    String type = "";
                    String description = "";
                    // Without details for the sku, price, title, type and description stay empty
                    // strings in both the log and the track record.
                    boolean ishasDetail = inventory.hasDetails(sku);
                    if (ishasDetail) {
                        price = inventory.getSkuDetails(sku).getPrice();
                        title = inventory.getSkuDetails(sku).getTitle();
                        type = inventory.getSkuDetails(sku).getType();
                        description = inventory.getSkuDetails(sku)
                                .getDescription();
                    }
                    SLog.d(TAG, "hasDetail: " + ishasDetail);
                    SLog.d(TAG, "===================== SKU Details =====================");
                    SLog.d(TAG, "SKU: " + sku);
                    SLog.d(TAG, "Price: " + price);
                    SLog.d(TAG, "Title: " + title);
                    SLog.d(TAG, "Type: " + type);
                    SLog.d(TAG, "Description: " + description);
                    SLog.d(TAG, "===================== SKU Details =====================");

                    try {
                        JSONObject info = new JSONObject();
                        info.put("hasDetail", ishasDetail);
                        info.put("payType", "google");
                        info.put("sku", sku);
                        info.put("price", price);
                        info.put("title", title);
                        info.put("type", type);
                        info.put("description", description);
                        // Tracking runs before the buy-or-consume decision; a JSONException here
                        // is only logged and the purchase flow continues.
                        TrackTask.getInstance(mActivity, mLDomain).trackOnGoingPurchase("storeQueryInventory", null, transactionId, info);
                    } catch (JSONException e) {
                        String error = "Track order status failed";
                        SLog.e(TAG, error, e);
                    }
                    if (inventory.hasPurchase(sku)) {
                        // If already owned, it must be consumed first.
                        String msg = "SKU '" + sku + "' already owned, needs to be consumed!";
                        SLog.w(TAG, msg);
                        doConsume(inventory.getPurchase(sku), onPurchaseWrapper, transactionId);
                    } else {
                        // If not, start purchase flow.
                        doPurchase(activity, sku, onPurchaseWrapper, developerPayLoad, transactionId);
                    }
                }
            }
        };
        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(sku);
        try {
            // querySkuDetails is false and the sku is the only extra item. If another async
            // operation is already running, queryInventory starts nothing and this listener is
            // never called, so the purchase caller gets no callback.
            queryInventory(false, additionalSkuList, mGotInventoryListener);
        } catch (Exception e1) {
            // 1004 equals PURCHASE_QUERY_INVENTORY_FAILURE; the exception message is passed as is,
            // not wrapped in the failure JSON the listener paths use.
            onPurchaseWrapper.onError(1004, e1.getMessage());
        }
    }

    /**
     * Starts the purchase: sets up the IabHelper, then queries the inventory and launches the purchase flow.
     */
    public void purchase(final Activity activity, final JSONObject jo, final OnPurchase onPurchase) {
        // onCreate must have run and onDestroy not yet, because mHelper is dereferenced below
        // without a null check; jo must carry the keys doIab reads.
        SLog.d(TAG, "Invoke purchase. item=" + jo.toString());
        SLog.d(TAG, "Invoke purchase. isNewPay= " + jo.optBoolean("isNewPay"));
        this.isNewPay = jo.optBoolean("isNewPay");
        // A new wrapper per call; the shared setup listener and the later inventory and purchase
        // listeners all report through it.
        final OnPurchaseWrapper onPurchaseWrapper = new OnPurchaseWrapper(onPurchase);
        SLog.d(TAG, "Check if IabHelper setup done.");
        try {
            if (iabSetupFinishedListener == null) {
                iabSetupFinishedListener = new LCMonIabSetupFinishedListener(activity);
            }
            iabSetupFinishedListener.setOnPurchaseWrapperAndJo(onPurchaseWrapper, jo);
            // Set just before startSetup so onIabSetupFinished can tell that this setup belongs to
            // a purchase.
            isInPurchaseSartSetup = true;
            mHelper.startSetup(iabSetupFinishedListener);
        } catch (IllegalStateException e) {
            // An IllegalStateException from startSetup is taken to mean setup already finished, so
            // the inventory query runs directly; the flag set above then remains true until a
            // later setup callback clears it.
            SLog.w(TAG, e.getMessage(), e);
            SLog.d(TAG, "Iab setup maybe already finished.");
            doIab(activity, jo, onPurchaseWrapper);
        }
    }

    /**
     * Created lazily by the first purchase call and reused by every later one.
     */
    private LCMonIabSetupFinishedListener iabSetupFinishedListener;

    /**
     * Consumes any owned purchases among skuList. A null or empty list reports
     * RECOVERY_ITEM_NOT_SET at once. Otherwise the helper is set up, inventory queried, every
     * owned sku collected and consumed in one batch, with the outcome delivered through
     * processMultiConsumeResult. A failed setup or a null helper produces no callback at all.
     */
    public void storeRecovery(Activity activity, final List<String> skuList,  final OnStoreRecovery onStoreRecovery) {
        // If sku list is empty or not specified, return error to LCMSDK
        if (null == skuList || skuList.size() == 0) {
            String errorMsg = "Sku list not specified";
            onStoreRecovery.onError(ErrorCode.RECOVERY_ITEM_NOT_SET,
                    errorMsg);
            return;
        }
        for (String sku : skuList) {
            System.out.println(sku);
        }
        SLog.d(TAG, "skulist:" + skuList.size());
        SLog.d(TAG, "Recovery IAB");

        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                SLog.d(TAG, "Query inventory finished.");
                SLog.d(TAG, "Query inventory finished." + result.toString());
                if (mHelper == null) {
                    String errorMsg = "Store recovery onQueryInventoryFinished, but IABHelper is null.";
                    SLog.e(TAG, errorMsg);
                    onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
                } else if (result.isFailure()) {
                    String errorMsg = "Query inventory error.";
                    SLog.e(TAG, errorMsg);
                    onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
                } else {
                    SLog.i(TAG, "sku:" + skuList.toString());
                    // Owned purchases must be consumed first.
                    List<Purchase> notConsumedPurchases = new ArrayList<Purchase>();
                    for (String sku : skuList) {
                        SLog.i(TAG, "sku:" + sku);
                        SLog.i(TAG, "hasPurchase:" + inventory.hasPurchase(sku));
                        if (inventory.hasPurchase(sku)) {
                            String msg = "SKU '" + sku
                                    + "' already owned, needs to be consumed!";
                            SLog.w(TAG, msg);
                            notConsumedPurchases.add(inventory.getPurchase(sku));
                        }
                    }
                    // Example: skus [a, b] with only b owned consumes one purchase and reports a
                    // recoveryList with one entry; when nothing is owned the caller gets
                    // {"recoveryList":[]}.
                    if (notConsumedPurchases.size() > 0) {
                        consumeMultiPurchases(notConsumedPurchases, onStoreRecovery);
                    } else {
                        try {
                            onStoreRecovery.onFinish(genFinalRecoveryResult(new JSONArray()));
                        } catch (JSONException e) {
                            String errorMsg = ERROR_MSG_JSON_EXCEPTION;
                            SLog.e(TAG, errorMsg, e);
                            onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
                        }
                    }
                }
            }
        };
        if (mHelper != null) {
            // Setup is started on every recovery call; only a successful result continues to the
            // inventory query, any other result ends the flow silently.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        try {
                            queryInventory(false, skuList, mGotInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            String errorMsg = e.getMessage();
                            SLog.e(TAG, "Query inventory error. Message: " + errorMsg, e);
                            onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
                        }
                    }
                }
            });
        }

    }
    /**
     * Consumes purchases that storeRepay handed back: the value under "notConsume" is cast to a
     * List of Purchase, matching the list storeRepay puts in each success object. No setup or
     * inventory query happens here, so the helper must already be set up. A missing key reports
     * RECOVERY_FAILURE; an empty list reports nothing.
     */
    public void storeNewRecovery(final Activity activity,final JSONObject jsonObject, final OnStoreRecovery onStoreRecovery) {
        try {
            List<Purchase> notConsumedPurchases = (List<Purchase>) jsonObject.get("notConsume");
            SLog.i(TAG,"notConsumedPurchases:"+notConsumedPurchases);
            if (notConsumedPurchases != null && notConsumedPurchases.size() > 0) {
                consumeMultiPurchases(notConsumedPurchases, onStoreRecovery);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String errMsg = "consume error";
            onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errMsg);
        }
    }
    /**
     * Finds owned, unconsumed purchases for skuList without consuming them. Each one is sent to
     * onSuccess separately, so two owned skus mean two onSuccess calls. When none is owned the
     * caller gets REPAY_NOCONSUME; a null or empty list gets RECOVERY_ITEM_NOT_SET at once.
     */
    public void storeRepay(Activity activity,final List<String> skuList, final OnStoreRepay onStoreRepay) {
        SLog.d(TAG, "storeRepay");
        if (null == skuList || skuList.size() == 0) {
            String errorMsg = "Sku list not specified";
            onStoreRepay.onError(ErrorCode.RECOVERY_ITEM_NOT_SET, errorMsg);
            return;
        }
        for (String sku : skuList) {
            SLog.d(TAG, "skulist:" + sku);
        }
        SLog.d(TAG, "skulist:" + skuList.size());

        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
                SLog.d(TAG, "Query inventory finished.");
                SLog.d(TAG, "Query inventory finished." + result.toString());

                if (mHelper == null) {
                    String errorMsg = "Store recovery onQueryInventoryFinished, but IABHelper is null.";
                    SLog.e(TAG, errorMsg);
                    onStoreRepay.onError(ErrorCode.REPAY_FAILURE, errorMsg);
                } else if (result.isFailure()) {
                    String errorMsg = "Query inventory error.";
                    SLog.e(TAG, errorMsg);
                    onStoreRepay.onError(ErrorCode.REPAY_FAILURE, errorMsg);
                } else {
                    SLog.i(TAG, "sku:" + skuList.toString());
                    // Collect the owned purchases which are not consumed yet.
                    List<Purchase> notConsumedPurchases = new ArrayList<Purchase>();
                    for (String sku : skuList) {
                        SLog.i(TAG, "sku:" + sku);
                        SLog.i(TAG, "hasPurchase:" + inventory.hasPurchase(sku));
                        if (inventory.hasPurchase(sku)) {
                            String msg = "SKU '" + sku
                                    + "' already owned, needs to be consumed!";
                            SLog.w(TAG, msg);
                            notConsumedPurchases.add(inventory.getPurchase(sku));
                        }
                    }

                    if (notConsumedPurchases.size() > 0) {
                        SLog.i(TAG, "has no-consume purchase");
                        for (Purchase purchase : notConsumedPurchases) {
                            try {
                                JSONObject data = new JSONObject();
                                // The developer payload is reported as transactionId, the same
                                // mapping the recovery results use, and status is always 0 here.
                                data.put("transactionId", purchase.getDeveloperPayload());
                                data.put("status", 0);

                                JSONObject purchaseInfo = new JSONObject();
                                purchaseInfo.put("productId", purchase.getSku());
                                purchaseInfo.put("orderId",purchase.getOrderId());
                                purchaseInfo.put("packageName",purchase.getPackageName());
                                purchaseInfo.put("purchaseTime",purchase.getPurchaseTime());
                                purchaseInfo.put("purchaseState",purchase.getPurchaseState());
                                purchaseInfo.put("developerPayload", purchase.getDeveloperPayload());
                                purchaseInfo.put("purchaseToken", purchase.getToken());
                                data.put("payInfo", purchaseInfo);
                                // Every success object carries the whole list, so any single one
                                // of them can be passed on to storeNewRecovery to consume all
                                // owned purchases.
                                data.put("notConsume",notConsumedPurchases);
                                SLog.i(TAG, "has no-consume purchase: " + data);
                                onStoreRepay.onSuccess(data);
                            } catch (JSONException e) {
                                SLog.e(TAG, e.getMessage(), e);
                                String errMsg = "doRepay error: " + e.toString();
                                onStoreRepay.onError(ErrorCode.REPAY_FAILURE, errMsg);
                            }
                        }
                    } else {
                        SLog.i(TAG, "no no-consume purchase");
                        String errorMsg = "has not no-consume purchase";
                        onStoreRepay.onError(ErrorCode.REPAY_NOCONSUME, errorMsg);
                    }
                }
            }
        };

        if (mHelper != null) {
            // As in storeRecovery, only a successful setup goes on to query inventory; a failed
            // setup leaves onStoreRepay without any callback.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        try {
                            queryInventory(false, skuList, mGotInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            String errorMsg = e.getMessage();

                            SLog.e(TAG, "Query inventory error. Message: " + errorMsg, e);
                            onStoreRepay.onError(ErrorCode.REPAY_FAILURE, errorMsg);
                        }
                    }


                }
            });
        }
    }

    /**
     * Starts an asynchronous inventory query unless one is already running; in that case it
     * returns silently and the listener never fires. mHelper must be non-null, since it is
     * dereferenced without a check.
     */
    private void queryInventory(boolean querySkuDetails, List<String> moreSkus, IabHelper.QueryInventoryFinishedListener listener) throws IabHelper.IabAsyncInProgressException {
        SLog.d(TAG, "Query inventory.");
        if (!mHelper.isAsyncInProgress()) {
            mHelper.queryInventoryAsync(querySkuDetails, moreSkus, null, listener);
        }
    }

    /**
     * Consumes all given purchases in one asynchronous batch; the listener logs each pair and
     * passes both lists on to processMultiConsumeResult. If another async operation is running,
     * consumeAsync throws and RECOVERY_FAILURE is reported immediately.
     */
    private void consumeMultiPurchases(List<Purchase> purchases, final OnStoreRecovery onStoreRecovery) {
        IabHelper.OnConsumeMultiFinishedListener mMultiConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                SLog.d(TAG, "Multi consumption finished. size: " + purchases.size());
                // Make sure to check each result to determine which one is successful and which is fail
                SLog.d(TAG, "============================ Consumed purchase list ================================");
                // Both lists are read by the same index, which assumes results holds one entry per
                // purchase in the same order.
                for (int i = 0; i < purchases.size(); i++) {
                    SLog.d(TAG, "Purchase: " + purchases.get(i) + ", result: " + results.get(i));
                }
                SLog.d(TAG, "============================ Consumed purchase list ================================");
                processMultiConsumeResult(purchases, results, onStoreRecovery);
            }
        };

        // Start consumption
        try {
            mHelper.consumeAsync(purchases, mMultiConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            String errorMsg = "consumeAsync during consumeMultiPurchases failed. Msg: " + e.getMessage();
            SLog.e(TAG, errorMsg, e);
            onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
        }
    }

    /**
     * Pairs purchases.get(i) with results.get(i) and emits one recoveryList entry per purchase,
     * whether it succeeded or not, with thirdPartyRecoveryResult 1 or 0 from RecoveryResult and
     * the billing message on failure. A JSONException anywhere replaces the whole outcome with one
     * RECOVERY_FAILURE.
     */
    private void processMultiConsumeResult(List<Purchase> purchases, List<IabResult> results, OnStoreRecovery onStoreRecovery) {
        try {
            JSONArray consumeResultArray = new JSONArray();
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                IabResult result = results.get(i);
                JSONObject purchaseInfo = new JSONObject();
                purchaseInfo.put("productId", purchase.getSku());
                purchaseInfo.put("orderId", purchase.getOrderId());
                purchaseInfo.put("packageName", purchase.getPackageName());
                purchaseInfo.put("purchaseTime", purchase.getPurchaseTime());
                purchaseInfo.put("purchaseState", purchase.getPurchaseState());
                purchaseInfo.put("developerPayload", purchase.getDeveloperPayload());
                purchaseInfo.put("purchaseToken", purchase.getToken());
                purchaseInfo.put("payType", "google");
                if (result.isSuccess()) {
                    purchaseInfo.put("thirdPartyRecoveryResult", RecoveryResult.RESULT_SUCCESS);
                    purchaseInfo.put("thirdPartyRecoveryErrorMsg", "");
                } else {
                    purchaseInfo.put("thirdPartyRecoveryResult", RecoveryResult.RESULT_FAILED);
                    purchaseInfo.put("thirdPartyRecoveryErrorMsg", result.getMessage());
                }
                // transactionId is the developer payload. Example entry:
                // {"payInfo":{"productId":...,"thirdPartyRecoveryResult":1,"thirdPartyRecoveryErrorMsg":""},"transactionId":payload}.
                consumeResultArray.put(genConsumeResultForOnePurchase(purchaseInfo, purchase.getDeveloperPayload()));
            }
            onStoreRecovery.onFinish(genFinalRecoveryResult(consumeResultArray));
        } catch (JSONException e) {
            String errorMsg = ERROR_MSG_JSON_EXCEPTION;
            SLog.e(TAG, errorMsg, e);
            onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
        }
    }

    /**
     * Wraps one purchase's fields as {"payInfo":purchaseInfo,"transactionId":transactionId}, the
     * shape of every recoveryList element.
     */
    private JSONObject genConsumeResultForOnePurchase(JSONObject purchaseInfo, String transactionId) throws JSONException {
        JSONObject consumeResult = new JSONObject();
        consumeResult.put("payInfo", purchaseInfo);
        consumeResult.put("transactionId", transactionId);
        SLog.d(TAG, "recoveryList element: " + consumeResult);
        return consumeResult;
    }

    /**
     * Top-level recovery result handed to onFinish: {"recoveryList":[...]}.
     */
    private JSONObject genFinalRecoveryResult(JSONArray consumeResultArray) throws JSONException {
        JSONObject recoveryResponse = new JSONObject();
        recoveryResponse.put("recoveryList", consumeResultArray);
        return recoveryResponse;
    }


    /**
     * Launches the billing flow for sku with developerPayLoad under REQUEST_CODE_PURCHASE; the
     * listener fires only after onActivityResult forwards that code to the helper. Failure
     * branches are checked in order: helper gone, billing failure, payload mismatch, then sku
     * mismatch, each reported through genFinalFailureResult.
     */
    private void doPurchase(Activity activity, final String sku, final OnPurchaseWrapper onPurchaseWrapper, final String developerPayLoad, final String transactionId) {
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (mHelper == null) {
                    String errorMsg = "onIabPurchaseFinished, but IABHelper is null.";
                    SLog.e(TAG, errorMsg);
                    onPurchaseWrapper.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(errorMsg).toString());
                } else if (result.isFailure()) {
                    SLog.e(TAG, "Error purchasing: " + result);
                    // Either cancel response code, from the billing service or from the helper
                    // itself, becomes PURCHASE_CANCEL; every other billing failure is
                    // PURCHASE_FAILURE.
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        onPurchaseWrapper.onError(ErrorCode.PURCHASE_CANCEL, genFinalFailureResult(result.getMessage()).toString());
                    } else {
                        onPurchaseWrapper.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(result.getMessage()).toString());
                    }
                } else if (!verifyDeveloperPayload(purchase, developerPayLoad)) {
                    String errorMsg = "Error purchasing. Authenticity verification failed.";
                    SLog.e(TAG, errorMsg);
                    onPurchaseWrapper.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(errorMsg).toString());
                } else {
                    SLog.d(TAG, "Purchase successful.");

                    // The returned purchase must be for the requested sku; otherwise it is
                    // reported as a failure and neither saved, tracked nor consumed.
                    if (purchase.getSku().equals(sku)) {

                        // Holds the raw purchase parts (itemType, originaljson, signature) that
                        // consume later uses to rebuild a Purchase, plus the flattened fields used
                        // in results. If a put throws, the partly filled object is still used
                        // below.
                        JSONObject result_jo = null;
                        try {
                            result_jo = new JSONObject();
                            result_jo.put("payType", "google");
                            result_jo.put("itemType", purchase.getItemType());
                            result_jo.put("sku", purchase.getSku());
                            result_jo.put("originaljson", purchase.getOriginalJson());
                            result_jo.put("isautorenewing", purchase.isAutoRenewing());
                            result_jo.put("signature", purchase.getSignature());
                            result_jo.put("productId", purchase.getSku());
                            result_jo.put("orderId", purchase.getOrderId());
                            result_jo.put("packageName", purchase.getPackageName());
                            result_jo.put("purchaseTime", purchase.getPurchaseTime());
                            result_jo.put("purchaseState", purchase.getPurchaseState());
                            result_jo.put("developerPayload", purchase.getDeveloperPayload());
                            result_jo.put("purchaseToken", purchase.getToken());

                            // The order is saved under its sku with transactionId added; any
                            // failure here is only logged, so saving never blocks the purchase
                            // result.
                            try {
                                OrderUtils orderUtils = new OrderUtils(mActivity);
                                result_jo.put("transactionId", transactionId);
                                orderUtils.addOrder(purchase.getSku(), result_jo);
                                SLog.d(TAG, "doPurchase :google purchase info saved :: " + orderUtils.getOrders());
                            } catch (Exception e) {
                                SLog.d(TAG, "Json exception, save failed");
                            }

                            TrackTask.getInstance(mActivity, mLDomain).trackOnGoingPurchase(
                                    "storePurchase", null, transactionId, result_jo);
                        } catch (JSONException e) {
                            String error = "Track order status failed";
                            SLog.e(TAG, error, e);
                        }

                        SLog.d(TAG, "Purchase finished. Starting consumption. SKU:" + sku);
                        // isNewPay is read now, when the flow completes, so it reflects the most
                        // recent purchase call.
                        if (!isNewPay) {
                            //old pay
                            doConsume(purchase, onPurchaseWrapper, transactionId);
                        } else {
                            //new pay
                            onPurchaseWrapper.onSuccess(result_jo);
                        }



                    } else {
                        String errorMsg = "Sku mismatched!";
                        SLog.e(TAG, errorMsg);
                        onPurchaseWrapper.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(errorMsg).toString());
                    }
                }
            }

        };

        try {
            // Purchase
            mHelper.launchPurchaseFlow(activity, sku, REQUEST_CODE_PURCHASE, mPurchaseFinishedListener, developerPayLoad);
        } catch (Exception e1) {
            // 1001 equals PURCHASE_FAILURE; the exception message is sent unwrapped, unlike the
            // listener's JSON failures.
            onPurchaseWrapper.onError(1001, e1.getMessage());
        }
    }

    /**
     * Consumes the purchase described by the given purchase info.
     */
    public void consume(Activity activity, final JSONObject purchaseInfo, final String transactionId, final OnConsume consume) {
        // Rebuilds the Purchase from the itemType, signature and originaljson keys that doPurchase
        // wrote into its new-pay result, sets the helper up again and consumes it. Success tracks
        // storeConsume and calls onSuccess; every error path calls the argument-free onError, so
        // no reason reaches the caller. A setup result that is not a success ends with neither
        // callback.
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                SLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // The helper was disposed by onDestroy while the consumption was pending.
                if (mHelper == null) {
                    consume.onError();
                } else {
                    if (result.isSuccess()) {
                        SLog.d(TAG, "Consumption successful. Return the result to LCMSDK.");
                        try {
                            JSONObject purchaseInfo = new JSONObject();
                            purchaseInfo.put("productId", purchase.getSku());
                            purchaseInfo.put("orderId", purchase.getOrderId());
                            purchaseInfo.put("packageName", purchase.getPackageName());
                            purchaseInfo.put("purchaseTime", purchase.getPurchaseTime());
                            purchaseInfo.put("purchaseState", purchase.getPurchaseState());
                            purchaseInfo.put("developerPayload", purchase.getDeveloperPayload());
                            purchaseInfo.put("purchaseToken", purchase.getToken());

                            JSONObject payInfo = genFinalSuccessResult(purchaseInfo);
                            TrackTask.getInstance(mActivity, mLDomain).trackOnGoingPurchase(
                                    "storeConsume", null, transactionId, payInfo);
                            consume.onSuccess();
                        } catch (JSONException e) {
                            SLog.e(TAG, e.getMessage(), e);
                            String s = "doConsume error: " + e.toString();
                            consume.onError();
                        }
                    } else {
                        consume.onError();
                    }

                    SLog.d(TAG, "End consumption flow.");
                }
            }
        };
        try {
            // optString yields empty strings for missing keys, so purchaseInfo must come from
            // doPurchase's result to hold a usable purchase.
            final String itemType = purchaseInfo.optString("itemType");
            final String signNature = purchaseInfo.optString("signature");
            final String originalJson = purchaseInfo.optString("originaljson");
            SLog.d(TAG, "purchase Success add by new");

            // Exceptions thrown by startSetup itself reach the outer catch; those from building
            // the Purchase or from consumeAsync are caught inside the listener. Both paths end in
            // onError.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        if (mHelper == null) {
                            Log.e(TAG, "object : mHelper is null ");
                        } else {
                            Log.e(TAG, "sucess setting up In-app Billing: " + result);
                            try {
                                SLog.d(TAG, "consumeAsync : start");
                                mHelper.consumeAsync(
                                        new Purchase(itemType, originalJson, signNature),
                                        mConsumeFinishedListener);

                            } catch (Exception e2) {
                                consume.onError();
                            }
                        }
                    }

                }
            });

        } catch (Exception e1) {
            consume.onError();
        }
    }


    /**
     * Consumes one purchase inside the purchase flow, used both for a sku that was already owned
     * and right after an old-style purchase. Success adds payType to the purchase fields, tracks
     * storeConsume and passes that same object to onSuccess.
     */
    private void doConsume(Purchase purchase, final OnPurchaseWrapper onPurchaseWrapper, final String transactionId) {
        // The purchase must be consumed, otherwise the item cannot be purchased again.
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                SLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                if (mHelper == null) {
                    String errorMsg = "onConsumeFinished, but IABHelper is null.";
                    onPurchaseWrapper.onError(ErrorCode.PURCHASE_CONSUME_FAILURE, genFinalFailureResult(errorMsg).toString());
                } else {
                    if (result.isSuccess()) {
                        SLog.d(TAG, "Consumption successful. Return the result to LCMSDK.");
                        try {
                            JSONObject purchaseInfo = new JSONObject();
                            purchaseInfo.put("productId", purchase.getSku());
                            purchaseInfo.put("orderId", purchase.getOrderId());
                            purchaseInfo.put("packageName", purchase.getPackageName());
                            purchaseInfo.put("purchaseTime", purchase.getPurchaseTime());
                            purchaseInfo.put("purchaseState", purchase.getPurchaseState());
                            purchaseInfo.put("developerPayload", purchase.getDeveloperPayload());
                            purchaseInfo.put("purchaseToken", purchase.getToken());

                            JSONObject payInfo = genFinalSuccessResult(purchaseInfo);
                            TrackTask.getInstance(mActivity, mLDomain).trackOnGoingPurchase(
                                    "storeConsume", null, transactionId, payInfo);
                            onPurchaseWrapper.onSuccess(payInfo);
                        } catch (JSONException e) {
                            SLog.e(TAG, e.getMessage(), e);
                            String errorMsg = "doConsume error: " + e.toString();
                            onPurchaseWrapper.onError(ErrorCode.PURCHASE_CONSUME_FAILURE, genFinalFailureResult(errorMsg).toString());
                        }
                    } else {
                        // On failure the message becomes a JSON string with lcmErrorMsg,
                        // googleErrorMsg and googlePurchaseInfo, which genFinalFailureResult then
                        // nests as a string, for example
                        // {"payType":"google","errorMsg":"{\"lcmErrorMsg\":\"Consumption
                        // failed\",...}"}. With a null purchase the plain text stays.
                        String errorMsg = "Consumption failed.";
                        if (purchase != null) {
                            try {
                                JSONObject purchaseInfo = new JSONObject();
                                purchaseInfo.put("productId", purchase.getSku());
                                purchaseInfo.put("orderId", purchase.getOrderId());
                                purchaseInfo.put("packageName", purchase.getPackageName());
                                purchaseInfo.put("purchaseTime", purchase.getPurchaseTime());
                                purchaseInfo.put("purchaseState", purchase.getPurchaseState());
                                purchaseInfo.put("developerPayload", purchase.getDeveloperPayload());
                                purchaseInfo.put("purchaseToken", purchase.getToken());

                                JSONObject errorInfo = new JSONObject();
                                errorInfo.put("lcmErrorMsg", "Consumption failed");
                                errorInfo.put("googleErrorMsg", result.getMessage());
                                errorInfo.put("googlePurchaseInfo", purchaseInfo);
                                errorMsg = errorInfo.toString();
                            } catch (JSONException e) {
                                SLog.e(TAG, e.getMessage(), e);
                            }
                        }
                        SLog.e(TAG, errorMsg);
                        onPurchaseWrapper.onError(ErrorCode.PURCHASE_CONSUME_FAILURE, genFinalFailureResult(errorMsg).toString());
                    }

                    SLog.d(TAG, "End consumption flow.");
                }
            }
        };
        try {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (Exception e1) {
            // Any exception from consumeAsync, including another async operation in progress, is
            // reported with its raw message rather than the failure JSON.
            onPurchaseWrapper.onError(ErrorCode.PURCHASE_CONSUME_FAILURE, e1.getMessage());
        }
    }

    public String getDeviceToken(Context context, String senderId)
            throws IOException {
        return "";
    }

    /**
     * Runs the blocking advertising id lookup on a new thread, so the callback also runs on that
     * thread.
     */
    public void getAdvertisingIdInfoAsync(final Context context, final OnGetAdvertisingIdInfo onGetAdvertisingInfo) {
        new Thread(new Runnable() {
            public void run() {
                getIdThread(context, onGetAdvertisingInfo);
            }
        }).start();
    }

    /**
     * Every failure type is logged and mapped to GET_ADVERTISING_ID_ERROR with the same message;
     * on success the limit-ad-tracking flag is passed as isLAT.
     */
    private void getIdThread(Context context, OnGetAdvertisingIdInfo onGetAdvertisingInfo) {
        try {
            AdvertisingIdClient.Info ainfo = AdvertisingIdClient
                    .getAdvertisingIdInfo(context);
            String advertisingId = ainfo.getId();
            Boolean boolLimitAdTrackingEnabled = ainfo
                    .isLimitAdTrackingEnabled();
            onGetAdvertisingInfo.onGetAdvertisingIdInfo(advertisingId,
                    boolLimitAdTrackingEnabled);
        } catch (IOException e) {
            String errorMsg = "Error getting advertisingId info";
            SLog.e(TAG, errorMsg, e);
            onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);

        } catch (GooglePlayServicesNotAvailableException e) {
            String errorMsg = "Error getting advertisingId info";
            SLog.e(TAG, errorMsg, e);
            onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);

        } catch (IllegalStateException e) {
            String errorMsg = "Error getting advertisingId info";
            SLog.e(TAG, errorMsg, e);
            onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);

        } catch (GooglePlayServicesRepairableException e) {
            String errorMsg = "Error getting advertisingId info";
            SLog.e(TAG, errorMsg, e);
            onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);
        }
    }

    /**
     * Credential overload without retry: a recoverable auth error opens the recovery screen rather
     * than the account picker.
     */
    private void doGoogleAuthTask(final Context context, final String email,
                                  final OnGetCredential onGetCredential) {
        doGoogleAuthTask(context, email, onGetCredential, false);
    }

    /**
     * Fetches an OAuth token for email with SCOPE on a new thread, saves it in mCredential and
     * reports extension {"from":"googleplay"} plus {"loginMethod":"google","credential":token}. A
     * UserRecoverableAuthException opens its recovery intent when retry is false, and
     * onActivityResult retries after RESULT_OK; with retry true it reopens the account picker.
     * Other exceptions report GET_CREDENTIAL_ERROR. Every callback runs on the worker thread.
     */
    private void doGoogleAuthTask(final Context context, final String email, final OnGetCredential onGetCredential, final boolean retry) {
        SLog.d(TAG, "doGoogleAuthTask");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String credential = GoogleAuthUtil.getToken(context, email, SCOPE);
                    JSONObject android = new JSONObject();
                    android.put("loginMethod", "google");
                    android.put("credential", credential);
                    JSONObject extension = new JSONObject();
                    extension.put("from", EXTENSION_FROM);
                    mCredential = credential;
                    SLog.i(TAG, "extension:" + extension);
                    SLog.i(TAG, "json: loginMethod=" + android.optString("loginMethod"));
                    onGetCredential.onGetToken(extension.toString(), android.toString());
                } catch (UserRecoverableAuthException e) {
                    SLog.e(TAG, "Caught UserRecoverableAuthException exception", e);
                    if (!retry) {
                        // context must be an Activity at this point; the callback is stored so
                        // onActivityResult can complete or fail the flow later.
                        final Intent intent = e.getIntent();
                        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
                        mOnGetCredential = onGetCredential;
                    } else {
                        // Uses mActivity rather than context, so getStoreCredential must have
                        // assigned it.
                        sendRequestAccountName(mActivity, onGetCredential);
                    }
                } catch (Exception e) {
                    String errorMsg = "GoogleAuthUtil.getToken error: " + e.toString();
                    SLog.e(TAG, errorMsg, e);
                    onGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, errorMsg);
                }
            }
        }).start();
    }


    /**
     * Gets the account id on one thread, then the advertising id on a second thread started by
     * getAdvertisingIdInfoAsync, then the device token; onSuccess runs on that second thread.
     * GoogleAuthException or IOException from getAccountId reports GET_STORE_USER_ID_ERROR;
     * advertising id errors pass through with their own code.
     */
    private void doGoogleAuthTask(final Context context, final String email, final OnGetStoreAccount accountCreator) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SLog.d(TAG, "doGoogleAuthTask");
                try {
                    String storeUserId = GoogleAuthUtil.getAccountId(context, email);
                    SLog.d(TAG, "storeUserId: " + storeUserId);

                    getAdvertisingIdInfoAsync(context, new OnGetAdvertisingIdInfo() {
                        @Override
                        public void onGetAdvertisingIdInfo(String advertisingId, boolean isLAT) {
                            try {
                                // The project number is passed as the sender id; an IOException
                                // here becomes GET_DEVICE_TOKEN_ERROR instead of a success.
                                String deviceToken = getDeviceToken(context, PROJECT_NUMBER);
                                SLog.d(TAG, "advertisingId: " + advertisingId);
                                SLog.d(TAG, "deviceToken: " + deviceToken);
                                accountCreator.onSuccess(storeUserId, deviceToken, advertisingId);
                            } catch (IOException e) {
                                String errorMsg = "Error get device token";
                                SLog.e(TAG, errorMsg, e);
                                accountCreator.onError(ErrorCode.GET_DEVICE_TOKEN_ERROR, errorMsg);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            SLog.e(TAG, errorMsg);
                            accountCreator.onError(errorCode, errorMsg);
                        }

                    });
                } catch (GoogleAuthException e) {
                    String errorMsg = "GoogleAuthUtil.getAccountId error: " + e.toString();
                    SLog.e(TAG, errorMsg, e);
                    accountCreator.onError(ErrorCode.GET_STORE_USER_ID_ERROR, errorMsg);
                } catch (IOException e) {
                    String errorMsg = "GoogleAuthUtil.getAccountId error: " + e.toString();
                    SLog.e(TAG, errorMsg, e);
                    accountCreator.onError(ErrorCode.GET_STORE_USER_ID_ERROR, errorMsg);
                }

            }
        }).start();
    }

    /**
     * Must run before any billing call: resolves and creates the provider, forwards onCreate to it
     * and builds the IabHelper from BASE64_ENCODED_PUBLIC_KEY with debug logging on. Setup is not
     * started here; purchase, recovery, repay and consume each call startSetup themselves.
     */
    public void onCreate(Activity activity) {
        SLog.i(TAG, "onCreate()");
        // Created on the calling thread, which must have a Looper.
        handler = new Handler();
        authProviderClazz = getAuthProviderClazz();
        authProvider = getAuthProvider(activity, extra);
        if (authProvider != null && authProviderClazz != null) {
            try {
                Method method = authProviderClazz.getMethod("onCreate",
                        new Class[]{Activity.class});
                method.invoke(authProvider, new Object[]{activity});
            } catch (Exception e) {
                SLog.w(TAG, "AuthProvider onCreate error.", e);
            }
        }

        String base64EncodedPublicKey = BASE64_ENCODED_PUBLIC_KEY;
        SLog.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
    }

    /**
     * Forwards onResume only when the provider was created; errors are logged and ignored.
     */
    public void onResume(Activity activity) {
        SLog.i(TAG, "onResume()");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod("onResume",
                        new Class[]{Activity.class});
                method.invoke(authProvider, new Object[]{activity});
            } catch (Exception e) {
                SLog.e(TAG, "AuthProvider onResume error." + e.toString(), e);
            }
        }
    }

    /**
     * Forwards to the provider, then releases the helper and drops the reference. Listeners still
     * pending see mHelper as null and report errors, and billing calls after this need a fresh
     * onCreate.
     */
    public void onDestroy(Activity activity) {
        SLog.i(TAG, "onDestroy()");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod("onDestroy",
                        new Class[]{Activity.class});
                method.invoke(authProvider, new Object[]{activity});
            } catch (Exception e) {
                SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
            }
        }

        // very important:
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    /**
     * Forwards configuration changes to the provider when it exists; nothing happens otherwise.
     */
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        SLog.i(TAG, "onConfigurationChanged()");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod(
                        "onConfigurationChanged", new Class[]{Activity.class, Configuration.class});
                method.invoke(authProvider, new Object[]{activity, newConfig});
            } catch (Exception e) {
                SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
            }
        }
    }

    /**
     * Forwards permission results to the provider when it exists; nothing happens otherwise.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults) {
        SLog.i(TAG, "onRequestPermissionsResult()");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod(
                        "onRequestPermissionsResult", new Class[]{Activity.class, int.class, String[].class, int[].class});
                method.invoke(authProvider, new Object[]{activity, requestCode, permissions, grantResults});
            } catch (Exception e) {
                SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
            }
        }
    }

    /**
     * The host must call this for every activity result. The provider sees each result first;
     * afterwards the three request codes used here are handled: auth recovery, the billing flow
     * and account picking. Other codes are ignored.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        SLog.i(TAG, "onActivityResult(). requestCode: " + requestCode
                + "; resultCode: " + resultCode);
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod(
                        "onActivityResult", new Class[]{
                                Activity.class, int.class, int.class, Intent.class
                        }
                );
                method.invoke(authProvider, new Object[]{activity, requestCode, resultCode, data});
            } catch (Exception e) {
                SLog.e(TAG, "No method onActivityResult found.\n" + e.toString(), e);
            }
        }
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
                // Null data counts as failure before resultCode is even checked, so an
                // auth-recovery result without data always reports STORE_AUTH_ERROR.
                if (data == null) {
                    String error = "Unknown error,resultData is null.";
                    SLog.w(TAG, error);
                    mOnGetCredential
                            .onError(ErrorCode.STORE_AUTH_ERROR, error);
                } else {
                    if (resultCode == Activity.RESULT_OK) {
                        SLog.d(TAG, "result ok,try again.");
                        // Retries with the email saved earlier through the retry=false overload,
                        // so another recoverable error opens the recovery screen again.
                        doGoogleAuthTask(mActivity, email, mOnGetCredential);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        String error = "User rejected authorization.";
                        SLog.w(TAG, error);
                        mOnGetCredential
                                .onError(ErrorCode.STORE_AUTH_ERROR, error);
                    } else {
                        String error = "Unknown error.";
                        SLog.w(TAG, error);
                        mOnGetCredential
                                .onError(ErrorCode.STORE_AUTH_ERROR, error);
                    }
                }
                break;
            // handleActivityResult passes the result to the doPurchase listener; with a null
            // helper the result is dropped and the purchase caller gets no callback.
            case REQUEST_CODE_PURCHASE:
                // Pass on the activity result to the helper for handling
                if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {

                    SLog.d(TAG, "onActivityResult handled by IABUtil.");
                }
                break;
            case REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT:
                // On RESULT_OK, data and its extras are used without null checks. The picked name
                // is read from "authAccount"; all preferences are cleared and the name saved under
                // both keys, marking an account as available for the response-3 checks, before a
                // token is requested.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    for (String key : bundle.keySet()) {
                        String value =  data.getStringExtra(key);
                        SLog.i(TAG, "key:"+key+"   value:"+value);
                    }

                    email = data.getStringExtra("authAccount");
                    cleanSharedPreferences();
                    putString(LCM_GOOGLE_STORE_USER_NAME, email);
                    putString(LCM_GOOGLE_STORE_USER_NAME_KEEP_SYNC_WITH_DEVICE, email);
                    doGoogleAuthTask(activity, email, mOnGetCredential);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String msg = "Cancel to get a google account";
                    Log.i(TAG, msg);
                    mOnGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, msg);
                } else {
                    String msg = "Failed to get google account";
                    Log.i(TAG, msg);
                    mOnGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * extra is only logged; tracks saved locally under "lcm_track" plus the current credential are
     * resent through TrackTask when a credential exists.
     */
    public void storeTrack(Activity activity, String extra) {
        SLog.d(TAG, "storeTrack(). extra=" + extra);
        checkLocalErrorTracks(mCredential);
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // The payload is not checked; every purchase is accepted.
        return true;
    }

    /**
     * Verifies that the developer payload of a purchase matches the payload sent with the purchase request.
     */
    private boolean verifyDeveloperPayload(Purchase p, String expectedPayload) {
        // A null purchase fails; null payloads then count as empty strings, so an expected null
        // matches a purchase payload of "" while "abc" against "abd" fails.
        if (p == null || !verifyDeveloperPayload(p)) {
            return false;
        }
        String expected = expectedPayload == null ? "" : expectedPayload;
        String actual = p.getDeveloperPayload() == null ? "" : p.getDeveloperPayload();
        return expected.equals(actual);
    }

    /**
     * @param payResult The purchased item info, json format.
     * @return The final result for successful purchasing. What's delivered to LCMSDK.
     */
    private JSONObject genFinalSuccessResult(JSONObject payResult) {
        // Adds payType to the given object itself and returns it, so callers track and forward the
        // same mutated object.
        try {
            payResult.put("payType", "google");
        } catch (JSONException e) {
            SLog.e(TAG, "Generate final success result JSONObject error", e);
        }
        return payResult;
    }

    /**
     * Builds {"payType":"google","errorMsg":errorMsg}; callers send its toString as the error
     * text.
     */
    private JSONObject genFinalFailureResult(String errorMsg) {
        JSONObject result = new JSONObject();
        try {
            result.put("payType", "google");
            result.put("errorMsg", errorMsg);
        } catch (JSONException e) {
            SLog.e(TAG, "Generate final failure result JSONObject error", e);
        }
        return result;
    }

    /**
     * Returns the last token stored by either credential path; null until one succeeds, and shared
     * across instances.
     */
    public static String getCredential() {
        return mCredential;
    }

    /**
     * The preferences key depends on the credential, so tracks saved under an earlier credential
     * are not resent after it changes; an empty credential skips the check entirely.
     */
    private void checkLocalErrorTracks(String credential) {
        SLog.d(TAG, "=======>" + "checkLocalErrorTracks(). hasCredential=" + !TextUtils.isEmpty(credential));
        if (!TextUtils.isEmpty(credential)) {
            PreferencesUtils pUtil = new PreferencesUtils(mActivity);
            String tag = "lcm_track" + credential;
            Set<String> trackSet = pUtil.getCommonStringSet(tag);
            if (trackSet != null && trackSet.size() > 0) {
                SLog.d(TAG, "====================== LOCAL_ERROR_TRACKS START ======================");
                outputStringSet(trackSet);
                SLog.d(TAG, "====================== LOCAL_ERROR_TRACKS END ======================");
                TrackTask.getInstance(mActivity, mLDomain).track(true, trackSet);
            } else {
                SLog.d(TAG, "No local error tracks need to be tracked");
            }
        }
    }

    private static void outputStringSet(Set<String> set) {
        if (set != null && !set.isEmpty()) {
            for (String str : set) {
                SLog.d(TAG, str);
            }
        }
    }

    /**
     * With the provider, logout is forwarded and the provider reports through its own listener.
     * Without it, the email and both saved account names are cleared, so getStoreAccount fails
     * until a new account is picked, and the stored listener is called with null.
     */
    public void logout(Activity activity) {
        SLog.i(TAG, "logout");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod(
                        "logout", new Class[]{Activity.class});
                method.invoke(authProvider, new Object[]{activity});
            } catch (Exception e) {
                SLog.e(TAG, "logout from authProvider error.", e);
            }
        } else {
            SLog.w(TAG, "logout has nothing to do when store is Google");
            email = null;
            cleanSharedPreferences();
            if (mOnLogoutListener != null) {
                mOnLogoutListener.onLogout(null);
            }
        }
    }

    /**
     * With the provider, a proxy forwards onLogout(extension) to the listener and nothing is
     * stored locally; otherwise the listener is kept for logout. The provider check happens now,
     * so calling this before the provider exists keeps the listener locally.
     */
    public void setOnLogoutListener(Activity activity, final OnLogoutListener onLogoutListener) {
        SLog.i(TAG, "setOnLogoutListener");
        if (authProviderClazz != null && authProvider != null) {
            try {
                ClassLoader classLoader = activity.getClassLoader();
                final Class<?> interfazz = classLoader.loadClass(AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_CLASSNAME);
                Object clazzInstance = Proxy.newProxyInstance(classLoader, new Class<?>[]{interfazz}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
                        if (method.getName().equals(AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_METHOD_ONLOGOUT)) {
                            SLog.d(TAG, AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_CLASSNAME + "." + AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_METHOD_ONLOGOUT);
                            String extension = (String) args[0];
                            onLogoutListener.onLogout(extension);
                            return null;
                        } else {
                            return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
                        }
                    }
                });
                Method method = authProviderClazz.getMethod("setOnLogoutListener",
                        new Class[]{Activity.class, interfazz});
                method.invoke(authProvider, new Object[]{activity, clazzInstance});
            } catch (Exception e) {
                SLog.e(TAG, "setOnLogoutListener from authProvider error.", e);
            }
        } else {
            this.mOnLogoutListener = onLogoutListener;
        }
    }

    /**
     * Forwarded only when the provider exists; otherwise this call does nothing.
     */
    public void showMenubar(Activity activity) {
        SLog.i(TAG, "showMenubar(activity)");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod("showMenubar",
                        new Class[]{Activity.class});
                method.invoke(authProvider, new Object[]{activity});
            } catch (Exception e) {
                SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
            }
        }
    }

    /**
     * Same forwarding, with the position passed as an Integer parameter.
     */
    public void showMenubar(Activity activity, Integer position) {
        SLog.i(TAG, "showMenubar(activity, position)");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod("showMenubar",
                        new Class[]{Activity.class, Integer.class});
                method.invoke(authProvider, new Object[]{activity, position});
            } catch (Exception e) {
                SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
            }
        }
    }

    /**
     * Forwarded only when the provider exists; otherwise this call does nothing.
     */
    public void hideMenubar(Activity activity) {
        SLog.i(TAG, "hideMenubar(activity)");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod("hideMenubar",
                        new Class[]{Activity.class});
                method.invoke(authProvider, new Object[]{activity});
            } catch (Exception e) {
                SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
            }
        }
    }


    /**
     * Forwards the additional value to the provider when it exists; otherwise nothing happens.
     */
    public void additionalFunction(Activity activity, Integer additional) {
        SLog.i(TAG, "additionalFunction(activity, additional)");
        if (authProviderClazz != null && authProvider != null) {
            try {
                Method method = authProviderClazz.getMethod("additionalFunction",
                        new Class[]{Activity.class, Integer.class});
                method.invoke(authProvider, new Object[]{activity, additional});
            } catch (Exception e) {
                SLog.e(TAG, "AuthProvider additionalFunction error." + e.toString(), e);
            }
        }
    }


    /**
     * Quitting waits for the user: onQuitComplete(null) is called only from the OK button of the
     * confirmation dialog.
     */
    public void quit(final Activity activity, final OnQuitListener onQuitListener) {
        SLog.i(TAG, "quit");
        showQuitConfirmDialog(activity, onQuitListener);
    }

    /**
     * A dialog still showing is dismissed first, so repeated quit calls leave only one. Texts come
     * from SPResource keys, and the dialog cannot be cancelled with back or an outside touch, so
     * only its buttons close it.
     */
    private void showQuitConfirmDialog(Activity activity, final OnQuitListener onQuitListener) {
        if (quitConfirmDialog != null && quitConfirmDialog.isShowing()) {
            quitConfirmDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(SPResource.getInstance(activity).getString("gpstore_quit_message"));
        builder.setCancelable(false);
        builder.setPositiveButton(SPResource.getInstance(activity).getString("gpstore_quit_ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null listener the OK click does not call anything.
                if (onQuitListener != null) {
                    dialog.dismiss();
                    onQuitListener.onQuitComplete(null);
                }
            }
        });
        builder.setNegativeButton(SPResource.getInstance(activity).getString("gpstore_quit_cancel"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        quitConfirmDialog = builder.create();
        quitConfirmDialog.show();
    }

    /**
     * commit writes synchronously before returning; a null value removes the key.
     */
    private void putString(String key, String valus) {
        SharedPreferences mPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, valus);
        editor.commit();
    }

    /**
     * Clears every key in the file, both the account name and its synced copy.
     */
    public void cleanSharedPreferences() {
        SharedPreferences mPreferences = getSharedPreferences();
        mPreferences.edit().clear().commit();
    }

    /**
     * Falls back to opening the file through mActivity when the field is null.
     */
    private SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = mActivity.getSharedPreferences(LCM_GOOGLE_STORE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * Codes sent to callers: 50x and 5555 for auth and account, 100x for purchase, 200x for
     * recovery and repay. The literals 1001 and 1004 used in this class equal PURCHASE_FAILURE and
     * PURCHASE_QUERY_INVENTORY_FAILURE.
     */
    public static class ErrorCode {
        public static final int STORE_AUTH_ERROR = 501;
        public static final int STORE_ACCOUNT_CREATION_ERROR = 502;
        public static final int GET_CREDENTIAL_ERROR = 503;
        /**
         * Reported when billing returns response 3 and no synced account name is stored.
         */
        public static final int GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN = 5555;
        public static final int GET_ADVERTISING_ID_ERROR = 504;
        public static final int GET_DEVICE_TOKEN_ERROR = 505;
        public static final int GET_STORE_USER_ID_ERROR = 506;

        public static final int PURCHASE_FAILURE = 1001;
        public static final int PURCHASE_CANCEL = 1002;
        public static final int PURCHASE_CONSUME_FAILURE = 1003;
        public static final int PURCHASE_QUERY_INVENTORY_FAILURE = 1004;

        public static final int RECOVERY_FAILURE = 2001;
        public static final int RECOVERY_ITEM_NOT_SET = 2002;
        public static final int REPAY_FAILURE = 2003;
        public static final int REPAY_NOCONSUME = 2004;
    }

    /**
     * Values for thirdPartyRecoveryResult in each recoveryList entry built by
     * processMultiConsumeResult.
     */
    public static class RecoveryResult {
        public static final int RESULT_SUCCESS = 1;
        public static final int RESULT_FAILED = 0;
    }
}
