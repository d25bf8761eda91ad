/*
 * Drives a push-messaging backend that is picked by a type key, with no compile-time dependency on
 * it. The key is looked up in PushMessageProviderClassMap to get a class name, and that class is
 * loaded and built by reflection with the Activity. One wrapper per key is cached in a static map.
 * getInstance must run first, and every lifecycle method finds the backend by key in that map on
 * each call. initPushNotification builds a dynamic proxy of the backend's own listener interface
 * and forwards its calls to a PushMessageListener. Reflection failures are caught: getInstance
 * then returns null, and the other methods log the error.
 */
package com.sydelix.lcm.pushmessageprovider;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class PushMessageProvider {
    private static final String TAG = PushMessageProvider.class.getSimpleName();
    /**
     * Wrapper cache keyed by push message type; getInstance adds entries and onDestroy removes
     * them.
     */
    private static Map<String, PushMessageProvider> insMap = new HashMap<String, PushMessageProvider>();
    /**
     * The backend class and the object built from it by reflection; methods are looked up on clazz
     * and invoked on instance.
     */
    private Class<?> clazz;
    private Object instance;
    private String pushMessageType;
    /**
     * Built on first use and shared by all wrappers.
     */
    private static Map<String, String> pushMessageProviderClassMap;
    
    public static class ErrorCode {
        public static final int GET_DEVICE_TOKEN_ERROR = 601; // "cannot get device token"
    }
    
    /**
     * A listener that does not depend on any backend; the proxy made in initPushNotification
     * forwards each mapped backend callback to the matching method here.
     */
    public interface PushMessageListener {
        public void onMessageReceived(String contentAvailable, String title, String body); // giving message from objects which initialize by initPushNotification()
        public void onDeletedMessages(); //giving deleted message data from objects which initialize by initPushNotification()
        public void onMessageSent(String response); // giving message result
        public void onSendError(String messageId, String error); // giving error message
        public void onDeviceTokenRefresh(String newToken); //giving information while token is refrehsing 
    }
    
    public static PushMessageProvider getInstance(Activity activity, String pushMessageType) {
        // Log levels are set again on every call, before the lookup, so the debug output below
        // follows the current settings.
        PMPLog.init(activity);
        // A cached wrapper is reused when there is one; a null type or a missing entry goes down
        // the creation path. For example, a second call with "google" returns the first wrapper
        // and builds no new backend.
        if (pushMessageType == null || insMap == null || insMap.get(pushMessageType) == null) {
            try {
                String className = getPushMessageProviderClassMap().get(pushMessageType);
                PMPLog.d(TAG, "className=" + className);
                final Class<?> clazz = Class.forName(className);

                // The backend needs a public constructor that takes exactly an Activity, since
                // getConstructor finds only public constructors.
                Constructor<?> constructor = clazz.getConstructor(new Class[] { Activity.class });
                PushMessageProvider ins = new PushMessageProvider();
                ins.pushMessageType = pushMessageType;
                ins.clazz = clazz;
                ins.instance = constructor.newInstance(activity);
                
                // A wrapper is cached only after construction succeeds, so a key that failed is
                // tried again on the next call.
                insMap.put(pushMessageType, ins);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null when the lookup, class loading or construction failed.
            return insMap.get(pushMessageType);
        }
        return insMap.get(pushMessageType);
    }
    
    private static Map<String, String> getPushMessageProviderClassMap() {
        if (pushMessageProviderClassMap == null) {
            pushMessageProviderClassMap = new PushMessageProviderClassMap();
        }
        return pushMessageProviderClassMap;
    }
    
    public String getPushMessageType() {
        return pushMessageType;
    }

    public void initPushNotification(final Activity activity, final PushMessageListener callback) {
        PMPLog.d(TAG, "initPushNotification()");
        try {
            // Each key is the type plus a suffix. For example, "google" + PUSH_MESSAGE_LISTENER
            // gives "googleCallback_PushMessageListener", which names the backend's listener
            // interface; the other five keys give the method names to match.
            final String callbackClassName = getPushMessageProviderClassMap().get(pushMessageType + PushMessageProviderClassMap.PUSH_MESSAGE_LISTENER);
            final String callbackReceiveMessageMethodName = getPushMessageProviderClassMap().get(pushMessageType + PushMessageProviderClassMap.PUSH_MESSAGE_LISTENER_MessageReceived);
            final String callbackDeletedMessagesMethodName = getPushMessageProviderClassMap().get(pushMessageType + PushMessageProviderClassMap.PUSH_MESSAGE_LISTENER_DeletedMessages);
            final String callbackMessageSentMethodName = getPushMessageProviderClassMap().get(pushMessageType + PushMessageProviderClassMap.PUSH_MESSAGE_LISTENER_MessageSent);
            final String callbackSendErrorMethodName = getPushMessageProviderClassMap().get(pushMessageType + PushMessageProviderClassMap.PUSH_MESSAGE_LISTENER_SendError);
            final String callbackDeviceTokenRefresh = getPushMessageProviderClassMap().get(pushMessageType + PushMessageProviderClassMap.PUSH_MESSAGE_LISTENER_DeviceTokenRefresh);
            
            // The Activity's class loader loads the interface and also defines the proxy, so both
            // come from the same loader.
            ClassLoader classLoader = activity.getClassLoader();
            final Class<?> clazz = classLoader.loadClass(callbackClassName);
            
            // Calls are dispatched by method name only, so the argument positions and String casts
            // must match the parameter order of the backend interface.
            InvocationHandler handler = new InvocationHandler() {
                
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals(callbackReceiveMessageMethodName)) {
                        PMPLog.d(TAG, callbackClassName + "." + callbackReceiveMessageMethodName);
                        String contentAvailable = (String)args[0];
                        String title = (String)args[1];
                        String body = (String)args[2];
                        callback.onMessageReceived(contentAvailable, title, body);
                        return null;
                    } else if (method.getName().equals(callbackDeletedMessagesMethodName)) {
                        PMPLog.d(TAG, callbackClassName + "." + callbackDeletedMessagesMethodName);
                        callback.onDeletedMessages();
                        return null;
                    } else if (method.getName().equals(callbackMessageSentMethodName)) {
                        PMPLog.d(TAG, callbackClassName + "." + callbackMessageSentMethodName);
                        String response = (String)args[0];
                        callback.onMessageSent(response);
                        return null;
                    } else if (method.getName().equals(callbackSendErrorMethodName)) {
                        PMPLog.d(TAG, callbackClassName + "." + callbackSendErrorMethodName);
                        String messageId = (String)args[0];
                        String response = (String)args[1];
                        callback.onSendError(messageId, response);
                        return null;
                    } else if (method.getName().equals(callbackDeviceTokenRefresh)) {
                        PMPLog.d(TAG, callbackClassName + "." + callbackDeviceTokenRefresh);
                        String token = (String)args[0];
                        callback.onDeviceTokenRefresh(token);
                        return null;
                    } 
                    // Reached for any other method, such as the Object methods. These are answered
                    // here by identity; any other method is ignored.
                    if (method.getName().equals("equals") && args != null && args.length == 1) {
                        return proxy == args[0];
                    } else if (method.getName().equals("hashCode") && (args == null || args.length == 0)) {
                        return System.identityHashCode(proxy);
                    } else if (method.getName().equals("toString") && (args == null || args.length == 0)) {
                        return callbackClassName + "@" + Integer.toHexString(System.identityHashCode(proxy));
                    }
                    return null;
                }
            };
            
            // The proxy implements only the loaded class, so Proxy throws if that class is not an
            // interface; the catch below logs it.
            final Object proxy = Proxy.newProxyInstance(classLoader,
                    new Class[] { clazz }, handler);
            
            // The backend is found through the cache by type, so after onDestroy has removed it
            // this call fails and is logged. The backend needs a public
            // initPushNotification(Activity, listener interface).
            insMap.get(pushMessageType).clazz.getMethod("initPushNotification", new Class[] { Activity.class, clazz })
              .invoke(insMap.get(pushMessageType).instance, new Object[] { activity, proxy });
            
        } catch (Exception e) {
            // Every failure above ends here with the same message, including an unmapped type or a
            // class that cannot be loaded.
            PMPLog.e(TAG, "No method initPushNotification found", e);
        }
    }

    public void onCreate(Activity activity) {
        PMPLog.i(TAG, "onCreate()");
        try {
            // Lifecycle calls are forwarded by exact name and a single parameter type; a backend
            // without the method only causes an error log.
            insMap.get(pushMessageType).clazz.getMethod("onCreate", new Class[] { Activity.class })
                .invoke(insMap.get(pushMessageType).instance, activity);
        } catch (Exception e) {
            PMPLog.e(TAG, "No method onCreate found.\n" + e.toString(), e);
        }
    }


    public void onDestroy(Activity activity) {
        PMPLog.i(TAG, "onDestroy()");
        try {
            insMap.get(pushMessageType).clazz.getMethod("onDestroy", new Class[] { Activity.class })
                .invoke(insMap.get(pushMessageType).instance, activity);
        } catch (Exception e) {
            PMPLog.e(TAG, "No method onDestroy found.\n" + e.toString(), e);
        }
        // The entry is removed even when forwarding failed, so the next getInstance builds a new
        // backend.
        insMap.remove(pushMessageType);
    }


    public void onResume(Activity activity) {
        PMPLog.i(TAG, "onResume()");
        try {
            insMap.get(pushMessageType).clazz.getMethod("onResume", new Class[] { Activity.class })
                .invoke(insMap.get(pushMessageType).instance, activity);
        } catch (Exception e) {
            PMPLog.e(TAG, "No method onResume found.\n" + e.toString(), e);
        }
    }


    public void stopWork(Context context) {
        PMPLog.i(TAG, "stopWork()");
        try {
            // This one takes a Context instead of an Activity, so the backend's method must
            // declare a Context parameter for getMethod to find it.
            insMap.get(pushMessageType).clazz.getMethod("stopWork", new Class[] { Context.class })
                .invoke(insMap.get(pushMessageType).instance, context);
        } catch (Exception e) {
            PMPLog.e(TAG, "No method stopWork found.\n" + e.toString(), e);
        }
    }
   
}
