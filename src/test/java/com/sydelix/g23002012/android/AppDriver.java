package com.sydelix.g23002012.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host (Android, under Robolectric) for the start and the tests: launches the app's
 * activities as Android would, hands results back, acts on the front window and runs the main
 * looper until the app is idle, printing what Unity received, toasts, dialogs and outside intents.
 */
public class AppDriver {

    /** An app activity on the back stack, with the request it was started for (-1: none). */
    static class Frame {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Frame(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Frame> stack = new ArrayList<>();
    final PrintStream out;
    /** Intents that left the app (another app's activity), the last one first answered by result(). */
    final List<Intent> outside = new ArrayList<>();
    private Frame lastForResult;
    private int toasts;
    private final List<Dialog> seenDialogs = new ArrayList<>();

    public AppDriver(PrintStream out) {
        this.out = out;
    }

    /** Grants the permissions the manifest asks for, then launches the launcher activity. */
    public UnityPlayerActivity start() throws Exception {
        UnityPlayer.SENT_MESSAGES.clear();
        // The device is on Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Frames come once every 16 ms of the looper's clock, as on a device, not back to back.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // An installed app is signed: the host gives the package a signing certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082016a30820113a0030201020204".getBytes("UTF-8"))};
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            shadowOf(app).grantPermissions(asked);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, UnityPlayerActivity.class);
        stack.add(new Frame(Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup(), launch, -1));
        settle();
        return (UnityPlayerActivity) front();
    }

    /** Starts the app and logs in as a guest (quick login) from the login method picker. */
    public UnityPlayerActivity startAndLogin() throws Exception {
        UnityPlayerActivity activity = start();
        if (!waitForUnity("SDKInitSuccess", 30000) || !click("Guest") || !waitForUnity("SDKLoginComplete", 30000)) {
            throw new AssertionError("guest login did not complete");
        }
        return activity;
    }

    public Activity front() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** The front window: the last dialog still showing, else the front activity. */
    public View frontWindow() {
        Dialog dialog = frontDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    Dialog frontDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper, with its clock following real time, until nothing is due soon. */
    public void settle() {
        settle(20000);
    }

    public void settle(long maxMillis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Duration next = looper.getNextScheduledTaskTime();
            boolean busy = !looper.isIdle() || (next.toMillis() > 0
                    && next.toMillis() - android.os.SystemClock.uptimeMillis() < 3000);
            looper.idleFor(Duration.ofMillis(25));
            if (followActivities()) {
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1200) {
                break;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
        }
        report();
    }

    /** Waits (running the looper) until Unity has received a message containing text. */
    public boolean waitForUnity(String text, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            if (unityGot(text)) {
                return true;
            }
            settle(500);
        }
        return unityGot(text);
    }

    public boolean unityGot(String text) {
        synchronized (UnityPlayer.SENT_MESSAGES) {
            for (String m : UnityPlayer.SENT_MESSAGES) {
                if (m.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Launches app activities that were started, and pops finished ones, handing results back. */
    boolean followActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i > 0; i--) {
            Frame frame = stack.get(i);
            if (frame.controller.get().isFinishing()) {
                stack.remove(i);
                ShadowActivity finished = shadowOf(frame.controller.get());
                frame.controller.pause().stop().destroy();
                if (frame.requestCode >= 0) {
                    shadowOf(stack.get(i - 1).controller.get()).receiveResult(frame.intent,
                            finished.getResultCode(), finished.getResultIntent());
                }
                out.println("activity closed: " + frame.controller.get().getClass().getSimpleName());
                changed = true;
            }
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = started.intent;
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            ComponentName component = intent.getComponent();
            if (component == null && info != null && info.activityInfo != null) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            Class<? extends Activity> cls = appActivity(component);
            if (cls == null) {
                out.println("intent to another app: " + intent.toUri(0));
                outside.add(intent);
                lastForResult = new Frame(stack.get(stack.size() - 1).controller, intent, started.requestCode);
                continue;
            }
            Frame frame = new Frame(Robolectric.buildActivity(cls, intent.setComponent(
                    new ComponentName(app, cls))).setup(), intent, started.requestCode);
            stack.add(frame);
            out.println("activity: " + cls.getSimpleName());
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity(ComponentName component) {
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(component.getClassName());
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Answers the last intent that left the app for a result: RESULT_OK or RESULT_CANCELED. */
    public void result(boolean ok, Intent data) {
        if (lastForResult == null || lastForResult.requestCode < 0) {
            out.println("no activity waits for a result");
            return;
        }
        shadowOf(lastForResult.controller.get()).receiveResult(lastForResult.intent,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        lastForResult = null;
        settle();
    }

    /** Prints the toasts and dialogs shown since the last report. */
    void report() {
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !seenDialogs.contains(dialog)) {
                seenDialogs.add(dialog);
                StringBuilder text = new StringBuilder();
                texts(dialog.getWindow().getDecorView(), text);
                out.println("dialog: " + text.toString().trim());
            }
        }
    }

    private void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Finds a view of the front window by its id name (the app's, then android's), else by its text. */
    public View find(String name) {
        View root = frontWindow();
        for (String pkg : new String[]{app.getPackageName(), "android"}) {
            int id = app.getResources().getIdentifier(name, "id", pkg);
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return byText(root, name);
    }

    private View byText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public boolean click(String name) {
        View view = find(name);
        if (view == null) {
            out.println("no view " + name);
            return false;
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
        return true;
    }

    public boolean type(String name, String text) {
        View view = find(name);
        if (!(view instanceof EditText)) {
            out.println("no edit text " + name);
            return false;
        }
        ((EditText) view).setText(text);
        settle();
        return true;
    }

    /** The back key on the front window. */
    public void back() {
        Dialog dialog = frontDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            front().onBackPressed();
        }
        settle();
    }

    /** Prints the front window's views: id name, class, text. */
    public void dump() {
        dump(frontWindow(), "");
    }

    private void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = String.valueOf(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /** Saves the front window as a PNG (needs GraphicsMode NATIVE). */
    public void shot(String file) throws Exception {
        View root = frontWindow();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("saved " + file);
    }
}
