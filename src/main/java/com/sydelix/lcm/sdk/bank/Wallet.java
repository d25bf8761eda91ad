/*
 * Gives callers that hold an Activity two balance queries. getCurrentBalance hands the request to
 * the LCMBankTask singleton and wraps the three balance values it reports in a Wallet.
 * isShowBalance requests a separate balance-info endpoint and also reports whether the balance
 * should be shown. Each method builds a join point from a static description and, in a finally
 * block, passes it to TraceAspect (weavePayInit or weavePayStart), so the tracking call happens
 * even when setup fails or returns early. Each callback reports success and failure through the
 * same method: a null Wallet comes with an error, and a non-null Wallet comes with a null error.
 */
package com.sydelix.lcm.sdk.bank;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.tracking.aop.TraceAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

public class Wallet {

    // join point descriptions handed to the tracking aspect
    private static final JoinPoint.StaticPart GET_CURRENT_BALANCE_PART;
    private static final JoinPoint.StaticPart IS_SHOW_BALANCE_PART;

    static {
        Factory factory = new Factory("Wallet.java", Wallet.class);
        // Both descriptions are built once, when the class is loaded, and are reused for every
        // call. Their signature strings name the methods' parameter types and names as the aspect
        // will see them.
        GET_CURRENT_BALANCE_PART = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "getCurrentBalance", "com.sydelix.lcm.sdk.bank.Wallet",
                "android.app.Activity:com.sydelix.lcm.sdk.bank.Wallet$WalletCallback", "activity:callback", "",
                "void"), 31);
        IS_SHOW_BALANCE_PART = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "isShowBalance", "com.sydelix.lcm.sdk.bank.Wallet",
                "android.app.Activity:com.sydelix.lcm.sdk.bank.Wallet$OnShowBalanceCallback",
                "activity:showBalanceCallback", "", "void"), 76);
    }

    private int paidBalance;
    private int freeBalance;
    private String currency;

    public Wallet(int paidBalance, int freeBalance, String currency) {
        this.paidBalance = paidBalance;
        this.freeBalance = freeBalance;
        this.currency = currency;
    }

    public static void getCurrentBalance(final Activity activity, final WalletCallback callback) {
        try {
            // The join point records activity and callback as its arguments. It is created before
            // the request so the finally block below can always pass it on.
            JoinPoint point = Factory.makeJP(GET_CURRENT_BALANCE_PART, null, null, activity, callback);
            try {
                LCMBankTask.getInstance(activity).getCurrentBalance(new LCMBankTask.OnGetCurrentBalance() {
                    @Override
                    public void onComplete(int paidBalance, int freeBalance, String currency) {
                        LCMLog.d(TAG, "getCurrentBalance success. \npaidBalance: " + paidBalance + "\nfreeBalance: " + freeBalance + "\ncurrency: " + currency);
                        Wallet wallet = new Wallet(paidBalance, freeBalance, currency);
                        // A null error marks success; on failure, the branch below passes a null
                        // wallet instead.
                        callback.onComplete(wallet, null);
                    }

                    @Override
                    public void onError(LCMError error) {
                        LCMLog.e(TAG, "getCurrentBalance error. errorCode: " + error.getErrorCode() + "; errorMsg: " + error.getErrorMsg());
                        callback.onComplete(null, error);
                    }
                });
            } finally {
                TraceAspect.aspectOf().weavePayInit(point);
            }
        } catch (Throwable thrown) {
            // Anything thrown, including by TraceAspect, is rethrown unchanged rather than
            // wrapped.
            throw rethrow(thrown);
        }
    }

    public String getCurrency() {
        return currency;
    }

    public int getFreeBalance() {
        return freeBalance;
    }

    public int getPaidBalance() {
        return paidBalance;
    }

    @Override
    public String toString() {
        return "{paidBalance:" + paidBalance + ", freeBalance:" + freeBalance + ", currency:" + currency + "}";
    }

    // rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to a type parameter is erased at run time, so the original throwable
        // is thrown as-is. Because T can be inferred as an unchecked type, callers need not
        // declare it. The RuntimeException return type exists only so callers can write "throw
        // rethrow(...)"; the method never returns.
        throw (T) thrown;
    }

    public interface WalletCallback{
        void onComplete(Wallet wallet, LCMError error);
    }

    public interface OnShowBalanceCallback{
        void onComplete(Wallet wallet, boolean showBalance, LCMError error);
    }


    public static void isShowBalance(final Activity activity, final OnShowBalanceCallback showBalanceCallback) throws Throwable {
        JoinPoint point = Factory.makeJP(IS_SHOW_BALANCE_PART, null, null, activity, showBalanceCallback);
        try {
            // With a null argument, the method only logs and returns. No callback runs, but the
            // finally block still reports to TraceAspect.
            if(activity == null || showBalanceCallback == null) {
                LCMLog.e(TAG, "activity & callback could not be null");
                return;
            }

            String url = null;
            try {
                // An LCMException here leaves url null, and the else branch below then reports
                // BANK_GET_BALANCE_INFO_ERROR through the callback.
                url = BankApiConst.getBalanceInfoApi();
            } catch (LCMException e) {
                LCMLog.e(TAG, "get domain error.", e);
            }

            if (url != null) {
                LCMJsonObjectRequest request =
                        new LCMJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                LCMLog.d(TAG, "isShowBalance response:" + response);
                                int isShow = response.optInt("isShow");
                                int paidBalance = response.optInt("paidBalance");
                                int freeBalance = response.optInt("freeBalance");
                                String currency = response.optString("currency");

                                boolean showBalance = false;
                                // Only an isShow of exactly 1 shows the balance; 0, any other
                                // value or a missing field (optInt gives 0) hides it. The Wallet
                                // is still built from the returned balances either way.
                                if (isShow == 1) {
                                    showBalance = true;
                                }

                                Wallet wallet = new Wallet(paidBalance, freeBalance, currency);
                                showBalanceCallback.onComplete(wallet, showBalance, null);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LCMLog.e(TAG, "isShowBalance error" + error.getMessage(), error);
                                showBalanceCallback.onComplete(null, false, new LCMError(error, LCMError.ErrorType.BANK_GET_BALANCE_INFO_ERROR));
                            }
                        });
                VolleyManager.getInstance(activity).onRunHttp(request);
            } else {
                LCMLog.e(TAG, "getIsShowBalance url is null.");
                // No VolleyError exists here, so the error code and message are supplied
                // explicitly from the error type.
                showBalanceCallback.onComplete(null, false, new LCMError(LCMError.ErrorType.BANK_GET_BALANCE_INFO_ERROR.getErrorCode(),
                        "getIsShowBalance url can not be null.", LCMError.ErrorType.BANK_GET_BALANCE_INFO_ERROR));
            }
        } finally {
            TraceAspect.aspectOf().weavePayStart(point);
        }
    }

    public static final String TAG = Wallet.class.getSimpleName();

}
