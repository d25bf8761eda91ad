/*
 * Static helpers for the SDK: it builds readable messages from Volley errors, turns a flat JSON
 * object into a string map, and loads app settings from a raw "appinfo" resource. Those settings
 * are cached in a static map that the first call to getEnv, getSandbox or getRegion fills. Values
 * for "env" and "sandbox" can then be overridden by a separate preferences file reached through
 * ChangeEnvSpUtils. It also reads the menubar's default position from manifest meta-data.
 */
package com.sydelix.lcm.store.dena.menubar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sydelix.lcm.store.dena.menubar.MLog;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String ENCODING = "utf-8";
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Null until loadAppInfoFromRaw runs; after that the getters reuse it and never reload, so
     * later changes to the override file only show after another loadAppInfoFromRaw call.
     */
    private static Map<String, String> appInfo;

    /**
     * Uses the server's JSON "message" field when the response carries one. Otherwise it falls
     * back to the error's own text in brackets, or to "No message got" when that text is empty.
     */
    public static String getErrorMsgFromVolleyError(VolleyError error) {
        String errorMsg = "";
        String notSet = "Message not set by server side. Fetch message from VolleyError: ";
        
        // No network response (e.g. a timeout) leaves errorMsg empty, so the fallback below
        // supplies the whole message.
        if(error.networkResponse != null) {
            try {
                String jsonString = new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers));
                JSONObject jo = new JSONObject(jsonString);
                errorMsg = jo.optString("message", notSet);
            } catch (Exception e) {
                // A body that is not JSON ends here with a non-empty message, so the fallback
                // below is skipped.
                errorMsg = "Error getting error message from VolleyError. errorMsg=" + e.getMessage();
                MLog.e(TAG, errorMsg, e);
            }
        }
        
        if(TextUtils.isEmpty(errorMsg) || notSet.equals(errorMsg)) {
        	MLog.w(TAG, "No message got");
        	
        	// When the server gave no "message" field, the bracketed text is added after the
        	// notSet prefix, e.g. "Message not set by server side. Fetch message from VolleyError:
        	// [<error text>]".
        	errorMsg += TextUtils.isEmpty(error.toString())? "No message got" : 
        		"[" + error.toString() + "]";
        }
        
        return errorMsg;
    }
    
    /**
     * A number or nested object value is stored in its string form.
     */
    public static HashMap<String, String> jsonString2HashMap(String object){
    	HashMap<String, String> data = new HashMap<String, String>();
    	try {
			// If this throws, the method returns an empty map, since nothing has been added yet.
			JSONObject jsonObject = new JSONObject(object);
			Iterator<?> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = String.valueOf(it.next());
				String value = jsonObject.getString(key);
				data.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
  
        return data;
    }

    /**
     * Parses the raw resource, then lets non-null "sandbox" and "env" values from the override
     * preferences replace the resource's values. The result is also kept in the static cache.
     */
    public static Map<String, String> loadAppInfoFromRaw(Context context) {
        appInfo = new HashMap<String, String>();
        String appInfoStr = getAppInfoFromRaw(context);
        appInfo = jsonString2HashMap(appInfoStr);
        
        String sandboxStr = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_SANDBOX);
        if(sandboxStr != null) {
            appInfo.put("sandbox", sandboxStr);
        }
        
        String env = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_ENV);
        if(env != null) {
            appInfo.put("env", env);
        }
        
        return appInfo;
    }
    
    /**
     * Nested singleton over a separate preferences file named from the package plus
     * "_lcm_sdk_tools.conf". It holds the override values for environment and sandbox.
     */
    static class ChangeEnvSpUtils {
		public static final String CONFIG_ENV = "CONFIG_ENV";
		public static final String CONFIG_SANDBOX = "CONFIG_SANDBOX";

		private static ChangeEnvSpUtils instance;

		private Context context;
		private String PREFS_NAME = "lcm_sdk_tools.conf";

		private ChangeEnvSpUtils(){
		}

		private ChangeEnvSpUtils(Context context) {
			this.context = context;
			PREFS_NAME = context.getPackageName()+"_"+PREFS_NAME;
		}

		/**
		 * The first caller's context is kept for the life of the process; later calls return the
		 * same instance and ignore their argument.
		 */
		public static ChangeEnvSpUtils getInstance(Context context) {
			if (instance == null) {
				synchronized (ChangeEnvSpUtils.class) {
					if (instance == null) {
						instance = new ChangeEnvSpUtils(context);
					}
				}
			}
			return instance;
		}

		public String getCommonString(String stringName) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String commonString = settings.getString(stringName, null);
			return commonString;
		}
		public String getCommonString(String stringName, String defaultString) {
			SharedPreferences settings = context
					.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String commonString = settings.getString(stringName, defaultString);
			return commonString;
		}
		public void setCommonString(String stringName, String value) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(stringName, value);
			editor.commit();
		}
	}
    
    public static String getAppInfoFromRaw(Context context) {
    	String result = "";
        try {
        	// Resolves the id of the raw resource called "appinfo".
        	int rawId = SPResource.getInstance(context).getRaw("appinfo");
            InputStream is = context.getResources().openRawResource(rawId);
            // Sizes the buffer from available() and reads once, then decodes the bytes as UTF-8.
            // An IOException leaves the result as the empty string, which later parses to an empty
            // map.
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            result = EncodingUtils.getString(buffer, ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getEnv(Context context) {
        if(appInfo == null) {
            loadAppInfoFromRaw(context);
        }
        
        String env = appInfo.get("env");
        // Only "stage" and "dev" (any case) pass through, lower-cased; a missing value or anything
        // else, e.g. "prod", becomes "live".
        if(TextUtils.isEmpty(env) || (!"stage".equalsIgnoreCase(env)) && !"dev".equalsIgnoreCase(env)) {
        	env = "live";
        } else {
        	env = env.toLowerCase();
        }
        
        return env;
    }

    public static boolean getSandbox(Context context) {
        if(appInfo == null) {
            loadAppInfoFromRaw(context);
        }
        String sandboxStr = appInfo.get("sandbox");
        // Only a case-insensitive "true" gives true; "yes", "1" or a missing value all give false.
        sandboxStr = (TextUtils.isEmpty(sandboxStr) || !"true".equalsIgnoreCase(sandboxStr))? "false": "true";

        return Boolean.parseBoolean(sandboxStr);
    }

    public static String getRegion(Context context) {
        if(appInfo == null) {
            loadAppInfoFromRaw(context);
        }
        // Unlike env and sandbox there is no default; null when the resource has no "region"
        // entry.
        return appInfo.get("region");
    }
    
    public static int getMenubarDefaultPosition(Activity activity) {
        int position = 0;
        try {
            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo != null && appInfo.metaData != null) {
                // Bundle.getInt gives 0 when the key is absent but other meta-data exists, the
                // same as the fallback value.
                position = appInfo.metaData.getInt("menubar_default_position");
            }else{
            	MLog.e(TAG, "no meta-data 'menubar_default_position' set, please check your AndroidManifest.xml OR use default position");
            }
        } catch (PackageManager.NameNotFoundException e) {
        	MLog.e(TAG, "no menubar_default_position");
        }
        return position;
    }
}
