/*
 * Sells one virtual-currency bundle through a server order, an app-store purchase and a server
 * notify round, and reports the outcome through PurchaseCallback. buy runs real-name
 * authentication when LCMSDK asks for it, then checks the wallet and creates an order only when
 * the balance falls short of the bundle's coin value; purchase creates the order directly. The
 * order response chooses between the store purchase in doPurchase and a choice dialog for sandbox
 * or whitelisted cases, and both paths lead to doNotify. doNotify reports the client result to the
 * server and retries through recallIfNecessary_DoNotify while the per-instance polledTimes stays
 * below the server's pollTimes; the final branches reset polledTimes to 0. Order creation, store
 * failures and notify results are also sent to TrackManager.
 */
package com.sydelix.lcm.sdk.bank;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.advertisementprovider.AdvertisementProvider;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.google.OrderUtils;
import com.sydelix.lcm.sdk.HostConfig;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.StoreProviderException;
import com.sydelix.lcm.track.TrackManager;
import com.sydelix.lcm.tracking.aop.AopLCMPay;
import com.sydelix.lcm.tracking.aop.AopLCMShow;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a virtual currency product that can be purchased for currency.
 */
public class VCBundle {
    /**
     * Default TAG for log
     */
    public static final String TAG = VCBundle.class.getSimpleName();

    /**
     * Client purchase states sent to the server by notify; each value is also the leading digit
     * that genFinalNotifyErrorCode puts in front of a server error code.
     */
    private final static int PURCHASE_STATE_SUCCESS = 0;// 支付成功
    private final static int PURCHASE_STATE_FAILURE = 1;// 支付失败
    /**
     * Chosen for store error code 1002 in doPurchase and for the third item of the sandbox dialog.
     */
    private final static int PURCHASE_STATE_CANCEL = 2; // 用户取消支付

    /**
     * product SKU ID
     */
    private String sku;
    /**
     * product name
     */
    private String itemName;
    /**
     * product description
     */
    private String bundleDesc;
    /**
     * product price region
     */
    private String priceTier;
    /**
     * virtual coin value
     */
    private int value;
    /**
     * real currency value
     */
    private String displayPrice;
    /**
     * real currency price
     */
    private double price;
    /**
     * currency code of the price in ISO4217 format
     */
    private String currency;
    /**
     * Map instance containing library info.
     */
    private Map<String, String> storeInfoMap;
    /**
     * Indicates whether current transaction is FakePurchase
     */
    private boolean isFakePurchase;
    /**
     * Application instance
     */
    private LCMApplication mApplication;
    /**
     * Record polling times
     */
    private int polledTimes = 0;

    /**
     * Stores only the catalogue values; mApplication, storeInfoMap and isFakePurchase stay unset
     * until purchase or buy run, and the order, notify and tracking steps read them, so one of
     * those entry points must come first. polledTimes lives on the instance, so two purchases
     * started on the same bundle object would share one retry count.
     */
    public VCBundle(String sku, String itemName, String bundleDesc, String priceTier, int value, String displayPrice,
                     double price, String currency) {
        this.sku = sku;
        this.itemName = itemName;
        this.bundleDesc = bundleDesc;
        this.priceTier = priceTier;
        this.value = value;
        this.displayPrice = displayPrice;
        this.price = price;
        this.currency = currency;
    }

    /**
     * Asks Wallet for the current balance and compares paid plus free coins with getValue(). When
     * the sum covers the value, the callback gets that balance with null extra JSON and no order
     * is made. For example, value 100 with paid 60 and free 50 gives 110 and returns at once,
     * while paid 30 and free 50 gives 80 and goes on to createOrder.
     */
    private void checkBalance(final Activity activity, final String memo, final PurchaseCallback callback) {
        Wallet.getCurrentBalance(activity, new Wallet.WalletCallback() {

            @Override
            public void onComplete(Wallet balance, LCMError error) {
                if (error == null) {
                    if ((balance.getPaidBalance() + balance.getFreeBalance()) >= getValue()) {
                        callback.onComplete(balance, null, memo, null);
                    } else {
                        createOrder(activity, memo, callback);
                    }
                }
            }
        });
    }

