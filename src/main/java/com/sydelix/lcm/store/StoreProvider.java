/*
 * Wraps a store implementation that is loaded by class name and reached only through reflection,
 * so callers use one fixed API whatever store is behind it. getInstance maps the apiProvider value
 * through StoreClassMap to a class name, builds that class with an (Activity, String) constructor,
 * and caches the wrapper in a static map keyed by apiProvider. When construction fails and no
 * known store class loads, a FakeStoreProvider that simulates login with a dialog is cached in its
 * place. Most instance methods look the cached wrapper up again by their own key and call the
 * delegate method of the same name, logging failures instead of throwing. Callback-taking methods
 * build a java.lang.reflect.Proxy for the store's own listener interface, whose class and method
 * names also come from StoreClassMap, and route those calls onto the interfaces declared here.
 */
package com.sydelix.lcm.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StoreProvider {

    private static final String TAG = "StoreProvider";
    /**
     * Used by FakeStoreProvider as both the loginMethod and the credential appId in the token JSON
     * it hands back.
     */
    public static final String FAKE_LOGIN_METHOD = "fakestore";

    /**
     * Required key in the info map passed to getInstance; its value is checked for presence and
     * logged, while every lookup goes through KEY_API_PROVIDER instead.
     */
    public static final String KEY_STORE_TYPE = "storeType";
    /**
     * Required key whose value is the cache key in insMap and the prefix of every StoreClassMap
     * lookup, for example that value followed by PurchaseCallback.
     */
    public static final String KEY_API_PROVIDER = "apiProvider";

    /**
     * Holds the info map of the getInstance call that created this instance, so each instance,
     * including a cached one, resolves its delegate with its own provider key.
     */
    private Map<String, String> storeInfoMap;

    private static final String STORE_PLUGIN_PATH = "/lcmStorePlugin/";
    private static final String STORE_PLUGIN_SUFFIX = ".apk";
    /**
     * Class loader shared by every instance; filled once from the first Activity passed to
     * getCustomClassLoader and reused afterwards, including by doRealNameAuth, which reads it
     * directly.
     */
    private static ClassLoader loader;
    /**
     * The delegate object built by getInstance; it stays null in a FakeStoreProvider.
     */
    private Object instance;
    /**
     * Runtime class of the delegate, used to find each forwarded method by name and exact
     * parameter types.
     */
    private Class<?> clazz;

    /**
     * Read by the logout proxy each time it fires, so a later setOnLogoutListener call changes who
     * is notified even through a proxy registered earlier.
     */
    private OnLogoutListener mOnLogoutListener;

    /**
     * Returns the static loader, filling it from the given Activity's class loader on first use;
     * later calls get that same loader whatever Activity or storeType they pass.
     */
    private static ClassLoader getCustomClassLoader(final Activity context, final String storeType) {
        if (loader == null) {
            loader = context.getClassLoader();
        }
        return loader;
    }

    /**
     * Built lazily by getStoreClassMap and then shared by all instances; it is queried with
     * apiProvider values for delegate class names and with apiProvider-prefixed keys for callback
     * class and method names.
     */
    private static StoreClassMap storeClassMap = null;

    /**
     * Cache of wrappers keyed by apiProvider value. getInstance fills it, onDestroy removes
     * entries, and the forwarding methods read the delegate back from it rather than from their
     * own fields.
     */
    private static Map<String, StoreProvider> insMap = new HashMap<String, StoreProvider>();

    /**
     * Creates the map on the first call only; later calls return the same object.
     */
    private static StoreClassMap getStoreClassMap() {
        if (null == storeClassMap) {
            storeClassMap = new StoreClassMap();
        }
        return storeClassMap;
    }

    /**
     * Get the instance of a Store Provider.
     *
     * @param context         Activity
     * @param storeInfoMap    Store information regarding Store type and API provider type
     * @param storeRequiredJO Store information required by the Store
     * @return The instance of StoreProvider which is actually implemented by an external class
     */
    public static StoreProvider getInstance(final Activity context,
                                            final Map<String, String> storeInfoMap, final String storeRequiredJO)
            throws StoreProviderException, IllegalArgumentException {
        // SLog is initialised with the Activity before anything is logged in this call.
        SLog.init(context);
        // Both keys must be present; only containsKey is checked, so a key mapped to null passes
        // this test.
        if (storeInfoMap == null || !storeInfoMap.containsKey(KEY_STORE_TYPE)
                || !storeInfoMap.containsKey(KEY_API_PROVIDER)) {
            String msg = "StoreProvider.KEY_STORE_TYPE & "
                    + "StoreProvider.KEY_API_PROVIDER must be put into storeInfoMap";
            SLog.e(TAG, msg);
            throw new IllegalArgumentException(msg);
        } else {
            // A cached provider for the same API provider key is returned as is. A later call with
            // a different storeType or storeRequiredJO for that key does not rebuild it, and does
            // not replace its storeInfoMap.
            if (storeInfoMap != null && insMap != null
                    && insMap.get(storeInfoMap.get(KEY_API_PROVIDER)) != null) {
                return (StoreProvider) insMap.get(storeInfoMap
                        .get(KEY_API_PROVIDER));
            }
            String className = null;

            // Every step from lookup to construction sits in one try. Any failure is printed and
            // leaves insMap without an entry for this key, which the check after the catch turns
            // into either the fake provider or an exception.
            try {
                SLog.d(TAG, "apiProvider: " + storeInfoMap.get(KEY_API_PROVIDER));
                SLog.d(TAG, "storeType: " + storeInfoMap.get(KEY_STORE_TYPE));
                SLog.d(TAG, "extraJson: " + storeRequiredJO);
                // The delegate class name is looked up with the bare apiProvider value as key, so
                // a value of SAMSUNG is looked up as SAMSUNG.
                className = getStoreClassMap().get(
                        storeInfoMap.get(KEY_API_PROVIDER));
                SLog.d(TAG, "className: " + className);
                // The same cached loader is later used for the callback interfaces, so delegate
                // and listener classes resolve through one loader.
                Class<?> clazz = getCustomClassLoader(context,
                        storeInfoMap.get(KEY_API_PROVIDER)).loadClass(className);
                // The delegate must declare a public constructor taking exactly (Activity,
                // String); it receives the Activity and storeRequiredJO unchanged.
                Constructor<?> cons = clazz.getConstructor(Activity.class,
                        String.class);
                // The wrapper and the delegate are separate objects: the wrapper holds the
                // delegate and its class and forwards to them by reflection.
                StoreProvider sp = new StoreProvider();
                // The map is assigned only after the class and constructor have been resolved.
                sp.storeInfoMap = storeInfoMap;
                sp.clazz = clazz;
                sp.instance = cons.newInstance(context, storeRequiredJO);
                // Caching is the last step, so a wrapper is stored only once its delegate has been
                // constructed.
                insMap.put(storeInfoMap.get(KEY_API_PROVIDER), sp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached without an entry only when construction failed. If none of the StoreType
            // classes can be loaded, a FakeStoreProvider is cached under this key, so later calls
            // with the same apiProvider get the fake too; otherwise the failure surfaces as
            // StoreProviderException.
            if (!insMap.containsKey(storeInfoMap.get(KEY_API_PROVIDER))) {
                if (isNoStore()) {
                    FakeStoreProvider fsp = new FakeStoreProvider();
                    insMap.put(storeInfoMap.get(KEY_API_PROVIDER), fsp);
                } else {
                    throw new StoreProviderException(
                            "Can not instantiate StoreProvider.");
                }
            }
            // Returns whichever wrapper is now cached under this key, real or fake.
            return ((StoreProvider) insMap.get(storeInfoMap
                    .get(KEY_API_PROVIDER)));
        }
    }

    /**
     * Check whether none of the store classes listed in StoreType can be loaded.
     * @return true when no store class is available.
     */
    public static boolean isNoStore() {
        // Stays false until the loop finishes without any class loading.
        boolean ret = false;
        // getFields lists the eight public String constants of StoreType, DEFAULT_STORE_TYPE
        // included; their order is not specified, which only affects which class is tried first.
        Field[] fields = StoreType.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                SLog.d(TAG, "isNoStore: i = " + i + "===" + fields[i].getName() + "===" + fields[i].get(StoreType.class));
                // Reads storeClassMap directly, so getStoreClassMap must have run before;
                // getInstance calls it before reaching here. Field.get on a static field ignores
                // the object argument.
                String className = storeClassMap.get((String) fields[i]
                        .get(StoreType.class));
                SLog.d(TAG, "isNoStore: className = " + className);
                // Class.forName resolves through this class's own loader, not the cached loader
                // field; a ClassNotFoundException is printed and the loop moves on to the next
                // store type.
                Class<?> clazz = Class.forName(className);
                if (clazz == null) {
                    continue;
                } else {
                    // One loadable store class is enough to report that a store exists.
                    return false;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        ret = true;
        return ret;
    }

    /**
     * Class for the error message code when purchase
     */
    public static class ErrorCode {
        /**
         * Any code from a store that is not in purchase's pass-through list reaches OnPurchase as
         * this value.
         */
        public static final int PURCHASE_FAILURE = 1001;
        /**
         * Passed to OnPurchase unchanged, as are the next two codes and
         * GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN.
         */
        public static final int PURCHASE_CANCEL = 1002;
        public static final int PURCHASE_CONSUME_FAILURE = 1003;
        public static final int PURCHASE_QUERY_INVENTORY_FAILURE = 1004;
        /**
         * storeRecovery, storeNewRecovery and storeRePay forward the store's error code unchanged,
         * without the remapping purchase applies.
         */
        public static final int RECOVERY_FAILURE = 2001;
        public static final int RECOVERY_ITEM_NOT_SET = 2002;
        public static final int REPAY_FAILURE = 2003;
        public static final int REPAY_NOCONSUME = 2004;
        /**
         * Sent by FakeStoreProvider when its Simulate Failure button is pressed.
         */
        public static final int GET_CREDENTIAL_ERROR = 503;

        /**
         * Kept as is when a store reports it as a purchase error.
         */
        public static final int GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN = 5555;
    }

    /**
     * Class for the type of stores
     */
    public static class StoreType {
        /**
         * isNoStore looks each constant of this class up in StoreClassMap as an apiProvider value,
         * so every entry here, this one included, is a candidate store class.
         */
        public static final String DEFAULT_STORE_TYPE = "DEFAULT_STORE_TYPE";
        /* Google Play Store */
        public static final String GOOGLE = "GOOGLE";
        /* Samsung Apps Store */
        public static final String SAMSUNG = "SAMSUNG";
        public static final String FRIDAY = "FRIDAY";
        public static final String ZHIFANDI = "ZHIFANDI";
        /* LCM Android CN Store */
        public static final String LCM_A_CN = "LCM_A_CN";
        /* LCM Android KR Store */
        public static final String LCM_A_KR = "LCM_A_KR";
        /* LCM Android TW Store */
        public static final String LCM_A_TW = "LCM_A_TW";
    }

    /**
     * Class for the results of store recovery
     */
    public static class RecoveryResult {
        /* The result returned from recovery interface when recovery failed */
        public static final int RESULT_FAILED = 0;
        /* The result returned from recovery interface when recovery succeed */
        public static final int RESULT_SUCCESS = 1;
    }

    /**
     * Interface of get credential callback
     */
    public interface OnGetCredential {
        /**
         * getStoreCredential passes the store callback's first two String arguments here in order;
         * FakeStoreProvider passes its user-data JSON first and its token JSON second.
         */
        public void onGetToken(String token, String json);

        /**
         * Receives the store's error code and message unchanged.
         */
        public void onError(int code, String msg);
    }

    /**
     * Interface of get store account callback
     */
    public interface OnGetStoreAccount {
        /**
         * getStoreAccount forwards the store's three String arguments in this order;
         * FakeStoreProvider reports 1 for each.
         */
        public void onSuccess(String uid, String storeAccount, String extra);

        public void onError(int code, String msg);
    }

    /**
     * Interface of real name callback
     */
    public interface OnRealNameListener {
        /**
         * @param name  user real name
         * @param id    user id
         * @param extra extra information
         */
        public void onComplete(String name, int id, String extra);
    }

    /**
     * Interface of quit callback
     */
    public interface OnQuitListener {
        /**
         * @param result the quit result passed by the store
         */
        public void onQuitComplete(String result);
    }

    /**
     * Interface of Logout callback
     */
    public interface OnLogoutListener {
        /**
         * @param result the logout result passed by the store
         */
        public void onLogout(String result);
    }

    /**
     * Interface of purchase callback
     */
    public interface OnPurchase {
        /**
         * if purchase complete, store will return purchase data.
         *
         * @param purchaseData purchase data
         */
        public void onComplete(JSONObject purchaseData);

        /**
         * if purchase error, store will return to error code.
         *
         * @param code error code
         * @param msg  error message
         */
        public void onError(int code, String msg);
    }

    /**
     * Interface for store to recovery
     */
    public interface OnStoreRecovery {
        /**
         * Called by both storeRecovery and storeNewRecovery, which share the same RecoveryCallback
         * keys and so the same store listener.
         */
        public void onFinish(JSONObject result);

        public void onError(int code, String msg);
    }

    /**
     * Interface for store to StoreRepay
     */
    public interface OnStoreRepay {
        /**
         * Called from storeRePay, which invokes the delegate's storeRepay method.
         */
        void onSuccess(JSONObject result);

        void onError(int code, String msg);
    }

    /**
     * Callback for consume; the store's success and error calls are reduced to these two
     * no-argument calls, so any data they carried is dropped.
     */
    public interface OnConsume {
        public void onConsumeComplete();

        public void onConsumeError();
    }

    /**
     * Purchase a store item
     *
     * @param activity     the activity instance of purchase requester.
     * @param itemInfo     the infomation of item to purchase.
     * @param onPurchase the callback if purchase success or error.
     */
    public void purchase(final Activity activity,
                         final JSONObject itemInfo, final OnPurchase onPurchase) {
        // Three StoreClassMap keys are built from the apiProvider value: with SAMSUNG they are
        // SAMSUNGPurchaseCallback, SAMSUNGPurchaseCallbackSuccess and
        // SAMSUNGPurchaseCallbackError, giving the store's listener interface and its two method
        // names.
        try {
            String callbackName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "PurchaseCallback");
            SLog.d(TAG, callbackName);
            final String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "PurchaseCallbackSuccess");
            final String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "PurchaseCallbackError");
            // The interface is loaded through the shared loader; the proxy and the getMethod
            // lookup below both need this exact Class object to match the delegate's declared
            // parameter type.
            Class<?> mListener = getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER)).loadClass(callbackName);
            // The handler closes over this call's onPurchase and the two method names, so each
            // purchase call gets its own proxy bound to its own callback.
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args)
                        throws Throwable {
                    // Dispatch is by method name only, so any overload with the mapped name goes
                    // this way; the first argument must be a JSONObject.
                    if (m.getName().equals(callbackSuccessMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackSuccessMethodName);
                        JSONObject purchaseData = (JSONObject) args[0];
                        onPurchase.onComplete(purchaseData);
                    } else if (m.getName().equals(callbackErrorMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackErrorMethodName);
                        int errorCode = (Integer) args[0];
                        SLog.d(TAG, "ErrorCode passed from the specified store provider is : " + errorCode);
                        // Normalises the store's code: 1002, 1003, 1004 and 5555 pass through,
                        // everything else becomes 1001. A store reporting 2001 reaches onError as
                        // 1001, while 1002 stays 1002.
                        switch (errorCode) {
                            case ErrorCode.PURCHASE_CANCEL:
                            case ErrorCode.PURCHASE_CONSUME_FAILURE:
                            case ErrorCode.PURCHASE_QUERY_INVENTORY_FAILURE:
                            case ErrorCode.GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN:
                                break;
                            default:
                                errorCode = ErrorCode.PURCHASE_FAILURE;
                        }
                        // The message comes from the second argument whatever the code mapping
                        // did.
                        String errorMessage = (String) args[1];
                        onPurchase.onError(errorCode, errorMessage);
                    } else {
                        // Calls on the proxy that are not the two mapped callbacks, such as
                        // toString or hashCode, go to Method.invoke with this handler as the
                        // target, and equals compares proxy identity.
                        return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(this, args);
                    }
                    // Mapped callbacks return null, so the store's listener methods must be void
                    // or return an object type; a null for a primitive return makes the proxy
                    // throw.
                    return null;
                }
            };
            // The proxy implements only the store's listener interface, which is what the
            // delegate's purchase method declares.
            Object delegate = Proxy.newProxyInstance(
                    getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER)), new Class[]{mListener}, h);
            // Resolves purchase(Activity, JSONObject, listener) on the cached delegate for this
            // apiProvider and hands it the proxy; any exception along the way ends in the catch,
            // which logs and does not call onPurchase.
            insMap.get(storeInfoMap
                    .get(KEY_API_PROVIDER))
                    .clazz.getMethod("purchase", Activity.class,
                    JSONObject.class, mListener)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER))
                            .instance, activity, itemInfo, delegate);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "purchase" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * Same proxy scheme as purchase with the Consume keys. The String mListener is passed to the
     * delegate's consume method unchanged as its third argument, and both callbacks drop whatever
     * arguments the store supplies.
     */
    public void consume(final Activity activity, final JSONObject itemInfo, final String mListener, final OnConsume onConsume) {
        try {
            final String callbackName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "ConsumeCallback");
            SLog.d(TAG, callbackName);
            final String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "ConsumeCallbackSuccess");
            final String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "ConsumeCallbackError");
            ClassLoader classLoader = getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER));
            Class<?> cls = classLoader.loadClass(callbackName);
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals(callbackSuccessMethodName)) {
                        onConsume.onConsumeComplete();
                    } else if (m.getName().equals(callbackErrorMethodName)) {
                        onConsume.onConsumeError();
                    } else {
                        return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(this, args);
                    }
                    return null;
                }
            };
            Object delegate = Proxy.newProxyInstance(classLoader, new Class[]{cls}, h);
            // The delegate must declare consume(Activity, JSONObject, String, listener) with
            // exactly these parameter types.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER))
                    .clazz.getMethod("consume", Activity.class, JSONObject.class, String.class, cls)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, itemInfo, mListener, delegate);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "consume" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * Get credential from the specified store provider
     *
     * @param activity the activity right now
     * @param callback the callback for getCredential result
     */
    public void getStoreCredential(final Activity activity,
                                   final OnGetCredential callback) {
        try {
            // Keys are the apiProvider value followed by StoreCredentialCallback,
            // StoreCredentialCallbackSuccess and StoreCredentialCallbackError.
            String callbackClassName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "StoreCredentialCallback");
            final String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "StoreCredentialCallbackSuccess");
            final String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "StoreCredentialCallbackError");
            ClassLoader classLoader = getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER));
            Class<?> c = classLoader.loadClass(callbackClassName);
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args)
                        throws Throwable {
                    // The success call must supply two Strings, forwarded as token and json; the
                    // error call an Integer code and a String message, forwarded unchanged.
                    if (m.getName().equals(callbackSuccessMethodName)) {
                        SLog.d(TAG, callbackClassName + "." + callbackSuccessMethodName);
                        String token = (String) args[0];
                        String json = (String) args[1];
                        callback.onGetToken(token, json);
                    } else if (m.getName().equals(callbackErrorMethodName)) {
                        SLog.d(TAG, callbackClassName + "." + callbackErrorMethodName);
                        int code = (Integer) args[0];
                        String msg = (String) args[1];
                        callback.onError(code, msg);
                    } else {
                        return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(this, args);
                    }
                    return null;
                }
            };
            Object delegate = Proxy.newProxyInstance(classLoader, new Class[]{c}, h);
            // Looks up getStoreCredential(Activity, listener); on any failure neither callback
            // method runs and the catch only logs.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("getStoreCredential", Activity.class, c)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, delegate);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "getStoreCredential" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * Returns the map given to the getInstance call that built this wrapper; for a
     * FakeStoreProvider it is null, since getInstance never assigns it there.
     */
    public Map<String, String> getStoreInfoMap() {
        return storeInfoMap;
    }

    /**
     * Forwards to onActivityResult(Activity, int, int, Intent); the codes are looked up as
     * primitive int, so a delegate declaring Integer parameters would not be found.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        SLog.i(TAG, "onActivityResult()");
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class).
                    invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, requestCode, resultCode, data);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "onActivityResult" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * @param activity
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @see Activity#onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        SLog.i(TAG, "onRequestPermissionsResult()");
        try {
            // Looked up with primitive int and array parameter types, matching the signature of
            // Activity's own callback.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("onRequestPermissionsResult", Activity.class, int.class, String[].class, int[].class).
                    invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, requestCode, permissions, grantResults);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "onRequestPermissionsResult" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * Upload tracks using specific store interface
     *
     * @param activity
     * @param trackJSONString
     */
    public void storeTrack(Activity activity, String trackJSONString) {
        try {
            // Optional on the delegate: a failure is logged at warning level only.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("storeTrack", Activity.class, String.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, trackJSONString);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "storeTrack" + " found. If your store do not need resending tracking, ignore it.\n" + e.toString(), e);
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration configuration) {
        SLog.i(TAG, "onConfigurationChanged()");
        try {
            // A delegate without onConfigurationChanged(Activity, Configuration) only produces an
            // error log.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("onConfigurationChanged", Activity.class, Configuration.class)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, configuration);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "onConfigurationChanged" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * Store recovery necessary when unexpected errors of purchase or item-consuming happened.
     *
     * @param activity
     * @param skuList
     * @param recovery the callback
     */
    public void storeRecovery(Activity activity, List<String> skuList,
                              OnStoreRecovery recovery) {
        try {
            // Uses the same RecoveryCallback keys as storeNewRecovery, so both share one listener
            // interface and method names per apiProvider.
            String callbackName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "RecoveryCallback");
            SLog.d(TAG, callbackName);
            String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "RecoveryCallbackSuccess");
            String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "RecoveryCallbackError");
            ClassLoader classLoader = getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER));
            Class<?> c = classLoader.loadClass(callbackName);
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    // Error codes are forwarded as the store reports them; only purchase remaps
                    // codes.
                    if (m.getName().equals(callbackSuccessMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackSuccessMethodName);
                        JSONObject result = (JSONObject) args[0];
                        recovery.onFinish(result);
                    } else if (m.getName().equals(callbackErrorMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackErrorMethodName);
                        int errorCode = (Integer) args[0];
                        String errorMessage = (String) args[1];
                        recovery.onError(errorCode, errorMessage);
                    } else {
                        return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(this, args);
                    }
                    return null;
                }
            };
            Object delegate = Proxy.newProxyInstance(classLoader, new Class[]{c}, h);
            // The delegate's storeRecovery must declare List as its parameter type; getMethod
            // matches declared types exactly, so a narrower type such as ArrayList would not
            // match.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("storeRecovery", Activity.class, List.class, c)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, skuList, delegate);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "storeRecovery" + " found. If your store do not need to do recovery, ignore it.\n" + e.toString(), e);
        }
    }

    /**
     * Store repay necessary when unexpected errors of purchase or item-consuming happened.
     *
     * @param activity
     * @param skuList
     * @param recovery the callback
     */
    public void storeRePay(Activity activity, List<String> skuList,
                           OnStoreRepay recovery) {
        try {
            // Keys use the Repay spelling, and the delegate method looked up below is named
            // storeRepay with a lowercase p, unlike this wrapper.
            String callbackName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "RepayCallback");
            SLog.d(TAG, callbackName);
            String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "RepayCallbackSuccess");
            String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "RepayCallbackError");
            ClassLoader classLoader = getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER));
            Class<?> c = classLoader.loadClass(callbackName);
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals(callbackSuccessMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackSuccessMethodName);
                        JSONObject result = (JSONObject) args[0];
                        recovery.onSuccess(result);
                    } else if (m.getName().equals(callbackErrorMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackErrorMethodName);
                        int errorCode = (Integer) args[0];
                        String errorMessage = (String) args[1];
                        recovery.onError(errorCode, errorMessage);
                    } else {
                        return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(this, args);
                    }
                    return null;
                }
            };
            Object delegate = Proxy.newProxyInstance(classLoader, new Class[]{c}, h);
            // Delegate must declare storeRepay(Activity, List, listener); failure is only a
            // warning.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("storeRepay", Activity.class, List.class, c)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, skuList, delegate);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "storeRepay" + " found. If your store do not need to do recovery, ignore it.\n" + e.toString(), e);
        }
    }

    /**
     * Store recovery necessary when unexpected errors of purchase or item-consuming happened.
     *
     * @param activity
     * @param recoveryInfo the recovery information passed to the store
     * @param recovery     the callback
     */
    public void storeNewRecovery(final Activity activity, final JSONObject recoveryInfo,
                                 final OnStoreRecovery recovery) {
        try {
            // Builds the same recovery proxy as storeRecovery but calls the delegate's
            // storeNewRecovery(Activity, JSONObject, listener), passing recoveryInfo through
            // unchanged.
            String callbackName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "RecoveryCallback");
            SLog.d(TAG, callbackName);
            final String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "RecoveryCallbackSuccess");
            final String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "RecoveryCallbackError");
            ClassLoader classLoader = getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER));
            Class<?> c = classLoader.loadClass(callbackName);
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals(callbackSuccessMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackSuccessMethodName);
                        JSONObject result = (JSONObject) args[0];
                        recovery.onFinish(result);
                    } else if (m.getName().equals(callbackErrorMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackErrorMethodName);
                        int errorCode = (Integer) args[0];
                        String errorMessage = (String) args[1];
                        recovery.onError(errorCode, errorMessage);
                    } else {
                        return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(this, args);
                    }
                    return null;
                }
            };
            Object delegate = Proxy.newProxyInstance(classLoader, new Class[]{c}, h);
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("storeNewRecovery", Activity.class, JSONObject.class, c)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, recoveryInfo, delegate);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "storeRecovery" + " found. If your store do not need to do recovery, ignore it.\n" + e.toString(), e);
        }
    }

    /**
     * show the menu bar of store if store provide this ui
     */
    public void showMenubar(Activity activity) {
        try {
            // Looks up showMenubar(Activity) only; the styled overload below needs its own
            // delegate method.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("showMenubar", Activity.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "showMenubar" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * show the menu bar of store with the given ui style if store provide this ui
     */
    public void showMenubar(Activity activity, int style) {
        try {
            // Looked up with Integer.class, so the delegate must declare an Integer parameter; the
            // int style is boxed when passed to invoke. A delegate declaring int would not be
            // found and this only logs.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("showMenubar", Activity.class, Integer.class)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, style);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "showMenubar" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * hide the menu bar of store if store provide this ui
     */
    public void hideMenubar(Activity activity) {
        try {
            // Forwards to hideMenubar(Activity); a delegate without it produces a warning.
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("hideMenubar", Activity.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "hideMenubar" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * @param exitListener logout callback OnLogoutListener
     */
    public void setOnLogoutListener(Activity activity, OnLogoutListener exitListener) {
        try {

            SLog.i(TAG, "StoreProvider  setOnLogoutListener");
            // Stored before any lookup, so even when forwarding below fails the field already
            // holds the new listener.
            this.mOnLogoutListener = exitListener;

            // The listener class name comes from the key apiProvider plus OnLogoutListener, and
            // the method name from apiProvider plus onLogout.
            String callbackClassName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "OnLogoutListener");
            String callbackClassLogoutName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "onLogout");
            SLog.i(TAG, "callbackClassName        :" + callbackClassName);
            SLog.i(TAG, "callbackClassLogoutName  :" + callbackClassLogoutName);
            ClassLoader classLoader = getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER));

            // Loaded with Class.forName here, while the proxy itself is created with the shared
            // loader.
            Class<?> mListener = Class.forName(callbackClassName);
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {

                    SLog.i(TAG, callbackClassName + "." + m.getName());
                    SLog.i(TAG, "methodName:" + m.getName());
                    String methodName = m.getName();
                    // Anything other than the mapped logout name takes the same fallback as in
                    // purchase.
                    if (!methodName.equals(callbackClassLogoutName)) {
                        SLog.i(TAG, "methodName is error!");
                        return "equals".equals(methodName) ? proxy == args[0] : m.invoke(this, args);
                    }

                    //get argument
                    String logoutResult = null;
                    // The result is taken only when a first argument exists and is a String;
                    // otherwise null reaches onLogout.
                    if (args != null) {
                        if (args.length > 0) {
                            if (args[0] instanceof String) {
                                logoutResult = (String) args[0];
                            }
                        }
                    }
                    SLog.i(TAG, callbackClassLogoutName + ": " + logoutResult);

                    // Reads the field at call time, so the listener set most recently on this
                    // wrapper is the one notified; a null listener is skipped.
                    if (mOnLogoutListener != null) {
                        mOnLogoutListener.onLogout(logoutResult);
                    }
                    return null;
                }
            };
            Object delegate = Proxy.newProxyInstance(classLoader, new Class[]{mListener}, h);
            // Delegate must declare setOnLogoutListener(Activity, listener) with the listener type
            // loaded above.
            insMap.get(storeInfoMap
                    .get(KEY_API_PROVIDER))
                    .clazz.getMethod("setOnLogoutListener", Activity.class, mListener)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER))
                            .instance, activity, delegate);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "setOnLogoutListener" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * Returns nothing itself; onLogout is driven only by the proxy registered through
     * setOnLogoutListener.
     */
    public void logout(Activity activity) {
        try {
            SLog.i(TAG, "StoreProvider  logout");
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz
                    .getMethod("logout", Activity.class)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "logout" + " found.\n" + e.toString(), e);
        }
    }

    public void quit(Activity activity, OnQuitListener exitListener) {
        try {
            SLog.i(TAG, "StoreProvider  quit");

            // Both names are looked up under the apiProvider value followed by the literal text
            // shown, for example apiProvider plus onQuitComplete for the method name.
            String callbackClassName = getStoreClassMap().get(
                    storeInfoMap.get(KEY_API_PROVIDER)
                            + "com.sydelix.lcm.store.dena.OnQuitListener");
            String callbackClassQuitName = getStoreClassMap().get(
                    storeInfoMap.get(KEY_API_PROVIDER)
                            + "onQuitComplete");
            SLog.i(TAG, "callbackClassName        :" + callbackClassName);
            SLog.i(TAG, "callbackClassQuitName  :" + callbackClassQuitName);

            ClassLoader classLoader = getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER));
            Class<?> mListener = Class.forName(callbackClassName);
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args)
                        throws Throwable {
                    SLog.i(TAG, callbackClassName + "." + m.getName());
                    SLog.i(TAG, "methodName:" + m.getName());
                    String methodName = m.getName();

                    // Only the mapped quit method reaches exitListener; other calls take the
                    // fallback used in purchase.
                    if (!methodName.equals(callbackClassQuitName)) {
                        SLog.i(TAG, "methodName is error!");
                        return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(this, args);
                    }

                    //get argument
                    String quitResult = null;
                    // The result is the first argument when it is a String, otherwise null.
                    if (args != null) {
                        if (args.length > 0) {
                            if (args[0] instanceof String) {
                                quitResult = (String) args[0];
                            }
                        }
                    }
                    SLog.i(TAG, callbackClassQuitName + ": " + quitResult);

                    // exitListener is called directly, so it must not be null.
                    exitListener.onQuitComplete(quitResult);
                    return null;
                }
            };

            Object delegate = Proxy.newProxyInstance(classLoader, new Class[]{mListener}, h);
            insMap.get(storeInfoMap
                    .get(KEY_API_PROVIDER))
                    .clazz.getMethod("quit", Activity.class, mListener)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER))
                            .instance, activity, delegate);
        } catch (Exception e) {
            // Any failure, including a delegate without quit, still completes the quit with a null
            // result so the caller can continue exiting.
            SLog.e(TAG, "No method " + "quit" + " found.\n" + e.toString(), e);

			/*unknown store, continue exit*/
            exitListener.onQuitComplete(null);
        }
    }

    /**
     * Same proxy scheme keyed by apiProvider plus OnRealNameListener and apiProvider plus
     * onComplete, calling the delegate's doRealNameAuth(Activity, listener); on failure it only
     * logs and the callback is not called.
     */
    public void doRealNameAuth(final Activity activity,
                               final OnRealNameListener callback) {
        SLog.i(TAG, "doRealNameAuth");
        try {
            String callbackClassName = getStoreClassMap()
                    .get(storeInfoMap.get(KEY_API_PROVIDER)
                            + "OnRealNameListener");
            String callbackClassQuitName = getStoreClassMap()
                    .get(storeInfoMap.get(KEY_API_PROVIDER)
                            + "onComplete");
            SLog.i(TAG, "callbackClassName        :" + callbackClassName);
            SLog.i(TAG, "callbackClassQuitName  :" + callbackClassQuitName);

            Class<?> mListener = Class.forName(callbackClassName);
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args)
                        throws Throwable {
                    SLog.i(TAG, callbackClassName + "." + m.getName());
                    SLog.i(TAG, "methodName:" + m.getName());
                    String methodName = m.getName();

                    if (!methodName.equals(callbackClassQuitName)) {
                        SLog.i(TAG, "methodName is error!");
                        return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(this, args);
                    }

                    //get argument
                    String name = null;
                    int id = 0;
                    String extra = "";
                    // Defaults are a null name, id 0 and an empty extra; each is replaced only
                    // when its argument has the expected type.
                    if (args != null) {
                        if (args.length > 0) {
                            if (args[0] instanceof String) {//name
                                name = (String) args[0];
                            }
                            if (args[1] instanceof Integer) {
                                id = (Integer) args[1];
                            }
                            if (args[2] instanceof String) {
                                extra = (String) args[2];
                            }
                        }
                    }

                    // A null callback is logged instead of called, so the store's call still
                    // returns normally.
                    if (null == callback) {
                        SLog.e(TAG, "OnRealNameListener callback is null.");
                    } else {
                        callback.onComplete(name, id, extra);
                    }

                    return null;
                }
            };
            // Uses the static loader field directly; getInstance sets it through
            // getCustomClassLoader while building the delegate.
            Object delegate = Proxy.newProxyInstance(loader, new Class[]{mListener}, h);
            insMap.get(storeInfoMap
                    .get(KEY_API_PROVIDER))
                    .clazz.getMethod("doRealNameAuth", Activity.class, mListener)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER))
                            .instance, activity, delegate);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "doRealNameAuth" + " found.\n" + e.toString(), e);
            /*Do not thing if no this method*/
        }
    }

    /**
     * Returns the delegate's answer, unboxed from the Boolean that invoke returns, or false when
     * the method is absent or any step throws.
     */
    public boolean isUserNeedRealNameRegister(Activity activity) {
        SLog.i(TAG, "isUserNeedRealNameRegister");
        boolean ret = false;
        try {
            ret = (Boolean) insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("isUserNeedRealNameRegister", Activity.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "isUserNeedRealNameRegister" + " found.\n" + e.toString(), e);
        }
        return ret;
    }

    /**
     * Keys are the apiProvider value followed by StoreAccountCallback and its Success and Error
     * suffixes; success must supply three Strings, forwarded in order, and errors an Integer and a
     * String.
     */
    public void getStoreAccount(final Activity activity,
                                final OnGetStoreAccount callback) {
        try {

            String callbackName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "StoreAccountCallback");
            SLog.d(TAG, callbackName);
            final String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "StoreAccountCallbackSuccess");
            final String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + "StoreAccountCallbackError");
            ClassLoader classLoader = getCustomClassLoader(activity, storeInfoMap.get(KEY_API_PROVIDER));
            Class<?> c = classLoader.loadClass(callbackName);
            InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args)
                        throws Throwable {
                    if (m.getName().equals(callbackSuccessMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackSuccessMethodName);
                        String uid = (String) args[0];
                        String storeAccount = (String) args[1];
                        String extra = (String) args[2];
                        callback.onSuccess(uid, storeAccount, extra);
                    } else if (m.getName().equals(callbackErrorMethodName)) {
                        SLog.d(TAG, callbackName + "." + callbackErrorMethodName);
                        int code = (Integer) args[0];
                        String msg = (String) args[1];
                        callback.onError(code, msg);
                    } else {
                        return "equals".equals(m.getName()) ? proxy == args[0] : m.invoke(this, args);
                    }
                    return null;
                }
            };
            Object delegate = Proxy.newProxyInstance(classLoader, new Class[]{c}, h);
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("getStoreAccount", Activity.class, c)
                    .invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, delegate);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "getStoreAccount" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * Forwards a key/value pair to setExtra(Activity, String, String); a delegate without it only
     * causes a warning.
     */
    public void setExtra(Activity activity, String key, String value) {
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("setExtra", Activity.class, String.class, String.class).
                    invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, key, value);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "setExtra" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * The lifecycle calls from here to onPause forward by name with the Activity as their only
     * argument; a delegate may omit any of them at the cost of a log line.
     */
    public void onCreate(Activity activity) {
        SLog.i(TAG, "onCreate()");
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz
                    .getMethod("onCreate", Activity.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "onCreate" + " found.\n" + e.toString(), e);
        }
    }

    public void onStop(Activity activity) {
        SLog.i(TAG, "onStop()");
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz
                    .getMethod("onStop", Activity.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.w(TAG, "No method " + "onStop" + " found.\n" + e.toString(), e);
        }
    }

    public void onResume(Activity activity) {
        SLog.i(TAG, "onResume()");
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz
                    .getMethod("onResume", Activity.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "onResume" + " found.\n" + e.toString(), e);
        }
    }

    public void onRestart(Activity activity) {
        SLog.i(TAG, "onRestart()");
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz
                    .getMethod("onRestart", Activity.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "onRestart" + " found.\n" + e.toString(), e);
        }
    }

    public void onDestroy(Activity activity) {
        SLog.i(TAG, "onDestroy()");
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz
                    .getMethod("onDestroy", Activity.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "onDestroy" + " found.\n" + e.toString(), e);
        }
        // Removed even when forwarding failed, so the next getInstance for this apiProvider
        // constructs a new delegate; later calls through this wrapper find no entry and end in
        // their catch blocks.
        insMap.remove(storeInfoMap.get(KEY_API_PROVIDER));
    }

    public void onPause(Activity activity) {
        SLog.i(TAG, "onPause()");
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz
                    .getMethod("onPause", Activity.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "onPause" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * Takes only the Intent; the delegate must declare onNewIntent(Intent).
     */
    public void onNewIntent(Intent intent) {
        SLog.i(TAG, "onNewIntent()");
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz
                    .getMethod("onNewIntent", Intent.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, intent);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "onNewIntent" + " found.\n" + e.toString(), e);
        }
    }

    /**
     * Looked up with Integer.class like the styled showMenubar, so the delegate must declare an
     * Integer parameter rather than int.
     */
    public void additionalFunction(Activity activity, int value) {
        try {
            insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz
                    .getMethod("additionalFunction", Activity.class, Integer.class).invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, value);
        } catch (Exception e) {
            SLog.e(TAG, "No method " + "additionalFunction" + " found.'n", e);
        }
    }

    /**
     * Cached when no store class can be loaded. Its map, class and delegate stay unset, so it
     * overrides the methods it supports with local behaviour; inherited forwarding methods hit the
     * null map inside their try and only log, except that quit still reports null to its listener
     * and isUserNeedRealNameRegister returns false.
     */
    public static class FakeStoreProvider extends StoreProvider {
        @Override
        public void getStoreCredential(Activity activity, OnGetCredential listener) {
            SLog.d(TAG, "FakeStoreProvider >> getStoreCredential()");
            final Activity alertActivity = activity;
            final OnGetCredential onGetCredential = listener;
            // Simulate Success builds two JSON strings: user data with an empty from field, and a
            // token whose loginMethod is FAKE_LOGIN_METHOD and whose credential object has appId
            // set to the same value.
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Map<String, String> mapUserData = new HashMap<String, String>();
                    mapUserData.put("from", "");
                    JSONObject userData = new JSONObject(mapUserData);

                    Map<String, Object> mapToken = new HashMap<String, Object>();
                    Map<String, String> mapCredential = new HashMap<String, String>();
                    mapCredential.put("appId", FAKE_LOGIN_METHOD);
                    mapToken.put("loginMethod", FAKE_LOGIN_METHOD);
                    mapToken.put("credential", new JSONObject(mapCredential));
                    JSONObject token = new JSONObject(mapToken);
                    onGetCredential.onGetToken(userData.toString(), token.toString());
                }
            };
            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Simulate Failure reports GET_CREDENTIAL_ERROR, that is 503, with a fixed
                    // message.
                    onGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, "Get fake store credential error.");
                }
            };

            // The result arrives only when a button is pressed; dismissing the dialog another way,
            // such as with the back button, calls neither callback.
            new AlertDialog.Builder(alertActivity).setTitle("Login with non-store!")
                    .setMessage("Please choose one way to simulate.")
                    .setPositiveButton("Simulate Success", positiveListener)
                    .setNegativeButton("Simulate Failure", negativeListener).show();
        }

        /**
         * These lifecycle overrides do nothing, so none of them reaches the reflective forwarding
         * in the base class.
         */
        @Override
        public void onCreate(Activity activity) {

        }

        @Override
        public void onPause(Activity activity) {

        }

        /**
         * Unlike the base onDestroy, this leaves the insMap entry in place, so the fake stays
         * cached for its apiProvider.
         */
        @Override
        public void onDestroy(Activity activity) {

        }

        @Override
        public void getStoreAccount(Activity activity, OnGetStoreAccount callback) {
            // Reports success at once with 1 for uid, store account and extra.
            callback.onSuccess("1", "1", "1");
        }
    }

}
