/*
 * Bridges callers to provider classes that are loaded by name at run time, one per social type
 * string. getInstance maps the type to a class name through SocialProviderClassMap, builds the
 * provider with its public Activity constructor and caches the wrapper in a static map keyed by
 * type, so later calls for the same type get the same object. Each instance method looks up the
 * same-named method on the provider class by reflection and invokes it on the cached provider.
 * getSocialAccount also wraps the caller's callback in a dynamic proxy of the provider's own
 * callback interface. onDestroy drops the cache entry.
 */
package com.sydelix.lcm.socialprovider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocialProvider {

    private static final String  TAG              = SocialProvider.class.getSimpleName();

    /**
     * Cache of wrappers keyed by social type, shared by all instances. Every forwarding method
     * looks up its provider here rather than through the instance's own fields.
     */
    private static Map<String, SocialProvider> insMap = new HashMap<String, SocialProvider>();

    private static Map<String, String> socialProviderClassMap;

    private Class<?> clazz;
    private Object   instance;
    private String   socialType;

    /**
     * Key suffixes appended to socialType to find the callback interface name and its success and
     * error method names. They must match the keys built in SocialProviderClassMap; for example
     * "line" + CALLBACK gives "lineCallback".
     */
    private final String       CALLBACK         = "Callback";
    private final String       CALLBACK_SUCCESS = "CallbackSuccess";
    private final String       CALLBACK_ERROR   = "CallbackError";

    public static SocialProvider getInstance(Activity context, String socialType) {

        // Re-reads the debug log setting on every call, before any logging below.
        SPLog.init(context);

        // Always create a new instance if using other social type.
        if (socialType == null || null == insMap || insMap.get(socialType) == null) {
            // A type with no mapping fails here: get returns null, Class.forName throws, and the
            // exception is only printed. Nothing is cached, so the lookup below returns null to
            // the caller. A null socialType takes the same path, since HashMap accepts a null key.
            try {
                // get the socialProviderClass name from type
                String socialProviderClassName = getSocialProviderClassMap().get(socialType);

                SPLog.d(TAG, "className=" + socialProviderClassName);
                // instantiate the provider through its Activity constructor
                Class<?> clazz = Class.forName(socialProviderClassName);
                SocialProvider instance = new SocialProvider();

                // The provider class must expose a public constructor taking exactly one Activity;
                // getConstructor matches no other signature.
                Constructor<?> constructor = clazz.getConstructor(Activity.class);

                instance.socialType = socialType;
                instance.clazz = clazz;
                instance.instance = constructor.newInstance(context); // here is instance of SocialProider.

                insMap.put(socialType, instance);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return insMap.get(socialType);

        } else {
            return insMap.get(socialType);
        }
    }
    
    /**
     * Built on first use and kept for the life of the process.
     */
    private static Map<String, String> getSocialProviderClassMap(){
        if(socialProviderClassMap == null){
            socialProviderClassMap = new SocialProviderClassMap();
        }
        return socialProviderClassMap;
    }

    /**
     * <p>
     * The callback of getting the social account info.
     * </p>
     * <p>
     * With onGetSocialAccount:
     * <ul>
     * <li><b>onSuccess</b> can get the user info, such as fbid, access_token, expire_in, name and so on.
     * <li><b>onError</b> can get the code and error msg of this error.
     * </ul>
     */
    public static interface OnGetSocialAccount {
        public void onSuccess(JSONObject info);
        public void onError(int code, String msg);
    }

    /**
     * get the social account info from the provider
     * 
     * @param activity
     *            : The activity runs this method
     * @param level
     *            : The level that requested of the provider. 
     * @param onGetSocialAccount
     *            The callback after execute this method.
     */
    public void getSocialAccount(final Activity activity, final String level, final OnGetSocialAccount onGetSocialAccount) {
        try {
            // get the callback interface name and its method names from SocialProviderMap
            String callbackClassName = getSocialProviderClassMap().get(socialType+CALLBACK);
            final String callbackSuccessMethodName = getSocialProviderClassMap().get(socialType+CALLBACK_SUCCESS);
            final String callbackErrorMethodName = getSocialProviderClassMap().get(socialType+CALLBACK_ERROR);

            ClassLoader cl = activity.getClassLoader();
            // Loaded through the activity's class loader so the proxy implements the same
            // interface type that the provider's getSocialAccount declares. getMethod below
            // matches parameter types exactly.
            final Class<?> callbackClass = cl.loadClass(callbackClassName);
            InvocationHandler lih = new InvocationHandler() {
                @Override
                public Object invoke(Object connector, Method method, Object[] args) throws Throwable {
                    // Dispatch is by method name only. The success method's first argument is cast
                    // to JSONObject, and the error method's arguments are unboxed as an int code
                    // and then a String message.
                    if (method.getName().equals(callbackSuccessMethodName)) {
                        SPLog.d(TAG, callbackSuccessMethodName);
                        JSONObject info = (JSONObject) args[0];
                        onGetSocialAccount.onSuccess(info);
                    } else if (method.getName().equals(callbackErrorMethodName)) {
                        SPLog.d(TAG, callbackErrorMethodName);
                        int code = (Integer) args[0];
                        String msg = (String) args[1];
                        onGetSocialAccount.onError(code, msg);
                    } else if (method.getDeclaringClass() == Object.class) {
                        // equals compares proxy identity. hashCode, toString and other Object
                        // methods run on this handler itself, and any other method returns null.
                        return "equals".equals(method.getName()) ? connector == args[0] : method.invoke(this, args);
                    }
                    return null;
                }
            };

            Object callback = Proxy.newProxyInstance(cl, new Class<?>[] { callbackClass }, lih);

            // Resolves against the cached wrapper for this type. If onDestroy has removed the
            // entry, get returns null and the call ends in the catch below with only an error log.
            Method getSocialAccount = insMap.get(socialType).clazz.getMethod("getSocialAccount", Activity.class,
                    String.class, callbackClass);
            getSocialAccount.invoke(insMap.get(socialType).instance, activity, level, callback);
        } catch (Exception e) {
            SPLog.e(TAG, "No method getSocialAccount found.", e);
        }
    }

    public String getSocialType() {
        return socialType;
    }

    /**
     * Forwarded by reflection like onPause, onResume and onSaveInstanceState. A provider lacking
     * the method, or a removed cache entry, only produces an error log.
     */
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        SPLog.d(TAG, "onActivityResult");
        try {
            Method onActivityResult = insMap.get(socialType).clazz.getMethod("onActivityResult", Activity.class,
                    int.class, int.class, Intent.class);
            onActivityResult.invoke(insMap.get(socialType).instance, context, requestCode, resultCode, data);

        } catch (Exception e) {
            SPLog.e(TAG, "No method onActivityResult found.\n" + e.toString());
        }
    }

    /**
     * Only forgets the cached wrapper and forwards nothing to the provider. The next getInstance
     * for this type builds a new provider.
     */
    public void onDestroy(Activity context) {
        SPLog.i(TAG, "onDestroy()");
        insMap.remove(socialType);
    }

    public void onPause(Activity context) {
        SPLog.d(TAG, "onPause");
        try {
            Method onPause = insMap.get(socialType).clazz.getMethod("onPause", Activity.class);
            onPause.invoke(insMap.get(socialType).instance, context);
        } catch (Exception e) {
            SPLog.e(TAG, "No method onPause found.\n" + e.toString());
        }
    }

    public void onResume(Activity context) {
        SPLog.d(TAG, "onResume");
        try {
            Method onResume = insMap.get(socialType).clazz.getMethod("onResume", Activity.class);
            onResume.invoke(insMap.get(socialType).instance, context);
        } catch (Exception e) {
            SPLog.e(TAG, "No method onResume found.\n" + e.toString());
        }
    }

    public void onSaveInstanceState(Activity context, Bundle outState) {
        SPLog.d(TAG, "onSaveInstanceState");
        try {
            Method onSaveInstanceState = insMap.get(socialType).clazz.getMethod("onSaveInstanceState", Activity.class,
                    Bundle.class);
            onSaveInstanceState.invoke(insMap.get(socialType).instance, context, outState);
        } catch (Exception e) {
            SPLog.e(TAG, "No method onSaveInstanceState found.\n" + e.toString());
        }
    }
}