    /**
     * Same order handling as the anonymous callback inside purchase(): it requests a server order
     * and branches to the sandbox dialog or the store purchase. It is reached only from
     * checkBalance, after buy has filled mApplication and storeInfoMap.
     */
    private void createOrder(final Activity activity, final String memo, final PurchaseCallback callback) {
        // Quantity is fixed at 1 and sent as the string "1"; the caller's memo goes with the order
        // and is tracked with it.
        LCMBankTask.getInstance(activity).createOrder(getSku(), String.valueOf(1), memo, new LCMBankTask.OnCreateOrder() {

            @Override
            public void onComplete(@AopLCMShow JSONObject response) {
                String transactionId = response.optString("transactionId");
                // A missing pollTimes or pollInterval defaults to 0. With pollTimes 0, the first
                // notify that needs a retry already hits the limit, because polledTimes is 1 by
                // then.
                int pollTimes = response.optInt("pollTimes", 0);
                int pollInterval = response.optInt("pollInterval", 0);
                // Only a lidWhite of exactly 1 sets isWhite; any other value or a missing key
                // gives false.
                boolean isWhite = response.optInt("lidWhite", 0) == 1;
                // optJSONObject gives null when purchaseInfo is missing or not an object; that
                // null is later put into paymentParams, where org.json drops the key.
                JSONObject purchaseInfo = response.optJSONObject("purchaseInfo");

                // The server value is in seconds, but recallIfNecessary_DoNotify compares it with
                // elapsed milliseconds, so 5 becomes 5000.
                pollInterval = pollInterval * 1000;// seconds to milliseconds
                LCMLog.d(TAG, "Convert seconds-measured pollInterval into milliseconds-measured pollInterval. pollInterval=" + pollInterval);
                try {
                    boolean isSandbox = mApplication.getSandbox();
                    LCMLog.i(TAG, "===storeType===>" + storeInfoMap.get("apiProvider"));
                    // Kept in the field because the store callbacks, the notify result handling
                    // and the tracking below read isFakePurchase later.
                    isFakePurchase = isSandbox || isWhite;
                    LCMLog.d(TAG, "isSandbox: " + isSandbox);
                    LCMLog.d(TAG, "isWhite: " + isWhite);
                    LCMLog.d(TAG, "isFakePurchase: " + isFakePurchase);
                    // The dialog replaces the store flow for sandbox or whitelisted cases, except
                    // when apiProvider is YYB; there the real store purchase runs even with
                    // isFakePurchase true. A missing apiProvider entry makes equals throw
                    // NullPointerException, which ends in the catch below.
                    if (isFakePurchase && !storeInfoMap.get("apiProvider").equals("YYB")) {
                        LCMLog.e(TAG, "Current environment is sandbox or lid is in white list, do not run real purchasing flow!");
                        showIgnoreRealPurchaseDialog(activity, callback, transactionId, pollTimes, pollInterval, 1, isSandbox);
                    } else {
                        doPurchase(activity, callback, storeInfoMap, transactionId, purchaseInfo, pollTimes, pollInterval, 1);
                    }
                } catch (Exception e) {
                    // The catch also receives the JSONException, IllegalArgumentException or
                    // StoreProviderException that doPurchase throws synchronously, so any setup
                    // failure reaches the caller as BANK_CREATE_ORDER_ERROR.
                    LCMLog.e(TAG, e.getMessage(), e);
                    callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                } finally {
                    // Runs whether the branch succeeded or threw, so each order response produces
                    // one L-createOrder event; pollInterval is recorded already in milliseconds.
                    try {
                        JSONObject data = new JSONObject();
                        data.put("storeType", storeInfoMap.get("apiProvider"));
                        data.put("pollTimes", pollTimes);
                        data.put("pollInterval", pollInterval);
                        data.put("isFakePurchase", isFakePurchase);
                        data.put("sku", getSku());
                        data.put("quantity", 1);
                        data.put("memo", memo);
                        data.put("purchaseInfo", purchaseInfo);
                        TrackManager.track(activity, "L-createOrder", null, transactionId, data);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "Track order status failed", e);
                    }
                }
            }

            @Override
            public void onError(LCMError error) {
                // When order creation fails, the failure is tracked with an empty transaction id
                // and the server's LCMError goes to the caller unchanged.
                String errorMsg = error.getErrorMsg();
                LCMLog.e(TAG, "createOrder error. errorMsg=" + errorMsg);
                try {
                    JSONObject data = new JSONObject();
                    data.put("storeType", storeInfoMap.get("apiProvider"));
                    data.put("sku", getSku());
                    data.put("quantity", 1);
                    data.put("memo", memo);
                    TrackManager.track(activity, "L-createOrder", errorMsg, "", data);
                } catch (JSONException e) {
                    LCMLog.e(TAG, "Track order status failed", e);
                }
                callback.onComplete(null, null, null, error);
            }
        });
    }

    /**
     * Joins the client state digit and the server error code as decimal text and parses the
     * result. Status 1 with cause 404 gives "1404", that is 1404. Status 0 with cause 500 gives
     * "0500", which parses to 500, so a success keeps no leading digit. A negative cause yields
     * text such as "1-1", and parseInt then throws NumberFormatException; it does the same when
     * the joined digits exceed the int range.
     */
    private int genFinalNotifyErrorCode(int clientPurchaseStatus, int cause) {
        String temp = "" + clientPurchaseStatus + cause;
        LCMLog.i(TAG, "final notify errorCode = " + temp);
        int ret = Integer.parseInt(temp);
        if (clientPurchaseStatus == PURCHASE_STATE_SUCCESS) {
            LCMLog.i(TAG, "The first code is 0, so purchase succeeded, but final notify errorCode returned to client will be " + ret);
        }
        return ret;
    }

    /**
     * Purchase bundle
     *
     * @param activity     Activity context
     * @param callback     Purchase callback
     * @param storeInfoMap Map instance containing library info
     * @param transactionId Transaction id returned by createOrder
     * @param purchaseInfo JSONObject returned from Server, including ProductId and other info
     * @param pollTimes    Polling times
     * @param pollInterval pollIntervalMs
     * @param quantity     Purchase quantity
     * @throws JSONException, StoreProviderException
     */
    private void doPurchase(Activity activity, PurchaseCallback callback, Map<String, String> storeInfoMap, final String transactionId, JSONObject purchaseInfo, int pollTimes, int pollInterval, int quantity) throws JSONException,
            IllegalArgumentException, StoreProviderException {
        // / When purchase begins, set mBlockResume to true to forbid LCMSDK from
        // / resolving 'Resume' callback during Store LIB process
        LCMLog.d(TAG, "Begin to invoke real purchase, set mBlockResume to 'TRUE'");
        // Set before the store call so it is already in force when the store flow starts; both
        // store callbacks clear it before anything else is done with the result.
        LCMSDK.shouldBlockResume(true);

        // The transaction id is sent both as transactionId and as developerPayLoad. price is the
        // numeric price, not displayPrice, and isNewPay is fixed to false.
        JSONObject paymentParams = new JSONObject();
        paymentParams.put("transactionId", transactionId);
        paymentParams.put("sku", getSku());
        paymentParams.put("price", getPrice());
        paymentParams.put("description", getBundleDesc());
        paymentParams.put("itemName", getItemName());
        paymentParams.put("currency", getCurrency());
        paymentParams.put("developerPayLoad", transactionId);
        paymentParams.put("purchaseInfo", purchaseInfo);
        paymentParams.put("isNewPay", false);
        try {
            // The provider is looked up on each call from the store info map and the host domain.
            // An LCMException from that lookup or from purchase skips the store flow and notifies
            // the server of a failure with an empty result and error code 0.
            StoreProvider.getInstance(activity, storeInfoMap, HostConfig.getInstance().getDomain()).purchase(activity, paymentParams, new StoreProvider.OnPurchase() {

                @Override
                public void onComplete(JSONObject purchaseResult) {
                    LCMLog.d(TAG, "Purchase success. response:" + purchaseResult.toString());
                    // / Retrieve purchase callback, set mBlockResume to 'false'
                    LCMLog.d(TAG, "Retrieve purchase success response, set mBlockResume to 'FALSE'");
                    LCMSDK.shouldBlockResume(false);
                    // paySuccess is called only here, on store success and before the server
                    // notify, so it runs even if the server later reports a failed order.
                    paySuccess();
                    // Error code 0 means there was no store error; the store's result JSON is
                    // forwarded as purchaseResult.
                    doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_SUCCESS, null, pollTimes, pollInterval, purchaseResult, quantity, isFakePurchase);
                }

                @Override
                public void onError(int code, String msg) {
                    // / Retrieve purchase callback, set mBlockResume to
                    // 'false'
                    LCMLog.e(TAG, "Purchase failed/canceled. errorCode: " + code + "; errorMsg: " + msg);
                    // Code 1002 is the cancel code throughout this callback: it picks the log text
                    // here, PURCHASE_STATE_CANCEL below and PURCHASE_CANCEL in the switch.
                    LCMLog.d(TAG, (code == 1002 ? "Retrieve purchase CANCELED response" : "Retrieve purchase FAILED response") + ", set mBlockResume to 'FALSE'");
                    LCMSDK.shouldBlockResume(false);

                    // msg is forwarded as JSON when it parses. Otherwise a new object holds it
                    // under errorMsg, and a null or empty msg leaves the object empty. For
                    // example, msg "user canceled" becomes {"errorMsg":"user canceled"}.
                    JSONObject purchaseResult = new JSONObject();
                    try {
                        purchaseResult = new JSONObject(msg);
                    } catch (Exception e) {
                        if (msg != null && msg.length() > 0) {
                            try {
                                purchaseResult.put("errorMsg", msg);
                            } catch (JSONException e1) {
                                LCMLog.w(TAG, "put errorMsg error.", e1);
                            }
                        }
                        // When parse failed, errorMsg may be a plain string
                        // which is not json format
                        LCMLog.w(TAG, "Parse errorMsg to JSONObject error(purchase maybe canceled by user)," + "invoke 'notify()' without passing 'type' and 'subtype'.");
                    }

                    int clientPurchaseStatus = (code == 1002) ? PURCHASE_STATE_CANCEL : PURCHASE_STATE_FAILURE;

                    // Map the store error code to an error type name
                    String errorTypeOfStorePurchase;
                    // Store codes other than 1002, 1003, 1004 and 5555 all fall to
                    // PURCHASE_FAILURE. The name is tracked here and passed on to doNotify, which
                    // records it with the notify result.
                    switch (code) {
                        case 1002:
                            errorTypeOfStorePurchase = "PURCHASE_CANCEL";
                            break;
                        case 1003:
                            errorTypeOfStorePurchase = "PURCHASE_CONSUME_FAILURE";
                            break;
                        case 1004:
                            errorTypeOfStorePurchase = "PURCHASE_QUERY_INVENTORY_FAILURE";
                            break;
                        case 5555:
                            errorTypeOfStorePurchase = "PURCHASE_NO_GOOGLE_ACCOUNT";
                            break;
                        default:
                            errorTypeOfStorePurchase = "PURCHASE_FAILURE";
                    }

                    try {
                        JSONObject data = new JSONObject();
                        data.put("storeType", storeInfoMap.get("apiProvider"));
                        data.put("isFakePurchase", isFakePurchase);
                        data.put("sku", getSku());
                        data.put("quantity", quantity);
                        data.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                        // The raw store message is the tracked error text, whatever its format.
                        TrackManager.track(activity, "Store-purchase", msg, transactionId, data);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "Track order status failed", e);
                    }
                    // The store code is forwarded so that doNotify can choose
                    // BANK_PURCHASE_NO_GOOGLE_ACCOUNT when it is 5555.
                    doNotify(activity, callback, code, transactionId, clientPurchaseStatus, errorTypeOfStorePurchase, pollTimes, pollInterval, purchaseResult, quantity, isFakePurchase);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, e.getMessage(), e);
            doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_FAILURE, null, pollTimes, pollInterval, new JSONObject(), quantity, isFakePurchase);
        }

    }

    /**
     * Notify the server of the client purchase result.
     */
    private void doNotify(final Activity activity, final PurchaseCallback callback, final int errorCode, final String transactionId, final int clientPurchaseStatus, final String errorTypeOfStorePurchase, final int pollTimes, final int pollInterval, final JSONObject purchaseResult, final int quantity, final boolean mIsFakePurchase) {
        // The counter is raised before the request, so recallIfNecessary_DoNotify sees a count
        // that includes this round. With pollTimes 3, rounds run at counts 1, 2 and 3, and a third
        // pending answer ends the flow.
        ++polledTimes;
        LCMLog.d(TAG, "Start to call doNotify() for the " + polledTimes + " times!");
        // Taken each round before the request, so the retry delay is measured from when this
        // request started, not from when its answer arrived.
        final long requestTime = System.currentTimeMillis();
        LCMLog.d(TAG, "transactionId: " + transactionId);
        LCMLog.d(TAG, "clientPurchaseStatus: " + clientPurchaseStatus);
        LCMLog.d(TAG, "purchaseResult: " + purchaseResult);
        // The request carries the transaction id, the client state and purchaseResult, which is
        // null on the dialog path.
        LCMBankTask.getInstance(activity).notify(transactionId, clientPurchaseStatus, purchaseResult, new LCMBankTask.OnNotifyListener() {

            @Override
            public void onComplete(int paidBalance, int freeBalance, String orderStatus, String memo) {
                LCMLog.d(TAG, "notify retrieve 'onComplete' callback. paidBalance:" + paidBalance + "; freeBalance: " + freeBalance + "; orderStatus: " + orderStatus
                                + "; memo: " + memo);
                // Appended to most error messages below, so the caller's error text includes what
                // the store returned.
                String append = "\npurchaseResult: " + purchaseResult;
                // orderStatus is read as four characters whose first digit groups the result: 0
                // for a client success, 1 for a client failure, 2 for a client cancel, matching
                // the three purchase states. Any other first digit, any other length or null falls
                // to the last branch.
                if (null != orderStatus && orderStatus.length() == 4 && orderStatus.startsWith("0")) {
                    // 0200 is the only status that reaches onConsumeFinished and a success
                    // callback with a balance.
                    if ("0200".equals(orderStatus)) {
                        LCMLog.d(TAG, "0200\t客户端成功 服务器端订单成功");
                        // This reads the instance field, not the mIsFakePurchase argument; with it
                        // set, no consume is attempted and the success is reported straight away.
                        if (isFakePurchase) {
                            /***** Target: Sandbox Mode do not trigger actual purchase *****/
                            LCMLog.w(TAG, "FakePurchase is true, purchase success and notify success, so track this purchase event!");
                            onConsumeFinished(paidBalance, freeBalance, orderStatus, memo, activity, transactionId, quantity, purchaseResult, pollTimes, callback);
                        } else {
                            // The store type is read from the application's map under storeType,
                            // not apiProvider. Only ONESTORE2, in any letter case, goes through
                            // consume; every other value, including null, completes without one.
                            String appstoreType = (String) mApplication.getStoreInfoMap().get("storeType");
                            boolean isOneStore = appstoreType != null && appstoreType.equalsIgnoreCase("ONESTORE2");
                            if (isOneStore) {
                                if ("GOOGLE".equals(appstoreType) || isOneStore) {
                                    try {
                                        // The provider consumes the purchase named by the store
                                        // result. Success continues to onConsumeFinished, and a
                                        // consume error reports an error instead of the balance.
                                        StoreProvider.getInstance(activity, storeInfoMap, HostConfig.getInstance().getDomain()).consume(activity, purchaseResult, transactionId, new StoreProvider.OnConsume() {

                                            @Override
                                            public void onConsumeError() {
                                                LCMLog.e(TAG, "consume error");
                                                // The code is the status parsed as an integer, so
                                                // 0200 becomes 200.
                                                LCMError error = new LCMError(Integer.parseInt(orderStatus), "consume error", LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR);
                                                callback.onComplete(null, null, null, error);
                                            }

                                            @Override
                                            public void onConsumeComplete() {
                                                LCMLog.d(TAG, "consume success");
                                                onConsumeFinished(paidBalance, freeBalance, orderStatus, memo, activity, transactionId, quantity, purchaseResult, pollTimes, callback);
                                            }
                                        });
                                    } catch (Exception e) {
                                        LCMLog.e(TAG, "storeprovider not exist");
                                    }
                                } else {
                                    LCMLog.w(TAG, "Not ignoreRealPurchase, purchase success and notify success, so track this purchase event!");
                                    LCMLog.d(TAG, "LCMSDK.advTypeList.size()=" + LCMSDK.advTypeList.size());
                                    onConsumeFinished(paidBalance, freeBalance, orderStatus, memo, activity, transactionId, quantity, purchaseResult, pollTimes, callback);
                                }
                            } else {
                                onConsumeFinished(paidBalance, freeBalance, orderStatus, memo, activity, transactionId, quantity, purchaseResult, pollTimes, callback);
                            }
                        }
                    } else if ("0201".equals(orderStatus)) {
                        LCMLog.d(TAG, "0201\t客户端成功 服务器端订单未到账");
                        // A pending server order is not final. It goes to
                        // recallIfNecessary_DoNotify, which notifies again or, once the poll limit
                        // is reached, stores the purchase locally and returns this error with code
                        // 201.
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_UNKNOWN;
                        LCMError error = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + append, errorType);
                        recallIfNecessary_DoNotify(activity, callback, transactionId, clientPurchaseStatus, errorTypeOfStorePurchase, pollTimes, pollInterval, purchaseResult, quantity, mIsFakePurchase, requestTime, error);
                    } else if ("0202".endsWith(orderStatus)) {
                        LCMLog.d(TAG, "0202\t客户端成功 服务器端订单取消");
                        // A server cancellation ends the flow at once, with no retry, and resets
                        // the counter.
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_CANCEL;
                        LCMError error = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + append, errorType);
                        callback.onComplete(null, null, null, error);
                        LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                        polledTimes = 0;
                    } else {
                        LCMLog.d(TAG, "0203-9\t客户端成功 服务器端订单失败");
                        // Any remaining 0-prefixed status counts as a server order failure; its
                        // code is the status parsed as an integer, so 0205 becomes 205.
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_FAILURE;
                        LCMError error = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + append, errorType);
                        callback.onComplete(null, null, null, error);
                        LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                        polledTimes = 0;
                    }
                } else if (null != orderStatus && orderStatus.length() == 4 && orderStatus.startsWith("1")) {
                    LCMLog.d(TAG, orderStatus + "\t客户端失败 服务器端订单不关心");
                    // For a client failure the server's answer is not examined further; only store
                    // code 5555 changes the type, to BANK_PURCHASE_NO_GOOGLE_ACCOUNT.
                    LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_FAILURE;
                    if (errorCode == 5555) {
                        errorType = LCMError.ErrorType.BANK_PURCHASE_NO_GOOGLE_ACCOUNT;
                    }
                    LCMError error = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + append, errorType);
                    callback.onComplete(null, null, null, error);
                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                    polledTimes = 0;
                } else if (null != orderStatus && orderStatus.length() == 4 && orderStatus.startsWith("2")) {
                    LCMLog.d(TAG, orderStatus + "\t客户端取消 服务器端订单不关心");
                    // A client cancel is final whatever the server reports for the order.
                    LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_CANCEL;
                    LCMError error = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + append, errorType);
                    callback.onComplete(null, null, null, error);
                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                    polledTimes = 0;
                } else {
                    LCMLog.e(TAG, "Client purchase result unknown , impossible case");
                    LCMError error;
                    // Statuses outside the three groups end up here. Store code 5555 again selects
                    // the no-account type, and that message gets no purchaseResult text appended.
                    if (errorCode != 5555) {
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_RESULT_UNKNOWN;
                        error = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg() + append, errorType);
                    } else {
                        LCMError.ErrorType errorType = LCMError.ErrorType.BANK_PURCHASE_NO_GOOGLE_ACCOUNT;
                        error = new LCMError(Integer.parseInt(orderStatus), errorType.getErrorMsg(), errorType);
                    }
                    callback.onComplete(null, null, null, error);
                    LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                    polledTimes = 0;
                }
                // Tracked after the branch above, so polledTimes shows 0 for outcomes that reset
                // it; memo here is the one the server returned.
                try {
                    JSONObject data = new JSONObject();
                    data.put("storeType", storeInfoMap.get("apiProvider"));
                    data.put("pollTimes", pollTimes);
                    data.put("polledTimes", polledTimes);
                    data.put("pollInterval", pollInterval);
                    data.put("memo", memo);
                    data.put("isFakePurchase", mIsFakePurchase);
                    data.put("clientPurchaseStatus", clientPurchaseStatus);
                    data.put("orderStatus", orderStatus);
                    if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                        data.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                    }
                    data.put("purchaseResult", purchaseResult);
                    TrackManager.track(activity, "L-notify", null, transactionId, data);
                } catch (JSONException e) {
                    LCMLog.e(TAG, "Track order status failed", e);
                }
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "notify error. LCMError: " + error);
                String append = error.getErrorMsg() + "\npurchaseResult: " + purchaseResult;
                LCMError lcmError;
                // A notify request error after a client success goes into the same poll loop as a
                // 0201 answer. The code has no state prefix, so cause 500 gives 500.
                if (clientPurchaseStatus == PURCHASE_STATE_SUCCESS) {
                    LCMLog.d(TAG, "notify.onError(). status:0\t支付成功");
                    lcmError = new LCMError(genFinalNotifyErrorCode(clientPurchaseStatus, error.getErrorCode()), append, LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR);
                    // notify again after a while if poll times remain
                    recallIfNecessary_DoNotify(activity, callback, transactionId, clientPurchaseStatus, errorTypeOfStorePurchase, pollTimes, pollInterval, purchaseResult, quantity, mIsFakePurchase, requestTime, lcmError);
                } else {
                    // After a client failure or cancel, a notify error is final. The code is
                    // prefixed with the state digit, so a cancel with cause 404 gives 2404, and
                    // the type follows the state unless the store code was 5555.
                    if (errorCode != 5555) {
                        LCMError.ErrorType errorType = (clientPurchaseStatus != PURCHASE_STATE_CANCEL) ? LCMError.ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR : LCMError.ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR;
                        lcmError = new LCMError(genFinalNotifyErrorCode(clientPurchaseStatus, error.getErrorCode()), append, errorType);
                    } else {
                        lcmError = new LCMError(genFinalNotifyErrorCode(clientPurchaseStatus, error.getErrorCode()), append, LCMError.ErrorType.BANK_PURCHASE_NO_GOOGLE_ACCOUNT);
                    }
                    callback.onComplete(null, null, null, lcmError);
                    LCMLog.d(TAG, "Notify failed and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
                    polledTimes = 0;
                }
                // Records both the error built here and the server's own error for the same round.
                try {
                    JSONObject data = new JSONObject();
                    data.put("storeType", storeInfoMap.get("apiProvider"));
                    data.put("pollTimes", pollTimes);
                    data.put("polledTimes", polledTimes);
                    data.put("pollInterval", pollInterval);
                    data.put("isFakePurchase", mIsFakePurchase);
                    data.put("clientPurchaseStatus", clientPurchaseStatus);
                    data.put("lcmError", lcmError.toString());
                    data.put("serverError", error.toString());
                    if (!TextUtils.isEmpty(errorTypeOfStorePurchase)) {
                        data.put("errorTypeOfStorePurchase", errorTypeOfStorePurchase);
                    }
                    data.put("purchaseResult", purchaseResult);
                    TrackManager.track(activity, "L-notify", null, transactionId, data);
                } catch (JSONException e) {
                    LCMLog.e(TAG, "Track order status failed", e);
                }
            }
        });
    }

    /**
     * Get list of available VCBundle objects.
     *
     * @param activity the Activity instance which calls getAsList method
     * @param callback get VCBundle callback
     */
    public static void getAsList(final Activity activity, final VCBundleCallback callback) {
        LCMLog.d(TAG, "Invoke getAsList()");
        // Unlike purchase and buy, a null activity or a null callback throws
        // IllegalArgumentException instead of being reported through the callback.
        if (activity == null || callback == null) {
            LCMLog.e(TAG, "activity & callback could not be null");
            throw new IllegalArgumentException("activity & callback could not be null");
        }
        // The list from LCMBankTask is passed to the caller as received; each bundle is only
        // logged through toString first.
        LCMBankTask.getInstance(activity).getVCBundles(new LCMBankTask.OnGetVCBundles() {

            @Override
            public void onComplete(List<VCBundle> vcBundles) {
                LCMLog.d(TAG, "getAsList success. Bundle list size :" + vcBundles.size());
                LCMLog.d(TAG, "====================== bundles START ======================");
                for (VCBundle bundle : vcBundles) {
                    LCMLog.d(TAG, "bundle: " + bundle);
                }
                LCMLog.d(TAG, "====================== bundles END ======================");
                callback.onComplete(vcBundles, null);
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "getAsList error. errorMsg=" + error.getErrorMsg());
                callback.onComplete(null, error);
            }
        });
    }

    /**
     * Completes a credited purchase. It sends one trackPurchase event to each advertisement
     * provider type in LCMSDK.advTypeList, builds the Wallet from the balances the server
     * returned, calls OrderUtils.modifyOrder for this SKU and reports success with orderId and
     * payType. With an empty advTypeList no event is sent, but the callback still runs.
     */
    @SuppressLint("NewApi")
    private void onConsumeFinished(int paidBalance, int freeBalance, final String orderStatus, String memo, Activity activity, String transactionId, int quantity, JSONObject purchaseResult, int pollTimes, PurchaseCallback callback) {
        for (String advType : LCMSDK.advTypeList) {

            // The application values are read again for every provider. revenue is the numeric
            // price written as a string, so 4.99 becomes "4.99".
            LCMApplication app = (LCMApplication) activity.getApplication();
            String storeType = app.getStoreInfoMap().get("storeType");
            String productId = app.getProductId();
            String affcode = (String) app.loadAppInfo().get(LCMSDK.AppInfoKeyEnum.AFFCODE);

            // do track purchase by using the advertisement provider object
            try {
                JSONObject props = new JSONObject();
                props.put("revenue", String.valueOf(getPrice()));
                props.put("sku", getSku());
                props.put("orderId", transactionId);
                props.put("quantity", quantity);
                props.put("currency", getCurrency());
                props.put("storeType", storeType);
                props.put("productId", productId);
                props.put("affcode", affcode);
                props.put("itemName", getItemName());
                props.put("itemDesc", getBundleDesc());
                AdvertisementProvider.getInstance(activity, advType).trackEvent(activity, "trackPurchase", props);
            } catch (JSONException e) {
                LCMLog.e(TAG, "Generate JSONObject error, can not track this purchase by AppsFlyer", e);
            }
        }
        // The Wallet takes the bundle's own price currency alongside the server's paid and free
        // balances.
        Wallet balance = new Wallet(paidBalance, freeBalance, currency);
        JSONObject extraJson = new JSONObject();
        try {
            extraJson.put("orderId", transactionId);
            // purchaseResult is null on the dialog path, and org.json drops a key whose value is
            // null, so extraJson then holds only orderId; a result without payType gives an empty
            // string. modifyOrder sits inside the try, so a JSONException from these puts skips
            // it.
            extraJson.put("payType", purchaseResult != null ? purchaseResult.optString("payType") : null);
            OrderUtils orderUtils = new OrderUtils(mApplication);
            orderUtils.modifyOrder(getSku());
        } catch (JSONException e) {
            LCMLog.e(TAG, "Json error", e);
        }
        LCMLog.d(TAG, "polledTimes=" + polledTimes + ", pollTimes=" + pollTimes);
        // Success is reported before polledTimes is reset; memo is the one the server returned
        // with the notify answer.
        callback.onComplete(balance, extraJson, memo, null);
        LCMLog.d(TAG, "Notify result " + orderStatus + " and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
        polledTimes = 0;
    }

    /**
     * Log every entry of the given set
     *
     * @param gotSet
     */
    private void outputStringSet(Set<String> gotSet) {
        LCMLog.d(TAG, "====================== SP_NOTIFY_ERROR_PURCHASES START ======================");
        // The start and end markers are printed even for a null or empty set, with no entries
        // between them.
        if (null != gotSet && !gotSet.isEmpty()) {
            Iterator<String> iter = gotSet.iterator();
            while (iter.hasNext()) {
                LCMLog.d(TAG, iter.next());
            }
        }
        LCMLog.d(TAG, "====================== SP_NOTIFY_ERROR_PURCHASES END ======================");
    }

    /**
     * Decides whether an unsettled notify ends or is retried. Once polledTimes reaches pollTimes,
     * the purchase is saved under lcm_notify_error_purchases, lcmError goes to the caller and the
     * counter resets. Otherwise the next doNotify is spaced so that rounds start at least
     * pollInterval ms apart. With pollInterval 5000 and a request that took 1200 ms, it waits 3800
     * ms; if 6000 ms have already passed, it calls at once.
     */
    private void recallIfNecessary_DoNotify(final Activity activity, final PurchaseCallback callback, final String transactionId, final int clientPurchaseStatus, final String errorTypeOfStorePurchase, final int pollTimes, final int pollInterval, final JSONObject purchaseResult, final int quantity, final boolean isFakePurchase, final long requestTime,
                                            LCMError lcmError) {
        if (polledTimes >= pollTimes) {
            storeNotifyErrorPurchase(activity, transactionId, purchaseResult);
            LCMLog.d(TAG, "polledTimes=" + polledTimes + ", pollTimes=" + pollTimes);
            LCMLog.d(TAG, "PollTimes already reached, return the final result to client");
            callback.onComplete(null, null, null, lcmError);
            LCMLog.d(TAG, "Notify limit reached and already tracked, reset polledTimes to '0' to avoid unknown mistakes");
            polledTimes = 0;
        } else {
            LCMLog.d(TAG, "polledTimes=" + polledTimes + ", pollTimes=" + pollTimes + ", pollInterval=" + pollInterval);
            LCMLog.d(TAG, "PollTimes not reached, recall doNotifyAfterPurchaseSuccess()");
            // The elapsed milliseconds fit in an int for any wait shorter than about 24 days.
            int responseInterval = (int) (System.currentTimeMillis() - requestTime);
            LCMLog.d(TAG, "responseInterval=" + responseInterval + ", pollInterval=" + pollInterval);
            if (responseInterval < pollInterval) {
                LCMLog.d(TAG, "Response interval has not reached pollInterval, wait (" + pollInterval + " - " + responseInterval + ")= " + (pollInterval - responseInterval) + " ms to recall doNotifyAfterPurchaseSuccess()!");
                // new Handler() binds to the Looper of the thread running this code, so that
                // thread needs one. The handler runs doNotify again on message 0, passing 0 as the
                // store error code and keeping the original client state and purchaseResult.
                new TimerManager(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                LCMLog.d(TAG, "Response interval reaches pollInterval, call doNotifyAfterPurchaseSuccess() right now!");
                                doNotify(activity, callback, 0, transactionId, clientPurchaseStatus, errorTypeOfStorePurchase, pollTimes, pollInterval, purchaseResult, quantity, isFakePurchase);
                                break;
                        }
                        super.handleMessage(msg);
                    }
                }, pollInterval - responseInterval, 1, 1).startTimer();
            } else {
                LCMLog.d(TAG, "Response interval already over, call doNotifyAfterPurchaseSuccess() right now!");
                doNotify(activity, callback, 0, transactionId, clientPurchaseStatus, errorTypeOfStorePurchase, pollTimes, pollInterval, purchaseResult, quantity, isFakePurchase);
            }
        }
    }

    /**
     * Pop up dialog to show 'WHITE ENV' or 'SANDBOX ENV'
     *
     * @param activity
     */
    private void showIgnoreRealPurchaseDialog(final Activity activity, final PurchaseCallback callback, final String transactionId, final int pollTimes, final int pollInterval, final int quantity, boolean isSandbox) {
        // Replaces the store purchase with a choice of outcome. Items 0, 1 and 2 notify the server
        // as success, failure and cancel, with no store result and the fake flag set. The title
        // text depends on isSandbox.
        SPResource lcmResource = SPResource.getInstance(activity);
        String resStr = !isSandbox ? lcmResource.getString("lcm_white_purchase_dialog_message") : lcmResource.getString("lcm_sandbox_purchase_dialog_message");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(resStr);
        builder.setItems(lcmResource.getArrayId("lcm_sandbox_purchase_dialog_button_items"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the first three positions of the resource array are handled; any other
                // index leaves the order without a notify.
                switch (which) {
                    case 0:
                        doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_SUCCESS, null, pollTimes, pollInterval, null, quantity, true);
                        break;
                    case 1:
                        doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_FAILURE, null, pollTimes, pollInterval, null, quantity, true);
                        break;
                    case 2:
                        doNotify(activity, callback, 0, transactionId, PURCHASE_STATE_CANCEL, null, pollTimes, pollInterval, null, quantity, true);
                        break;
                }
            }
        });
        // The dialog cannot be cancelled, so it stays open until an item is chosen.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Store notify-error purchase records locally(SharedPreferences)
     *
     * @param activity
     * @param transactionId
     * @param purchaseResult
     */
    private void storeNotifyErrorPurchase(final Activity activity, final String transactionId, final JSONObject purchaseResult) {
        // Appends a record of transactionId and purchaseResult to the string set stored under
        // lcm_notify_error_purchases. A null purchaseResult leaves only transactionId in the
        // record, and a record identical to one already stored adds nothing, because the set holds
        // strings.
        LCMLog.d(TAG, "=======>Store notify-error purchase into SharedPreferences.");
        JSONObject gotJsonObj = new JSONObject();
        try {
            gotJsonObj.put("transactionId", transactionId);
            gotJsonObj.put("purchaseResult", purchaseResult);
            PreferencesUtils sp = new PreferencesUtils(activity);
            Set<String> gotSet = sp.getCommonStringSet("lcm_notify_error_purchases");
            // A missing or empty stored set is replaced with a new HashSet before the record is
            // added.
            if (null == gotSet || gotSet.isEmpty()) {
                gotSet = new HashSet<String>();
            }
            gotSet.add(gotJsonObj.toString());
            LCMLog.d(TAG, "Store the following purchases into SharedPreferences: ");
            outputStringSet(gotSet);
            sp.setCommonStringSet("lcm_notify_error_purchases", gotSet);
        } catch (JSONException e) {
            LCMLog.e(TAG, "Store notify-error purchase locally error.", e);
        }
    }

    /**
     * Get VCBundle product SKU
     *
     * @return the product SKU
     */
    public String getSku() {
        return sku;
    }

    /**
     * Get the product item name.
     *
     * @return the product item name
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * Get the product description
     *
     * @return the product description
     */
    public String getBundleDesc() {
        return bundleDesc;
    }

    /**
     * Get the region of the product
     *
     * @return the price region code
     */
    public String getPriceTier() {
        // Read only by toString in this code.
        return priceTier;
    }

    /**
     * Get the virtual coin value
     *
     * @return the virtual coin value
     */
    public int getValue() {
        // checkBalance compares this with the sum of the paid and free balances.
        return value;
    }

    /**
     * Get real currency value
     *
     * @return the real currency value
     */
    public String getDisplayPrice() {
        // Only toString uses displayPrice here; the store payment and the revenue value use
        // getPrice.
        return displayPrice;
    }

    /**
     * Get real currency value
     *
     * @return the real currency value
     */
    public double getPrice() {
        // Sent as price in the store payment parameters and, converted to a string, as revenue to
        // the advertisement providers.
        return price;
    }

    /**
     * Get currency in ISO4217, example USD.
     *
     * @return currency of the price in ISO4217 format
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Pay completed. Trigger for tracking...
     *
     * @category Tracking
     */
    @AopLCMPay
    public void paySuccess(){

    }

    /**
     * Purchase the product.
     *
     * @param activity the Android Activity for UI
     * @param callback purchase Callback
     */
    public void purchase(final Activity activity, final String memo, final PurchaseCallback callback) {
        LCMLog.d(TAG, "Invoke purchase()");
        // Unlike buy, this skips the real-name check and the wallet balance test and always
        // creates a new server order. A null callback throws, while a null activity is reported
        // through the callback as PARAMETER_ERROR.
        if (callback == null) {
            throw new IllegalArgumentException("PurchaseCallback could not be null.");
        }
        if (activity == null) {
            LCMLog.e(TAG, "activity & callback could not be null");
            callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            return;
        }
        // These fields must be set before the order callback runs, because it and the later notify
        // steps read storeInfoMap and mApplication.
        mApplication = (LCMApplication) activity.getApplication();
        storeInfoMap = mApplication.getStoreInfoMap();
        // Handles the order response the same way as createOrder().
        LCMBankTask.getInstance(activity).createOrder(getSku(), String.valueOf(1), memo, new LCMBankTask.OnCreateOrder() {

            @Override
            public void onComplete(@AopLCMShow JSONObject response) {
                String transactionId = response.optString("transactionId");
                int pollTimes = response.optInt("pollTimes", 0);
                int pollInterval = response.optInt("pollInterval", 0);
                boolean isWhite = response.optInt("lidWhite", 0) == 1;
                JSONObject purchaseInfo = response.optJSONObject("purchaseInfo");

                pollInterval = pollInterval * 1000;// seconds to milliseconds
                LCMLog.d(TAG, "Convert seconds-measured pollInterval into milliseconds-measured pollInterval. pollInterval=" + pollInterval);
                try {
                    boolean isSandbox = mApplication.getSandbox();
                    LCMLog.i(TAG, "===storeType===>" + storeInfoMap.get("apiProvider"));
                    isFakePurchase = isSandbox || isWhite;
                    LCMLog.d(TAG, "isSandbox: " + isSandbox);
                    LCMLog.d(TAG, "isWhite: " + isWhite);
                    LCMLog.d(TAG, "isFakePurchase: " + isFakePurchase);
                    if (isFakePurchase && !storeInfoMap.get("apiProvider").equals("YYB")) {
                        LCMLog.e(TAG, "Current environment is sandbox or lid is in white list, do not run real purchasing flow!");
                        showIgnoreRealPurchaseDialog(activity, callback, transactionId, pollTimes, pollInterval, 1, isSandbox);
                    } else {
                        doPurchase(activity, callback, storeInfoMap, transactionId, purchaseInfo, pollTimes, pollInterval, 1);
                    }
                } catch (Exception e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                } finally {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("storeType", storeInfoMap.get("apiProvider"));
                        data.put("pollTimes", pollTimes);
                        data.put("pollInterval", pollInterval);
                        data.put("isFakePurchase", isFakePurchase);
                        data.put("sku", getSku());
                        data.put("quantity", 1);
                        data.put("memo", memo);
                        data.put("purchaseInfo", purchaseInfo);
                        TrackManager.track(activity, "L-createOrder", null, transactionId, data);
                    } catch (JSONException e) {
                        LCMLog.e(TAG, "Track order status failed", e);
                    }
                }
            }

            @Override
            public void onError(LCMError error) {
                String errorMsg = error.getErrorMsg();
                LCMLog.e(TAG, "createOrder error. errorMsg=" + errorMsg);
                try {
                    JSONObject data = new JSONObject();
                    data.put("storeType", storeInfoMap.get("apiProvider"));
                    data.put("sku", getSku());
                    data.put("quantity", 1);
                    data.put("memo", memo);
                    TrackManager.track(activity, "L-createOrder", errorMsg, "", data);
                } catch (JSONException e) {
                    LCMLog.e(TAG, "Track order status failed", e);
                }
                callback.onComplete(null, null, null, error);
            }

        });
    }

    /**
     * Buy the product.
     *
     * @param activity the Android Activity for UI
     * @param memo     the memo from client
     * @param callback buy Callback
     * @category LCMSDK
     */
    public void buy(final Activity activity, final String memo, final PurchaseCallback callback) {
        LCMLog.d(TAG, "Invoke purchase()");
        // A null callback throws at once; with a null activity, the error comes back through the
        // callback as PARAMETER_ERROR.
        if (callback == null) {
            throw new IllegalArgumentException("PurchaseCallback could not be null.");
        }
        if (activity != null) {
            mApplication = (LCMApplication) activity.getApplication();
            storeInfoMap = mApplication.getStoreInfoMap();
            if (!LCMSDK.isUserNeedRealNameRegister(activity)) {
                checkBalance(activity, memo, callback);
            } else {
                LCMSDK.doRealNameAuth(activity, new LCMSDK.OnRealNameListener() {
                    @Override
                    public void onComplete(String name, LCMError error) {
                        // checkBalance runs after authentication succeeds or is cancelled with the
                        // skippable code; any other error ends the purchase with
                        // REAL_NAME_CANCEL_AND_CAN_SKIP.
                        if (error == null ||
                                error.getErrorCode() == LCMError.ErrorType.REAL_NAME_CANCEL_AND_CAN_SKIP.getErrorCode()) {
                            checkBalance(activity, memo, callback);
                        } else {
                            Log.e(TAG, "doRealNameAuth canceled and can not skip.");
                            callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.REAL_NAME_CANCEL_AND_CAN_SKIP));
                        }
                    }
                });
            }
        } else {
            LCMLog.e(TAG, "activity & callback could not be null");
            callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
        }
    }

    /**
     * Callback interface for getAsList.
     */
    public static interface VCBundleCallback {
        /**
         * Result of getAsList function
         *
         * @param vcBundles The list of VCBundle
         * @param error
         */
        void onComplete(List<VCBundle> vcBundles, LCMError error);
    }

    /**
     * Callback interface for purchase.
     */
    public static interface PurchaseCallback {
        /**
         * Result of purchase
         *
         * @param balance
         * @param mExtraJson
         * @param memo
         */
        void onComplete(Wallet balance, JSONObject mExtraJson, String memo, LCMError error);
    }

    @Override
    public String toString() {
        // Builds one line such as {sku:a1, itemName:Gold, bundleDesc:Pack, priceTier:t1,
        // value:100, displayPrice:$0.99, price:0.99, currency:USD}, which getAsList logs for each
        // bundle; null fields print as null.
        StringBuilder buffer = new StringBuilder();
        buffer.append("{");
        buffer.append("sku:").append(sku).append(", ");
        buffer.append("itemName:").append(itemName).append(", ");
        buffer.append("bundleDesc:").append(bundleDesc).append(", ");
        buffer.append("priceTier:").append(priceTier).append(", ");
        buffer.append("value:").append(value).append(", ");
        buffer.append("displayPrice:").append(displayPrice).append(", ");
        buffer.append("price:").append(price).append(", ");
        buffer.append("currency:").append(currency);
        buffer.append("}");
        return buffer.toString();
    }

}
