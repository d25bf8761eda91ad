/*
 * Wires Firebase Cloud Messaging into an activity's lifecycle. The host calls onCreate and
 * onResume to check for Google Play services, and initPushNotification to store the listener,
 * initialize Firebase, register the receiver and request a token. The receiver is created with the
 * statically held listener and delivers FCM events that the messaging service rebroadcasts inside
 * the app. onDestroy and stopWork undo the registration; isRegistered keeps registration and
 * unregistration paired so neither happens twice.
 */
package com.sydelix.lcm.pushmessageprovider.fcm;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;

public class FCMPushMessageProvider {
    private static final String TAG = FCMPushMessageProvider.class.getSimpleName();
    /**
     * Request code passed to the Play services error dialog, so the activity can tell that result
     * apart in onActivityResult.
     */
    public static final int REQUEST_CODE_ERROR_DIALOG = 1001;
    /**
     * Static, so getPushMessageListener can return it without an instance. Each
     * initPushNotification call replaces it for every instance.
     */
    private static PushMessageListener mListener;
    private LCMFirebaseMessagingReceiver registerReceiver;
    private boolean isRegistered = false;
    private String region;
    private boolean sandbox;

    /**
     * Only sets up logging. Nothing push-related happens until initPushNotification.
     */
    public FCMPushMessageProvider(Activity activity) {
        PMPLog.init(activity);
    }

    /**
     * Returns true only for SUCCESS. The four listed resolvable codes show the Play services
     * dialog, and every other code is just logged. onCreate and onResume ignore the result.
     */
    private boolean checkGooglePlayService(Activity activity) {
        boolean isAvailable = false;
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int resultCode = gApi.isGooglePlayServicesAvailable(activity);
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                PMPLog.d(TAG, "Google Play Service APK is available. resultCode: " + resultCode);
                isAvailable = true;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_DISABLED:
                PMPLog.d(TAG, "Google Play Service APK needs to be installed or updated. resultCode: " + resultCode);
                Dialog dialog = gApi.getErrorDialog(activity, REQUEST_CODE_ERROR_DIALOG, resultCode);
                dialog.show();
                break;
            default:
                PMPLog.d(TAG, "Google Play Service APK is unavailable. resultCode: " + resultCode);
        }

        return isAvailable;
    }

    public static PushMessageListener getPushMessageListener() {
        PMPLog.d(TAG, "Invoke getPushMessageListener");
        return mListener;
    }

    /**
     * Reads values by reflection from the application object, looking it up by the class name
     * given as a string. Every declared field is logged, and only fields named exactly region and
     * sandbox are copied into this instance.
     */
    private void getValuesFromLCMApplication(Activity activity) {
        Application app = activity.getApplication();
        String className = "com.sydelix.lcm.LCMApplication";
        PMPLog.d(TAG, "Get necessary values from LCMApplication. \nclassName: " + className);
        try {
            Class clss = Class.forName(className);
            Object appObj = clss.cast(app);
            Field[] fields = clss.getDeclaredFields();

            PMPLog.d(TAG, "================= LCMApplication variables START =================");
            for(Field field : fields) {
                // Needed because the fields are read without calling getters, and private fields
                // would otherwise throw IllegalAccessException.
                field.setAccessible(true);

                PMPLog.d(TAG, "\n" + field.getName() + " : " + field.get(appObj));

                if ("region".equals(field.getName())) {
                    PMPLog.d(TAG, "Store region locally success");
                    region = (String) field.get(appObj);
                }
                if ("sandbox".equals(field.getName())) {
                    PMPLog.d(TAG, "Store sandbox locally success");
                    // Unboxes a Boolean field value into the primitive sandbox flag.
                    sandbox = (boolean) field.get(appObj);
                }
            }
            PMPLog.d(TAG, "================= LCMApplication variables END =================");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
        }
    }

    private void unRegisterLCMReceiver(Context context) {
        // Skips the call when nothing is registered, since unregistering an unknown receiver
        // throws IllegalArgumentException.
        if (isRegistered && registerReceiver != null) {
            context.unregisterReceiver(registerReceiver);
            isRegistered = false;
        }
    }

    /**
     * The order matters. The listener must be stored before registerLCMReceiver, because the
     * receiver captures mListener when it is built. The receiver must be registered before the
     * broadcast, or the token request would arrive with no one listening.
     */
    public void initPushNotification(Activity activity, PushMessageListener listener) {
        PMPLog.d(TAG, "initPushNotification()");
        this.mListener = listener;
        // Init Firebase Application
        FCMApp.initFirebaseApp(activity);
        // Register Receiver
        registerLCMReceiver(activity);
        // Send a broadcast to request Device Token
        Intent intent = new Intent();
        // Restricting the broadcast to this package keeps it inside the app and still reaches the
        // receiver registered with RECEIVER_NOT_EXPORTED.
        intent.setPackage(activity.getPackageName());
        intent.setAction(LCMFirebaseMessagingReceiver.GCM_ACTION_TOKEN_REFRESH);
        activity.sendBroadcast(intent);
    }

    public void onCreate(Activity activity) {
        PMPLog.i(TAG, "onCreate()");
        PMPLog.d(TAG, "Checking for Google Play Service APK.");
        checkGooglePlayService(activity);
    }

    public void onDestroy(Activity activity) {
        PMPLog.i(TAG, "onDestroy()");
        // Stops the instance-ID service before unregistering, so that service stops running once
        // the activity that drives push messages is gone.
        Intent intent = new Intent(activity, LCMFirebaseInstanceIDService.class);
        activity.stopService(intent);

        unRegisterLCMReceiver(activity);
    }

    public void onResume(Activity activity) {
        PMPLog.i(TAG, "onResume()");
        checkGooglePlayService(activity);
    }

    public void registerLCMReceiver(Activity activity) {
        // The guard keeps one receiver per provider instance. A second call keeps the first
        // receiver and its original listener.
        if (!isRegistered) {
            registerReceiver = new LCMFirebaseMessagingReceiver(mListener);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LCMFirebaseMessagingReceiver.GCM_ACTION_TOKEN_REFRESH);
            intentFilter.addAction(LCMFirebaseMessagingReceiver.GCM_ACTION_DELETED_MESSAGE);
            intentFilter.addAction(LCMFirebaseMessagingReceiver.GCM_ACTION_SENT_ERROR);
            intentFilter.addAction(LCMFirebaseMessagingReceiver.GCM_ACTION_MESSAGE_SENT);
            intentFilter.addAction(LCMFirebaseMessagingReceiver.GCM_ACTION_MESSAGE_RECEIVED);
            // From API 33 a runtime receiver must declare whether it is exported. Not exported
            // limits it to broadcasts from this app, which matches the package-scoped intents sent
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(registerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(registerReceiver, intentFilter);
            }
            isRegistered = true;
        }
    }

    /**
     * Same effect as the unregister in onDestroy, but the service is left running.
     */
    public void stopWork(Context context) {
        PMPLog.d(TAG, "stopWork()");
        unRegisterLCMReceiver(context);
    }
}
