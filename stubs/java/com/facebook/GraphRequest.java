// Stand-in for the Facebook SDK's GraphRequest class: answers the "me" request from the stand-in
// account the access token belongs to (id and name, filtered by the "fields" parameter), on the
// main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the "me" request locally, not from the Graph API as the Facebook SDK does: it builds id
 * and name "Player <id>" from the token, filters them by "fields", and posts only the callback to
 * the main thread.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Object executeAsync() {
        final GraphResponse response = executeMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
        // Returns the request itself, unlike the Facebook SDK, which returns a
        // GraphRequestAsyncTask.
        return this;
    }

    private GraphResponse executeMe() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError(
                    "An active access token must be used to query information about the current user."));
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", accessToken.userId);
            me.put("name", "Player " + accessToken.userId);
            String fields = parameters.getString("fields");
            if (fields == null) {
                return new GraphResponse(me, null);
            }
            JSONObject requested = new JSONObject();
            for (String field : fields.split(",")) {
                if (me.has(field.trim())) {
                    requested.put(field.trim(), me.get(field.trim()));
                }
            }
            return new GraphResponse(requested, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        }
    }
}
