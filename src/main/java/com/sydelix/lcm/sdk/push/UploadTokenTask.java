/*
 * Sends the device token as a JSON POST body to the push token endpoint on the shared domain, then
 * reports the outcome to the listener. Unlike the agreement task, errors arrive as plain message
 * strings: the exception message for a missing domain or bad body, or the text Utils extracts from
 * a VolleyError.
 */
package com.sydelix.lcm.sdk.push;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the push device token of the logged-in user to the LCM server.
 */
public class UploadTokenTask {

    private static final String TAG = UploadTokenTask.class.getSimpleName();

    /**
     * Created by the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static UploadTokenTask mInstance;

    private Context mContext;

    private UploadTokenTask(Context context) {
        mContext = context;
    }

    public static UploadTokenTask getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new UploadTokenTask(context);
        }
        return mInstance;
    }

    /**
     * @return api=/push/token/upload
     */
    private static String getUploadTokenApi() throws LCMException {
        if (Utils.isEmpty(BaseApiConst.getDomain())) {
            throw new LCMException("domain is null");
        }
        return BaseApiConst.getDomain() + "/push/token/upload";
    }

    public void uploadDeviceToken(String deviceToken, final OnUploadToken listener) {
        try {
            String url = getUploadTokenApi();
            JSONObject body = new JSONObject();
            // org.json drops a key that is put with a null value, so a null token sends {}. Java
            // requires the JSONException catch below because put declares it.
            body.put("deviceToken", deviceToken);
            LCMLog.i(TAG, "uploadDeviceToken request/url=" + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "uploadDeviceToken response:" + response);
                            // The response is passed on unchecked; the listener must read any
                            // result fields itself.
                            listener.onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LCMLog.e(TAG, "uploadDeviceToken error", error);
                    listener.onError(Utils.getErrorMsgFromVolleyError(error));
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "uploadDeviceToken failed", e);
            // A missing domain gives the listener the text "domain is null", before
            // uploadDeviceToken returns.
            listener.onError(e.getMessage());
        } catch (JSONException e) {
            LCMLog.e(TAG, "uploadDeviceToken failed", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * onSuccess gets the raw response object; onError gets a message string, which is null when
     * the exception carries no message.
     */
    public interface OnUploadToken {
        void onSuccess(JSONObject response);

        void onError(String errorMsg);
    }
}
