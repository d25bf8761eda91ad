/*
 * Static helpers for the sign-in SDK: they read device, app and locale details, check user input
 * against regular expressions, build API URLs from DenaAuth.domain, keep the SSO and access tokens
 * in a private SharedPreferences file, and build a device credential string through chained
 * AsyncJob steps. App configuration comes from a raw JSON resource named "appinfo", and any
 * "sandbox" or "env" values saved by the nested ChangeEnvSpUtils override it. Several results are
 * cached in static fields on first use: the toast, the SPResource, the appInfo map, the
 * preferences handle and the compatible-mode flag. Each cache keeps the Context or value from its
 * first caller for the rest of the process.
 */
package com.sydelix.lcm.store.dena.auth.dena.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.AsyncJob;
import com.sydelix.lcm.permission.async.Func;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.OnLogoutListener;
import com.sydelix.lcm.store.dena.auth.dena.facebook.FacebookLoginUtility;
import com.sydelix.lcm.store.dena.auth.dena.google.GoogleLoginManager;
import com.sydelix.lcm.store.dena.auth.dena.http.VolleyManager;
import com.sydelix.lcm.store.dena.menubar.MenubarController;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String REGEX_PASSWORD0 = "[^\\u4e00-\\u9fa5]+";
    /**
     * The lookahead requires every character to be a word character or one of the listed
     * punctuation marks, and .{6,16} with matches() limits the length to 6 to 16; for example
     * "abc12!" passes, while "abc 12" fails because a space is not listed.
     */
    private static final String REGEX_PASSWORD1 = "(?=^[\\w`~!@#\\$%\\^&\\*\\(\\)\\-_\\+=\\[\\]\\{\\};:'\",<\\.>/\\?]+$).{6,16}";
    /**
     * Three negative lookaheads reject a password made only of digits, only of ASCII letters, or
     * only of the listed punctuation, with the same 6 to 16 length; "123456" and "abcdef" fail,
     * "abc123" passes.
     */
    private static final String REGEX_PASSWORD2 = "(?!^\\d+$)(?!^[a-zA-Z]+$)(?!^[`~!@#\\$%\\^&\\*\\(\\)\\-_\\+=\\[\\]\\{\\};:'\",<\\.>/\\?]+$).{6,16}";
    /**
     * These patterns are used with String.matches, which must match the whole input, so each means
     * exactly that many digits and nothing else; the HK and MAC patterns are identical.
     */
    public final static String REGEX_MOBILE = "\\d{11}";
    public final static String REGEX_MOBILE_HK = "\\d{8}";
    public final static String REGEX_MOBILE_MAC = "\\d{8}";
    public final static String REGEX_MOBILE_TW = "\\d{10}";

    public final static String REGEX_EMAIL = "^[A-Za-z0-9]+([._A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
    public final static String REGEX_VERIFY_CODE = "\\d{6}";

    private static final String ENCODING = "utf-8";
    private static final int NUM = 5;

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * A single Toast is shared by all four show methods, so a new message replaces the text and
     * duration of the current one instead of queueing another; it is built with the Context of the
     * first caller.
     */
    private static Toast toast;

    /**
     * Set lazily by changeBackgroundRes from the first Activity passed in, then reused for later
     * drawable lookups.
     */
    private static SPResource R;
    /**
     * Null until loadAppInfoFromRaw runs; getSandbox and getEnv load it on first use and then read
     * the cached map, so later changes to the override preferences are not seen until
     * loadAppInfoFromRaw is called again.
     */
    private static Map<String, String> appInfo;

    /**
     * Both paths are appended to the external storage root in readToken; getMobageToken reads both
     * and picks one according to the "read_mode" meta-data.
     */
    private static final String SSO_FILE_PATH = "/.mobage-tw/mobage.native.tn";
    private static final String SSO_OLD_FILE_PATH = "/.mobage-tw/mobage.tn";

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Hashes only the first signing certificate returned for this package; returns null if the
     * package lookup throws NameNotFoundException.
     */
    public static String getSignatureSHA1(Context context) {
        String sign = null;
        try {
            PackageManager pManager = context.getPackageManager();
            PackageInfo pInfo = pManager.getPackageInfo(getPackageName(context), PackageManager.GET_SIGNATURES);
            sign = getSHA1FromSignature(pInfo.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sign;
    }

    // 注意：此处实际计算的是签名的MD5摘要，以冒号分隔的大写十六进制形式返回
    private static String getSHA1FromSignature(byte[] byteSign) {
        String signatureMd5 = null;
        StringBuilder builder = new StringBuilder();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] signatureMd5Raw = messageDigest.digest(byteSign);
            // BigInteger with signum 1 keeps the digest non-negative, and %032x pads it to 32 hex
            // digits so that leading zero bytes still produce their "0" characters.
            String tempSignMd5 = String.format("%032x", new BigInteger(1, signatureMd5Raw));
            tempSignMd5 = tempSignMd5.toUpperCase(Locale.US);
            char[] charArr = tempSignMd5.toCharArray();
            // A colon goes after every odd index, so after every second character: "0A1B2C..."
            // becomes "0A:1B:2C:...".
            for (int i = 0; i < charArr.length; i++) {
                builder.append(charArr[i]);
                if (i % 2 != 0) {
                    builder.append(":");
                }
            }

            // Drops the colon left after the last pair; 32 hex digits give 16 pairs joined by 15
            // colons, 47 characters in all.
            signatureMd5 = builder.substring(0, builder.length() - 1);
            DenaAuthLog.d(TAG, "Signature SHA1=" + signatureMd5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return signatureMd5;
    }

    /**
     * 制造
     *
     * @return 手机制造商
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取机型
     *
     * @return 手机机型
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * 获取当前操作系统版本
     *
     * @return 手机操作系统版本
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获得设备的android_id
     *
     * @return androidId
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }

    /**
     * 获取sim卡运营商
     *
     * @return 运营商名称
     */
    public static String getCarrier(Context context) {
        // The result stays an empty string unless the SIM reports SIM_STATE_READY, so callers get
        // "" rather than null when no usable SIM is present.
        String carrier = "";
        TelephonyManager tm = getTelephonyManager(context);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            carrier = tm.getSimOperatorName();
        }
        return carrier;
    }

    /**
     * 获取设备宽度
     *
     * @param context
     * @return
     */
    public static int getDeviceWidth(Context context) {
        WindowManager wm = getWindowManager(context);
        // Reads the default display through the deprecated Display.getWidth, in pixels;
        // getDeviceHeight does the same with getHeight.
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * 获取设备高度
     *
     * @param context
     * @return
     */
    public static int getDeviceHeight(Context context) {
        WindowManager wm = getWindowManager(context);
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getDeviceOrientation(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        // Returns one of the Configuration.ORIENTATION_* constants, such as ORIENTATION_PORTRAIT
        // or ORIENTATION_LANDSCAPE.
        return conf.orientation;
    }

    public static String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    public static long getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // The offset is computed for the current instant, so it includes daylight saving when it
        // applies; it is in milliseconds, e.g. 28800000 for a zone eight hours ahead of UTC.
        return tz.getOffset(System.currentTimeMillis());
    }

    public static String getLocale(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        // Locale.toString gives language and country joined by an underscore, e.g. "zh_TW".
        return locale.toString();
    }

    /**
     * 获取app根目录（缓存目录的绝对路径）
     *
     * @param context
     * @return 缓存目录路径，获取失败时为null
     */
    public static String getAppRootDir(Context context) {
        String root = null;

        File cacheDir = null;
        // The external cache is tried only when storage is mounted; getExternalCacheDir can still
        // return null, which is why the internal cache check follows.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            DenaAuthLog.d(TAG, "Get external cache directory successfully!");
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            DenaAuthLog.w(TAG, "Can not get external cache directory, So get internal cache directory instead!");
            cacheDir = context.getCacheDir();
        }
        if (cacheDir == null) {
            // Both lookups failed; the method then returns null, which callers must handle.
            DenaAuthLog.e(TAG, "Can not get cache directory! So force update function may not run successfully!");
        } else {
            root = cacheDir.getAbsolutePath();
        }

        return root;
    }

    public static String getSimSerialNum(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        // Returns whatever TelephonyManager reports; this method makes no permission check of its
        // own.
        return tm.getSimSerialNumber();
    }

    /**
     * 获取TelephonyManager对象
     *
     * @param context
     * @return
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm;
    }

    /**
     * 获取WindowManager对象
     *
     * @param context
     * @return
     */
    private static WindowManager getWindowManager(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm;
    }

    /**
     * 显示一个时间比较长的toast
     *
     * @param context
     * @param msg
     */
    @SuppressLint("ShowToast")
    public static void showLongToast(Context context, String msg) {
        // Once the toast exists, the context argument is ignored and only the text and duration
        // change.
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * 显示一个时间比较长的toast
     *
     * @param context
     * @param res
     */
    public static void showLongToast(Context context, int res) {
        // The int overloads take a string resource id, not literal text, and share the same toast
        // as the String overloads.
        if (toast == null) {
            toast = Toast.makeText(context, res, Toast.LENGTH_LONG);
        } else {
            toast.setText(res);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * 显示一个时间比较短的toast
     *
     * @param context
     * @param msg
     */
    public static void showShortToast(Context context, String msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * 显示一个时间比较短的toast
     *
     * @param context
     * @param res
     */
    public static void showShortToast(Context context, int res) {
        if (toast == null) {
            toast = Toast.makeText(context, res, Toast.LENGTH_SHORT);
        } else {
            toast.setText(res);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * 字符串判空
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        // Only null and "" count as empty; whitespace such as " " does not, unlike
        // isEditTextEmpty, which trims first.
        return null == str || "".equals(str);
    }

    /**
     * 对字符串进行URL编码，使用平台默认字符集
     *
     * @param url
     * @return
     */

    public static String encodeUrl(String url) throws UnsupportedEncodingException {
        // Uses the platform default charset, UTF-8 on Android; the declared exception arises only
        // if that charset name is not supported.
        return URLEncoder.encode(url, Charset.defaultCharset().displayName());
    }

    /**
     * 把字符串转换成大写
     *
     * @param str
     * @return
     */
    public static String toUpperCase(String str) {
        // Case mapping follows the default locale, so in a Turkish locale "i" becomes a dotted
        // capital I; null and "" are returned unchanged.
        return !isEmpty(str) ? str.toUpperCase(Locale.getDefault()) : str;
    }

    /**
     * 读取application的meta-data中的数值
     *
     * @param key
     * @return
     */
    public static String readMetaDataFromApplication(Context activity, String key) {
        // Returns null when there is no meta-data bundle, the key is absent or the value is not a
        // String, because Bundle.getString gives null for other types; getMetadataKey converts
        // such values with String.valueOf instead.
        String metaData = null;
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                metaData = appInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DenaAuthLog.e(TAG, "Get meta-data error", e);
        }
        DenaAuthLog.d(TAG, "Read meta-data from application. \nkey: " + key + "; value: " + metaData);
        return metaData;
    }

    /**
     * 判断是否有外部存储权限
     *
     * @param context
     * @return
     */
    public static boolean hasExternalStoragePermission(Context context) {
        // checkCallingOrSelfPermission also passes when the caller of an IPC holds the permission,
        // not only this app.
        int perm = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Splits the input into 4-character chunks and appends to each full chunk the last digit of
     * its third character's code; a shorter final chunk is kept as is. For "abcdefghij": "abcd"
     * ('c' is 99, gives 9) becomes "abcd9", "efgh" ('g' is 103, gives 3) becomes "efgh3", "ij"
     * stays, result "abcd9efgh3ij". Null or empty input returns "".
     */
    public static String encode(String keyChain) {
        StringBuffer result = new StringBuffer();

        if (keyChain == null || "".equals(keyChain)) {
            DenaAuthLog.e(TAG, "keyChain format error.");
        } else {
            DenaAuthLog.d(TAG, "origin: " + keyChain);
            int size = keyChain.length();
            DenaAuthLog.d(TAG, "size: " + size);
            if (size > 0) {
                // 每4个字符为一段，最后一段可能不足4个字符
                int n = size / 4;
                // partCount is size divided by 4, rounded up; for size 10, n is 2 and nRest is 2,
                // giving 3 parts.
                int nRest = size % 4;
                DenaAuthLog.d(TAG, "n: " + n);
                int partCount;
                if (nRest == 0) {
                    partCount = n;
                } else {
                    partCount = n + 1;
                }
                String[] part = new String[partCount];

                int eachLength = 4;
                for (int i = 0; i < partCount; i++) {
                    int eachIndex = eachLength * i;
                    int toIndex = eachIndex + eachLength;
                    // 解决最后一次截取substring 报错问题
                    if (toIndex > size) {
                        toIndex = size;
                    }
                    part[i] = keyChain.substring(eachIndex, toIndex);
                    /* 完整的一段在末尾追加其第3个字符对10取余的数字 */
                    if (part[i].length() == eachLength) {
                        char c = part[i].charAt(2);
                        // The modulo is taken on the UTF-16 code unit value of the character, not
                        // on a digit it may show, so '7' (code 55) gives 5.
                        int x = c % 10;
                        DenaAuthLog.d(TAG, part[i] + "(" + c + "=>" + x + ") ");
                        part[i] = part[i] + x;
                    } else {
                        DenaAuthLog.d(TAG, part[i] + " ");
                    }
                    result.append(part[i]);
                }
            } else {
                DenaAuthLog.e(TAG, "keyChain format error.");
            }
        }
        return result.toString();
    }

    // ////////////////////////////////////URL////////////////////////////////////////
    public static String getVerifySmsAPI(Context activity) {
        // Each API URL is built from DenaAuth.domain as it is when the method is called, so the
        // domain must be set before these URLs are requested.
        return DenaAuth.domain + "/account/verifycode";
    }

    public static String getInitAPI(Context activity) {
        // deviceLanguage is the lowercase ISO language code of the default locale, e.g. "zh", and
        // the bundle id is this app's package name.
        return DenaAuth.domain
                + "/init?bundleId="
                + activity.getPackageName()
                + "&deviceLanguage=" + Locale.getDefault().getLanguage();
    }

    public static String getLoginAPI(Context activity) {
        return DenaAuth.domain + "/account/login";
    }

    /**
     * 设置新密码
     *
     * @param activity
     * @return 重设密码的 api
     */
    public static String getSetNewPwdApi(Activity activity) {

        return DenaAuth.domain + "/user/password/reset";
    }

    /**
     * Decodes the error body with the charset from the response headers and takes its "message"
     * field. A missing field gives the NOT_SET prefix followed by "[" + error + "]". With no
     * network response, for example on a timeout, errorMsg stays "" and becomes just "[" + error +
     * "]".
     */
    public static String getErrorMsgFromVolleyError(VolleyError error) {
        String errorMsg = "";
        final String NOT_SET = "Message not set by server side. Fetch message from VolleyError: ";
        if (error.networkResponse != null) {
            try {
                errorMsg = new JSONObject(new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers))).optString("message", NOT_SET);
            } catch (Exception e) {
                errorMsg = "Error getting error message from VolleyError. errorMsg=" + e.getMessage();
                DenaAuthLog.e(TAG, errorMsg, e);
            }
        }
        if ((TextUtils.isEmpty(errorMsg)) || NOT_SET.equals(errorMsg)) {
            String noMsg = "No message got";
            DenaAuthLog.w(TAG, noMsg);
            errorMsg += (TextUtils.isEmpty(error.toString()) ? noMsg : ("[" + error.toString() + "]"));
        }
        return errorMsg;
    }

    /**
     * @param context
     * @param metaKey
     * @return metadata
     * @Description: 获取metadata
     */
    public static String getMetadataKey(Context context, String metaKey) {
        // Unlike readMetaDataFromApplication, non-string meta-data such as an integer 123 is
        // returned as "123"; null means the bundle, the key or the package lookup is missing.
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                Object realKey = bundle.get(metaKey);
                if (realKey != null) {
                    return String.valueOf(realKey);
                }
            } else {
                DenaAuthLog.e(TAG, "cannot get metaData yet");
            }

        } catch (PackageManager.NameNotFoundException e) {
            DenaAuthLog.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * 解析appinfo
     *
     * @param context
     * @return
     */
    public static Map<String, String> loadAppInfoFromRaw(Context context) {
        // Rebuilds the static cache on every call; saved "sandbox" and "env" preferences, when
        // non-null, overwrite the values from the raw JSON.
        appInfo = new HashMap<String, String>();
        String appInfoStr = getAppInfoFromRaw(context);
        appInfo = jsonString2HashMap(appInfoStr);
        String sandboxStr = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_SANDBOX);
        if (sandboxStr != null) {
            appInfo.put("sandbox", sandboxStr);
        }
        String env = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_ENV);
        if (env != null) {
            appInfo.put("env", env);
        }
        return appInfo;
    }

    public static String getAppInfoFromRaw(Context context) {
        String result = "";
        try {
            InputStream is = null;
            int length = -1;
            // The raw resource id for "appinfo" is resolved by name through SPResource rather than
            // through a generated R class.
            int rawId = SPResource.getInstance(context).getRaw("appinfo");
            is = context.getResources().openRawResource(rawId);
            // Takes available() as the full size of the resource and reads it in one call into a
            // buffer of that size.
            length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            // Decodes the bytes as UTF-8; if an IOException occurs, the method returns "", which
            // jsonString2HashMap turns into an empty map.
            result = EncodingUtils.getString(buffer, ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Flattens a JSON object into a map of string values; getString turns numbers and nested
     * objects into their text, so {"a":1} gives "a" mapped to "1". Input that is not a JSON
     * object, including "", leaves the map empty.
     */
    public static HashMap<String, String> jsonString2HashMap(String object) {
        HashMap<String, String> data = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(object);
            Iterator<String> it = jsonObject.keys();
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
     * Loads the configuration on first use; only the value "true", in any case, gives true, and a
     * missing or other value gives false.
     */
    public static boolean getSandbox(Context context) {

        if (appInfo == null) {
            loadAppInfoFromRaw(context);
        }
        String sandboxStr = appInfo.get("sandbox");
        if (TextUtils.isEmpty(sandboxStr) || !"true".equalsIgnoreCase(sandboxStr)) {
            sandboxStr = "false";
        } else {
            sandboxStr = "true";
        }

        return Boolean.parseBoolean(sandboxStr);

    }

    public static String getEnv(Context context) {
        if (appInfo == null) {
            loadAppInfoFromRaw(context);
        }
        String env = appInfo.get("env");
        // Only "stage" or "dev", in any case, are kept, in lowercase; any other value, or none,
        // becomes "live", e.g. "PROD" becomes "live".
        if (!TextUtils.isEmpty(env) && ("stage".equalsIgnoreCase(env) || "dev".equalsIgnoreCase(env))) {
            env = env.toLowerCase();
        } else {
            env = "live";
        }

        return env;

    }

    /**
     * Opened once with the first Context and shared by the SSO and access-token methods.
     */
    private static SharedPreferences sharedPreferences;

    private static SharedPreferences getLocalSharedPreferences(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("DeNA_STORE_TW", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * 保存sso到本地
     *
     * @param context
     * @param ssoToken
     */
    public static void saveSsoToken(Context context, String ssoToken) {
        // commit writes synchronously; per the SharedPreferences contract a null token removes the
        // "ssoToken" entry, which is how logout clears it.
        SharedPreferences.Editor editor = getLocalSharedPreferences(context).edit();
        editor.putString("ssoToken", ssoToken);
        editor.commit();
    }

    /**
     * 从本地读取之前保存的sso，如果存在的话
     *
     * @param context
     */
    public static String getSsoToken(Context context) {
        // Returns null when no token has been saved or after logout has cleared it.
        String ssoToken = getLocalSharedPreferences(context).getString("ssoToken", null);
        return ssoToken;
    }

    /**
     * 检测sso是否到期
     *
     * @param sso
     * @return true：sso到期 false： 没有到期
     */
    public static boolean isSsoExpired(String sso) {
        // The token must not be null. It is split on dots and the third segment is read as epoch
        // milliseconds; a token with fewer than three segments is treated as not expired. A
        // non-numeric third segment makes Long.parseLong throw NumberFormatException to the
        // caller. For "a.b.1000" the expiry is one second after the epoch, so the result is true.
        DenaAuthLog.d(TAG, "Check ssoToken expire date.");
        boolean isExpired = false;

        String[] ssoArr = sso.split("\\.");
        DenaAuthLog.d(TAG, "ssoArr.length: " + ssoArr.length);

        if (ssoArr.length > 2) {
            String expiresIn = ssoArr[2];
            Date currTime = new Date(System.currentTimeMillis());

            Date expireDate = new Date(Long.parseLong(expiresIn));

            DenaAuthLog.d(TAG, "currTime: " + date2String("yyyy-MM-dd HH:mm:ss", currTime));
            DenaAuthLog.d(TAG, "expireDate: " + date2String("yyyy-MM-dd HH:mm:ss", expireDate));

            // A token whose expiry equals the current millisecond counts as not yet expired; only
            // a strictly later current time expires it.
            if (compare(currTime, expireDate) > 0) {
                isExpired = true;
            }

        }
        return isExpired;
    }

    /**
     * @param fromat
     * @param time
     * @return 按指定格式格式化后的时间字符串，time为null时返回null
     */

    private static String date2String(String fromat, Date time) {
        String dateStr = null;
        if (time != null) {
            // A new formatter is created on each call, so no SimpleDateFormat instance, which is
            // not thread-safe, is shared between threads.
            SimpleDateFormat df = new SimpleDateFormat(fromat, Locale.getDefault());
            dateStr = df.format(time);
        }
        return dateStr;
    }

    /**
     * Passes the token to three places in order: the Application's public
     * setStoreAccessToken(String), looked up by reflection; the VolleyManager singleton; and the
     * "dena_accessToken" preference. A missing method or any failed call is logged and skipped, so
     * the other two steps still run.
     */
    public static void setAccessToken(Context context, String accessToken) {
        Application application = (Application) context.getApplicationContext();
        try {
            Method m = application.getClass().getMethod("setStoreAccessToken", new Class[]{String.class});
            m.invoke(application, accessToken);
        } catch (Exception e) {
            DenaAuthLog.w(TAG, "setAccessToken error.This is normal in the grafting mode.", e);
        }
        VolleyManager.getInstance(context).setAccessToken(accessToken);

        // 保存 accessToken 到本地
        SharedPreferences.Editor editor = getLocalSharedPreferences(context).edit();
        editor.putString("dena_accessToken", accessToken);
        editor.commit();

    }

    /**
     * 比较时间的大小,参数1晚于参数2时返回正数,早于返回负数，相等返回0
     */

    private static int compare(Date targetDate, Date compareDate) {
        return targetDate.compareTo(compareDate);
    }

    /**
     * 检测edittext是否为空
     *
     * @param et
     * @return true：为空，false：不为空
     */
    public static boolean isEditTextEmpty(EditText et) {
        // A null EditText counts as empty, and because the text is trimmed, whitespace-only input
        // counts as empty too.
        boolean isEmpty = false;

        if (null == et) {
            isEmpty = true;
        } else {
            String content = et.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    /**
     * 检测密码是否合法
     *
     * @param pwd
     * @return true：合法 false：不合法
     */
    public static boolean isPwdValid(String pwd) {
        boolean isValid = false;
        DenaAuthLog.d(TAG, "Start to check password validate!");
        // In migration mode any password of six or more characters is accepted, with no character
        // rules. Otherwise the three patterns run in order, each only if the one before passed:
        // "abc12中" fails the first, "abc 123" the second, "abcdef" the third, and "abc123" passes
        // all three.
        if (DenaAuth.isMigration) {
            if (TextUtils.isEmpty(pwd)) {
                isValid = false;
            } else {
                if (pwd.length() >= 6) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            }
        } else {
            // Check the string exists
            if (!TextUtils.isEmpty(pwd)) {
                // Check the string includes any Chinese
                DenaAuthLog.d(TAG, "Check chinese!");
                Pattern p = Pattern.compile(REGEX_PASSWORD0);
                Matcher m = p.matcher(pwd);
                if (m.matches()) {
                    DenaAuthLog.d(TAG, "Result: true. ");
                    // Check the string includes any illegal characters
                    DenaAuthLog.d(TAG, "Check illegal characters!");
                    Pattern p1 = Pattern.compile(REGEX_PASSWORD1);
                    Matcher m1 = p1.matcher(pwd);
                    if (m1.matches()) {
                        DenaAuthLog.d(TAG, "Result: true. ");
                        // Check the letters and digits
                        DenaAuthLog.d(TAG, "Check format!");
                        Pattern p2 = Pattern.compile(REGEX_PASSWORD2);
                        Matcher m2 = p2.matcher(pwd);
                        isValid = m2.matches();
                        String s = isValid ? "Result: true." : "Result: false. Wrong format!";
                        DenaAuthLog.d(TAG, s);
                    } else {
                        DenaAuthLog.d(TAG, "Result: false. Contains illegal characters!");
                    }
                } else {
                    DenaAuthLog.d(TAG, "Result: false. Contains chinese!");
                }
            } else {
                DenaAuthLog.d(TAG, "Pwd is null!");
            }
        }
        return isValid;
    }

    /**
     * 是否是合法的手机号码
     *
     * @param phoneNumbar
     * @return
     */
    public static boolean isPhoneNumber(String phoneNumbar) {
        // 11位
        return !TextUtils.isEmpty(phoneNumbar) && phoneNumbar.matches(REGEX_MOBILE);
    }

    /**
     * 是否是合法的手机号码
     *
     * @param phoneNumbar
     * @return
     */
    public static boolean isPhoneNumberInHK(String phoneNumbar) {
        // 8位
        return !TextUtils.isEmpty(phoneNumbar) && phoneNumbar.matches(REGEX_MOBILE_HK);
    }

    /**
     * 是否是合法的手机号码
     *
     * @param phoneNumbar
     * @return
     */
    public static boolean isPhoneNumberInMAC(String phoneNumbar) {
        // 8位
        return !TextUtils.isEmpty(phoneNumbar) && phoneNumbar.matches(REGEX_MOBILE_MAC);
    }

    /**
     * 是否是合法的手机号码
     *
     * @param phoneNumbar
     * @return
     */
    public static boolean isPhoneNumberInTW(String phoneNumbar) {
        // 10位
        return !TextUtils.isEmpty(phoneNumbar) && phoneNumbar.matches(REGEX_MOBILE_TW);
    }

    /**
     * 输入的手机号为8位（香港、澳门）或10位（台湾）数字
     *
     * @param phoneNumber
     * @return 符合则返回true 反之 false
     */
    public static boolean validatePhoneNumber(String phoneNumber) {
        // The alternation with matches() accepts exactly 8 or exactly 10 digits; unlike the
        // isPhoneNumber methods there is no empty check, and a null argument makes Pattern.matcher
        // throw NullPointerException.
        Pattern phoneP = Pattern.compile(REGEX_MOBILE_HK + "|" + REGEX_MOBILE_TW);
        return phoneP.matcher(phoneNumber).matches();
    }

    /**
     * 是否是合法的email格式
     *
     * @param email
     * @return
     */
    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && email.matches(REGEX_EMAIL);
    }

    /**
     * 是否是简单验证码 （6位数）
     *
     * @param verifyCode
     * @return
     */
    public static boolean isValidVerifyCode(String verifyCode) {
        // Accepts exactly six digits such as "012345"; null or "" give false.
        return !TextUtils.isEmpty(verifyCode) && verifyCode.matches(REGEX_VERIFY_CODE);
    }

    /**
     * 改变view的背景
     *
     * @param view
     * @param status
     *            0表示正常显示形式，1表示获得焦点时显示的形式，2表示输入错误时显示的形式
     */
    public static void changeBackgroundRes(Activity activity, View view, int status) {
        // A null view is ignored; status 0 and any value other than 1 or 2 select the normal
        // background.
        if (null != view) {
            if (null == R) {
                R = SPResource.getInstance(activity);
            }
            switch (status) {
                case 0:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
                    break;
                case 1:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_focus"));
                    break;
                case 2:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_error"));
                    break;
                default:
                    view.setBackgroundResource(R.getDrawableForId("dena_store_tw_common_et_bg_normal"));
                    break;
            }
        }
    }

    /**
     * Performs the same merge as loadAppInfoFromRaw but returns a new map on each call and leaves
     * the static appInfo cache untouched, so isCompatibleMode and getStoreType reread the resource
     * and preferences every time they run.
     */
    public static Map<String, String> getAppInfoFromApplication(Context context) {
        new HashMap<String, String>();
        String appInfoStr = getAppInfoFromRaw(context);
        Map<String, String> appInfo = jsonString2HashMap(appInfoStr);
        String sandboxStr = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_SANDBOX);
        if (sandboxStr != null) {
            appInfo.put("sandbox", sandboxStr);
        }
        String env = ChangeEnvSpUtils.getInstance(context).getCommonString(ChangeEnvSpUtils.CONFIG_ENV);
        if (env != null) {
            appInfo.put("env", env);
        }
        return appInfo;
    }

    /**
     * 退出登录后清除必要信息
     */
    public static void logout(Activity activity, OnLogoutListener onLogoutListener) {
        // Clears the session in a fixed order (Facebook, stored SSO, Google, DenaAuth token,
        // VolleyManager token, menubar), then notifies the listener with null.
        DenaAuthLog.i(TAG, "logout");

        // 清除facebook的登陆信息
        FacebookLoginUtility.getInstance().logout();

        // 清除 sso
        Utils.saveSsoToken(activity, null);

        // 通知google logout
        GoogleLoginManager.getInstance(activity).logout();

        // 设置DenaAuth.mAccessToken 为null
        DenaAuth.mAccessToken = null;

        // 设置VolleyManager的mAccessToken 为null
        VolleyManager.getInstance(activity).setAccessToken(null);

        // 隐藏Menubar
        MenubarController.hideMenubar(activity);

        if (null != onLogoutListener) {
            onLogoutListener.onLogout(null);
        }

    }

    /**
     * 获取能用的sso
     *
     * @param activity
     * @return
     */
    public static AsyncJob<String> getSSO(final Activity activity, boolean isMigration) {
        // A stored SSO token always wins; without one, migration mode falls back to the external
        // token files, and otherwise the job completes with null.
        final String sso = getSsoToken(activity);
        if (!TextUtils.isEmpty(sso)) {
            return AsyncJob.wrapper(sso);
        } else {
            return isMigration ? getMobageToken(activity) : AsyncJob.wrapper(null);
        }

    }

    public static AsyncJob<String> getMobageToken(final Activity activity) {
        // Asks for read permission asynchronously; if it is denied the job yields null without
        // touching storage. If it is granted, both token files are read, and the "old" read_mode
        // meta-data decides which one is preferred, the other being used only when the preferred
        // one is empty.
        return PermissionUtils.reqestReadPermission(activity).flatMap(new Func<Boolean, AsyncJob<String>>() {
            @Override
            public AsyncJob<String> call(Boolean granted) {
                AsyncJob<String> job;
                if (granted) {
                    String mobageToken = Utils.readToken(SSO_FILE_PATH);
                    String oldMobageToken = Utils.readToken(SSO_OLD_FILE_PATH);
                    String token;
                    if (Utils.isFristReadOld(activity)) {
                        token = TextUtils.isEmpty(oldMobageToken) ? mobageToken : oldMobageToken;
                    } else {
                        token = TextUtils.isEmpty(mobageToken) ? oldMobageToken : mobageToken;
                    }
                    job = AsyncJob.wrapper(token);
                } else {
                    job = AsyncJob.wrapper(null);
                }
                return job;
            }
        });
    }

    private static boolean isFristReadOld(Activity activity) {
        // The mode is "old" only when the meta-data equals "old" exactly, case included; a missing
        // value means the newer file is preferred.
        String mode = Utils.readMetaDataFromApplication(activity, MODE_RAAD_SSO_KEY);
        return !TextUtils.isEmpty(mode) && FIRST_READ_OLD_VALUE.equals(mode);
    }

    /**
     * Reads the file only when external storage is mounted and the file exists, joining its lines
     * with no separator. The content must split on ';' into exactly three parts, and the first is
     * returned: "tok;x;y" gives "tok", "tok;x" gives null, and "tok;x;" also gives null because
     * split drops the trailing empty part.
     */
    public static String readToken(String path) {
        String mobageToken = null;
        StringBuffer content = new StringBuffer();

        InputStreamReader osw = null;
        BufferedReader br = null;
        String ssoStr;

        try {
            String ssoPath = Environment.getExternalStorageDirectory() + path;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File file = new File(ssoPath);
                if (file.exists()) {

                    osw = new InputStreamReader(new FileInputStream(file));
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    String data;
                    while ((data = br.readLine()) != null) {
                        content.append(data);
                    }
                    osw.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while reading returns null; the finally block still closes both
            // readers before the return completes.
            return mobageToken;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ssoStr = content.toString();

        if (!TextUtils.isEmpty(ssoStr)) {
            // 文件内容以分号分隔，共3段，取第1段
            String[] temp = ssoStr.split(";");
            if (temp.length == 3) {
                mobageToken = temp[0];
            }
        }
        return mobageToken;
    }

    /**
     * Builds one dot-joined string in a StringBuilder shared by the chained steps; each flatMap
     * step appends only after the one before it has produced its value. Compatible mode gives
     * "IMSI.IMEI.MAC.ANDROIDID"; otherwise the builder starts empty, so the result begins with a
     * dot: ".SERIAL.MAC.ANDROIDID". The final step passes the string through encode.
     */
    public static AsyncJob<String> buildCredential(final Activity activity) {
        AsyncJob<String> job;
        final StringBuilder builder = new StringBuilder();
        DenaAuthLog.d(TAG, "=========== credential info START ============");
        if (isCompatibleMode(activity)) {
            job = PermissionUtils.getIMSI(activity).flatMap(new Func<String, AsyncJob<String>>() {
                @Override
                public AsyncJob<String> call(String imsi) {
                    DenaAuthLog.i(TAG, "imsi:" + imsi);
                    builder.append(imsi);
                    return PermissionUtils.getIMEI(activity);
                }
            }).flatMap(new Func<String, AsyncJob<String>>() {
                @Override
                public AsyncJob<String> call(String imei) {
                    DenaAuthLog.d(TAG, "imei:" + imei);
                    builder.append(".").append(imei);
                    return PermissionUtils.getMacAddress(activity);
                }
            }).flatMap(new Func<String, AsyncJob<String>>() {
                @SuppressWarnings("deprecation")
                @Override
                public AsyncJob<String> call(String mac) {
                    DenaAuthLog.d(TAG, "mac:" + mac);
                    builder.append(".").append(mac);
                    return PermissionUtils.getAndroidId(activity);
                }
            });

        } else {
            job = PermissionUtils.getMacAddress(activity).flatMap(new Func<String, AsyncJob<String>>() {
                @SuppressWarnings("deprecation")
                @Override
                public AsyncJob<String> call(String mac) {
                    DenaAuthLog.d(TAG, "mac:" + mac);
                    String serialNumber = Build.SERIAL;
                    DenaAuthLog.d(TAG, "serialNumber:" + serialNumber);
                    builder.append(".").append(serialNumber).append(".").append(mac);
                    return PermissionUtils.getAndroidId(activity);
                }
            });
        }

        // Runs for both branches, appending the Android ID last and wrapping the encoded
        // credential in a completed job.
        return job.flatMap(new Func<String, AsyncJob<String>>() {
            @Override
            public AsyncJob<String> call(String androidId) {
                DenaAuthLog.d(TAG, "androidId:" + androidId);
                builder.append(".").append(androidId);
                String credential = builder.toString();
                DenaAuthLog.d(TAG, "final credential:" + credential);
                DenaAuthLog.d(TAG, "=========== credential info END ============");
                return AsyncJob.wrapper(encode(credential));
            }
        });

    }

    private static final String MODE_COMPATIBLE_KEY = "mode";
    private static final String MODE_COMPATIBLE = "compatible";
    private static final String MODE_RAAD_SSO_KEY = "read_mode";
    private static final String FIRST_READ_OLD_VALUE = "old";
    /**
     * Null means not yet computed; after the first call the result is fixed for the life of the
     * process, even if the configuration changes later.
     */
    private static Boolean isCompatibleMode = null;

    /**
     * True only when the app info holds a "mode" entry equal to "compatible", in any case; a
     * missing key or any other value gives false.
     */
    public static boolean isCompatibleMode(Context context) {
        if (isCompatibleMode != null) {
            return isCompatibleMode;
        }
        Map<String, String> appInfoMap = getAppInfoFromApplication(context);
        if (appInfoMap != null && appInfoMap.containsKey(MODE_COMPATIBLE_KEY)) {
            if (MODE_COMPATIBLE.equalsIgnoreCase(appInfoMap.get(MODE_COMPATIBLE_KEY))) {
                isCompatibleMode = true;
            } else {
                isCompatibleMode = false;
            }
        } else {
            isCompatibleMode = false;
        }
        DenaAuthLog.i(TAG, "isCompatibleMode:" + isCompatibleMode);
        return isCompatibleMode;
    }

    /**
     * Reads the configuration again on every call and returns null when there is no "storeType"
     * entry.
     */
    public static String getStoreType(Context context) {
        Map<String, String> appInfoMap = getAppInfoFromApplication(context);
        String storeType = null;
        if (appInfoMap != null && appInfoMap.containsKey("storeType")) {
            storeType = appInfoMap.get("storeType");
        }
        return storeType;
    }

    /**
     * Singleton over a private preferences file named after the package, such as
     * "<package>_lcm_sdk_tools.conf"; its CONFIG_SANDBOX and CONFIG_ENV values override the raw
     * app info when they are set.
     */
    static class ChangeEnvSpUtils {

        private static ChangeEnvSpUtils instance;

        private ChangeEnvSpUtils() {
            super();
        }

        private Context context;
        private String PREFS_NAME = "lcm_sdk_tools.conf";

        public static final String CONFIG_SANDBOX = "CONFIG_SANDBOX";
        public static final String CONFIG_ENV = "CONFIG_ENV";

        private ChangeEnvSpUtils(Context context) {
            this.context = context;
            // Prefixing with the package name makes each app that uses this code read its own
            // override file.
            PREFS_NAME = context.getPackageName() + "_" + PREFS_NAME;
        }

        /**
         * Only the Context from the first call is kept; later Contexts passed in are ignored.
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
         * 根据属性名获取配置属性的值
         *
         * @param stringName
         * @return
         */
        public String getCommonString(String stringName) {
            // Returns null when the key is unset, which the app-info loaders treat as no override.
            String commonString = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(stringName, null);
            return commonString;
        }

        /**
         * 根据属性名获取配置属性的值， 没有则返回默认值
         *
         * @param stringName
         *            属性名
         * @param defaultString
         *            为空时默认值
         * @return 配置值 or null
         */
        public String getCommonString(String stringName, String defaultString) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return settings.getString(stringName, defaultString);
        }

        /**
         * 设置配置属性的值
         *
         * @param stringName
         *            属性名
         * @param value
         *            配置值
         */
        public void setCommonString(String stringName, String value) {
            // commit writes synchronously; a new value reaches getSandbox and getEnv only after
            // loadAppInfoFromRaw runs again, while isCompatibleMode never sees it once it has
            // cached its result.
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(stringName, value);
            editor.commit();
        }
    }
}
