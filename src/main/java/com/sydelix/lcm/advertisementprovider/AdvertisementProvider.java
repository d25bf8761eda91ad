/*
 * Wraps advertising and attribution SDK adapters that are loaded by reflection. getInstance maps a
 * type key to a class name, builds the adapter through its (Activity, boolean) constructor with
 * the sandbox flag, and caches one wrapper per type in a static map. Every later call finds the
 * wrapper in that map by its own type and invokes a method of the same name on the adapter
 * reflectively, so an adapter only needs matching public signatures. Failures are caught and
 * logged, never thrown to the caller. After onDestroy removes the type, calls on that wrapper only
 * log until getInstance builds a new one.
 */
package com.sydelix.lcm.advertisementprovider;

import android.app.Activity;

import com.sydelix.lcm.advertisementprovider.util.AdProviderCommon;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdvertisementProvider {
    private static final String TAG = AdvertisementProvider.class.getSimpleName();

    private String advertisementType;
    /**
     * The adapter class and instance are created reflectively; the methods read them through
     * insMap, not from this object.
     */
    private Class<?> clazz;
    private Object instance;

    public class AdType {
        public static final String TAPJOY = "tapjoy";
        public static final String FACEBOOK = "facebook";
        public static final String APPSFLYER = "appsflyer";
        public static final String ADJUST = "adjust";
        public static final String MAT = "metaps";
        public static final String ADBRIX = "adbrix";
        public static final String FOX = "fox";
        public static final String TALKINGDATA = "TalkingData";
        public static final String TOUTIAO = "toutiao";
    }


    /**
     * Built lazily on first lookup; it holds the table from type to class name.
     */
    private static Map<String, String> advertisementProviderClassMap = null;
    private static Map<String, String> getAdvertisementProviderClassMap() {
        if (advertisementProviderClassMap == null) {
            advertisementProviderClassMap = new AdvertisementProviderClassMap();
        }
        return advertisementProviderClassMap;
    }

    /**
     * One cached wrapper per type key, shared across activities; only onDestroy removes an entry.
     */
    private static Map<String, AdvertisementProvider> insMap = new HashMap<String, AdvertisementProvider>();

    public static AdvertisementProvider getInstance(Activity activity, String type) {
        AdvertisementProvider ins = null;

        // init runs on every call, so the logging flags follow the current preference or manifest
        // each time.
        APLog.init(activity);
        // A cached wrapper is reused only when the type is non-null and already present; otherwise
        // a new adapter is built.
        if (type == null || insMap == null || insMap.get(type) == null) {
            try {
                boolean isSandbox = AdProviderCommon.isSandbox(activity);
                // An unknown type gives a null class name, so Class.forName throws, the exception
                // is printed, and the method returns the cached value, which is normally null.
                String className = getAdvertisementProviderClassMap().get(type);
                APLog.d(TAG, "className=" + className);

                Class<?> clazz = Class.forName(className);
                // The adapter must declare a public constructor taking an Activity and a primitive
                // boolean, and the boolean receives the sandbox flag.
                Constructor<?> con = clazz.getConstructor(new Class[] { Activity.class, boolean.class });
                ins = new AdvertisementProvider();
                ins.advertisementType = type;
                ins.clazz = clazz;
                ins.instance = con.newInstance(activity, isSandbox);

                // The wrapper is stored only after construction succeeds, so a failed construction
                // leaves no entry.
                insMap.put(type, ins);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reading back from the map gives null when construction failed, instead of the
            // half-filled wrapper held in ins.
            ins = insMap.get(type);
        } else {
            ins = insMap.get(type);
        }
        return ins;
    }


    public void init(Activity activity, JSONObject json) {
        APLog.i(TAG, "init(). json=" + json);

        try {
            // The method is looked up on every call with exact parameter types, so the adapter's
            // init must be public and take (Activity, JSONObject).
            Method method = insMap.get(advertisementType).clazz.getMethod(
                    AdvertisementProviderClassMap.INIT_METHOD_NAME,
                    new Class[] { Activity.class, JSONObject.class });
            method.invoke(insMap.get(advertisementType).instance,
                    new Object[] { activity, json });
        } catch (Exception e) {
            APLog.e(TAG, "No method init found", e);
        }
    }

    /**
     * 关闭方式（应在onDestroy生命周期中正常调用）
     * @param activity
     */
    public void onDestroy(Activity activity) {
        APLog.i(TAG, "onDestroy()");
        // Removes the shared cache entry for this type, so any other holder of this wrapper loses
        // access too.
        insMap.remove(advertisementType);
    }

    /**
     * 空实现，不做任何处理
     * @param activity
     * @param lcmUserID
     */
    public void onLogin(Activity activity, String lcmUserID) {
        return;
    }

    /**
     * 上报登录事件
     * @param lcmUserID
     */
    public void onLogin(String lcmUserID) {
        APLog.i(TAG, "onlogin: userid=" + lcmUserID);
        try {
            // Looks for onLogin taking a single String; an adapter without it only logs an error,
            // and nothing is reported.
            Method method = insMap.get(advertisementType).clazz.getMethod(
                    AdvertisementProviderClassMap.TALKINGDATA_ONLOGIN,
                    new Class[] { String.class });
            method.invoke(insMap.get(advertisementType).instance,
                    new Object[] { lcmUserID });
        } catch (Exception e) {
            APLog.e(TAG, "No method onlogin found", e);
        }
    }

    /**
     * Session生命周期方法，应在该生命周期中调用
     * @param activity
     */
    public void onPause(Activity activity) {
        APLog.i(TAG, "onPause");
        try {
            Method method = insMap.get(advertisementType).clazz.getMethod(
                    "onPause",
                    new Class[] { Activity.class });
            // Failures here are logged as text without the stack trace, unlike the other calls.
            method.invoke(insMap.get(advertisementType).instance, new Object[] { activity });
        } catch (Exception e) {
            APLog.e(TAG, "No method onPause found.\n"+e.toString());
        }
    }

    /**
     * 上报注册事件
     * @param lcmUserID
     */
    public void onRegister(String lcmUserID) {
        APLog.i(TAG, "onRegister: userid=" + lcmUserID);
        try {
            Method method = insMap.get(advertisementType).clazz.getMethod(
                    AdvertisementProviderClassMap.TALKINGDATA_ONREGISTER,
                    new Class[] { String.class });
            method.invoke(insMap.get(advertisementType).instance,
                    new Object[] { lcmUserID });
        } catch (Exception e) {
            APLog.e(TAG, "No method onRegister found", e);
        }
    }

    /**
     * Session生命周期方法，应在该生命周期中调用
     * @param activity
     */
    public void onResume(Activity activity) {
        APLog.i(TAG, "onResume");
        try {
            Method method = insMap.get(advertisementType).clazz.getMethod(
                    "onResume",
                    new Class[] { Activity.class });
            method.invoke(insMap.get(advertisementType).instance,
                    new Object[] { activity });
        } catch (Exception e) {
            APLog.e(TAG, "No method onResume found.\n"+e.toString());
        }
    }

    /**
     * 上报自定义事件, 当前入参可以为 trackRegister、trackLevel、trackPurchase(详见 {@link AdvertisementProviderClassMap.TrackEvent})
     */
    public void trackEvent(Activity activity, String event, JSONObject inputJson) {
        APLog.i(TAG, "trackEvent() event=" + event +
                " json=" + inputJson);

        try {
            // The event name passes through unchanged, and the adapter decides what each
            // TrackEvent name means.
            Method method = insMap.get(advertisementType).clazz.getMethod(
                    AdvertisementProviderClassMap.TRACK_EVENT_METHOD_NAME,
                    new Class[] { Activity.class, String.class, JSONObject.class });
            method.invoke(insMap.get(advertisementType).instance,
                    new Object[] { activity, event, inputJson });
        } catch (Exception e) {
            APLog.e(TAG, "No method trackingPurchase found", e);
        }
    }
}
