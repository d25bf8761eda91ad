/*
 * Entry point for reporting order-tracking events. init stores the server domain and user id in
 * static fields and sets up TrackLog; it must run before track or storeTrack, because both hand
 * the domain to TrackTask and the preference key is built from the user id. track wraps one event
 * in a JSON record and sends it right away. storeTrack resends the records that earlier failed
 * sends saved under the per-user key.
 */
package com.sydelix.lcm.track;

import android.content.Context;
import android.text.TextUtils;

import com.sydelix.lcm.track.utils.PreferencesUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Track API Manager. It is used for initializing and execute kinds of 
 * track API.
 *
 */
public class TrackManager {
    private static final String TAG = TrackManager.class.getSimpleName();
    private static final String LOG_MARK = "=======>";
    private static final String SP_ERROR_TRACK_PREF = "LCM_TRACK";

    private static String domain;
    private static String userId;

    private TrackManager(){
        
    }

    /**
     * Plain concatenation: user "42" gives "LCM_TRACK42"; before init, userId is null and the key
     * becomes "LCM_TRACKnull".
     */
    public static String getPreferencesKey() {
        return SP_ERROR_TRACK_PREF + userId;
    }
    
    public static void init(Context context, String domain, String userId) {
        TrackManager.domain = domain;
        TrackManager.userId = userId;
        TrackLog.init(context);
    }
    
    private static void printTrackLog(Set<String> tracks) {
        if(tracks == null || tracks.isEmpty()) {
            return;
        }
        TrackLog.i(TAG, "====================== LOCAL_ERROR_TRACKS START ======================");
        for(String logs : tracks) {
            TrackLog.i(TAG, logs);
        }
        TrackLog.i(TAG, "====================== LOCAL_ERROR_TRACKS END ======================");
    }
    
    /**
     * Sends with local=true: a successful response deletes the whole stored set, and a failure
     * leaves it for the next call.
     */
    public static void storeTrack(Context context) {
        Set<String> sts = PreferencesUtils.getStringSet(context,getPreferencesKey());
        printTrackLog(sts);
        if(sts.isEmpty()) {
            TrackLog.d(TAG, "No local error tracks need to be tracked");
        } else {
            // TrackTask is a singleton, so the domain passed here only takes effect if no instance
            // exists yet.
            TrackTask.getInstance(context,domain).track(true, sts);
        }
    }


    /**
     * Adds timeStamp, event and, when given, error directly to the caller's message object. A null
     * message drops the event without sending. It is sent with local=false, so a failure saves the
     * record for storeTrack.
     */
    public static void track(Context context, String event, String errorMsg, String ongoingTransactionId, JSONObject message) {
        TrackLog.i(TAG, "=======>trackOnGoingPurchase(). event: " + event);
        if (message == null) {
            return;
        }
        try {
            message.put("timeStamp", System.currentTimeMillis());
            message.put("event", event);
            if (!TextUtils.isEmpty(errorMsg)) {
                message.put("error", errorMsg);
            }

            JSONObject info = new JSONObject();
            info.put("transactionId", ongoingTransactionId);
            // The message is embedded as a string, not a nested object. TrackTask parses only the
            // outer {"transactionId","info"} record.
            info.put("info", message.toString());
            Set<String> sts = new HashSet<String>();
            sts.add(info.toString());
            TrackTask.getInstance(context,domain).track(false, sts);
        } catch (JSONException e) {
            TrackLog.e(TAG, "track on-going purchase error", e);
        }
    }

}
