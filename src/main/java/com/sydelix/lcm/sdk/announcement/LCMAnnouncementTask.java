/*
 * Requests the announcement check endpoint through Volley and passes either the parsed JSON object
 * or an LCMError to a listener supplied by the caller. getInstance keeps one shared instance, and
 * that instance's context is used to reach the VolleyManager request queue.
 */
package com.sydelix.lcm.sdk.announcement;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMStringRequest;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LCMAnnouncementTask {

    private static LCMAnnouncementTask mInstance;

    private Context mContext;

    private static final String TAG = LCMAnnouncementTask.class.getSimpleName();

    private LCMAnnouncementTask(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance lazily. The context from the first call is kept, and contexts passed in
     * later calls are ignored.
     */
    public static LCMAnnouncementTask getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new LCMAnnouncementTask(context);
        }
        return mInstance;
    }

    /**
     * 检测公告
     */
    public void checkAnnouncement(final CheckAnnouncementListener listener) {
        // The listener is used on every path, so it must not be null.
        try {
            // If building the URL fails, the error reaches the listener synchronously, before any
            // request is sent.
            String url = AnnouncementApiConst.getCheckAnnouncementApi();
            LCMLog.i(TAG, "checkAnnouncement request/url=" + url);
            LCMStringRequest request = new LCMStringRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LCMLog.i(TAG, "checkAnnouncement response:" + response);
                            try {
                                // Any body that does not parse as a JSON object ends in onError
                                // with LCM_ERROR instead of onSuccess.
                                JSONObject jsonObject = new JSONObject(response);
                                listener.onSuccess(jsonObject);
                            } catch (JSONException e) {
                                LCMLog.e(TAG, "checkAnnouncement json convert error", e);
                                listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LCMLog.e(TAG, "checkAnnouncement error", error);
                    // Transport or HTTP failures keep the VolleyError inside an
                    // ANNOUNCEMENT_ERROR. This separates them from parse or setup failures, which
                    // use LCM_ERROR.
                    listener.onError(new LCMError(error, LCMError.ErrorType.ANNOUNCEMENT_ERROR));
                }
            });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (LCMException e) {
            LCMLog.e(TAG, "checkAnnouncement failed", e);
            listener.onError(new LCMError(LCMError.ErrorType.LCM_ERROR));
        }
    }

    /**
     * Receives either the parsed response or the error for a check.
     */
    public interface CheckAnnouncementListener {
        void onSuccess(JSONObject jsonObject);

        void onError(LCMError lcmError);
    }
}
