/*
 * Fetches FAQ entries over HTTP and groups them by type for the caller. updateData builds a GET
 * request and queues it through VolleyManager, then returns before the reply arrives. Later the
 * listener receives either a map from faq_type to question/answer pairs or the network error.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.net.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqBusiness {
    private static final String TAG = "FaqBusiness";
    private static FaqBusiness instance;

    private FaqBusiness() {
    }

    public static FaqBusiness getInstance() {
        if (instance == null) {
            synchronized (FaqBusiness.class) {
                if (instance == null) {
                    instance = new FaqBusiness();
                }
            }
        }
        return instance;
    }

    /**
     * Each call sends a new request; results come back only through the listener.
     */
    public void updateData(Context context, String url, final OnResponseListener listener) {
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.GET,
                url,
                new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CSLog.i(TAG, "fetchData response " + response);
                        try {
                            // Keys are faq_type values, and each list keeps entries in response
                            // order.
                            HashMap<String, List<HashMap<String, String>>> faqMap = new HashMap<>(8);
                            JSONArray faqInfoListArr = response.getJSONArray("faq_info_list");
                            for (int i = 0; i < faqInfoListArr.length(); i++) {
                                JSONObject faqInfo = faqInfoListArr.getJSONObject(i);
                                String faqType = faqInfo.getString("faq_type");

                                // The first entry of a type creates its list.
                                if (faqMap.get(faqType) == null) {
                                    faqMap.put(faqType, new ArrayList<HashMap<String, String>>(32));
                                }

                                HashMap<String, String> faq = new HashMap<>(2);
                                // The "Q: " and "A: " prefixes are stored with the text, so
                                // callers can show it as is.
                                faq.put("question", "Q: " + faqInfo.getString("faq_question"));
                                faq.put("answer", "A: " + faqInfo.getString("faq_answer"));
                                faqMap.get(faqType).add(faq);
                            }
                            listener.onSuccess(faqMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CSLog.e(TAG, error.toString());
                // onFail is reached only from Volley's error path, such as network or HTTP errors.
                listener.onFail(error);
            }
        });
        VolleyManager.getInstance(context).onRunHttp(request);
    }

    public interface OnResponseListener {

        void onSuccess(HashMap<String, List<HashMap<String, String>>> faqMap);

        void onFail(VolleyError error);
    }
}
