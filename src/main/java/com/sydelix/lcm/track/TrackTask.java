/*
 * Posts sets of JSON track records to domain + "/bank/order/track" through Volley and keeps failed
 * ones in SharedPreferences under TrackManager's per-user key. The local flag decides what happens
 * next: fresh tracks (local false) are merged into the stored set when the request fails or cannot
 * be built, while stored tracks (local true) are removed after success and left alone on failure.
 * It is a lazily created singleton, so the first caller's Context and domain are kept for all
 * later calls.
 */
package com.sydelix.lcm.track;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.track.http.VolleyManager;
import com.sydelix.lcm.track.utils.PreferencesUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackTask {
    private static final String TAG = TrackTask.class.getSimpleName();
    private static final String LOG_MARK = "=======>";
    private static final String API_TRACK = "/bank/order/track";
    
    private String mDomain;
    private Context mContext;
    private static TrackTask mInstance;
    
    private TrackTask(){
        
    }


    private TrackTask(Context context,String domain){
        mContext = context;
        mDomain = domain;
    }


    /**
     * delete error tracks in SharedPreferences.
     */
    private void delLocalErrorTracks() {
        // Removes the entire stored set under the current user key, not only the records sent in
        // this request.
        TrackLog.d(TAG, LOG_MARK + "Delete error tracks stored in SharedPreferences.");
        String sp_pref = TrackManager.getPreferencesKey();
        PreferencesUtils.remove(mContext, sp_pref);
    }

    /**
     * A later call with a different domain still gets the first instance and its original domain.
     */
    protected static TrackTask getInstance(Context context,String domain) {
        if(mInstance == null) {
            mInstance = new TrackTask(context,domain);
        }
        return mInstance;
    }
    /**
     * store error tracks into SharedPreferences.
     * @param sts tracks to add to the locally stored ones
     */
    private void storeErrorTracksLocally(Set<String> sts) {
        // The key is computed now, so records are filed under whatever user id TrackManager holds
        // at failure time.
        if(sts == null || sts.isEmpty()) {
            return;
        }
        
        String sp_pref = TrackManager.getPreferencesKey();
        Set<String> errorTracks = PreferencesUtils.getStringSet(mContext, sp_pref);
        if(errorTracks == null) {
            errorTracks = new HashSet<String>();          
        }
        
        TrackLog.d(TAG, LOG_MARK + "Store error tracks locally.");
        TrackLog.d(TAG, "============================ Stored tracks START ============================");
        for(String tracks : sts) {
            TrackLog.d(TAG, "tracks: " + tracks);
            // Stored in a set, so an identical record string saved twice is kept once.
            errorTracks.add(tracks);
        }
        TrackLog.d(TAG, "============================ Stored tracks END ============================");
        // The merged set is written back in full, replacing the previous value under the key.
        PreferencesUtils.putStringSet(mContext, sp_pref, errorTracks);
    }
    /**
     * Sends the given tracks to the server.
     * @param local 
     *              <p>whether the tracks were loaded from SharedPreferences.
     *                 If true, the local error tracks are deleted after tracked successfully;
     *                 otherwise the tracks are stored locally when tracking fails.
     * @param thisTracks
     *              <p>tracks to send.
     */
    protected void  track(final boolean local,final Set<String> thisTracks) {
        // Two records give {"tracks":[{...},{...}]}; a null or empty set sends "{}" with no
        // "tracks" key.
        try {
            String url = mDomain + API_TRACK;

            JSONObject jsonParams = new JSONObject();
            if(thisTracks != null && thisTracks.size() > 0) {
                TrackLog.d(TAG, "track(). local: " + local + ", size of tracks: " + thisTracks.size());
                JSONArray array = new JSONArray();
                for(String tracks : thisTracks) {
                    // Each entry must be a JSON object string; a malformed one throws, the catch
                    // below runs, and nothing is posted.
                    JSONObject object = new JSONObject(tracks);
                    array.put(object);
                }
                jsonParams.put("tracks", array);
            }

            TrackLog.i(TAG, "track request/url=" + url);
            TrackLog.i(TAG, "track params:" + jsonParams);

            LCMJsonObjectRequest jsonRequest = new LCMJsonObjectRequest(
                    Request.Method.POST, url, jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TrackLog.d(TAG, "track success. response=" + response);
                            // Only records loaded from storage are cleared on success; fresh ones
                            // were never stored.
                            if(local) {
                                delLocalErrorTracks();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TrackLog.e(TAG, "track error.", error);
                            // Only fresh records are saved on failure, so a failed resend leaves
                            // the stored set unchanged.
                            if(!local) {
                                storeErrorTracksLocally(thisTracks);
                            }
                        } 
                    });
            VolleyManager.getInstance(mContext).onRunHttp(jsonRequest);
        } catch (Exception e) {
            TrackLog.e(TAG, e.getMessage(), e);
            if(!local) {
               storeErrorTracksLocally(thisTracks);
            }
        }
    }
}
