/*
 * Reads the "appinfo" raw resource, parses its JSON into a flat string map and keeps the map in a
 * static cache. loadAppInfo is the entry point: it reads the resource again only while the cache
 * is null or empty, so a failed read or a parse that yields no keys is retried on the next call.
 * isSandbox loads the map through loadAppInfo and then checks its "sandbox" and "stage" entries.
 */
package com.sydelix.lcm.advertisementprovider.util;

import android.app.Activity;
import android.content.Context;

import com.sydelix.lcm.advertisementprovider.APLog;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdProviderCommon {
    private static final String TAG = AdProviderCommon.class.getSimpleName();
    private static final String ENCODING = "utf-8";

    /**
     * Cache shared by every caller; loadAppInfo replaces it with a new map rather than filling it
     * in place.
     */
    private static Map<String, String> appInfo = new HashMap<String, String>();

    /**
     * 获取游戏信息config
     */
    private static String getAppInfoFromRaw(Context context) {
        InputStream inputStream;
        String configInfo = "";
        try {
            //配置文件的获取
            SPResource resource = SPResource.getInstance(context);
            int configId = resource.getRaw("appinfo");

            inputStream = context.getResources().openRawResource(configId);
            // The buffer is sized from available() and filled by a single read call; if an
            // IOException occurs, the method returns the empty string.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            configInfo = new String(bytes, ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return configInfo;
    }

    /**
     * 是否沙盒
     * appinfo 中的 sandbox 或 stage 任一为 true 即为沙盒
     */
    public static boolean isSandbox(Activity activity) {
        AdProviderCommon.loadAppInfo(activity);
        // A missing key maps to null, and parseBoolean(null) is false. For example, sandbox
        // "false" with stage "true" gives true.
        boolean sandbox = Boolean.parseBoolean(AdProviderCommon.appInfo.get("sandbox"));
        sandbox = Boolean.parseBoolean(AdProviderCommon.appInfo.get("stage")) || sandbox;
        return sandbox;
    }


    /**
     * 将json字符串转换成hashmap
     */
    public static HashMap<String, String> jsonString2HashMap(String str) {
        HashMap<String, String> hashMap = new HashMap<>();
        JSONObject jsonObject;
        try {
            // Malformed input, such as the empty string from a failed read, throws here and
            // returns an empty map, which keeps the cache eligible for reloading.
            jsonObject = new JSONObject(str);
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = String.valueOf(keys.next());
                // Number and boolean values are stored in their string form.
                String value = jsonObject.getString(key);
                hashMap.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * 获取appinfo信息
     */
    public static Map<String, String> loadAppInfo(Context context) {
        if (appInfo == null || appInfo.isEmpty()) {
            String appinfo_str = AdProviderCommon.getAppInfoFromRaw(context);
            // Logs the full raw config text at debug level through APLog.
            APLog.d(TAG, "appInfo: " + appinfo_str);
            AdProviderCommon.appInfo = AdProviderCommon.jsonString2HashMap(appinfo_str);
        }
        return appInfo;
    }
}
