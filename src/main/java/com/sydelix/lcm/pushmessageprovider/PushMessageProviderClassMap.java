/*
 * A fixed lookup table from string keys to class and method names for three push backends, which
 * PushMessageProvider reads to drive reflection. A bare type key names the backend class. The type
 * plus a suffix constant names the backend's listener interface or one of that interface's
 * callback methods. The constructor fills the map once, and a type with no entries gives null for
 * every lookup.
 */
package com.sydelix.lcm.pushmessageprovider;

import java.util.HashMap;

public class PushMessageProviderClassMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String INIT_PUSH_NOTIFICATION = "initPushNotification";

    /**
     * CALLBACK keys name a device-token callback class and its success and error method names;
     * only the google entries define them.
     */
    public static final String CALLBACK = "Callback";
    public static final String CALLBACK_SUCCESS = CALLBACK + "Success";
    public static final String CALLBACK_ERROR = CALLBACK + "Error";

    /**
     * Built as "Callback_PushMessageListener", so it does not clash with the bare CALLBACK key:
     * "googleCallback" and "googleCallback_PushMessageListener" are separate entries.
     */
    public static final String PUSH_MESSAGE_LISTENER = CALLBACK + "_" + "PushMessageListener";
    /**
     * Each of these suffix keys maps to a method name that the proxy in PushMessageProvider
     * compares against, so changing a value changes which backend call gets forwarded.
     */
    public static final String PUSH_MESSAGE_LISTENER_MessageReceived = "PushMessageListenerMessageReceived";
    public static final String PUSH_MESSAGE_LISTENER_DeletedMessages = "PushMessageListenerDeletedMessages";
    public static final String PUSH_MESSAGE_LISTENER_MessageSent = "PushMessageListenerMessageSent";
    public static final String PUSH_MESSAGE_LISTENER_SendError = "PushMessageListenerSendError";
    public static final String PUSH_MESSAGE_LISTENER_DeviceTokenRefresh = "PushMessageListenerDeviceTokenRefresh";
    
    public PushMessageProviderClassMap() {
        super();
        
        // FCM
        this.put("google", "com.sydelix.lcm.pushmessageprovider.fcm.FCMPushMessageProvider");
        // The listener interface is loaded by name through the Activity's class loader, so this
        // value must be the full binary name of an interface.
        this.put("google" + PUSH_MESSAGE_LISTENER, "com.sydelix.lcm.pushmessageprovider.fcm.PushMessageListener");
        this.put("google" + PUSH_MESSAGE_LISTENER_MessageReceived, "onMessageReceived");
        this.put("google" + PUSH_MESSAGE_LISTENER_DeletedMessages, "onDeletedMessages");
        this.put("google" + PUSH_MESSAGE_LISTENER_MessageSent, "onMessageSent");
        this.put("google" + PUSH_MESSAGE_LISTENER_SendError, "onSendError");
        this.put("google" + PUSH_MESSAGE_LISTENER_DeviceTokenRefresh, "onDeviceTokenRefresh");
        this.put("google" + CALLBACK, "com.sydelix.lcm.pushmessageprovider.fcm.OnGetDeviceToken");
        this.put("google" + CALLBACK_SUCCESS, "onGetDeviceTokenSuccess");
        this.put("google" + CALLBACK_ERROR, "onGetDeviceTokenError");

        // BAIDU
        this.put("baidu", "com.sydelix.lcm.pushmessageprovider.baidu.BaiduPushMessageProvider");
        this.put("baidu" + PUSH_MESSAGE_LISTENER, "com.sydelix.lcm.pushmessageprovider.baidu.PushMessageListener");
        this.put("baidu" + PUSH_MESSAGE_LISTENER_MessageReceived, "onMessageReceived");
        this.put("baidu" + PUSH_MESSAGE_LISTENER_DeletedMessages, "onDeletedMessages");
        this.put("baidu" + PUSH_MESSAGE_LISTENER_MessageSent, "onMessageSent");
        this.put("baidu" + PUSH_MESSAGE_LISTENER_SendError, "onSendError");
        this.put("baidu" + PUSH_MESSAGE_LISTENER_DeviceTokenRefresh, "onDeviceTokenRefresh");
        
        // XGPUSH
        this.put("xgpush", "com.sydelix.lcm.pushmessageprovider.xgpush.XGPushMessageProvider");
        this.put("xgpush" + PUSH_MESSAGE_LISTENER, "com.sydelix.lcm.pushmessageprovider.xgpush.PushMessageListener");
        this.put("xgpush" + PUSH_MESSAGE_LISTENER_MessageReceived, "onMessageReceived");
        this.put("xgpush" + PUSH_MESSAGE_LISTENER_DeletedMessages, "onDeletedMessages");
        this.put("xgpush" + PUSH_MESSAGE_LISTENER_MessageSent, "onMessageSent");
        this.put("xgpush" + PUSH_MESSAGE_LISTENER_SendError, "onSendError");
        this.put("xgpush" + PUSH_MESSAGE_LISTENER_DeviceTokenRefresh, "onDeviceTokenRefresh");
    }
    
}
