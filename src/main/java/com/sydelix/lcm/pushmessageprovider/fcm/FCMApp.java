/*
 * Builds the default FirebaseApp from values read at runtime out of the google-services.json asset
 * instead of relying on automatic setup. initFirebaseApp is the only entry point: it reads the
 * asset, parses a fixed set of fields into a static map, logs them, and feeds them to
 * FirebaseOptions. Parsing failures leave the map empty, which makes initFirebaseApp give up
 * without initializing anything. The map is shared static state, so later calls see whatever the
 * last read left there.
 */
package com.sydelix.lcm.pushmessageprovider.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class FCMApp {
    private static final String TAG = FCMApp.class.getSimpleName();
    /**
     * Holds the parsed values under fixed keys (ApiKey, ApplicationId, DatabaseUrl, GcmSenderId,
     * StorageBucket, ProjectId). It is filled by saveFirebaseParams and emptied on any read or
     * parse failure.
     */
    private static HashMap<String,String> mFirebaseParams = new HashMap<>();

    public static void initFirebaseApp(Context context){
        // Does nothing once any FirebaseApp exists, so repeated calls from the init provider and
        // from FCMPushMessageProvider are harmless.
        if (FirebaseApp.getApps(context).isEmpty()){
            Log.d(TAG,"initFirebaseApp");
            resolveFirebaseParams(context);
            // An empty map means resolveFirebaseParams failed, and building options from null
            // values would not give a usable app.
            if (mFirebaseParams.isEmpty()){
                Log.e(TAG,"Firebase parameters unavailable, FirebaseApp not initialized");
                return;
            }
            Log.d(TAG,"=============================================");
            Log.d(TAG,"ApiKey: "+mFirebaseParams.get("ApiKey"));
            Log.d(TAG,"ApplicationId: "+mFirebaseParams.get("ApplicationId"));
            Log.d(TAG,"DatabaseUrl: "+mFirebaseParams.get("DatabaseUrl"));
            Log.d(TAG,"GcmSenderId: "+mFirebaseParams.get("GcmSenderId"));
            Log.d(TAG,"StorageBucket: "+mFirebaseParams.get("StorageBucket"));
            Log.d(TAG,"=============================================");

            FirebaseOptions.Builder builder=new FirebaseOptions.Builder();
            builder.setApiKey(mFirebaseParams.get("ApiKey"));
            builder.setApplicationId(mFirebaseParams.get("ApplicationId"));
            builder.setDatabaseUrl(mFirebaseParams.get("DatabaseUrl"));
            builder.setGcmSenderId(mFirebaseParams.get("GcmSenderId"));
            builder.setStorageBucket(mFirebaseParams.get("StorageBucket"));
            FirebaseApp.initializeApp(context,builder.build());
        }
    }

    private static void resolveFirebaseParams(Context context){
        try {
            InputStream is = context.getResources().getAssets().open("google-services.json");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while((len = is.read(buf)) != -1) {
                os.write(buf,0,len);
            }
            os.flush();
            // Keys are overwritten on each successful parse, so a second read replaces the old
            // values rather than adding to them.
            saveFirebaseParams(new String(os.toByteArray(),"ISO-8859-1"));
            os.close();
            is.close();
        }catch (Exception e){
            Log.e(TAG, "Failed to read Firebase parameters from google-services.json", e);
            // saveFirebaseParams may have put some keys before throwing, so clearing guarantees no
            // half-filled set ever reaches the builder.
            mFirebaseParams.clear();
        }
    }

    /**
     * Throws if any required key or array is missing. The caller turns that into an empty map.
     */
    private static void saveFirebaseParams(String content) throws Exception{
        JSONObject json=new JSONObject(content);
        JSONObject objects=json.getJSONObject("project_info");
        // Only the first client entry and its first api_key are used. Any further entries in the
        // arrays are ignored.
        JSONObject object=json.getJSONArray("client").getJSONObject(0);
        JSONObject o=object.getJSONArray("api_key").getJSONObject(0);
        mFirebaseParams.put("ProjectId",objects.getString("project_id"));
        mFirebaseParams.put("ApiKey",o.getString("current_key"));
        mFirebaseParams.put("ApplicationId",object.getJSONObject("client_info").getString("mobilesdk_app_id"));
        mFirebaseParams.put("DatabaseUrl",objects.getString("firebase_url"));
        mFirebaseParams.put("GcmSenderId",objects.getString("project_number"));
        mFirebaseParams.put("StorageBucket",objects.getString("storage_bucket"));
    }
}
