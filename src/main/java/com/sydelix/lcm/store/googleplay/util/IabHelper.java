/*
 * The constructor keeps the key. startSetup binds the service, and mSetupDone turns true only
 * inside onServiceConnected. After that, each operation calls the bound IInAppBillingService. A
 * purchase spans two calls: launchPurchaseFlow stores the request code, item type and listener,
 * and handleActivityResult reads them back when the activity forwards its result. Inventory
 * queries and consumption each run on a new thread and post to mMainHandler. mAsyncInProgress,
 * guarded by mAsyncInProgressLock, is set by flagStartAsync and cleared by flagEndAsync.
 * disposeWhenFinished uses that flag to delay unbinding until the running operation ends.
 */
package com.sydelix.lcm.store.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.sydelix.lcm.store.googleplay.SLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing (API version 3) over the Play billing service.
 * <p>
 * startSetup binds the service and checks billing support; then queryInventoryAsync,
 * launchPurchaseFlow (finished by handleActivityResult) and consumeAsync run against it. Only one
 * asynchronous operation runs at a time; listeners are called on the main thread. Every purchase
 * read from the service is checked against the app's Base64 RSA public key (SHA1withRSA); a
 * purchase whose signature does not verify is never reported as good.
 */
public class IabHelper {

    // Play billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own codes
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are negative, so they never collide with the service's codes 0 to 8
     * when both pass through IabResult and getResponseDesc.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;
    private static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Sent as the version argument on every call to the billing service.
     */
    private static final int API_VERSION = 3;

    /**
     * The bind intent is limited to the Play Store package by setPackage in startSetup, so no
     * other app's service can answer it.
     */
    private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    // Item types
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the service's bundles and intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present in a getPurchases bundle while more pages remain; queryPurchases sends it back to
     * get the next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * getSkuDetails answers at most this many SKUs per call.
     */
    private static final int SKU_DETAILS_PACK_SIZE = 20;

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * logDebug prints only when enableDebugLogging(true) was called; warnings and errors are
     * always logged.
     */
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Set only in onServiceConnected after the in-app check succeeds, and cleared by dispose;
     * checkSetupDone throws while it is false.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation is running; flagEndAsync then calls dispose
     * when that operation ends.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Result of the subscription check in setup; queryInventory skips all subscription queries
     * while this is false.
     */
    private boolean mSubscriptionsSupported = false;

    private boolean mAsyncInProgress = false;
    /**
     * Guards mAsyncInProgress, mAsyncOperation and mDisposeAfterAsync. The flag is set on the
     * calling thread and cleared on worker threads or in handleActivityResult.
     */
    private final Object mAsyncInProgressLock = new Object();
    /**
     * Name of the running operation, used only in log and exception messages.
     */
    private String mAsyncOperation = "";

    private Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * Bound to the main looper, so runnables posted from the background threads run the listeners
     * on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // State of the running purchase flow
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Passed to verifyPurchase for the purchase flow and for every owned item read by
     * queryPurchases.
     */
    private String mSignatureBase64;

