/*
 * Reports session creation and session updates to a backend through Volley POST requests.
 * createSession sends a credential together with a capability object. updateSession sends an
 * action and the seconds elapsed since a static start time, and resets that time only after a
 * successful response. Responses and errors, including an LCMException wrapped in a VolleyError,
 * go to the caller's OnSessionListener.
 */
package com.sydelix.lcm.sdk.authorize;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.sdk.LCMLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LCMSessionTask {

    /**
     * Action values meant for updateSession; the action string is sent as given without being
     * checked against these.
     */
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_RESUME = "resume";
    public static final String ACTION_PAUSE = "pause";
    private static final String TAG = LCMSessionTask.class.getSimpleName();
    /**
     * Static, so one clock is shared by every call; it is set when the class loads and reset on
     * each successful update, so the first duration counts from class loading, not from
     * createSession.
     */
    private static long durationStartTime = System.currentTimeMillis();
    private Context mContext;
    private static LCMSessionTask mInstance;

    public static LCMSessionTask getInstance(Context sContext) {
        if (mInstance == null)
            mInstance = new LCMSessionTask(sContext);
        return mInstance;
    }

    private LCMSessionTask(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Whole seconds since the last reset, truncated by integer division; for example 2999 ms gives
     * 2.
     */
    private long getSessionDuration() {
        return (System.currentTimeMillis() - durationStartTime) / 1000;
    }

    public interface OnSessionListener {
        void onSuccess(JSONObject response);

        void onError(VolleyError error);
    }

    public void createSession(final String credential, final JSONObject property, final OnSessionListener onSessionListener) {
        try {
            String url = AuthApiConst.getCreateSessionApi();
            Map<String, Object> map = new HashMap<>();
            map.put("credential", credential);
            // The property object is nested as a JSON object under the key "capability".
            map.put("capability", property);
            JSONObject jsonObject = new JSONObject(map);
            LCMLog.i(TAG, "createSession url: " + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    LCMLog.i(TAG, "createSession response:" + jsonObject);
                    onSessionListener.onSuccess(jsonObject);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "createSession error", volleyError);
                    onSessionListener.onError(volleyError);
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "createSession failed", e);
            onSessionListener.onError(new VolleyError(e));
		}
    }

    public void updateSession(String action, final OnSessionListener onSessionListener) {
        try {
            String url = AuthApiConst.getUpdateSessionApi();
            Map<String, Object> map = new HashMap<>();
            // The duration is measured when the request is built, not when the server answers.
            map.put("duration", getSessionDuration());
            map.put("action", action);
            JSONObject jsonObject = new JSONObject(map);
            LCMLog.i(TAG, "updateSession url: " + url);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    LCMLog.i(TAG, "updateSession response:" + jsonObject);
                    // Reset only on success, so a failed update's time rolls into the next one: an
                    // update at 30 s that fails, followed by another 20 s later, reports 50.
                    LCMSessionTask.durationStartTime = System.currentTimeMillis();
                    onSessionListener.onSuccess(jsonObject);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LCMLog.e(TAG, "updateSession error", volleyError);
                    onSessionListener.onError(volleyError);
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "updateSession failed", e);
            onSessionListener.onError(new VolleyError(e));
		}
    }


}
