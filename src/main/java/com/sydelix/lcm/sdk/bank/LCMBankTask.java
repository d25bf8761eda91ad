/*
 * Sends the SDK's bank requests (order creation, balance, VC bundle list, payment notify,
 * recovery, repay and event tracks) through VolleyManager and maps each reply or VolleyError onto
 * a small listener interface. Each public request method builds its URL from BankApiConst and
 * catches local setup failures so that the listener hears about them as an error instead of the
 * exception escaping. Only track, with its private helpers, keeps state: tracks that fail to send
 * are merged into a per-user string set in PreferencesUtils, and a later successful resend of
 * stored tracks clears that set. All methods share one singleton holding the first Context it was
 * given.
 */
package com.sydelix.lcm.sdk.bank;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.net.http.LCMStringRequest;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCMBankTask {

    public static final String TAG = LCMBankTask.class.getSimpleName();

    private LCMApplication application;

    /**
     * Created lazily by getInstance and never replaced, so the Context passed on the first call is
     * the one every later request uses.
     */
    private static LCMBankTask mInstance;
    private Context mContext;

    /**
     * The cast requires the app's Application class to be LCMApplication; otherwise construction
     * throws ClassCastException.
     */
    private LCMBankTask(Context context) {
        this.mContext = context;
        this.application = (LCMApplication) context.getApplicationContext();
    }

    //delete error tracks stored in SharedPreferences.
    private void delLocalErrorTracks() {
        User user = LCMSDK.getCurrentUser();
        long lid = 0;
        if (user != null) {
            lid = user.getUserId();
        }
        LCMLog.d(TAG, "=======>Delete error tracks stored in SharedPreferences. lid: " + lid);

        // The key must match the one storeErrorTracksLocally writes. With no signed-in user lid
        // stays 0, so tracks go to "lcm_track0"; user id 42 gives "lcm_track42".
        String key = "lcm_track" + lid;
        // Writes null under that key. Tracks stored for a different user are not touched.
        new PreferencesUtils(mContext).setCommonStringSet(key, null);
    }

    /**
     * The check and assignment are not synchronized, so the single-instance guarantee rests on
     * calls arriving from one thread.
     */
    public static LCMBankTask getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LCMBankTask(context);
        }
        return mInstance;
    }

    //save error tracks in SharedPreferences.
    private void storeErrorTracksLocally(Set<String> tracks) {
        // A null or empty set returns before any preferences access, so nothing is written.
        if (tracks == null || tracks.size() <= 0) {
            return;
        }
        User user = LCMSDK.getCurrentUser();
        long lid = 0;
        if (user != null) {
            lid = user.getUserId();
        }
        PreferencesUtils pref = new PreferencesUtils(mContext);
        String key = "lcm_track" + lid;

        // Stored tracks are merged rather than replaced, so failures from earlier sends survive.
        // Because this is a Set, a track string identical to one already stored is kept once.
        Set<String> storedTracks = pref.getCommonStringSet(key);
        if (storedTracks == null) {
            storedTracks = new HashSet<>();
        }

        LCMLog.d(TAG, "=======>Store error tracks locally. lid: " + lid);
        LCMLog.d(TAG, "============================ Stored tracks START ============================");
        for (String track : tracks) {
            LCMLog.d(TAG, "tracks: " + track);
            storedTracks.add(track);
        }
        LCMLog.d(TAG, "============================ Stored tracks END ============================");

        pref.setCommonStringSet(key, storedTracks);
    }

    /**
     * Posts a new order and passes the raw JSON reply to callback. The body is
     * {"item":{"sku":...,"quantity":...}} plus "memo" holding the beneficiary. Quantity is sent as
     * a string, exactly as given.
     */
    public void createOrder(String sku, String quantity, String beneficiary, final OnCreateOrder callback){
        try{
            String url = BankApiConst.getGetCreateOrderApi();

            Map<String, Object> params = new HashMap<>();
            JSONObject item = new JSONObject();
            item.put("sku", sku);
            item.put("quantity", quantity);
            params.put("item", item);

            // The memo key is omitted altogether when Utils.isEmpty accepts the beneficiary.
            if (!Utils.isEmpty(beneficiary)) {
                params.put("memo", beneficiary);
            }

            JSONObject body = new JSONObject(params);

            LCMLog.i(LCMBankTask.TAG, "createOrder request/url=" + url);

            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(LCMBankTask.TAG, "createOrder success. response=" + response);
                            callback.onComplete(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(LCMBankTask.TAG, "createOrder error", error);
                            LCMLog.e(LCMBankTask.TAG, "createOrder error.networResponse：" + error.networkResponse);
                            // Only a reply carrying an HTTP status gets a specific type. For
                            // example, a 410 becomes BANK_CREATE_ORDER_PAYMENT_OFF_ERROR, a 406
                            // becomes BANK_CREATE_ORDER_PURCHASE_INTERCEPT and a 500 falls to the
                            // default. A failure with no network response takes the else branch
                            // below.
                            if (error != null && error.networkResponse != null) {
                                switch (error.networkResponse.statusCode) {
                                    case 406:
                                        callback.onError(new LCMError(error, LCMError.ErrorType.BANK_CREATE_ORDER_PURCHASE_INTERCEPT));
                                        break;
                                    case 410:
                                        callback.onError(new LCMError(error, LCMError.ErrorType.BANK_CREATE_ORDER_PAYMENT_OFF_ERROR));
                                        break;
                                    default:
                                        callback.onError(new LCMError(error, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));
                                        break;
                                }
                            } else {
                                callback.onError(new LCMError(error, LCMError.ErrorType.BANK_CREATE_ORDER_ERROR));

                            }
                        }
                    }
            );
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            LCMLog.e(LCMBankTask.TAG, e.getMessage(), e);
            callback.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
        }
    }


    public void getCurrentBalance(final OnGetCurrentBalance listener) {
        try {
            // If there is no current user, getUserId throws a NullPointerException. The catch
            // below turns that into BANK_GET_CURRENT_BALANCE_ERROR, so no request is sent.
            long lid = application.getUser_2().getUserId();
            String storeType = application.getStoreInfoMap().get("storeType");
            // The user id is appended directly to the API base, then the store type is added as a
            // query parameter. For id 42 and store type A the URL ends "...42?storeType=A".
            String url = BankApiConst.getGetCurrentBalanceApi() + lid + "?storeType=" + storeType;
            LCMLog.i(LCMBankTask.TAG, "getCurrentBalance request/url=" + url);
            LCMStringRequest request = new LCMStringRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LCMLog.i(LCMBankTask.TAG, "getCurrentBalance success. response="+response);
                            try {
                                JSONObject object = new JSONObject(response);
                                // optInt and optString return 0 and "" for missing fields, so a
                                // reply that lacks the balances still completes, reporting 0/0.
                                // Only a body that is not valid JSON reaches the catch.
                                int paidBalance = object.optInt("paidBalance");
                                int freeBalance = object.optInt("freeBalance");
                                String currency = object.optString("currency");
                                listener.onComplete(paidBalance, freeBalance, currency);
                            } catch (JSONException e) {
                                LCMLog.e(LCMBankTask.TAG, "can not parse json", e);
                                listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(LCMBankTask.TAG, "getCurrentBalance error", error);
                            listener.onError(new LCMError(error, LCMError.ErrorType.BANK_GET_CURRENT_BALANCE_ERROR));
                        }
                    }
            );
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            LCMLog.e(LCMBankTask.TAG, e.getMessage(), e);
            listener.onError(new LCMError(LCMError.ErrorType.BANK_GET_CURRENT_BALANCE_ERROR));
        }
    }

    /**
     * Fetches the purchasable VC bundles for the current store type and converts each entry of the
     * reply's "bundles" array into a VCBundle.
     */
    public void getVCBundles(final OnGetVCBundles callback) {
        try{
            String url = BankApiConst.getGetAsListApi() + "?storeType=" + application.getStoreInfoMap().get("storeType");

            LCMLog.i(LCMBankTask.TAG, "getVCBundles request/url=" + url);

            LCMStringRequest request = new LCMStringRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LCMLog.i(LCMBankTask.TAG, "getVCBundles success. response="+response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // getJSONArray throws a JSONException when "bundles" is absent,
                                // and the JSONException catch below then reports it through the
                                // callback.
                                JSONArray bundles = jsonObject.getJSONArray("bundles");
                                List<VCBundle> vcBundles = new ArrayList<>();
                                for (int i = 0; i < bundles.length(); i++) {
                                    JSONObject object = bundles.getJSONObject(i);
                                    // The display price is built by joining price4Show and
                                    // unit4Show with a space. For example, 0.99 and "USD" give
                                    // "0.99 USD". A missing price4Show makes optDouble return NaN,
                                    // giving "NaN USD". Missing strings become "" and a missing
                                    // lnum becomes 0.
                                    VCBundle vcBundle = new VCBundle(object.optString("sku"),
                                            object.optString("itemName"),
                                            object.optString("bundleDesc"),
                                            object.optString("pricetier"),
                                            object.optInt("lnum"),
                                            object.optDouble("price4Show") + " " + object.optString("unit4Show"),
                                            object.optDouble("price4Show"),
                                            object.optString("unit4Show")
                                    );
                                    vcBundles.add(vcBundle);
                                }
                                callback.onComplete(vcBundles);
                            } catch (JSONException e) {
                                LCMLog.e(LCMBankTask.TAG, "can not parse json", e);
                                callback.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(LCMBankTask.TAG, "getVCBundles error", error);
                            callback.onError(new LCMError(error, LCMError.ErrorType.BANK_GET_VCBUNDLE_ERROR));
                        }
                    }
            );
            VolleyManager.getInstance(mContext).onRunHttp(request);
        }catch (LCMException e) {
            LCMLog.e(LCMBankTask.TAG, e.getMessage(), e);
            callback.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
        }
    }

    /**
     * Posts the outcome of a payment ({"transactionId","status","payInfo"}) and reports the
     * balances and order status the server returns. Its reply handling matches repay, and the two
     * share OnNotifyListener.
     */
    public void notify(String transactionId, int status, JSONObject payInfo, final OnNotifyListener listener) {
        try {
            JSONObject params = new JSONObject();
            params.put("transactionId", transactionId);
            params.put("status", status);
            params.put("payInfo", payInfo);

            String url = BankApiConst.getNotifyApi();
            LCMLog.i(LCMBankTask.TAG, "notify request/url=" + url);
            LCMLog.i(LCMBankTask.TAG, "params"+params.toString());
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.d(LCMBankTask.TAG, "notify success. response=" + response);
                            // Missing fields default to 0 for the balances and "" for orderStatus
                            // and memo, so onComplete always runs for a JSON reply.
                            int paidBalance = response.optInt("paidBalance");
                            int freeBalance = response.optInt("freeBalance");
                            String orderStatus = response.optString("orderStatus");
                            String memo = response.optString("memo");
                            listener.onComplete(paidBalance, freeBalance, orderStatus, memo);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(LCMBankTask.TAG, "notify error.", error);
                            listener.onError(new LCMError(error, LCMError.ErrorType.BANK_NOTIFY_ERROR));
                        }
                    }
            );
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            LCMLog.e(LCMBankTask.TAG, e.getMessage(), e);
            listener.onError(new LCMError(LCMError.ErrorType.BANK_NOTIFY_ERROR));
        }
    }

    /**
     * Posts the caller's params unchanged and returns the raw reply. Errors arrive as strings: for
     * a network failure, the message Utils extracts from the VolleyError; for a setup failure, the
     * exception message, which may be null.
     */
    public void recovery(JSONObject params, final OnRecovery listener) {
        try {
            String url = BankApiConst.getRecoveryApi();
            LCMLog.i(LCMBankTask.TAG, "recovery request/url=" + url);

            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.d(LCMBankTask.TAG, "recovery success. response=" + response);
                            listener.onComplete(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(LCMBankTask.TAG, "recovery error.", error);
                            listener.onError(Utils.getErrorMsgFromVolleyError(error));
                        }
                    }
            );
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            LCMLog.e(LCMBankTask.TAG, e.getMessage(), e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Posts the caller's params to the repay endpoint and parses the reply into balances, order
     * status and memo, as notify does.
     */
    public void repay(JSONObject params, final OnNotifyListener listener) {
        try {
            String url = BankApiConst.getRepayApi();
            LCMLog.i(LCMBankTask.TAG, "repay request/url=" + url);
            LCMLog.i(LCMBankTask.TAG, "params"+params.toString());
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.d(LCMBankTask.TAG, "repay success. response=" + response);
                            int paidBalance = response.optInt("paidBalance");
                            int freeBalance = response.optInt("freeBalance");
                            String orderStatus = response.optString("orderStatus");
                            String memo = response.optString("memo");
                            listener.onComplete(paidBalance, freeBalance, orderStatus, memo);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(LCMBankTask.TAG, "repay error.", error);
                            listener.onError(new LCMError(error, LCMError.ErrorType.BANK_REPAY_ERROR));
                        }
                    }
            );
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            LCMLog.e(LCMBankTask.TAG, e.getMessage(), e);
            listener.onError(new LCMError(LCMError.ErrorType.BANK_NOTIFY_ERROR));
        }
    }


    /**
     * Listener for createOrder; it receives the full JSON reply without parsing.
     */
    public interface OnCreateOrder {
        void onComplete(JSONObject response);
        void onError(LCMError error);
    }

    public interface OnGetPayWay {
        void onComplete(JSONObject response);
        void onError(LCMError error);
    }

    public interface OnGetCurrentBalance {
        void onComplete(int paidBalance, int freeBalance, String currency);
        void onError(LCMError error);
    }

    public interface OnGetVCBundles {
        void onComplete(List<VCBundle> vcBundles);
        void onError(LCMError error);
    }

    /**
     * Used by both notify and repay. orderStatus and memo are passed on as the server's strings
     * without interpretation.
     */
    public interface OnNotifyListener {
        void onComplete(int paidBalance, int freeBalance, String orderStatus, String memo);
        void onError(LCMError error);
    }

    /**
     * This listener receives errors as plain strings, not LCMError objects.
     */
    public interface OnRecovery {
        void onComplete(JSONObject response);
        void onError(String error);
    }

    /**
     * Uploads event tracks. isLocalTracks tells whether the set was read back from preferences
     * (true) or freshly produced (false). That flag decides the follow-up: a successful local
     * resend clears storage, and a failed fresh send stores the tracks. A failed local resend
     * changes nothing, so the stored tracks remain for the next attempt.
     */
    public void track(final boolean isLocalTracks, final Set<String> tracks) {
        try {
            String url = BankApiConst.getTrackApi();

            JSONObject params = new JSONObject();
            // With a null or empty set, the "tracks" key is left out and an empty JSON object is
            // still posted.
            if (tracks != null && tracks.size() > 0) {
                LCMLog.d(TAG, "track(). local: " + isLocalTracks + ", size of tracks: " + tracks.size());

                JSONArray array = new JSONArray();
                for (String t : tracks) {
                    // Each track must be JSON object text. One malformed string throws a
                    // JSONException, so the whole batch goes to the catch below and nothing is
                    // posted.
                    JSONObject obj = new JSONObject(t);
                    array.put(obj);
                }
                params.put("tracks", array);
            }

            LCMLog.i(LCMBankTask.TAG, "track request/url=" + url);

            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.d(LCMBankTask.TAG, "track success. response=" + response);
                            // The stored set is cleared only after the server accepts the upload,
                            // so tracks are not lost when a resend fails.
                            if (isLocalTracks) {
                                //delete error tracks stored in SharedPreferences.
                                delLocalErrorTracks();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(LCMBankTask.TAG, "track error.", error);
                            // Only fresh tracks are written on failure. Re-storing tracks that
                            // came from storage would just merge them back into themselves.
                            if (!isLocalTracks) {
                                //save error tracks to SharedPreferences.
                                storeErrorTracksLocally(tracks);
                            }
                        }
                    }
            );
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            LCMLog.e(LCMBankTask.TAG, e.getMessage(), e);
            // A setup failure, such as a malformed track or a URL lookup error, gets the same
            // treatment as a network failure.
            if (!isLocalTracks) {
                //save error tracks to SharedPreferences.
                storeErrorTracksLocally(tracks);
            }
        }
    }

    /**
     * Turns one purchase event into a single track and sends it as a fresh track, so it is stored
     * for a later resend if the upload fails. A null info sends nothing.
     */
    public void trackOnGoingPurchase(String event, String errorMsg, String transactionId, JSONObject info) {
        LCMLog.d(TAG, "=======>trackOnGoingPurchase(). event: " + event);
        if (info != null) {
            try {
                // These puts change the caller's info object in place. timeStamp and event
                // overwrite any keys of the same name, and error is added only for a non-empty
                // message.
                info.put("timeStamp", System.currentTimeMillis());
                info.put("event", event);
                if (!TextUtils.isEmpty(errorMsg)) {
                    info.put("error", errorMsg);
                }

                JSONObject obj = new JSONObject();
                obj.put("transactionId", transactionId);
                // info is embedded as a JSON string, not as a nested object, so the track reads
                // {"transactionId":...,"info":"{...}"}.
                obj.put("info", info.toString());

                Set<String> tracks = new HashSet<>();
                tracks.add(obj.toString());

                track(false, tracks);
            } catch (JSONException e) {
                LCMLog.e(TAG, "track on-going purchase error", e);
            }
        }
    }
}
