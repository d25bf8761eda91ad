/*
 * Builds the agreement URL from the domain in BaseApiConst and sends it through VolleyManager as a
 * string request. The reply becomes one listener call. Success hands over the parsed JSON object.
 * Each failure becomes an LCMError, and its type tells the stages apart: a missing domain, a
 * network or HTTP error, or a reply that is not JSON.
 */
package com.sydelix.lcm.sdk.agreement;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMStringRequest;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user agreement text of a given version from the LCM server.
 */
public class LCMAgreementTask {

    private static final String TAG = LCMAgreementTask.class.getSimpleName();

    /**
     * Created by the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static LCMAgreementTask mInstance;

    private Context mContext;

    private LCMAgreementTask(Context context) {
        mContext = context;
    }

    public static LCMAgreementTask getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new LCMAgreementTask(context);
        }
        return mInstance;
    }

    /**
     * @return api=/agreement/fetch?agreementVersion=
     */
    private static String getFetchAgreementApi(int agreementVersion) throws LCMException {
        if (Utils.isEmpty(BaseApiConst.getDomain())) {
            throw new LCMException("domain is null");
        }
        // With domain D and version 3 the result is D/agreement/fetch?agreementVersion=3; the
        // number is appended as is, so -1 gives agreementVersion=-1.
        return BaseApiConst.getDomain() + "/agreement/fetch?agreementVersion=" + agreementVersion;
    }

    /**
     * 获取用户协议. The listener gets the response JSON ("agreementContent", "agreementVersion") or
     * an error.
     */
    public void fetchAgreement(int agreementVersion, final FetchAgreementListener listener) {
        try {
            String url = getFetchAgreementApi(agreementVersion);
            LCMLog.i(TAG, "fetchAgreement request/url=" + url);
            LCMStringRequest request = new LCMStringRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LCMLog.i(TAG, "fetchAgreement response:" + response);
                            try {
                                // Only this parse can throw JSONException, so a body that is not a
                                // JSON object reports LCM_ERROR. No fields are checked here, so
                                // missing keys are left to the listener.
                                JSONObject jsonObject = new JSONObject(response);
                                listener.onSuccess(jsonObject);
                            } catch (JSONException e) {
                                LCMLog.e(TAG, "fetchAgreement json convert error", e);
                                listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LCMLog.e(TAG, "fetchAgreement error", error);
                    // Network and HTTP failures keep the VolleyError as the cause under
                    // AUTH_FETCH_AGREEMENT_ERROR.
                    listener.onError(new LCMError(error, LCMError.ErrorType.AUTH_FETCH_AGREEMENT_ERROR));
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "fetchAgreement failed", e);
            // A missing domain reports the same type without a cause, and it does so before
            // fetchAgreement returns, since no request was sent.
            listener.onError(new LCMError(LCMError.ErrorType.AUTH_FETCH_AGREEMENT_ERROR));
        }
    }

    public interface FetchAgreementListener {
        void onSuccess(JSONObject response);

        void onError(LCMError error);
    }
}
