// Stand-in for the Firebase FirebaseApp class: keeps the apps initialized in this process.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A repeat initializeApp just appends another app, where Firebase throws because the default app
 * already exists.
 */
public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static final List<FirebaseApp> apps = new ArrayList<FirebaseApp>();

    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return new ArrayList<FirebaseApp>(apps);
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
        synchronized (apps) {
            apps.add(app);
        }
        Log.i(TAG, "initializeApp: " + options);
        return app;
    }
}