    /**
     * Thrown when an asynchronous operation is asked for while another one is running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * @param ctx             any context; the application context is kept
     * @param base64PublicKey the app's Base64 (X.509) RSA public key from the Play console
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper does not hold on to the caller's
        // Activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        logDebug("IAB helper created.");
    }

    public void enableDebugLogging(boolean enable) {
        checkNotDisposed();
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that billing v3 is supported. The listener gets the
     * result on the main thread: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE when no billing
     * service can be bound. When the helper is already set up, it gets success again.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // When setup is already done, success is posted rather than called directly. The listener
        // then still runs later on the main thread, as it does after a real bind.
        if (mSetupDone) {
            logDebug("IAB helper is already set up.");
            mMainHandler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                    }
                }
            });
            return;
        }
        if (mServiceConn != null) {
            // A previous setup bound the service but failed; start over with a fresh connection.
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
            mService = null;
        }

        logDebug("Starting in-app billing setup.");
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called.
                if (mDisposed) {
                    return;
                }
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                // A null service interface is reported as billing unavailable, and mSetupDone
                // stays false.
                if (mService == null) {
                    notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    logDebug("Checking for in-app billing 3 support.");
                    // Any non-OK answer here is passed straight to the listener as the result
                    // code, and setup stays not done.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        mSubscriptionsSupported = false;
                        notifySetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    logDebug("In-app billing version 3 supported for " + packageName);

                    // Subscriptions are optional: a non-OK answer only clears
                    // mSubscriptionsSupported, and setup still succeeds.
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "NOT ") + "available.");
                    // mSetupDone is set before the listener is called, so the listener can start
                    // queries or purchases at once.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    logError("RemoteException while setting up in-app billing.", e);
                    notifySetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        // A device without a matching service fails at once with BILLING_UNAVAILABLE, and so does
        // a bindService call that returns false. mServiceConn is kept only after a successful
        // bind, so dispose and a later startSetup unbind only a real connection.
        List<ResolveInfo> intentServices = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (intentServices != null && !intentServices.isEmpty()
                && mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            // The result comes with onServiceConnected.
            mServiceConn = serviceConn;
        } else {
            logWarn("No billing service could be bound.");
            notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private void notifySetup(OnIabSetupFinishedListener listener, IabResult result) {
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Releases the billing service now, or when the running asynchronous operation ends.
     */
    public void disposeWhenFinished() {
        // The check and the deferral happen under the same lock that flagEndAsync takes. Without
        // it, the operation could end between the check and setting mDisposeAfterAsync, and the
        // helper would never be disposed.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                logDebug("Will dispose after async operation (" + mAsyncOperation + ") finishes.");
                mDisposeAfterAsync = true;
            } else {
                dispose();
            }
        }
    }

    /**
     * Setting mDisposed makes every method that calls checkNotDisposed throw
     * IllegalStateException. Running worker threads also see it and skip their listener calls.
     */
    private void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            logDebug("Unbinding from service.");
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public boolean isAsyncInProgress() {
        synchronized (mAsyncInProgressLock) {
            return mAsyncInProgress;
        }
    }

    /**
     * Starts the purchase UI of an in-app item. The result arrives in the activity's
     * onActivityResult with requestCode, which must be passed to handleActivityResult.
     *
     * @param extraData developer payload, returned in the purchase data
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Throws IabAsyncInProgressException if another operation is open. Each error path below
        // calls flagEndAsync before the listener; on success the flag stays set until
        // handleActivityResult clears it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // The buy intent is read only when the response is OK. Example: an owned item gives
            // code 7, and the listener gets 7 with a null purchase.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                flagEndAsync();
                result = new IabResult(response, "Unable to buy item");
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before launching so that handleActivityResult can match the request code and
            // find the listener and item type.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = ITEM_TYPE_INAPP;
            // The fill-in intent is empty and all flag arguments are 0, so the PendingIntent from
            // the service is sent as it is.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku, e);
            flagEndAsync();
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            if (listener != null) {
                listener.onIabPurchaseFinished(result, null);
            }
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku, e);
            flagEndAsync();
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            if (listener != null) {
                listener.onIabPurchaseFinished(result, null);
            }
        }
    }

    /**
     * Finishes the purchase flow: reads the purchase data and signature from the result intent,
     * verifies the signature and calls the purchase listener.
     *
     * @return true if the result belonged to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code return false and touch no state, so the activity can
        // pass every result through here.
        if (requestCode != mRequestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The flag is cleared before the listener runs, so the listener may start consumeAsync or
        // another operation at once.
        flagEndAsync();

        // The listener is taken and cleared first, so a repeated result with the same code reaches
        // no listener a second time.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            logError("Null data in IAB activity result.");
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            int responseCode = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Cases: RESULT_OK with code 0 leads to parsing and verification. RESULT_OK with a
            // non-zero code, say 7, is passed on as 7. RESULT_CANCELED always becomes -1005
            // whatever the code. Any other result code becomes -1006.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                logDebug("Successful resultcode from purchase activity.");
                logDebug("Purchase data: " + purchaseData);
                logDebug("Data signature: " + dataSignature);
                if (purchaseData == null || dataSignature == null) {
                    logError("BUG: either purchaseData or dataSignature is null.");
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
                } else {
                    try {
                        // The Purchase is built before the signature check. When the check fails,
                        // the listener still receives the purchase, with
                        // IABHELPER_VERIFICATION_FAILED as the result, so callers must check the
                        // result and not just whether the purchase is null.
                        purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                        if (verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        } else {
                            logError("Purchase signature verification FAILED for sku " + purchase.getSku());
                            result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                    "Signature verification failed for sku " + purchase.getSku());
                        }
                    } catch (JSONException e) {
                        logError("Failed to parse purchase data.", e);
                        // A parse failure drops the purchase, so the listener gets null with
                        // BAD_RESPONSE.
                        purchase = null;
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Reads the owned items (and, if querySkuDetails, the SKU details of the owned items and of
     * the given SKUs) in the background; the listener gets the Inventory on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabHelper.IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // The flag is set on the calling thread before the worker starts, so a second call made
        // right away already throws.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus, inv);
                // The flag is cleared before the mDisposed check. If disposeWhenFinished was
                // pending, flagEndAsync disposes here, mDisposed becomes true and the listener is
                // skipped.
                flagEndAsync();
                if (!mDisposed && listener != null) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(result, inv);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs in order: owned in-app items, their details, then owned subscriptions and their
     * details. The first non-OK step returns its code, and inv keeps whatever was added before it.
     * Remote and JSON errors map to -1001 and -1002.
     */
    private IabResult queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                     List<String> moreSubsSkus, Inventory inv) {
        try {
            // A signature failure comes back as -1003 and stops the query here, but the purchases
            // that did verify are already in inv.
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(r, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            if (mSubscriptionsSupported) {
                r = queryPurchases(inv, ITEM_TYPE_SUBS);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(r, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            logError("Remote exception while refreshing inventory.", e);
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            logError("Error parsing JSON response while refreshing inventory.", e);
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Adds the owned items of itemType whose signature verifies to inv. Follows the continuation
     * token until the service has returned every page.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        logDebug("Querying owned items, item type: " + itemType);
        boolean verificationFailed = false;
        String continueToken = null;
        // The first call sends a null token. Each page's token is sent with the next call, and an
        // absent or empty token ends the loop.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are read in parallel, so index i of one is paired with
            // index i of the other.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    logDebug("Owned item: " + purchase);
                    inv.addPurchase(purchase);
                } else {
                    logWarn("Purchase signature verification FAILED for purchase data: " + purchaseData);
                    // A purchase with a bad signature is left out of inv and only noted. Every
                    // page is still read, and the query as a whole then returns -1003.
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the SKU details of the owned items of itemType and of moreSkus to inv.
     */
    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        logDebug("Querying SKU details, item type: " + itemType);
        // Owned SKUs come first, then moreSkus without duplicates. Example: owned [a] plus more
        // [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // Each request carries at most SKU_DETAILS_PACK_SIZE SKUs. Example: 45 SKUs are sent as
        // 0–19, 20–39 and 40–44. An empty list makes no request and returns OK.
        for (int start = 0; start < skuList.size(); start += SKU_DETAILS_PACK_SIZE) {
            ArrayList<String> pack = new ArrayList<String>(
                    skuList.subList(start, Math.min(start + SKU_DETAILS_PACK_SIZE, skuList.size())));
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, pack);
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
            int response = getResponseCodeFromBundle(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getSkuDetails() failed: " + getResponseDesc(response));
                return response;
            }
            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                SkuDetails d = new SkuDetails(itemType, json);
                logDebug("Got sku details: " + json);
                inv.addSkuDetails(d);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes the purchase in the background; the listener gets the result on the main thread.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        // The one-element list lets consumeAsyncInternal hand back element 0 to the single
        // listener.
        consumeAsyncInternal(purchases, listener, null);
    }

    /**
     * Consumes the purchases one after another in the background; the listener gets one result
     * per purchase, in the same order, on the main thread.
     */
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        consumeAsyncInternal(purchases, null, listener);
    }

    private void consumeAsyncInternal(final List<Purchase> purchases,
                                      final OnConsumeFinishedListener singleListener,
                                      final OnConsumeMultiFinishedListener multiListener)
            throws IabAsyncInProgressException {
        // All purchases are consumed one after another on one worker thread. Each gets its own
        // result, even when an earlier one failed.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                flagEndAsync();
                // mDisposed is read after flagEndAsync, so a deferred dispose that runs there
                // suppresses both listeners.
                if (!mDisposed && singleListener != null) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                    });
                }
                if (!mDisposed && multiListener != null) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    });
                }
            }
        }).start();
    }

    private IabResult consume(Purchase itemInfo) {
        // Subscriptions are refused with -1010 before any call to the service.
        if (ITEM_TYPE_SUBS.equals(itemInfo.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
        }
        String token = itemInfo.getToken();
        String sku = itemInfo.getSku();
        // A purchase without a token gets -1007 and never reaches the service.
        if (TextUtils.isEmpty(token)) {
            logError("Can't consume " + sku + ". No token.");
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku + " " + itemInfo);
        }
        try {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                logDebug("Successfully consumed sku: " + sku);
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
            }
            logDebug("Error consuming sku " + sku + ". " + getResponseDesc(response));
            return new IabResult(response, "Error consuming sku " + sku);
        } catch (RemoteException e) {
            logError("Remote exception while consuming sku " + sku, e);
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo);
        }
    }

    /**
     * True only if signature is a valid SHA1withRSA signature of signedData under the Base64
     * X.509 public key. Any missing part or any error reading them fails the check.
     */
    private boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key fails the check as well, so with no configured key no purchase verifies.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            logError("Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key must be Base64 of a DER X.509 SubjectPublicKeyInfo, the form
            // X509EncodedKeySpec parses.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // The signature covers the UTF-8 bytes of the exact purchase string as received, so
            // the string must not be re-serialized before this check.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Purchase verification failed: " + e.toString(), e);
            return false;
        }
    }

    /**
     * Readable text of a Play billing code or of one of the helper's codes.
     */
    static String getResponseDesc(int code) {
        // Example: 7 gives "7:Item Already Owned", and an unlisted code such as 42 gives
        // "42:Unknown".
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return code + ":OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return code + ":User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return code + ":Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return code + ":Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return code + ":Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return code + ":Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR:
                return code + ":Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return code + ":Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return code + ":Item not owned";
            case IABHELPER_REMOTE_EXCEPTION:
                return code + ":Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE:
                return code + ":Bad response received";
            case IABHELPER_VERIFICATION_FAILED:
                return code + ":Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED:
                return code + ":Send intent failed";
            case IABHELPER_USER_CANCELLED:
                return code + ":User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return code + ":Unknown purchase response";
            case IABHELPER_MISSING_TOKEN:
                return code + ":Missing token";
            case IABHELPER_INVALID_CONSUMPTION:
                return code + ":Invalid consumption attempt";
            default:
                return code + ":Unknown";
        }
    }

    /**
     * RESPONSE_CODE of a service bundle; an absent code means OK.
     */
    private int getResponseCodeFromBundle(Bundle b) {
        if (b == null) {
            logError("Null bundle from the billing service.");
            return IABHELPER_BAD_RESPONSE;
        }
        // Bundles and intents share responseCodeOf, so both read the code the same way.
        return responseCodeOf(b.get(RESPONSE_CODE));
    }

    /**
     * RESPONSE_CODE of a purchase result intent; an absent code means OK.
     */
    private int getResponseCodeFromIntent(Intent i) {
        Bundle extras = i.getExtras();
        return responseCodeOf(extras == null ? null : extras.get(RESPONSE_CODE));
    }

    /**
     * The code may arrive as an Integer or a Long; a Long is narrowed by a cast, so 6L gives 6.
     * Any other type gives -1002.
     */
    private int responseCodeOf(Object o) {
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        logError("Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Throws instead of returning an error, so callers must wait for a successful
     * onIabSetupFinished before calling any operation.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * The check and the set happen under one lock, so two threads can never both start an
     * operation.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    /**
     * Called from worker threads and from handleActivityResult; it also runs a deferred dispose
     * while still holding the lock.
     */
    private void flagEndAsync() {
        synchronized (mAsyncInProgressLock) {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
            if (mDisposeAfterAsync) {
                dispose();
            }
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            SLog.d(mDebugTag, msg);
        }
    }

    private void logWarn(String msg) {
        SLog.w(mDebugTag, "In-app billing warning: " + msg);
    }

    private void logError(String msg) {
        SLog.e(mDebugTag, "In-app billing error: " + msg);
    }

    private void logError(String msg, Throwable cause) {
        SLog.e(mDebugTag, "In-app billing error: " + msg, cause);
    }
}
