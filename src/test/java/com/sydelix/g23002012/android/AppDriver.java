package com.sydelix.g23002012.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sydelix.lcm.pushmessageprovider.fcm.LCMFirebaseInstanceIDService;
import com.sydelix.lcm.pushmessageprovider.fcm.LCMFirebaseMessagingService;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.net.HttpURLConnection;
import java.io.InputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    private final List<Notification> seenNotifications = new ArrayList<>();
    /** The app was sent to the background by home() and not brought back yet. */
    private boolean away;
    /** App services started by the code: created once, as Android does, then each start is a start command. */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    private ShadowActivity.PermissionsRequest lastPermissionRequest;

    public AppDriver(PrintStream out) {
        this.out = out;
    }

    /** Grants the permissions the manifest asks for, then launches the launcher activity. */
    public UnityPlayerActivity start() throws Exception {
        // Messages from an earlier run are dropped so that waits only match what this start sends.
        UnityPlayer.SENT_MESSAGES.clear();
        // The device is on Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection so the network reports the type name WIFI as well as TYPE_WIFI.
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
            // The manifest's permissions are granted first. The camera is then taken back, so the
            // app has to request it at run time.
            shadowOf(app).grantPermissions(asked);
            // The camera is allowed only when the app asks for it (the host's permission dialog).
            shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        }
        // The device has a web browser and the Play Store app.
        otherApp("com.android.chrome", "http", "https");
        otherApp("com.android.vending", "market");
        // The device's media store offers the photos in its gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, UnityPlayerActivity.class);
        stack.add(new Frame(Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup(), launch, -1));
        settle();
        return (UnityPlayerActivity) front();
    }

    /** Installs another app whose activity views links of these schemes. */
    private void otherApp(String pkg, String... schemes) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Starts the app and logs in as a guest (quick login) from the login method picker. */
    public UnityPlayerActivity startAndLogin() throws Exception {
        UnityPlayerActivity activity = start();
        // Short-circuit order: the click is only tried after init was seen, and a failure at any
        // step throws.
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
            // The latest shown dialog is checked first. Dismissed dialogs and dialogs of
            // activities further back are skipped.
            if (shown.get(i).isShowing() && ownedByFront(shown.get(i).getContext())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** A dialog of an activity behind the front one is behind it too. */
    private boolean ownedByFront(Context context) {
        // A dialog's context may be a wrapper such as a theme wrapper around the activity, so it
        // is unwrapped down to the activity.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // A dialog not owned by an activity, such as one made on the application context, counts
        // as in front.
        return !(context instanceof Activity) || context == front();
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
            long next = nextTask();
            // The due time is read before idleFor moves the clock. Work due more than 3 s of
            // looper time ahead does not count as busy, so settle can return with it still queued.
            // For example, a retry posted 5 s ahead stays pending until a later settle reaches it.
            boolean busy = !looper.isIdle() || (next > 0
                    && next - android.os.SystemClock.uptimeMillis() < 3000);
            // Each pass moves the looper clock 25 ms and sleeps 25 ms of real time, so the clock
            // roughly follows real time. Settling ends once 1200 ms of real time pass with no
            // pending work and no activity change, or once maxMillis runs out.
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

    /**
     * When the main looper's next task is due (0: none), leaving out frames (drawing, a spinner going round) and
     * a focused text field's cursor blink: they run while settling but go on as long as they are shown.
     */
    private static long nextTask() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // The queue's messages are linked under the queue's own monitor, so the chain is walked
        // while holding it.
        synchronized (queue) {
            Message m = ReflectionHelpers.getField(queue, "mMessages");
            // A null target marks a sync barrier. Frame callbacks and the cursor blink post
            // themselves again for as long as they run, so counting them would keep settle busy
            // until maxMillis.
            while (m != null && (m.getTarget() == null
                    || m.getTarget().getClass().getName().equals("android.view.Choreographer$FrameHandler")
                    || m.getCallback() != null && m.getCallback().getClass().getName().equals("android.widget.Editor$Blink"))) {
                m = ReflectionHelpers.getField(m, "next");
            }
            // The time is in uptimeMillis, the same clock settle compares it with.
            return m == null ? 0 : m.getWhen();
        }
    }

    /** Waits (running the looper) until Unity has received a message containing text. */
    public boolean waitForUnity(String text, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            // Checked before each 500 ms settle and once more at the deadline, so a message that
            // arrives during the last settle still counts.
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
                // A substring match, so a message is found by its name even if it carries data
                // with it.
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
        // The loop stops at index 1, so the launcher activity is never popped and front() always
        // has a frame. Walking down keeps the lower indices valid after a removal, so i - 1 is the
        // frame the finished one was started from.
        for (int i = stack.size() - 1; i > 0; i--) {
            Frame frame = stack.get(i);
            if (frame.controller.get().isFinishing()) {
                stack.remove(i);
                ShadowActivity finished = shadowOf(frame.controller.get());
                frame.controller.pause().stop().destroy();
                // Only a frame started for a result (requestCode 0 or more) reports back. The
                // result goes with the intent that started it, as onActivityResult expects.
                if (frame.requestCode >= 0) {
                    shadowOf(stack.get(i - 1).controller.get()).receiveResult(frame.intent,
                            finished.getResultCode(), finished.getResultIntent());
                }
                out.println("activity closed: " + frame.controller.get().getClass().getSimpleName());
                changed = true;
            }
        }
        ShadowActivity.IntentForResult started;
        // Only the front activity's queue is read, and after a push the new frame is the front, so
        // a chain of starts is followed one by one.
        while ((started = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = started.intent;
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            ComponentName component = intent.getComponent();
            // An explicit component wins. Otherwise the package manager resolves it, which is how
            // links reach the apps installed by otherApp.
            if (component == null && info != null && info.activityInfo != null) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            Class<? extends Activity> cls = appActivity(component);
            if (cls == null) {
                out.println("intent to another app: " + intent.toUri(0));
                outside.add(intent);
                // Only the latest outgoing intent is kept for result(), with the activity that
                // sent it as the receiver.
                lastForResult = new Frame(stack.get(stack.size() - 1).controller, intent, started.requestCode);
                continue;
            }
            Frame frame = new Frame(Robolectric.buildActivity(cls, intent.setComponent(
                    new ComponentName(app, cls))).setup(), intent, started.requestCode);
            stack.add(frame);
            out.println("activity: " + cls.getSimpleName());
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            startService(service);
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        ResolveInfo info = component == null ? app.getPackageManager().resolveService(intent, 0) : null;
        if (info != null && info.serviceInfo != null) {
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        Class<?> cls = null;
        try {
            // Only classes of the app's own package are loaded. Anything else is reported and
            // dropped.
            cls = component != null && app.getPackageName().equals(component.getPackageName())
                    ? Class.forName(component.getClassName()) : null;
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        if (cls == null || !Service.class.isAssignableFrom(cls)) {
            out.println("service intent to another app: " + intent.toUri(0));
            return;
        }
        // One controller per service class: the service is created on its first start only, and
        // later starts reuse the same instance.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls, controller);
        }
        // The start is handed over as Android does, without running the looper on the spot.
        controller.get().onStartCommand(intent, 0, ++serviceStarts);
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
        if (ok && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(lastForResult.intent.getAction())) {
            // The user allowed the app to draw over other apps.
            ShadowSettings.setCanDrawOverlays(true);
        }
        // A screen that answers OK gives back a result Intent (a sign-in screen's account data).
        shadowOf(lastForResult.controller.get()).receiveResult(lastForResult.intent,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok && data == null ? new Intent() : data);
        // Cleared so a second answer to the same request is refused.
        lastForResult = null;
        settle();
    }

    /** Prints the toasts, status-bar notifications and dialogs shown since the last report. */
    void report() {
        ShadowActivity.PermissionsRequest asked = shadowOf(front()).getLastRequestedPermission();
        // Requests are compared by identity, so the same request object is printed once, however
        // many reports follow.
        if (asked != null && asked != lastPermissionRequest) {
            lastPermissionRequest = asked;
            out.println("permission request: " + String.join(" ", asked.requestedPermissions));
        }
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            // The seen lists grow for the whole test, so each notification or dialog is printed
            // only once, even if it stays up across many reports.
            if (!seenNotifications.contains(n)) {
                seenNotifications.add(n);
                out.println("notification: [" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "] ["
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "]");
            }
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

    /** The app's view id of that name. */
    public int id(String name) {
        // Returns 0 when the app has no id of that name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /**
     * Finds a view of the front window by its id name (the app's, then android's), else by its text; then in the
     * windows the app put over all others (an overlay such as the floating menubar), the latest first.
     */
    public View find(String name) {
        View found = findIn(frontWindow(), name);
        List<View> overlays = overlays();
        // Overlays are searched from the latest added, which lies over the earlier ones. The front
        // window always comes first.
        for (int i = overlays.size() - 1; i >= 0 && found == null; i--) {
            found = findIn(overlays.get(i), name);
        }
        return found;
    }

    /** The windows the app added through the window manager above the application windows. */
    List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) window.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                overlays.add(window);
            }
        }
        return overlays;
    }

    private View findIn(View root, String name) {
        for (String pkg : new String[]{app.getPackageName(), "android"}) {
            int id = app.getResources().getIdentifier(name, "id", pkg);
            // getIdentifier returns 0 for an unknown name. A visible match is preferred, and
            // findViewById is the fallback, which may return a hidden view.
            View view = id == 0 ? null : shownById(root, id);
            if (view == null && id != 0) {
                view = root.findViewById(id);
            }
            if (view != null) {
                return view;
            }
        }
        // The text has to match the whole text, not just part of it.
        return byText(root, name);
    }

    /** The first view with the id that is shown (a list has one per row; a hidden one can't be tapped). */
    private View shownById(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        // Id and text are tried before a number is read as a position, so a view whose text is "3"
        // wins over item 3.
        if (view == null && name.matches("\\d+")) {
            // The number of an item of a list or grid that has no id or text (a photo).
            view = item(frontWindow(), Integer.parseInt(name));
        }
        if (view == null && tapLink(frontWindow(), name)) {
            settle();
            return true;
        }
        if (view == null) {
            out.println("no view " + name);
            return false;
        }
        // The tap goes to the nearest clickable ancestor. A row of a list or grid goes through the
        // list's item click instead, which rows don't get from performClick.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // An item of a list or grid: the list's item click.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return true;
            }
            view = (View) view.getParent();
        }
        if (shadowOf(view).getOnTouchListener() != null) {
            // A view that handles touches itself (the menubar icon): a finger taps its centre, as on a device.
            float[] at = centre(view);
            long down = SystemClock.uptimeMillis();
            // Down and up share one event time, so this is a tap, not a long press.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, at[0], at[1], 0));
        } else {
            view.performClick();
        }
        settle();
        return true;
    }

    /** The centre of view on the screen. */
    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** The item view at position of the first list or grid under view that shows it. */
    private View item(View view, int position) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Only laid-out rows are children. For example, with position 6 and first visible
            // position 4, the row is child 2, and a row scrolled off screen gives null.
            int child = position - list.getFirstVisiblePosition();
            if (child >= 0 && child < list.getChildCount()) {
                return list.getChildAt(child);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = item(((ViewGroup) view).getChildAt(i), position);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the link (a clickable span) whose text is text in a text view under view. */
    private boolean tapLink(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                // Only a span whose text is exactly text is tapped, and its onClick is called
                // directly.
                if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)))) {
                    link.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapLink(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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

    /** A finger drags the view by (dx, dy) pixels: down on its centre, held a moment, moved, lifted. */
    public boolean drag(String name, int dx, int dy) throws InterruptedException {
        View view = find(name);
        if (view == null) {
            out.println("no view " + name);
            return false;
        }
        float[] at = centre(view);
        float x = at[0];
        float y = at[1];
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(300);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        // The work the move posted runs before the finger lifts.
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
        return true;
    }

    /** The user copies text: it becomes the clipboard's primary clip. */
    public void clip(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("text", text));
        settle();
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
        for (View overlay : overlays()) {
            out.println("over it:");
            dump(overlay, "");
        }
    }

    private void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // Only positive ids are named. An id with no resource entry, such as a generated one,
        // prints as its number.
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

    /** Saves the front window, and the windows over it at their places, as a PNG (needs GraphicsMode NATIVE). */
    public void shot(String file) throws Exception {
        View root = frontWindow();
        // A window not laid out yet has size 0, and createBitmap rejects a zero size, so the
        // bitmap is at least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View overlay : overlays()) {
            if (overlay.getVisibility() != View.VISIBLE) {
                continue;
            }
            WindowManager.LayoutParams place = (WindowManager.LayoutParams) overlay.getLayoutParams();
            canvas.save();
            // Each overlay is drawn at its layout x and y, and the canvas is restored before the
            // next one.
            canvas.translate(place.x, place.y);
            overlay.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("saved " + file);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The home key: the front activity is paused and stopped, and the app's process leaves the foreground. */
    public void home() {
        stack.get(stack.size() - 1).controller.pause().stop();
        // Marks the front activity as stopped, so tap() restarts it rather than just resuming it.
        away = true;
        foreground(false);
        settle();
    }

    /** The launcher icon after home(): the front activity is restarted and resumed. */
    public void open() {
        stack.get(stack.size() - 1).controller.restart().resume();
        away = false;
        foreground(true);
        settle();
    }

    private void foreground(boolean visible) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        // The app's only running process is reported as foreground or cached, so code reading the
        // running processes sees whether it is in front.
        process.importance = visible ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** A push message arrives: the app's messaging service gets the data "message" and "extras" (if not null). */
    public void push(String message, String extras) {
        Bundle data = new Bundle();
        data.putString("from", "987654321");
        data.putString("message", message);
        if (extras != null) {
            data.putString("extras", extras);
        }
        // A new service instance is created and destroyed for each message, unlike the ones
        // started by the app.
        ServiceController<LCMFirebaseMessagingService> service =
                Robolectric.buildService(LCMFirebaseMessagingService.class).create();
        service.get().onMessageReceived(new RemoteMessage(data));
        service.destroy();
        settle();
    }

    /** Firebase replaces the device token: the old one is deleted and the app's instance-id service is told. */
    public void refreshToken() throws Exception {
        FirebaseInstanceId.getInstance().deleteInstanceId();
        out.println("device token: " + FirebaseInstanceId.getInstance().getToken());
        ServiceController<LCMFirebaseInstanceIDService> service =
                Robolectric.buildService(LCMFirebaseInstanceIDService.class).create();
        service.get().onTokenRefresh();
        service.destroy();
        settle();
    }

    /**
     * Taps the latest status-bar notification (whose text contains text, if not null): an auto-cancel one is
     * removed, its content intent is sent, and the activity it starts comes to the front (a running one of
     * that class gets the intent as a new intent, as singleTask).
     */
    public boolean tap(String text) throws Exception {
        StatusBarNotification latest = null;
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            CharSequence body = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if ((text == null || (body != null && body.toString().contains(text)))
                    && (latest == null || posted.getNotification().when >= latest.getNotification().when)) {
                latest = posted;
            }
        }
        if (latest == null) {
            out.println("no notification" + (text == null ? "" : " with " + text));
            return false;
        }
        // The notification is cancelled before its intent is sent, as the status bar does with
        // auto-cancel.
        if ((latest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notifications().cancel(latest.getTag(), latest.getId());
        }
        latest.getNotification().contentIntent.send();
        // The started intent is taken from the front activity's queue, where the send is recorded.
        ShadowActivity.IntentForResult next = shadowOf(front()).getNextStartedActivityForResult();
        Intent started = next == null ? null : next.intent;
        ResolveInfo info = started == null ? null : app.getPackageManager().resolveActivity(started, 0);
        Class<? extends Activity> cls = info == null ? null
                : appActivity(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        if (cls == null) {
            out.println("the notification started no activity of the app");
            return false;
        }
        Frame frame = null;
        // Without break, the last frame of the class wins, which is the one nearest the front.
        for (Frame f : stack) {
            if (f.controller.get().getClass() == cls) {
                frame = f;
            }
        }
        if (frame == null) {
            stack.add(new Frame(Robolectric.buildActivity(cls, started.setComponent(new ComponentName(app, cls)))
                    .setup(), started, -1));
        } else if (away) {
            // A stopped activity needs the new intent and then restart and resume. A resumed one
            // is paused first, so onNewIntent comes between onPause and onResume.
            frame.controller.newIntent(started).restart().resume();
        } else {
            frame.controller.pause().newIntent(started).resume();
        }
        away = false;
        foreground(true);
        settle();
        return true;
    }

    /** Time reaches the next alarm set with the AlarmManager: it goes off. */
    public boolean alarm() {
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        if (next == null) {
            out.println("no alarm set");
            return false;
        }
        alarms().fireAlarm(next);
        settle();
        return true;
    }

    /** The device restarts: the alarms set are gone, then BOOT_COMPLETED is broadcast. */
    public void boot() {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Every alarm is cancelled through the manager so the app sees none left. The count
        // printed after the broadcast is the number the boot receivers set again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        out.println("alarms set: " + alarms().getScheduledAlarms().size());
    }

    /** The media store's images: the gallery holds one photo taken with the camera (1200x1600 JPEG). */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.jpg");
            // The photo is written on the first query and reused on later ones.
            if (!photo.exists()) {
                Bitmap bitmap = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.rgb(120, 170, 220));
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.rgb(240, 200, 60));
                canvas.drawCircle(850, 400, 180, paint);
                paint.setColor(Color.rgb(60, 140, 70));
                canvas.drawRect(0, 1100, 1200, 1600, paint);
                photo.getParentFile().mkdirs();
                try (FileOutputStream jpeg = new FileOutputStream(photo)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Without a projection only the file path is returned. Every query gets this one row,
            // whatever the selection.
            String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media.DATA};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(MediaStore.Images.Media.DATA) ? photo.getPath()
                        : columns[i].equals(MediaStore.Images.Media.DATE_ADDED) ? photo.lastModified() / 1000 : 1;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("the gallery is read only");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("the gallery is read only");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("the gallery is read only");
        }
    }

    /** A call to the stand-in server (as another device, or its admin path /standin/data). */
    public static String server(String method, String path, String token, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://localhost" + path).openConnection();
        conn.setRequestMethod(method);
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The body is sent as UTF-8, matching the JSON content type.
            conn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request. Any status but 200 fails the test before the body is
        // read.
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
