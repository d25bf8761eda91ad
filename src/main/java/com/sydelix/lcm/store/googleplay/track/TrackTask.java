/*
 * Posts purchase tracking records as JSON to the domain's track endpoint and keeps records that
 * fail to send in preferences. trackOnGoingPurchase stamps the info object, wraps it with the
 * transaction id into one JSON string and calls track with local set to false. track builds a
 * "tracks" array and queues a POST through the googleplay VolleyManager. A successful resend of
 * stored tracks clears the stored set, while a non-local send that fails, either while building or
 * in the response, merges its tracks into that set.
 */
package com.sydelix.lcm.store.googleplay.track;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.googleplay.GooglePlayStoreProvider;
import com.sydelix.lcm.store.googleplay.SLog;
import com.sydelix.lcm.store.googleplay.http.VolleyManager;
import com.sydelix.lcm.store.googleplay.util.PreferencesUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackTask {
	public static final String TAG = TrackTask.class.getSimpleName();
	public static final String API_TRACK = "/bank/order/track";
	
	/**
	 * Built from the arguments of the first getInstance call, so later domain or context values
	 * have no effect.
	 */
	private static TrackTask mInstance = null;
	private Context mContext;
	private String mDomain;
	private String mCredential;
	
	private TrackTask(Context context, String domain) {
		this.mContext = context;
		this.mDomain = domain;
		// Read once here, and it forms the preference key used both to store and to delete failed
		// tracks.
		this.mCredential = GooglePlayStoreProvider.getCredential();
	}
	
	public static TrackTask getInstance(Context context, String domain) {
		if (mInstance == null) {
			mInstance = new TrackTask(context, domain);
		}
		return mInstance;
	}
	
	/**
	 * Sends tracks to the server.
	 * 
	 * @param local
	 *            whether the tracks were stored locally; on success they are
	 *            deleted, otherwise failed tracks are stored locally.
	 */
	public void track(final boolean local, final Set<String> tracks) {
		try {
			String url = mDomain + API_TRACK;
			JSONObject params = new JSONObject();
			// With a null or empty set the POST is still sent, with an empty JSON object and no
			// "tracks" key.
			if (tracks != null && tracks.size() > 0) {
				SLog.d(TAG, "track(). local: " + local + ", size of tracks: " + tracks.size());
				JSONArray jsonArray = new JSONArray();
				for (String trackStr : tracks) {
					// Each string must parse as a JSON object, otherwise JSONException reaches the
					// outer catch and nothing in the batch is sent.
					jsonArray.put(new JSONObject(trackStr));
				}
				params.put("tracks", jsonArray);
			}

			SLog.i(TAG, "track request/url=" + url);
			LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, url, params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							SLog.d(TAG, "track success. response=" + response);
							// Deletion clears the whole stored set for this credential, not just
							// the tracks in this batch.
							if (local) {
								// Delete tracks stored locally, as success.
								delLocalErrorTracks();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							SLog.e(TAG, "track error.", error);
							// Tracks that came from storage are not written again on failure,
							// since they are still in preferences.
							if (!local) {
								// Store tracks locally, as error.
								storeErrorTracksLocally(tracks);
							}
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		} catch (Exception e) {
			SLog.e(TAG, e.getMessage(), e);
			if (!local) {
				// Store tracks locally, as error.
				storeErrorTracksLocally(tracks);
			}
		}
	}
	
	/**
	 * Track on-going purchase.
	 */
	public void trackOnGoingPurchase(String event, String errorMsg, 
			String transactionId, JSONObject info) {
		SLog.d(TAG, "=======>trackOnGoingPurchase(). event: " + event);
		if (info == null) {
			return;
		}
		try {
			// info is changed in place, so the caller's object gains timeStamp, event and, for a
			// non-empty errorMsg, error.
			info.put("timeStamp", System.currentTimeMillis());
			info.put("event", event);
			if (!TextUtils.isEmpty(errorMsg)) {
				info.put("error", errorMsg);
			}

			JSONObject jobj = new JSONObject();
			jobj.put("transactionId", transactionId);
			// info goes in as a string, so the track nests JSON text, e.g.
			// {"transactionId":"t1","info":"{\"event\":\"e\"}"}.
			jobj.put("info", info.toString());
			Set<String> tracks = new HashSet<String>();
			tracks.add(jobj.toString());
			
			track(false, tracks);
		} catch (JSONException e) {
			String error = "track on-going purchase error";
			SLog.e(TAG, error, e);
		}
	}
	
	private void storeErrorTracksLocally(Set<String> tracks) {
		// A null or empty set leaves the stored tracks untouched.
		if (tracks == null || tracks.size() <= 0) {
			return;
		}
		
		PreferencesUtils pUtil = new PreferencesUtils(mContext);
		String name = PreferencesUtils.SP_ERROR_TRACK_PREF + mCredential;
		Set<String> trackSet = pUtil.getCommonStringSet(name);
		if (trackSet == null) {
			trackSet = new HashSet<String>();
		} else {
			// Copy, as the set returned by SharedPreferences must not be modified.
			trackSet = new HashSet<String>(trackSet);
		}
		SLog.d(TAG, "=======>Store error tracks locally. mCredential: " + mCredential);
		SLog.d(TAG, "============================ Stored tracks START ============================");
		for (String trackStr : tracks) {
			SLog.d(TAG, "tracks: " + trackStr);
			// Identical strings are kept only once because the stored collection is a set.
			trackSet.add(trackStr);
		}
		SLog.d(TAG, "============================ Stored tracks END ============================");
		
		pUtil.setCommonStringSet(name, trackSet);
	}
	
	private void delLocalErrorTracks() {
		SLog.d(TAG, "=======>Delete error tracks stored in SharedPreferences. mCredential: " + mCredential);
		PreferencesUtils pUtil = new PreferencesUtils(mContext);
		String name = PreferencesUtils.SP_ERROR_TRACK_PREF + mCredential;
		// Passing null to putStringSet removes the key.
		pUtil.setCommonStringSet(name, null);
	}
	
}
