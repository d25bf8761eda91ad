/*
 * Reads the store SDK's settings from three places (manifest meta-data, a raw "appinfo" JSON
 * resource, and env/sandbox overrides in SharedPreferences) and derives the SDK version,
 * environment, sandbox flag and server domain from them. The first getter that finds appInfo null
 * calls loadAppInfoFromRaw. That method parses the raw resource into the static map and then lays
 * the stored "sandbox" and "env" values over it, so stored overrides win. getDomain keeps its
 * first result in a static field for the rest of the process.
 */
package com.sydelix.lcm.store.googleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sydelix.lcm.store.googleplay.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    private static final String TAG = Util.class.getSimpleName();
    /**
     * Set once by getDomain and returned unchanged on every later call.
     */
    private static String domain;
    /**
     * Filled lazily by loadAppInfoFromRaw; null means it has not been loaded yet.
     */
    private static Map<String, String> appInfo;
    private final static String ENCODING = "utf-8";

    /**
     * Never returns null: a failed package lookup, a missing value or an empty-string value all
     * come back as "", and only a real value is returned as its own object.
     */
    public static Object getMetadata(Activity activity, String name) {
        Object value = null;
        try {
            ApplicationInfo ai = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; that falls into the empty
            // check below.
            value = ai.metaData == null ? null : ai.metaData.get(name);
        } catch (PackageManager.NameNotFoundException e) {
            SLog.e(TAG, "application with the given package name cannot be found on the system. packageName:" + activity.getPackageName(), e);
            return "";
        }
        // value is an Object, so equals is used here: an empty-string meta-data entry is treated
        // the same as a missing one.
        if (value == null || "".equals(value)) {
            SLog.e(TAG, "meta-data can not be found. name:" + name + ". Please check your AndroidManifest.xml");
            return "";
        } else {
            SLog.d(TAG, "get meta-data. name:" + name + ", value:" + value);
        }
        return value;
    }
    /**
     * Gives null when the appinfo JSON has no "sdkVersion" key.
     */
    public static String getSDKVersion(Context context) {
        if (appInfo == null) {
            loadAppInfoFromRaw(context);
        }
        String sdkVersion = appInfo.get("sdkVersion");
        return sdkVersion;
    }

    /**
     * Rebuilds appInfo on every call. JSON is parsed first, then the stored keys are laid over it.
     * A key missing from preferences leaves the resource value in place; for example, resource env
     * "dev" plus stored "stage" yields "stage".
     */
    public static Map<String, String> loadAppInfoFromRaw(Context context) {
        appInfo = new HashMap<String, String>();
        String appInfoStr = getAppInfoFromRaw(context);
        // When the text does not parse as a JSON object, this gives an empty map, so appInfo stays
        // non-null for the getters.
        appInfo = jsonString2HashMap(appInfoStr);
        String sandboxStr =  ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_SANDBOX);
        if (sandboxStr != null){
            appInfo.put("sandbox",sandboxStr);
        }
        String env =  ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_ENV);
        if (env != null){
            appInfo.put("env",env);
        }
        return appInfo;
    }

    /**
     * Finds res/raw/appinfo by name in the app's own package and decodes its bytes as UTF-8 in one
     * read. On IOException it returns "".
     */
    public static String getAppInfoFromRaw(Context context) {
        String string = "";
        try {
            int appinfo = context.getResources().getIdentifier("appinfo", "raw",
                    context.getPackageName());
            InputStream in = context.getResources().openRawResource(appinfo);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            string = EncodingUtils.getString(buffer, ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return string;
    }


    /**
     * Returns only "stage", "dev" or "live". For example, a stored "DEV" gives "dev", while "qa",
     * empty or missing gives "live".
     */
    public static String getEnv(Context context) {
        if (appInfo == null) {
            loadAppInfoFromRaw(context);
        }
        String env = appInfo.get("env");
        if (TextUtils.isEmpty(env) || (!"stage".equalsIgnoreCase(env) && !"dev".equalsIgnoreCase(env))) {
            env = "live";
        } else {
            env = env.toLowerCase();
        }
        return env;
    }

    /**
     * Only a case-insensitive "true" gives true; a missing, empty or other value gives false.
     */
    public static boolean getSandbox(Context context) {
        if (appInfo == null) {
            loadAppInfoFromRaw(context);
        }
        String sandbox = appInfo.get("sandbox");
        if (!TextUtils.isEmpty(sandbox) && "true".equalsIgnoreCase(sandbox)) {
            sandbox = "true";
        } else {
            sandbox = "false";
        }
        return Boolean.parseBoolean(sandbox);
    }


    /**
     * Picks one of six hosts from sandbox × env; an env that is not stage or dev uses the live
     * host. For example, sandbox true with env "stage" gives the sandbox stage host.
     */
    public static String getDomain(Activity activity) {
        String env = getEnv(activity);
        boolean sandbox = getSandbox(activity);

        // env and sandbox are read on every call, which can trigger loading, but they only matter
        // the first time; later changes to the stored overrides do not alter the cached domain.
        if (domain == null) {
            if (sandbox) {
                if ("stage".equalsIgnoreCase(env)) {
                    domain = "https://store-sand-ap-stage.gamestore.example";
                } else if ("dev".equalsIgnoreCase(env)) {
                    domain = "https://store-sand-ap-dev.gamestore.example";
                } else {
                    domain = "https://store-sand-ap-live.gamestore.example";
                }
            } else {
                if ("stage".equalsIgnoreCase(env)) {
                    domain = "https://store-prod-ap-stage.gamestore.example";
                } else if ("dev".equalsIgnoreCase(env)) {
                    domain = "https://store-prod-ap-dev.gamestore.example";
                } else {
                    domain = "https://store-prod-ap-live.gamestore-tw.example";
                }
            }
        }
        return domain;
    }


    // jsonObject to hash
    public static HashMap<String, String> jsonString2HashMap(String object) {
        // Flattens only the top-level keys. Nested objects and arrays are stored as their JSON
        // text, numbers and booleans as their text form. If parsing fails, the result is an empty
        // map, never null.
        HashMap<String, String> data = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(object);
            Iterator it = jsonObject.keys();
            while (it.hasNext()) {
                // keys() is a raw Iterator, so each key is converted with String.valueOf.
                String key = String.valueOf(it.next());
                // Non-string values are stored as their text form; a JSON null is stored as null.
                String value = jsonObject.isNull(key) ? null : String.valueOf(jsonObject.get(key));
                data.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Process-wide singleton over one SharedPreferences file that holds the env/sandbox overrides.
     * It keeps the Context from the first getInstance call; later callers' contexts are ignored.
     */
    static class ChangeEnvSpUtils {
        private String PREFS_NAME = "lcm_sdk_tools.conf";

        private Context context;

        private static ChangeEnvSpUtils instance;

        public static final String CONFIG_SANDBOX = "CONFIG_SANDBOX";
        public static final String CONFIG_ENV = "CONFIG_ENV";

        private ChangeEnvSpUtils() {
        }

        private ChangeEnvSpUtils(Context context) {
            this.context = context;
            // Prefixes the package name, so "com.example.game" gives the file
            // "com.example.game_lcm_sdk_tools.conf".
            this.PREFS_NAME = context.getPackageName() + "_" + PREFS_NAME;
        }

        /**
         * Double-checked creation under the class lock, so concurrent first calls build a single
         * instance.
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


        /**
         * 从共用的配置中获取指定key的string值
         */
        public String getCommonString(String stringName) {
            // Returns null for an absent key; loadAppInfoFromRaw relies on that to keep the
            // resource value.
            String commonString = context.getSharedPreferences(this.PREFS_NAME, Context.MODE_PRIVATE).getString(stringName, null);
            return commonString;
        }

        public String getCommonString(String stringName, String defaultString) {
            SharedPreferences settings = context.getSharedPreferences(this.PREFS_NAME, Context.MODE_PRIVATE);
            String commonString = settings.getString(stringName, defaultString);
            return commonString;
        }

        public void setCommonString(String stringName, String value) {
            SharedPreferences settings = context.getSharedPreferences(this.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(stringName, value);
            // commit writes synchronously, so a following getCommonString sees the new value.
            editor.commit();
        }
    }
}
