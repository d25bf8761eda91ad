/*
 * Collects device, build and app facts: model, OS, phone identifiers, the signing-certificate
 * fingerprint, version info, manifest meta-data, and entries of a raw JSON resource named
 * "appinfo". Each app-info getter reads and parses that resource again through getAppInfoFromRaw
 * and jsonString2HashMap, so a read failure yields an empty map and missing keys yield null.
 * getAccessToken and getLid reach the application object through reflection. VersionComparison
 * compares dotted numeric version strings part by part.
 */
package com.sydelix.lcm.tracking.lib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtils {
    private static final String ENCODING = "utf-8";
    static final int ERROR = -1;

    public static String getModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getDeviceID(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the method returns "" instead of querying TelephonyManager.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return tm.getDeviceId();
    }

    public static String getDeviceUUID(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        // Prefixing "" turns a null identifier into the text "null", so hashCode below is safe to
        // call.
        String deviceId = "" + tm.getDeviceId();
        String simSerial = "" + tm.getSimSerialNumber();
        // The int hash widens to long with sign extension before becoming the UUID's high 64 bits.
        long androidIdHash = ("" + Settings.Secure.getString(context.getContentResolver(), "android_id")).hashCode();
        long deviceIdHash = deviceId.hashCode();
        // The low 64 bits are the device-ID hash shifted left by 32, ORed with the SIM-serial
        // hash.
        return new UUID(androidIdHash, deviceIdHash << 32 | simSerial.hashCode()).toString();
    }

    private static Map<String, String> loadAppInfo(Context context) {
        String appInfoFromRaw = getAppInfoFromRaw(context);
        return jsonString2HashMap(appInfoFromRaw);
    }

    private static HashMap<String, String> jsonString2HashMap(String jsonStr) {
        HashMap<String, String> data = new HashMap<>();
        try {
            JSONObject objJson = new JSONObject(jsonStr);
            Iterator<String> it = objJson.keys();
            while (it.hasNext()) {
                String key = String.valueOf(it.next());
                // A non-string JSON value is stored in its string form. On a JSONException the map
                // keeps the entries read so far.
                data.put(key, objJson.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static String getAppInfoFromRaw(Context context) {
        try {
            InputStream in = context.getResources().openRawResource(SPResource.getInstance(context).getRaw("appinfo"));
            // The buffer is sized from available() and filled with a single read.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            return EncodingUtils.getString(buffer, ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
            // Returning "" makes new JSONObject throw in jsonString2HashMap, which catches it, so
            // every app-info getter then returns null.
            return "";
        }
    }

    /**
     * Combines env (default "live") with a suffix: sandbox "true" in any case gives "-sand",
     * anything else "-prod". For example, no env and sandbox "TRUE" give "live-sand", while env
     * "stg" and no sandbox give "stg-prod".
     */
    public static String getEnv(Context context) {
        String env;
        String env2 = getEnvString(context);
        if (TextUtils.isEmpty(env2)) {
            env = "live";
        } else {
            env = env2;
        }
        if ("true".equalsIgnoreCase(getSandboxString(context))) {
            return env + "-sand";
        }
        return env + "-prod";
    }

    public static String getEnvString(Context context) {
        return loadAppInfo(context).get("env");
    }

    public static String getSandboxString(Context context) {
        return loadAppInfo(context).get("sandbox");
    }

    public static String getProductId(Context context) {
        return loadAppInfo(context).get("productId");
    }

    public static String getStoreType(Context context) {
        return loadAppInfo(context).get("storeType");
    }

    public static String getAffcode(Context context) {
        return loadAppInfo(context).get("affcode");
    }

    /**
     * A non-empty "md5" entry in app info takes priority over the fingerprint computed from the
     * signing certificate. The fingerprint is computed first in every case.
     */
    public static String getSignature(Context context) {
        String mdsFromBuild = getSignatureMD5(context);
        if (TextUtils.isEmpty(loadAppInfo(context).get("md5"))) {
            return mdsFromBuild;
        }
        return loadAppInfo(context).get("md5");
    }

    private static String getSignatureMD5(Context context) {
        String md5 = null;
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES; only the first signature is used.
            byte[] sing = context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures[0].toByteArray();
            md5 = getMD5FromSignature(sing);
            return md5;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return md5;
        }
    }

    private static String getMD5FromSignature(byte[] sing) {
        StringBuilder strBuilder = new StringBuilder();
        try {
            // The digest is read as a positive BigInteger and padded to 32 hex digits, so leading
            // zero bytes keep their digits.
            char[] chars = String.format("%032x", new Object[]{new BigInteger(1, MessageDigest.getInstance("MD5").digest(sing))}).toUpperCase(Locale.US).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                strBuilder.append(chars[i]);
                // A colon follows every odd index, i.e. each second digit; trimming the trailing
                // colon turns 32 digits into "AB:12:…", 47 characters long.
                if (i % 2 != 0) {
                    strBuilder.append(":");
                }
            }
            return strBuilder.substring(0, strBuilder.length() - 1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getBrand() {
        return Build.BRAND != null ? Build.BRAND : "";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getRom() {
        return Build.DISPLAY;
    }

    public static String getLCMSDKVersion() {
        try {
            // Reads the public static field SDK_VERSION by reflection; a missing class or field
            // lands in the catch and yields "".
            String sdkVersion = String.valueOf(Class.forName("com.sydelix.lcm.common.Version").getField("SDK_VERSION").get((Object) null));
            if (sdkVersion == null) {
                return "";
            }
            return sdkVersion;
        } catch (Exception e) {
            Logz.e("SystemUtils", e.getMessage());
            return "";
        }
    }

    public static String getVersionSdk() {
        return Build.VERSION.SDK;
    }

    public static String getCpu(Context context) {
        return Build.CPU_ABI;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Any meta-data value is turned into text, e.g. an integer 5 becomes "5". The result is null
     * when the key, the meta-data bundle or the package is missing.
     */
    public static String getMetadataKey(Context context, String name) {
        String value = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                Logz.e("SystemUtils", "cannot get metaData yet");
            } else {
                Object resp = metaData.get(name);
                if (resp == null) {
                    return null;
                }
                value = String.valueOf(resp);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logz.e("SystemUtils", e.toString());
        }
        return value;
    }

    /**
     * Reads the second dot-separated part of the access token as Base64-encoded JSON and returns
     * its "lid" as decimal text only when positive. For example, a middle part decoding to
     * {"lid":42} gives "42". A token without a dot, a decode failure, invalid JSON, or a missing
     * or non-positive lid gives "".
     */
    public static String getLid(Context context) {
        long payloadLid;
        String result = "";
        String accessToken = getAccessToken(context);
        if (!(accessToken == null || "".equals(accessToken))) {
            String[] array = accessToken.split("\\.");
            if (array.length <= 1) {
                return "";
            }
            String payload = "";
            try {
                payload = new String(Base64.decode(array[1].getBytes()));
            } catch (Base64DecoderException e) {
                e.printStackTrace();
            }
            if (payload.length() > 0) {
                try {
                    payloadLid = new JSONObject(payload).optLong("lid");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    payloadLid = 0;
                }
                if (payloadLid > 0) {
                    result = "" + payloadLid;
                }
            }
        }
        return result;
    }

    public static String getAccessToken(Context context) {
        try {
            // The no-argument getAccessToken must be declared on that class itself and is invoked
            // on the given context. Any reflection failure, including a context of another type,
            // ends in the catch and returns "".
            String accessToken = (String) Class.forName("com.sydelix.lcm.LCMApplication").getDeclaredMethod("getAccessToken").invoke(context);
            if (accessToken == null) {
                return "";
            }
            return accessToken;
        } catch (Exception e) {
            Logz.e("SystemUtils", e.getMessage());
            return "";
        }
    }

    /**
     * Returns -1, 0 or 1. "1.2" vs "1.10" compares 1=1, then 2<10, giving -1. For "1.2" vs
     * "1.2.0", index1 ends at 4, past the end of "1.2", while index2 at 4 is still inside "1.2.0",
     * so the extra ".0" makes the second string greater and the result is -1. Null or empty input
     * throws IllegalArgumentException.
     */
    public static int VersionComparison(String str1, String str2) {
        if (str1 == null || str1.length() == 0 || str2 == null || str2.length() == 0) {
            throw new IllegalArgumentException("Invalid parameter!");
        }
        int index1 = 0;
        int index2 = 0;
        while (index1 < str1.length() && index2 < str2.length()) {
            int[] ver1 = getValue(str1, index1);
            int[] ver2 = getValue(str2, index2);
            if (ver1[0] < ver2[0]) {
                return -1;
            }
            if (ver1[0] > ver2[0]) {
                return 1;
            }
            index1 = ver1[1] + 1;
            index2 = ver2[1] + 1;
        }
        // Both indexes may overshoot to length + 1 after the last part, so reaching or passing the
        // end of both strings means all parts were equal.
        if (index1 >= str1.length() && index2 >= str2.length()) {
            return 0;
        }
        // Whichever string still has characters left has more parts and counts as the greater
        // version.
        return index1 < str1.length() ? 1 : -1;
    }

    /**
     * Returns the part's numeric value and the index of the dot ending it, or the length of val.
     * An empty or non-numeric part, as in "1..2" or "1.a", makes parseInt throw
     * NumberFormatException.
     */
    private static int[] getValue(String val, int index) {
        StringBuilder str = new StringBuilder();
        int i = index;
        while (i < val.length() && val.charAt(i) != '.') {
            str.append(val.charAt(i));
            i++;
        }
        return new int[]{Integer.parseInt(str.toString()), i};
    }
}
