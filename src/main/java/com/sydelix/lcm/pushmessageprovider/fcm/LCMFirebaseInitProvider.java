/*
 * Replaces Firebase's default init provider so the app is built by FCMApp from the asset file, and
 * reports false from onCreate.
 */
package com.sydelix.lcm.pushmessageprovider.fcm;

import android.content.Context;

import com.google.firebase.provider.FirebaseInitProvider;

public class LCMFirebaseInitProvider extends FirebaseInitProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null){
            FCMApp.initFirebaseApp(context);
        }
        return false;
    }
}
