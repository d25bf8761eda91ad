// Stand-in for the Unity player view: an empty FrameLayout with no game engine behind it. Each
// message sent to the game is printed to standard output as one line
// "Unity <- <gameObject>.<method>: <message>" and that same line is added to SENT_MESSAGES.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";
    public static Activity currentActivity;
    public static final List<String> SENT_MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = "Unity <- " + gameObject + "." + methodName + ": " + message;
        System.out.println(line);
        SENT_MESSAGES.add(line);
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d(TAG, "configurationChanged: " + newConfig);
    }

    public void quit() {
        Log.d(TAG, "quit");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void lowMemory() {
        Log.d(TAG, "lowMemory");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged: " + hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
