/*
 * Static helpers that report device, package, signature, locale and time zone details. Many system
 * services and looked-up values are cached in static fields on first use, so later calls skip the
 * lookup and keep what the first Context produced. Application settings come from a raw JSON
 * resource: loadAppInfo parses it into a string map, then overlays environment and sandbox values
 * stored in shared preferences by the nested ChangeEnvSpUtils. Other helpers turn Volley failures
 * into readable messages, read manifest meta-data, check running services and post toasts through
 * an activity's UI thread.
 */
package com.sydelix.lcm.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    private static final String ENCODING = "utf-8";

    /**
     * Lazily filled caches: each getter fills its field on the first call and returns the stored
     * value afterwards.
     */
    private static ApplicationInfo appInfo;
    private static ConnectivityManager connectivityManager;
    private static PackageManager packageManager;
    private static String androidId;
    private static String carrier;
    private static String imei;
    private static String imsi;
    private static String mac;
    private static String networkType;
    private static TelephonyManager telephonyManager;
    private static TimeZone timeZone;
    private static String timeZoneName;
    private static long timeZoneOffset;
    private static WifiManager wifiManager;
    private static WindowManager windowManager;

    /**
     * Form-style URL encoding with the platform default charset, so "a b&c" becomes "a+b%26c".
     */
    public static String encodeUrl(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, Charset.defaultCharset().displayName());
    }

    public static String getAndroidId(Context context) {
        // The cache is refilled whenever it is null or empty, so a device that returns no id is
        // asked again on every call.
        if (TextUtils.isEmpty(androidId)) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    public static Drawable getAppIcon(Context context) {
        return getPackageManager(context).getApplicationIcon(getApplicationInfo(context));
    }

    public static String getAppInfoFromRaw(Context activity) {
        String result = "";

        try {
            // The "appinfo" raw resource id is looked up by name through SPResource. The stream is
            // read in one read sized by available(), then decoded as UTF-8. On IOException the
            // empty string is returned, and jsonString2HashMap turns that into an empty map.
            int resId = SPResource.getInstance(activity).getRaw("appinfo");
            InputStream in = activity.getResources().openRawResource(resId);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            result = EncodingUtils.getString(buffer, ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getAppRootDir(Context context) {
        File file = null;
        String sdStatus = Environment.getExternalStorageState();
        // The external cache directory is used only when storage reports itself mounted.
        if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) { // 检测sd是否可用
        } else {
            LCMLog.d(TAG, "Get external cache directory successfully!");
            file = context.getExternalCacheDir();
        }

        // Falls back to the internal cache when external storage is unmounted or
        // getExternalCacheDir returned null. Callers must handle the null returned when both fail.
        if (file == null) {
            LCMLog.w(TAG, "Can not get external cache directory, So get internal cache directory instead!");
            file = context.getCacheDir();
        }

        if (file != null) {
            return file.getAbsolutePath();
        } else {
            LCMLog.e(TAG, "Can not get cache directory! So force update function may not run successfully!");
            return null;
        }
    }

    private static ApplicationInfo getApplicationInfo(Context context) {
        // Fetched once. If the package lookup fails, the field stays null and the next call tries
        // again.
        if (appInfo == null) {
            try {
                appInfo = getPackageManager(context).getApplicationInfo(context.getPackageName(), 0);
            } catch (NameNotFoundException e) {
                LCMLog.e(TAG, "Error get ApplicationInfo", e);
            }
        }

        return appInfo;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo ai = null;
        // Called for its side effect of filling the packageManager field, which the lines below
        // read directly.
        getPackageManager(context);
        String packageName = context.getApplicationInfo().packageName;
        try {
            ai = packageManager.getApplicationInfo(packageName, 0);
        } catch (final NameNotFoundException e) {
            LCMLog.e(TAG, "Get ApplicationInfo error. packageName: " + packageName, e);
        }
        // The label is cast to String; an empty name is returned when the package cannot be found.
        final String applicationName = (String) (ai != null ? packageManager.getApplicationLabel(ai) : "");
        return applicationName;
    }

    public static String getCarrier(Context context) {
        // The carrier is read only while the SIM is ready. Otherwise the current value is returned
        // (null on the first call), and the next call tries again.
        if (TextUtils.isEmpty(carrier)) {
            getTelephonyManager(context);
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                carrier = telephonyManager.getSimOperatorName();
            }
        }

        return carrier;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    public static int getDeviceHeight(Context context) {
        // Width and height come from the default display of the cached WindowManager.
        return getWindowManager(context).getDefaultDisplay().getHeight();
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static int getDeviceOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static int getDeviceWidth(Context context) {
        return getWindowManager(context).getDefaultDisplay().getWidth();
    }

    public static String getErrorMsgFromVolleyError(VolleyError error) {
        String errMsg = "";
        // With no network response, the message stays empty and is built from the error's own text
        // below.
        if (error.networkResponse != null) {
            try {
                // The body is decoded with the charset named in the response headers and parsed as
                // JSON. Its "message" field wins; a missing field yields the sentinel text that
                // the check below looks for.
                String jsonString = new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers));
                JSONObject jsonObject = new JSONObject(jsonString);
                errMsg = jsonObject.optString("message",
                        "Message not set by server side. Fetch message from VolleyError: ");
            } catch (Exception e) {
                errMsg = "Error getting error message from VolleyError. errorMsg=" + e.getMessage();
                LCMLog.e(TAG, errMsg, e);
            }
        }

        // Example: a body of {"code":1} gives the sentinel, so the result is the sentinel followed
        // by "[" + error.toString() + "]". An unparsable body gives the "Error getting…" text,
        // which is non-empty and returned unchanged.
        String error_message_from_server_side_not_set = "Message not set by server side. Fetch message from VolleyError: ";
        if (TextUtils.isEmpty(errMsg) || error_message_from_server_side_not_set.equals(errMsg)) {
            LCMLog.w(TAG, "No message got");
            final String stringBuilder = errMsg + (!TextUtils.isEmpty(error.toString()) ? "[" + error.toString() + "]" : "No message got");
            errMsg = stringBuilder;
        }

        return errMsg;
    }

    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }

    /**
     * Hashes the signature bytes with MD5 and prints the digest as uppercase hex. %032x pads to 32
     * digits, so leading zero bytes are kept. Returns null if MD5 is unavailable.
     */
    private static String getMD5FromSignature(byte[] byteArray) {
        char[] secString;
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");

            algorithm.update(byteArray);
            byte[] bytes = algorithm.digest();
            BigInteger bi = new BigInteger(1, bytes);
            String md5FromSignature = String.format("%032x", bi);
            secString = md5FromSignature.toUpperCase(Locale.US).toCharArray();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }

        // colon-separated hex pairs, trailing colon removed
        final StringBuilder md5OfAppBuilder = new StringBuilder();
        // A colon follows each odd index, so 32 digits become 16 pairs such as "0A:1B:…:FF" with
        // 16 colons. The substring then drops the last colon, leaving 47 characters.
        for (int i = 0; i < secString.length; i++) {
            md5OfAppBuilder.append(secString[i]);
            if (i % 2 != 0) {
                md5OfAppBuilder.append(":");
            }
        }
        String md5OfApp = md5OfAppBuilder.substring(0, md5OfAppBuilder.length() - 1);
        LCMLog.d(TAG, "Signature MD5=" + md5OfApp);
        return md5OfApp;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private static PackageManager getPackageManager(Context context) {
        if (packageManager == null) {
            packageManager = context.getApplicationContext().getPackageManager();
        }
        return packageManager;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 获取推送类型，在配置文件中定义。默认为xgpush
     */
    public static String getPushType(Activity activity) {
        // Starts from the built-in default, which is returned unchanged when the package lookup
        // fails or the manifest has no meta-data bundle.
        String pushType = "xgpush";

        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                // If the metadata bundle exists but lacks the key, the default is kept.
                pushType = appInfo.metaData.getString("lcm_push_type", pushType);
            } else {
                LCMLog.e(TAG, "no push type mate-data 'lcm_push_type' resource in manifest");
            }
        }
        catch (NameNotFoundException e) {
            LCMLog.e(TAG, "get mate-data exception : 'lcm_push_type'");
        }

        return pushType;
    }

    public static String getSignatureMD5(Context context) {
        String signatureMD5 = null;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(getPackageName(context),
                    PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed. If the package cannot be found, null
            // is returned.
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            signatureMD5 = getMD5FromSignature(sign.toByteArray());
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return signatureMD5;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    private static TimeZone getTimeZone() {
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }

        return timeZone;
    }

    public static String getTimeZoneName() {
        // The name and zone are captured once per process, so these getters do not see a later
        // change of the device's time zone.
        if (TextUtils.isEmpty(timeZoneName)) {
            timeZoneName = getTimeZone().getID();
        }
        return timeZoneName;
    }

    public static long getTimeZoneOffset() {
        // Only a positive cached offset is reused, so a zero or negative offset is recomputed on
        // every call. The value is in milliseconds and includes any daylight saving now in effect;
        // for example, UTC+8 gives 28800000.
        final boolean timeZoneOffsetSet = timeZoneOffset > 0;
        if (!timeZoneOffsetSet) {
            timeZoneOffset = getTimeZone().getOffset(System.currentTimeMillis());
        }
        return timeZoneOffset;
    }

    public static int getVersionCode(Context context) {
        // Same side effect as in getApplicationName: fills packageManager before it is read below.
        // A version of -1 signals that the package was not found.
        getPackageManager(context);
        String packageName = getPackageName(context);
        int version = -1;
        try {
            PackageInfo pinfo = packageManager.getPackageInfo(packageName, 0);
            version = pinfo.versionCode;
        } catch (NameNotFoundException e) {
            LCMLog.e(TAG, "Getting versionCode failed since packageName '" + packageName + "' can not be found.");
        }

        return version;
    }

    public static String getVersionName(Context context) {
        getPackageManager(context);
        String packageName = getPackageName(context);
        String versionName = "";
        try {
            PackageInfo pinfo = packageManager.getPackageInfo(packageName, 0);
            versionName = pinfo.versionName;
        } catch (NameNotFoundException e) {
            LCMLog.e(TAG, "Getting versionName failed since packageName '" + packageName + "' can not be found.");
        }

        return versionName;
    }

    private static WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        return windowManager;
    }

    public static boolean hasExternalStoragePermission(Context context) {
        // True only when write access to external storage is granted to this process or to the
        // process currently calling into it.
        final int perm_write = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        return perm_write == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isEmpty(String string) {
        // Only null and "" count as empty; a whitespace-only string does not.
        return string == null || "".equals(string);
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        int MAX_SERVICED_COUNT = 1000;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 1000 running services are listed. A match needs the component's class name to
        // equal serviceClassName exactly, so the fully qualified name must be passed.
        List<RunningServiceInfo> serviceList = manager.getRunningServices(MAX_SERVICED_COUNT);
        if (serviceList.size() <= 0) {
            return false;
        }

        // DEBUG is a local constant set to true, so the diagnostic logs always run.
        final boolean DEBUG = true;
        if (DEBUG) {
            LCMLog.i(TAG, "Max number of services which will be indexed: " + MAX_SERVICED_COUNT);
            LCMLog.i(TAG, "Number of services running: " + serviceList.size());
        }

        boolean isRunning = false;
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(serviceClassName)) {
                isRunning = true;
                break;
            }
        }

        if (DEBUG) {
            LCMLog.i(TAG, "Is service '" + serviceClassName + "' running: " + isRunning);
        }

        return isRunning;
    }

    /**
     * Each value is converted with String.valueOf, so a non-string JSON value is kept as its text; a
     * JSON parse error returns the entries read so far.
     */
    public static HashMap<String, String> jsonString2HashMap(String string) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(string);
            String key;
            Object value;
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                key = String.valueOf(iterator.next());
                value = json.get(key);
                map.put(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    public static Map<String, String> loadAppInfo(Context context) {
        // The raw JSON gives the base map. Non-null preference values for CONFIG_ENV and
        // CONFIG_SANDBOX replace its "env" and "sandbox" entries. For example, raw {"env":"prod"}
        // plus a stored CONFIG_ENV of "test" yields env=test.
        String appInfo = Utils.getAppInfoFromRaw(context);
        Map<String, String> serverInfoMap = Utils.jsonString2HashMap(appInfo);

        String envValue1 = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_ENV);
        String sandBoxValue1 = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_SANDBOX);

        if (envValue1 != null) {
            serverInfoMap.put("env", envValue1);
        }

        if (sandBoxValue1 != null) {
            serverInfoMap.put("sandbox", sandBoxValue1);
        }

        return serverInfoMap;
    }

    public static String readMetaDataFromApplication(Context context, String metaKey) {
        String meta;

        try {
            // If the application has no metadata bundle, metaData is null and meta stays null.
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString also gives null when the stored value is not a string, such as
            // integer meta-data, so that case is treated as missing too.
            meta = ai.metaData != null ? ai.metaData.getString(metaKey) : null;
        } catch (NameNotFoundException e) {
            LCMLog.e(TAG,
                    "application with the given package name cannot be found on the system. packageName:" + context.getPackageName(),
                    e);
            // A missing package and a missing key both return "", so callers cannot tell the two
            // apart.
            return "";
        }

        if (meta != null) {
            LCMLog.d(TAG, "Read meta-data from application. \nkey: " + metaKey + "; value: " + meta);
        } else {
            LCMLog.e(TAG, "Get meta-data error. \nkey: " + metaKey);
            return "";
        }

        return meta;
    }

    public static void showLongToast(final Context context, final int resourceId) {
        // The context must be an Activity, because it is cast to post the toast on its UI thread;
        // any other Context throws ClassCastException. The same holds for the other toast helpers.
        Activity mainActivity = (Activity) context;
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showLongToast(final Context context, final String message) {
        Activity mainActivity = (Activity) context;
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showShortToast(final Context context, final int resourceId) {
        Activity mainActivity = (Activity) context;
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showShortToast(final Context context, final String message) {
        Activity mainActivity = (Activity) context;
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String toUpperCase(String s) {
        // Uppercases with the device's default locale; null and "" are returned as given.
        if (!isEmpty(s)) {
            return s.toUpperCase(Locale.getDefault());
        }

        return s;
    }

    /**
     * Reads and writes environment override strings in a shared-preferences file named after the
     * package. For example, package com.example.app uses "com.example.app_lcm_sdk_tools.conf".
     */
    static class ChangeEnvSpUtils {
        private static ChangeEnvSpUtils instance;
        private String PREFS_NAME = "lcm_sdk_tools.conf";
        private Context context;

        public static final String CONFIG_ENV = "CONFIG_ENV";
        public static final String CONFIG_SANDBOX = "CONFIG_SANDBOX";

        private ChangeEnvSpUtils() {
        }

        private ChangeEnvSpUtils(Context context) {
            this.context = context;
            this.PREFS_NAME = this.context.getPackageName() + "_" + this.PREFS_NAME;
        }

        /**
         * Double-checked creation keeps one instance per process, bound to the Context of the
         * first call; Contexts passed later are ignored.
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

        public String getCommonString(String key) {
            // Mode 0 is private mode. With no default given, an unset key returns null, which
            // loadAppInfo treats as no override.
            SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, 0);
            return settings.getString(key, null);
        }

        public String getCommonString(String key, String defaultValue) {
            SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, 0);
            return settings.getString(key, defaultValue);
        }

        public void setCommonString(String key, String value) {
            SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            // commit writes synchronously and blocks the calling thread until the preferences file
            // is updated.
            editor.commit();
        }
    }

}
