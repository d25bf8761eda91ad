/*
 * Shows a draggable floating button as an overlay window above the host activity; a tap expands it
 * into a horizontal list of menu buttons, and after five idle seconds it collapses into a
 * half-width silent tab. Public static entry points call init lazily and then post message codes
 * to a main-looper handler, whose handleMessage dispatches to the private handle methods; timers,
 * the orientation listener and network responses reach the views the same way. All state is
 * static: the menubar view and a separate mask ImageView are attached through one WindowManager
 * with two LayoutParams objects, and the flags isAdded, isShow and isAddMask record which windows
 * exist and whether the list is open. A repeating timer fetches a button list from a server, which
 * replaces the two built-in entries after sorting by priority. The last position is saved to
 * preferences and restored on the first add, and on notched screens positions are pushed clear of
 * the cutout as the display rotation changes.
 */
package com.sydelix.lcm.store.dena.menubar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.store.dena.menubar.utils.Const;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.menubar.utils.OrientationSensorListener;
import com.sydelix.lcm.store.dena.menubar.utils.PhoneUtils;
import com.sydelix.lcm.store.dena.menubar.utils.PreferencesUtils;
import com.sydelix.lcm.store.dena.menubar.utils.SystemUtils;
import com.sydelix.lcm.store.dena.menubar.utils.Utils;
import com.sydelix.lcm.store.dena.auth.dena.http.VolleyManager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a floating menubar shown as a system overlay window above the host activity. All state is
 * static, so there is one menubar per process. Every view change goes through MenubarHandler, so
 * it runs on the main thread.
 */
public class MenubarController {

    /**
     * Stored as the content value of the first built-in list entry in buildDefaultMenubarList.
     */
    public static final String ACTION_ACCOUNT_INFO = "com.dena.lcm.account";

    /**
     * Stored as the content value of the second built-in list entry in buildDefaultMenubarList.
     */
    public static final String ACTION_CUSTOMER_SERVICE = "com.dena.lcm.customer_service";

    /**
     * Request code passed when addMenubar opens the overlay permission screen; onActivityResult
     * and onRequestPermissionsResult only log it and take no action.
     */
    public static final int ALERT_WINDOW_REQUEST_CODE = 1003;

    private static final String TAG = MenubarController.class.getSimpleName();

    /**
     * Message what codes dispatched by MenubarHandler.handleMessage; every value must stay
     * distinct from the others, including the public ORIENTATION_SENSOR code 10015, because the
     * switch matches on them.
     */
    private static final int MENUBAR_UPDATE_POSITION = 10001;

    private static final int MENUBAR_IN_SILENT = 10002;

    private static final int MENUBAR_OUT_SILENT = 10003;

    private static final int MENUBAR_ON_CLICK = 10004;

    private static final int MENUBAR_ADD_MASK = 10005;

    private static final int MENUBAR_SHOW_MENUBAR = 10006;

    private static final int MENUBAR_UPDATE_MENUBAR = 10007;

    private static final int MENUBAR_HIDE_MENUBAR = 10008;

    private static final int MENUBAR_ONRESUME = 10009;

    private static final int MENUBAR_ONPAUSE = 10010;

    private static final int MENUBAR_ADD_MENUBAR = 10011;

    private static final int MENUBAR_REMOVE_MASK = 10012;

    private static final int MENUBAR_LIST_RESPONSE = 10013;

    private static final int MENUBAR_SHOW_TOAST = 10014;

    /**
     * Idle delay in milliseconds, five seconds, scheduled by addTimer; when it expires TimerTask
     * posts MENUBAR_IN_SILENT and the icon shrinks to its silent tab.
     */
    private static final long MENUBAR_IN_SLIENT_TIME = 5 * 1000;

    private static final int CLICK_THRESHOLD_IN_MILLION = 100;

    /**
     * Compared against elapsed milliseconds, not distance: a touch lasting more than 100 ms counts
     * as a drag, and anything shorter counts as a click.
     */
    private static final int MOVE_THRESHOLD_IN_MILLION = 100;

    /**
     * Period in milliseconds (300000 ms is five minutes) of the repeating list fetch started in
     * startMenubarListTimer; the first fetch runs with no delay.
     */
    private static final long MENUBAR_LIST_REQUEST_INTERVAL = 300000;

    /**
     * One full turn in degrees; the icon spins from 0 to 360 when the list opens and from 360 back
     * to 0 when it closes.
     */
    private static final float ANIMATOR_ROTATION = 360;

    /**
     * Shared by both overlay windows; it and the screen metrics are read only on the first init,
     * and later size changes come from onConfigurationChanged and updateOrientation.
     */
    private static WindowManager mWindowManager;
    /**
     * One-shot idle countdown; addTimer replaces it and removeTimer cancels it, so at most one
     * silent countdown is pending at a time.
     */
    private static Timer mTimer;
    /**
     * Activity from the most recent init; onPause and onResume compare their argument with it, so
     * lifecycle calls from any other activity change no views.
     */
    private static Activity mActivity;

    /**
     * Resource lookup helper created once per process; inside this class the name R refers to it,
     * so getDimenId, getDrawable and getString calls go through it.
     */
    private static SPResource R;

    /**
     * True between onPause and onResume of the bound activity; while it is set, handleAddMenubar
     * attaches the windows at 0x0 and hidden, and it skips the idle timer.
     */
    private static boolean isPause = false;
    private static boolean isInit = false;
    /**
     * True once both the mask and the menubar view were attached; handleHideMenubar clears it, and
     * onResume clears it when the view has lost its parent.
     */
    private static boolean isAdded = false;
    /**
     * True while the button list is expanded; handleOnclick flips it as soon as the open or close
     * animation has been started, not when it ends.
     */
    private static boolean isShow = false;
    /**
     * Never reassigned in this class, so the open and close animations always run with their
     * default duration.
     */
    private static boolean isAnimator = true;
    /**
     * Records whether the mask is currently sized and visible; handlRemoveMask only shrinks the
     * mask while this is set, and addMask sets it again.
     */
    private static boolean isAddMask = false;

    /**
     * Raw screen coordinates of the last handled touch point; each position update moves the
     * window by the gap between these and x/y, then copies x/y here, so a drag accumulates one
     * step at a time.
     */
    private static float mTouchStartX;
    private static float mTouchStartY;
    /**
     * Latest raw touch coordinates; addMenubar also writes the window position into them, and
     * isInNotchArea and isInUpHalfNotchArea test y.
     */
    private static float x;
    private static float y;
    /**
     * Bound to the main looper by init, so it is null until init has run.
     */
    private static Handler handler;

    /**
     * Real display size in pixels; used to choose the nearest edge on release and to cap the list
     * width.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Icon size in pixels, read from a dimension resource; the mask is always sized to it, and the
     * right-edge snap subtracts it from the screen width.
     */
    private static int menubarWidth;
    /**
     * Cutout size from PhoneUtils.getNotchSize, element 0 and element 1; both stay 0 on devices
     * without a notch.
     */
    private static int notchWidth;
    private static int notchHeight;

    /**
     * Wall-clock time of the last ACTION_DOWN, used to tell a click from a drag.
     */
    private static long downTime;

    /**
     * Separate overlay window that shows the menubar icon drawable at the icon's position; it is
     * hidden during drags and brought back when the icon docks on the right edge.
     */
    private static ImageView menubarMask;

    /**
     * Screen edge the icon is docked to; it decides which way the list opens and closes and which
     * silent drawable is used.
     */
    private static MenubarPosition menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;

    /**
     * Master switch; init sets it false when the default position is -1, and only setHasMenubar
     * sets it again. Show and add requests return early while it is false.
     */
    private static boolean hasMenubar = true;

    /**
     * Number of times the overlay permission screen was opened; while it is 0 and permission is
     * missing, addMenubar opens that screen instead of adding anything.
     */
    private static int openOverlayPermissionPageTimes = 0;

    /**
     * True until the first add after startup or after a hide; on that add a saved X position takes
     * priority over the requested position.
     */
    private static boolean mIsFirst = true;
    private static boolean hasNotch = false;
    /**
     * Display rotation in degrees (0, 90, 180 or 270), kept current only on notched devices, where
     * it selects the portrait or landscape branch of the notch logic.
     */
    private static int screenOrientation = 0;

    /**
     * Allows the retry loop in onResume to start only once per process; set false after the first
     * successful attach or the first retry start.
     */
    private static boolean isFirstOnResume = true;

    /**
     * Token from setAccessToken; onResume starts the retry loop only when it is non-empty.
     */
    private static String mAccessToken = null;

    /**
     * Window params for the menubar view; init sets top-left gravity on it, so x and y are offsets
     * from the screen's top-left corner.
     */
    static private WindowManager.LayoutParams layoutParams;
    /**
     * Window params for the mask; addMask copies the menubar's gravity, x and y into it, so the
     * mask sits on the icon.
     */
    static private WindowManager.LayoutParams markParams;

    /**
     * Button entries handed to MenubarView; cleared and refilled in place instead of reassigned,
     * starting with the two built-in entries.
     */
    private static List<JSONObject> menubarList;
    private static MenubarView menubarView;
    /**
     * Repeating fetch timer; null means no fetch cycle is running, which handleShowMenubar tests
     * before starting one.
     */
    private static Timer menubarListTimer;
    private static PreferencesUtils mPrefUtils;

    /**
     * Created and registered only on notched devices; it is given the shared handler, which acts
     * on ORIENTATION_SENSOR messages only when hasNotch is set.
     */
    private static OrientationSensorListener orientationSensorListener;
    /**
     * Null on devices without a notch, so onPause's null check skips unregistering there.
     */
    private static SensorManager sensorManager;
    private static Sensor sensor;
    /**
     * Last seen Surface.ROTATION_* constant; updateOrientation compares against it so only real
     * rotation changes trigger a relayout.
     */
    private static int rotation;
    /**
     * Public what code dispatched by MenubarHandler to updateOrientation, and only when the device
     * has a notch.
     */
    public static final int ORIENTATION_SENSOR = 10015;

    /**
     * Remaining attempts for mRetryRunnable; it is decremented on every run and never reset here,
     * so the retry loop can run at most ten times per process.
     */
    private static int retryTimes = 10;

    /**
     * Binds the controller to this activity and builds the shared view, the mask and both window
     * layout params. The window manager, menubar view, mask ImageView and LayoutParams are built
     * only once, but markParams is rebuilt on every call. Public entry points call this
     * lazily when isInit is false.
     */
    public static void init(Activity activity){
        // Rebinds on every call even though the views are reused, so later handler work uses this
        // activity for resources, toasts and startActivityForResult.
        mActivity = activity;
        MLog.init(mActivity);
        mPrefUtils = new PreferencesUtils(mActivity);
        // The handler is bound to the main looper so its messages are handled on the main
        // thread. Timer and network callbacks post here instead of touching views from their
        // own threads.
        handler = new MenubarHandler();

        // Created only once, so the resource helper keeps the context of the first activity.
        if(R == null) {
            R = SPResource.getInstance(mActivity);
        }

        // A default position of -1 switches the menubar off for the whole process until
        // setHasMenubar(true) is called.
        if(-1 == Utils.getMenubarDefaultPosition(mActivity)) {
            hasMenubar = false;
        }

        MLog.d(TAG,  "init hasMenubar: " + hasMenubar);

        // The view is built once and reused across activities; initListener below wires it up
        // again on each init.
        if(menubarView == null) {
            menubarView = new MenubarView(mActivity);
        }

        if(mWindowManager == null) {
            // Taken from the Application context, so the overlay windows are not tied to one
            // activity's window token.
            mWindowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
            screenWidth = SystemUtils.getRealScreenWidth(mActivity,mWindowManager);
            screenHeight = SystemUtils.getRealScreenHeight(mActivity,mWindowManager);
            rotation = mWindowManager.getDefaultDisplay().getRotation();
        }
        if(layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
        }

        // Rebuilt on every init, which resets the mask's x, y and gravity; addMask and addMenubar
        // copy these back from layoutParams before the mask is shown.
        markParams = new WindowManager.LayoutParams();

        // From Android O on, application overlays must use TYPE_APPLICATION_OVERLAY; older
        // releases use the system error window type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            markParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            markParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // Not focusable, so keys and input focus stay with the activity underneath while the
        // overlay still receives touches on its own area.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        markParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        markParams.format = PixelFormat.TRANSLUCENT;

        // Listeners are attached before isInit is set; they only post messages to the handler
        // created above.
        initListener();
        isInit = true;

        // The default list must exist before menubarView gets it, because the server list only
        // arrives after a show starts the fetch timer.
        buildDefaultMenubarList();
        // The icon size is read after R exists; the mask's initial size depends on it.
        menubarWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_width"));
        markParams.width = menubarWidth;
        markParams.height = menubarWidth;
        menubarView.setMenubarList(menubarList);
        if(menubarMask == null) {
            menubarMask = new ImageView(activity);
        }
        // FIT_XY stretches the icon drawable to the square mask window.
        menubarMask.setScaleType(ImageView.ScaleType.FIT_XY);
        menubarMask.setImageDrawable(R.getDrawable("dena_store_menubar_icon"));

        // notch (display cutout) setup
        initNotch();
    }

    /**
     * Reads the cutout size and, only on notched devices, registers an accelerometer listener that
     * reports through the shared handler. Without a notch no sensor is registered and notchWidth
     * and notchHeight stay 0, which reduces the notch offsets elsewhere to no change.
     */
    private static void initNotch() {
        hasNotch = PhoneUtils.hasNotch(mActivity);
        if(hasNotch) {
            int[] notch = PhoneUtils.getNotchSize(mActivity);
            notchWidth = notch[0];
            notchHeight = notch[1];

            MLog.d(TAG,  "刘海参数：hasNotch: " + hasNotch);
            MLog.d(TAG,  "刘海参数：NotchWidth: " + notchWidth);
            MLog.d(TAG,  "刘海参数：NotchHeight: " + notchHeight);

            // The initial rotation; after this point the sensor path keeps it current.
            screenOrientation = getScreenOrientation();
            MLog.d(TAG,  "刘海--屏幕方向：screenOrientation: " + screenOrientation);

            sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
            // Any of these lookups can fail; if no accelerometer exists, the listener object is
            // still created but never registered.
            if(sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            orientationSensorListener = new OrientationSensorListener(handler);
            if(sensor != null) {
                sensorManager.registerListener(orientationSensorListener, sensor,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * Maps the display's rotation constant to degrees; any other value falls through and returns
     * 0.
     */
    private static int getScreenOrientation()
    {
        int rotation = mWindowManager.getDefaultDisplay().getRotation();
        int orientation = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = 0;
                break;
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
        }
        return orientation;
    }

    /**
     * Public add at the configured default position; when that position is -1 it does nothing, not
     * even init.
     */
    public static void addMenubar(Activity activity) {
        MLog.d(TAG, "addmenbar 1 param");
        int pos = Utils.getMenubarDefaultPosition(activity);
        if(pos!=-1){
            if(isInit == false) {
                init(activity);
            }
            // The position code travels in arg1 and is turned back into a MenubarPosition by
            // MenubarHandler; the Boolean travels in obj.
            handler.obtainMessage(MENUBAR_SHOW_MENUBAR, pos, 0, true).sendToTarget();
        }
    }

    /**
     * Cancels and purges the fetch timer and nulls the field, so handleShowMenubar sees that no
     * fetch cycle is running.
     */
    private static void cleanMenubarListTimer(){
        if(menubarListTimer!=null){
            menubarListTimer.cancel();
            menubarListTimer.purge();
        }
        menubarListTimer = null;
    }

    /**
     * Restarts the periodic list fetch; cleaning up first keeps at most one fetch timer alive.
     * getMenubarList runs on the timer's own thread, and only its response reaches the views,
     * through the handler.
     */
    private static void startMenubarListTimer(){
        MLog.i(TAG,"startMenubarListTimer");
        cleanMenubarListTimer();
        menubarListTimer = new Timer();
        menubarListTimer.schedule(new java.util.TimerTask(){
            @Override
            public void run() {
                getMenubarList();
            }
        },0,MENUBAR_LIST_REQUEST_INTERVAL);
    }

    /**
     * Wires the touch and click handlers; every listener only posts messages, so all window and
     * view changes run in MenubarHandler on the main thread.
     */
    @SuppressLint("ClickableViewAccessibility")
    private static void initListener() {
        if(menubarView != null) {
            // listener
            menubarView.menubarIconSilent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the collapsed silent tab restores the full icon and restarts the
                    // idle countdown.
                    handler.obtainMessage(MENUBAR_OUT_SILENT).sendToTarget();
                }
            });
            // Every touch on the inner icon goes through this listener, which uses time, not
            // distance, to separate drags from taps.
            menubarView.menubarIconInner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Records the anchor point and time, and cancels the idle countdown so the
                        // icon cannot collapse in the middle of a gesture.
                        case MotionEvent.ACTION_DOWN:
                            mTouchStartX = event.getRawX();
                            mTouchStartY = event.getRawY();
                            downTime = System.currentTimeMillis();
                            removeTimer();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            x = event.getRawX();
                            y = event.getRawY();
                            long moveTime = System.currentTimeMillis();
                            // Movement during the first 100 ms is ignored, and the window only
                            // follows the finger while the list is closed and the windows exist.
                            if (moveTime - downTime > MOVE_THRESHOLD_IN_MILLION) {
                                if (isAdded && (!isShow)) {
                                    handler.obtainMessage(MENUBAR_UPDATE_POSITION, false).sendToTarget();
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            x = event.getRawX();
                            y = event.getRawY();
                            long upTime = System.currentTimeMillis();
                            // Release time alone decides: down at t=1000 and up at t=1080 is 80
                            // ms, not above 100, so a click is posted; up at t=1150 snaps to an
                            // edge instead. A long press while the list is open posts nothing.
                            if (upTime - downTime > MOVE_THRESHOLD_IN_MILLION) {
                                if (!isShow) {
                                    handler.obtainMessage(MENUBAR_UPDATE_POSITION, true).sendToTarget();
                                }
                            } else {
                                handler.obtainMessage(MENUBAR_ON_CLICK).sendToTarget();
                            }
                            break;
                    }
                    // Returning true consumes every event, so the standard click path of the view
                    // is not reached by touch; taps arrive through the ACTION_UP branch above.
                    return true;
                }
            });

            // Kept alongside the touch listener; with the touch listener consuming events, this
            // only fires if performClick is called by other means.
            menubarView.menubarIconInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.obtainMessage(MENUBAR_ON_CLICK).sendToTarget();
                }
            });
        }
    }

    /*
     * Moves the menubar while dragging and snaps it to a screen edge on release.
     */
    private static void handleUpdateViewPosition(boolean isFinish) {
        // Without a notch, both the drag and the snap use the finger's raw x, so the icon docks to
        // whichever half of the screen the finger was released in.
        if(!hasNotch) {
            MLog.d(TAG,  "handleUpdateViewPosition 没刘海，正常玩 是否抬起了手指:" + isFinish);
            if (isFinish) {
                // Example: screenWidth 1080 and menubarWidth 150; a release at x=700 is above 540,
                // so the window moves to x=930 and docks right, while a release at x=300 moves it
                // to x=0, docked left.
                if (x > screenWidth / 2) {
                    layoutParams.x = screenWidth - menubarWidth;
                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                } else {
                    layoutParams.x = 0;
                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                }
            } else {
                // During a drag the window moves by the finger's movement since the previous
                // event; the mask is hidden because it does not follow the drag.
                layoutParams.x += (int) (x - mTouchStartX);
                layoutParams.y += (int) (y - mTouchStartY);
                handlRemoveMask();
            }

            MLog.d(TAG, "没刘海，松手后的位置：" + "y" + layoutParams.y) ;

            // Moves the anchor forward so the next MOVE adds only the new movement.
            mTouchStartX = x;
            mTouchStartY = y;
            if (isAdded) {
                // The view may be detached, for example between removeView and addView in
                // showMenubarList2Left, and updating a detached view throws.
                if (menubarView.getParent() != null) {
                    mWindowManager.updateViewLayout(menubarView, layoutParams);
                }

                // The mask is brought back only for a right-edge dock.
                if(isFinish&&menuBtnPosition==MenubarPosition.MENUBAR_POSITION_RIGHT){
                    addMask();
                }
            }
            if (isFinish) { //mark menubar after adjust
                // After a snap, the idle countdown restarts and the new position is persisted for
                // the next launch.
                addTimer();
                MLog.i(TAG, "is finish");
                saveMbParams();
            }
        }else if(screenOrientation == 0 || screenOrientation == 180){//竖屏

            // Portrait with a notch: the snap uses the window's own x, not the finger's, and a
            // right snap sets x to the full screen width instead of screen width minus icon width.
            MLog.d(TAG,  "handleUpdateViewPosition 有刘海且竖屏，是否抬起了手指:" + isFinish);
            int realX = layoutParams.x;
            int realY = layoutParams.y;
            if(isFinish) {
                if (realX > screenWidth / 2) {
                    realX = screenWidth;
                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                } else {
                    realX = 0;
                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                }

                // Keeps the window's top edge below the cutout; with notchHeight 80, a release at
                // y=30 moves to y=80.
                if(realY < notchHeight) {
                    realY = notchHeight;
                }
            } else {
                realX += (int) (x - mTouchStartX);
                realY += (int) (y - mTouchStartY);
                handlRemoveMask();
            }
            layoutParams.x = realX;
            layoutParams.y = realY;

            mTouchStartX = x;
            mTouchStartY = y;
            if (isAdded) {
                if (menubarView.getParent() != null) {
                    mWindowManager.updateViewLayout(menubarView, layoutParams);
                }

                if(isFinish&&menuBtnPosition==MenubarPosition.MENUBAR_POSITION_RIGHT){
                    addMask();
                }
            }

            if (isFinish) { //mark menubar after adjust
                addTimer();
                MLog.i(TAG, "is finish");
                saveMbParams();
            }
        }else {//横屏
            // Landscape with a notch: a left snap moves the window left by the notch height, and a
            // release in the cutout band moves it just above or below the cutout.
            MLog.d(TAG,  "handleUpdateViewPosition 有刘海且横屏，躺着玩 ，是否抬起了手指:" + isFinish);
            int realX = layoutParams.x;
            int realY = layoutParams.y;
            if(isFinish) {
                if (realX > screenWidth / 2) {
                    realX = screenWidth;
                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                } else {
                    realX = 0;
                    // Example: notchHeight 80 makes the left-docked x equal to -80.
                    realX -= notchHeight;
                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                }
                if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
                    // isInNotchArea is true only for a left dock at 90 degrees or a right dock at
                    // 270. Example: screenHeight 1080, notchWidth 300, menubarWidth 150 gives
                    // y=540-150-150=240 in the upper half and y=540+150=690 in the lower half.
                    if(isInNotchArea()) {//刘海区域
                        if(isInUpHalfNotchArea()) {
                            realY = (screenHeight / 2 - notchWidth / 2 - menubarWidth);
                        } else {
                            realY = (screenHeight / 2 + notchWidth / 2);
                        }
                    }
                } else {
                    if(isInNotchArea()) {//刘海区域
                        if(isInUpHalfNotchArea()) {
                            realY = (screenHeight / 2 - notchWidth / 2 - menubarWidth);
                        } else {
                            realY = (screenHeight / 2 + notchWidth / 2);
                        }
                    }
                }
            } else {
                // Drag step, the same as in the other branches: the window moves by the finger's
                // movement and the mask is hidden.
                realX += (int) (x - mTouchStartX);
                realY += (int) (y - mTouchStartY);
                handlRemoveMask();
            }
            layoutParams.x = realX;
            layoutParams.y = realY;

            mTouchStartX = x;
            mTouchStartY = y;
            if (isAdded) {
                if (menubarView.getParent() != null) {
                    mWindowManager.updateViewLayout(menubarView, layoutParams);
                }

                if(isFinish&&menuBtnPosition==MenubarPosition.MENUBAR_POSITION_RIGHT){
                    addMask();
                }
            }

            if (isFinish) { //mark menubar after adjust
                addTimer();
                MLog.i(TAG, "is finish");
                saveMbParams();
            }
        }
    }

    /**
     * Persists the window's current x and y; addMenubar reads them back with -2 meaning nothing
     * saved.
     */
    private static void saveMbParams() {
        MLog.i(TAG, "saveMbParams$ \n");
        MLog.i(TAG, "saveMbParams: x: "+ layoutParams.x);
        MLog.i(TAG, "saveMbParams$ \n");
        MLog.i(TAG, "saveMbParams: y: "+ layoutParams.y);
        MLog.i(TAG, "saveMbParams$ \n");

        mPrefUtils.setCommonInt("menubarX", layoutParams.x);
        mPrefUtils.setCommonInt("menubarY", layoutParams.y);
    }

    /**
     * Opens the list away from the docked edge, or closes it back toward that edge. isShow flips
     * right after the animation starts, and each animation disables the inner icon while it runs
     * so a second tap cannot start another toggle.
     */
    private static void handleOnclick() {
        MLog.i(TAG, "handleOnclick");
        if(!isShow) {
            if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT){
                showMenubarList2Right(isAnimator);
            }else {
                showMenubarList2Left(isAnimator);
            }
        } else {
            if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT){
                hideMenubarList2Left(isAnimator);
            } else {
                hideMenubarList2Right(isAnimator);
            }
        }
        isShow = !isShow;
    }

    /**
     * Posted with a delay after the icon docks on the right; it clears isAddMask so addMask starts
     * fresh and copies the icon's current position and size onto the mask.
     */
    private static void handleAddMask(boolean show) {
        if(show){
            menubarMask.setVisibility(View.VISIBLE);
        }else {
            menubarMask.setVisibility(View.GONE);
        }
        isAddMask = false;
        addMask();
    }

    /**
     * Makes the view visible and reapplies layoutParams; it is also posted with a delay after
     * hiding the list to the right, and after the show path below API 18, to bring the view back
     * after its window was resized while hidden.
     */
    private static void handleUpdateMenubar() {
        MLog.i(TAG, "start time:"+System.currentTimeMillis());
        menubarView.setVisibility(View.VISIBLE);
        MLog.i(TAG, "layoutParams.x="+layoutParams.x);
        MLog.i(TAG, "layoutParams.y="+layoutParams.y);
        if(menubarView.getParent() != null) {
            mWindowManager.updateViewLayout(menubarView,layoutParams);
        }
    }

    /**
     * Handler side of every show request; the reset flag it receives is not used in this body.
     */
    private static void handleShowMenubar(MenubarPosition position,boolean reset) {
        if(!hasMenubar) {
            MLog.i(TAG, "handleShowMenubar(): hasMenubar:"+hasMenubar);
            return;
        }
        addMenubar(mActivity, position);
        // Starts fetching only if no fetch cycle is active, so repeated show calls do not restart
        // the five-minute cycle.
        if(menubarListTimer == null) {
            startMenubarListTimer();
        }
    }

    /**
     * Detaches both windows if they were attached and resets mIsFirst so the next add restores the
     * saved position; both timers stop even if nothing was attached.
     */
    private static void handleHideMenubar() {
        if(isAdded) {
            mIsFirst = true;
            MLog.i(TAG, "handleHideMenubar() : remove menubar");
            if (menubarMask.getParent() != null) {
                mWindowManager.removeView(menubarMask);
            }
            if (menubarView.getParent() != null) {
                mWindowManager.removeView(menubarView);
            }
            isAdded = false;
            isAddMask = false;
        }
        removeTimer();
        cleanMenubarListTimer();
    }

    private static void handleOnResume() {
    }

    /**
     * Hides the overlay by making the view GONE and its window 0x0 instead of removing it, so
     * isAdded stays true and onResume can restore it with MENUBAR_ADD_MENUBAR. Both timers stop
     * while paused.
     */
    private static void handleOnPause() {
         MLog.i(TAG, "handleOnPause");
         handlRemoveMask();
         menubarView.setVisibility(View.GONE);
         layoutParams.width = 0;
         layoutParams.height = 0;

         if (menubarView.getParent() != null) {
             mWindowManager.updateViewLayout(menubarView, layoutParams);
         }
         removeTimer();
         cleanMenubarListTimer();
    }

    /**
     * Reads the server's button array, sorts it ascending by priority and replaces the shown list
     * only when the array has at least one entry; a missing or empty array keeps the current list.
     * If an element is not an object, getJSONObject throws before any change, and the current list
     * stays.
     */
    private static void handleMenubarListResponse(JSONObject trimmedResponseData){
        JSONArray menubarArray = trimmedResponseData.optJSONArray("menubar_button_list");
        if(menubarArray!=null && menubarArray.length()>0){

            List<JSONObject> temp = null;
            try{
                temp = new ArrayList<JSONObject>();
                int count = menubarArray.length();
                for(int i=0;i<count;i++){
                    temp.add(menubarArray.getJSONObject(i));
                }

                //sort by priority
                Collections.sort(temp,new Comparator<JSONObject>(){
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        // A missing priority reads as 0 through optInt, so such entries sort
                        // first; priorities 3, 1 and 2 end up in the order 1, 2, 3.
                        int priority1 = lhs.optInt("priority");
                        int priority2 = rhs.optInt("priority");
                        return priority1 - priority2;
                    }
                });
                // Copies into the existing list object instead of replacing it, then passes it to
                // the view again.
                if(temp!=null && !temp.isEmpty()){
                    if(menubarList==null){
                        menubarList = new ArrayList<JSONObject>();
                    }
                    menubarList.clear();
                    menubarList.addAll(temp);
                    menubarView.setMenubarList(menubarList);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only removes pending mRetryRunnable posts; it does not remove the windows, stop the timers
     * or unregister the sensor.
     */
    public static void onDestory(Activity activity) {
        if (handler != null) {
            handler.removeCallbacks(mRetryRunnable);
        }
    }

    /**
     * Runs on the java.util.Timer thread, so it only posts MENUBAR_IN_SILENT to the main-looper
     * handler. Its name hides java.util.TimerTask inside this class, which is why
     * startMenubarListTimer writes the full name.
     */
    static class TimerTask extends java.util.TimerTask {
        @Override
        public void run() {
            handler.obtainMessage(MENUBAR_IN_SILENT).sendToTarget();
        }
    }

    /**
     * Single dispatcher for all view work; because it uses the main looper, messages posted from
     * timer and network threads are handled on the UI thread in the order they were sent.
     */
    static class MenubarHandler extends Handler {
        MenubarHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MENUBAR_UPDATE_POSITION:
                    // Boolean flags travel boxed in msg.obj; a null obj is read as false.
                    handleUpdateViewPosition((msg.obj == null) ? false : (boolean)msg.obj);
                    break;
                case MENUBAR_IN_SILENT:
                    handleMenubarInSilent();
                    break;
                case MENUBAR_OUT_SILENT:
                    handleMenubarOutSilent();
                    break;
                case MENUBAR_ON_CLICK:
                    handleOnclick();
                    break;
                case MENUBAR_ADD_MASK:
                    handleAddMask((msg.obj == null) ? false :(boolean)msg.obj);
                    break;
                case MENUBAR_SHOW_MENUBAR:
                    // arg1 holds the position code sent by showMenubar or addMenubar.
                    MenubarPosition position = MenubarPosition.getMenubarPosition(msg.arg1);
                    handleShowMenubar(position,(msg.obj == null) ? false :(boolean)msg.obj);
                    break;
                case MENUBAR_UPDATE_MENUBAR:
                    handleUpdateMenubar();
                    break;
                case MENUBAR_HIDE_MENUBAR:
                    handleHideMenubar();
                    break;
                case MENUBAR_ONRESUME:
                    handleOnResume();
                    break;
                case MENUBAR_ONPAUSE:
                    handleOnPause();
                    break;
                case MENUBAR_ADD_MENUBAR:
                    handleAddMenubar((msg.obj == null) ? false :(boolean)msg.obj);
                    break;
                case MENUBAR_REMOVE_MASK:
                    handlRemoveMask();
                    break;
                case MENUBAR_LIST_RESPONSE:
                    // obj is the whole response object that getMenubarList received.
                    JSONObject trimmedResponseData = (JSONObject) msg.obj;
                    handleMenubarListResponse(trimmedResponseData);
                    break;
                case MENUBAR_SHOW_TOAST:
                    String content = (String) msg.obj;
                    // Uses the bound activity as the toast context.
                    Toast.makeText(mActivity, content, Toast.LENGTH_SHORT).show();
                    break;
                case ORIENTATION_SENSOR:
                    // Sensor messages are ignored without a notch, so screenOrientation keeps its
                    // initial value there.
                    if(hasNotch) {
                        updateOrientation(msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tests the finger's y, not the window's. It is true only for a left dock at 90 degrees or a
     * right dock at 270, with y inside the cutout band widened by half an icon on each side.
     * Example: screenHeight 1080, notchWidth 300, menubarWidth 150 gives the open band 315 < y <
     * 765.
     */
    private static boolean isInNotchArea() {
        if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT ) {
            if(hasNotch && screenOrientation == 90) {
                if (y > (screenHeight / 2 - notchWidth / 2 - menubarWidth / 2)
                        && y < (screenHeight / 2 + notchWidth / 2 + menubarWidth / 2)) {
                    MLog.d(TAG, "isInNotchArea/ isnotch area：" + true);
                    return true;
                }
            }
        } else if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_RIGHT) {
            if(hasNotch && screenOrientation==270) {
                if (y > (screenHeight / 2 - notchWidth / 2 - menubarWidth / 2)
                        && y < (screenHeight / 2 + notchWidth / 2 + menubarWidth / 2)) {
                    MLog.d(TAG, "isInNotchArea/ isnotch area：" + true);
                    return true;
                }
            }
        }

        MLog.d(TAG, "isInNotchArea/ isnotch area：" + false);
        return false;
    }

    /**
     * Uses the same dock and rotation conditions as isInNotchArea, but only tests whether y is
     * above the vertical centre, for example y < 540 on a 1080-pixel-high screen.
     */
    private static boolean isInUpHalfNotchArea() {
        if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT ) {
            if(hasNotch && screenOrientation == 90) {
                if (y < (screenHeight/2)) {
                    MLog.d(TAG, "isInNotchArea/ isnotch area：" + true);
                    return true;
                }
            }
        } else if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_RIGHT) {
            if(hasNotch && screenOrientation==270) {
                if (y < (screenHeight/2)) {
                    MLog.d(TAG, "isInNotchArea/ isnotch area：" + true);
                    return true;
                }
            }
        }

        MLog.d(TAG, "isInNotchArea/ isnotch area：" + false);
        return false;
    }

    /**
     * Refreshes the screen size on every sensor message but acts only when the display rotation
     * really changed. It then records the new degrees and hands a configuration with the matching
     * orientation to onConfigurationChanged after 100 ms; the orientation argument itself is not
     * read.
     */
    private static void updateOrientation(int orientation) {
        int newRotation = mWindowManager.getDefaultDisplay().getRotation();
        screenWidth = SystemUtils.getRealScreenWidth(mActivity,mWindowManager);
        screenHeight = SystemUtils.getRealScreenHeight(mActivity,mWindowManager);

        if(newRotation != rotation) {
            MLog.d(TAG, "HHHHHHSensorChange :rotation1: " + rotation);
            MLog.d(TAG, "HHHHHHSensorChange :rotation2:" + newRotation);
            // The configuration is taken from the activity's resources and its orientation field
            // is set here before it is passed on.
            final Configuration conf = mActivity.getResources().getConfiguration();
            switch (newRotation) {
                case Surface.ROTATION_0://竖屏
                    screenOrientation = 0;
                    MLog.d(TAG, "竖屏: ");
                    conf.orientation = Configuration.ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    screenOrientation = 90;
                    MLog.d(TAG, "横屏: 90");
                    conf.orientation = Configuration.ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    screenOrientation = 180;
                    MLog.d(TAG, "竖屏翻转: 180");
                    conf.orientation = Configuration.ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    screenOrientation = 270;
                    MLog.d(TAG, "横屏翻转: 270");
                    conf.orientation = Configuration.ORIENTATION_LANDSCAPE;
                    break;
            }
            // Saving the new rotation makes further sensor messages do nothing until the display
            // rotates again.
            rotation = newRotation;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onConfigurationChanged(mActivity, conf);
                }
            }, 100);
        }

    }

    /**
     * Fills the list with two built-in entries, priorities 1 and 2, using the same keys as server
     * entries; priority is stored as a string, and optInt parses it if the list is sorted.
     */
    private static void buildDefaultMenubarList(){
        if(menubarList==null){
            menubarList = new ArrayList<JSONObject>();
        }
        menubarList.clear();
        Map<String,String> accountMap = new HashMap<String,String>();
        accountMap.put("icon_url","dena_store_menubar_button_account_icon");
        accountMap.put("type","native");
        accountMap.put("content",ACTION_ACCOUNT_INFO);
        accountMap.put("priority","1");
        accountMap.put("description",R.getString("dena_store_menubar_button_account_text"));
        JSONObject accountObj = new JSONObject(accountMap);
        menubarList.add(accountObj);

        Map<String,String> accountMap1 = new HashMap<String,String>();
        accountMap1.put("icon_url","dena_store_menubar_button_customer_service_icon");
        accountMap1.put("type","native");
        accountMap1.put("content",ACTION_CUSTOMER_SERVICE);
        accountMap1.put("priority","2");
        accountMap1.put("description",R.getString("dena_store_menubar_button_customer_service_text"));
        JSONObject accountObj1 = new JSONObject(accountMap1);
        menubarList.add(accountObj1);
    }

    /**
     * Used when docked left: the window grows in place to list plus icon plus corner radius,
     * capped at the screen width, while the list slides in from the left and the icon spins.
     * Example: list 400, icon 150, radius 20 gives 570; on a 500-pixel-wide screen the width is
     * capped at 500. When the animation ends, the window shrinks to the list's measured width if
     * that fits.
     */
    private static void showMenubarList2Right(boolean withAnimation){
        int iconWidth = menubarView.menubarIconOutter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_scroll_radius"));
        final int padding = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_scroll_padding_top_bottom"));
        int tmpWidth = listWidth + iconWidth + radius;
        if(tmpWidth > screenWidth){
            tmpWidth = screenWidth;
        }
        final int width  = tmpWidth;
        // Clears the old alignment rules before adding ALIGN_PARENT_LEFT, so the icon stays on the
        // left while the window widens to the right.
        restMenubarParams();
        ((LayoutParams)menubarView.menubarIconOutter.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ((LayoutParams)menubarView.menubarIconInner.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.width = width;
        mWindowManager.updateViewLayout(menubarView,layoutParams);
        // The list starts one full window width to the left and slides to its resting offset of 0.
        ObjectAnimator showListAnimation = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", -width,0);
        showListAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Layout changes at the start of the animation set padding and width so the list
                // begins half an icon in, under the icon's right half.
                menubarView.resetMenubar(true);
                menubarView.menubarListContainer.setPadding(iconWidth/2,0,0,0);
                LayoutParams layutParams = (LayoutParams) menubarView.menubarListLayout.getLayoutParams();
                layutParams.width = listWidth + iconWidth/2 + radius;
                layutParams.leftMargin = iconWidth/2;
                layutParams.rightMargin = 0;
                menubarView.menubarIconInner.setEnabled(false);
                menubarView.menubarScrollLayout.setBackgroundDrawable(R.getDrawable("dena_store_menubar_bg_right"));
                menubarView.menubarScrollLayout.setPadding(0,padding , radius, padding);
                menubarView.menubarScrollLayout.setVisibility(View.VISIBLE);
                menubarView.menubarScrollLayout.getLayoutParams().width = listWidth + iconWidth/2 + radius;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menubarView.menubarIconInner.setEnabled(true);
                // Uses the container's measured width, which is only known after layout, to trim
                // the window to the real list size.
                int realWidth = menubarView.menubarListContainer.getWidth() + iconWidth/2 + radius;
                if(realWidth < screenWidth){
                    menubarView.menubarScrollLayout.getLayoutParams().width = realWidth - iconWidth/2;
                    menubarView.menubarListLayout.getLayoutParams().width = realWidth - iconWidth/2;
                    layoutParams.width = realWidth;
                    mWindowManager.updateViewLayout(menubarView, layoutParams);
                }
            }
        });

        //rotate
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(menubarView.menubarIconOutter, "rotation",0,ANIMATOR_ROTATION);
        AnimatorSet animatorSet = new AnimatorSet();
        if(!withAnimation){
            animatorSet.setDuration(0);
        }
        animatorSet.playTogether(showListAnimation,rotateAnimation);
        animatorSet.start();
    }

    /**
     * Used when docked right. From API 18 on, the view is removed and attached again with the new
     * width; below that it is hidden, resized and shown 30 ms later through
     * MENUBAR_UPDATE_MENUBAR. The list then slides in from the right while the icon spins.
     */
    private static void showMenubarList2Left(boolean withAnimation){
        int iconWidth = menubarView.menubarIconOutter.getWidth();
        final int listWidth = menubarView.getMenubarListWidth();
        final int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_scroll_radius"));
        final int padding = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_scroll_padding_top_bottom"));
        int tmpWidth = listWidth + iconWidth + radius;
        if(tmpWidth > screenWidth){
            tmpWidth = screenWidth;
        }
        final int width = tmpWidth;
        if(Build.VERSION.SDK_INT >= 18){
            mWindowManager.removeView(menubarView);
            MLog.i(TAG,"remove menubar");
        }else{
            menubarView.setVisibility(View.GONE);
            layoutParams.width = 0;
            mWindowManager.updateViewLayout(menubarView,layoutParams);
        }
        // The mask is placed on the icon's spot while the menubar view is detached.
        addMask();
        restMenubarParams();

        ((LayoutParams)menubarView.menubarIconOutter.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((LayoutParams)menubarView.menubarIconInner.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Both the window params and the view's own params get the new width, because the view is
        // attached again with them.
        layoutParams.width = width;
        menubarView.getLayoutParams().width = width;
        if(Build.VERSION.SDK_INT >= 18){
            mWindowManager.addView(menubarView,layoutParams);
            MLog.i(TAG,"add menubar");
        }else{
            mWindowManager.updateViewLayout(menubarView, layoutParams);
            handler.sendEmptyMessageDelayed(MENUBAR_UPDATE_MENUBAR,30);
        }
        // The list starts one full window width to the right and slides to 0.
        ObjectAnimator showListAnimation = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX", width,0);
        showListAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                MLog.i(TAG,"start show");
                menubarView.resetMenubar(false);
                menubarView.menubarIconInner.setEnabled(false);
                menubarView.menubarListContainer.setPadding(0,0,iconWidth/2,0);
                // This local layoutParams hides the static window params; it is the RelativeLayout
                // params of the list layout.
                LayoutParams layoutParams = (LayoutParams)menubarView.menubarListLayout.getLayoutParams();
                layoutParams.width = listWidth + iconWidth/2 + radius;
                layoutParams.rightMargin = iconWidth/2;
                menubarView.menubarScrollLayout.setBackgroundDrawable(R.getDrawable("dena_store_menubar_bg_left"));
                menubarView.menubarScrollLayout.setPadding(radius, padding, 0, padding);
                menubarView.menubarScrollLayout.setVisibility(View.VISIBLE);
                menubarView.menubarScrollLayout.getLayoutParams().width = listWidth + iconWidth / 2 + radius;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                MLog.i(TAG, "end show");
                int realWidth = menubarView.menubarListContainer.getWidth() + iconWidth/2 + radius;
                menubarView.menubarIconInner.setEnabled(true);
                if(realWidth < screenWidth){
                    menubarView.menubarScrollLayout.getLayoutParams().width = realWidth - iconWidth/2;
                    menubarView.menubarListLayout.getLayoutParams().width = realWidth - iconWidth/2;
                    layoutParams.width = realWidth;
                    mWindowManager.updateViewLayout(menubarView,layoutParams);
                }
            }
        });

        //rotate
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(menubarView.menubarIconOutter, "rotation",0, ANIMATOR_ROTATION);
        AnimatorSet animatorSet = new AnimatorSet();
        if(!withAnimation){
            animatorSet.setDuration(0);
        }
        animatorSet.playTogether(showListAnimation,rotateAnimation);
        animatorSet.start();
    }

    /**
     * Slides the list out to the left and, when the animation ends, shrinks the window back to the
     * icon's width and restarts the idle countdown.
     */
    private static void hideMenubarList2Left(boolean withAnimation){
        int iconWidth = menubarView.menubarIconOutter.getWidth();
        int listWidth =  menubarView.getMenubarListWidth();
        int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_scroll_radius"));
        int tmpWidth = listWidth + iconWidth + radius;
        if(tmpWidth > screenWidth){
            tmpWidth = screenWidth;
        }
        final int width = tmpWidth;
        ObjectAnimator hideListAnimation = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX",0, -width);
        hideListAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the list and shrinks the window only after the slide ends, so the list
                // stays visible while it moves.
                menubarView.getLayoutParams().width=iconWidth;
                menubarView.menubarScrollLayout.setVisibility(View.GONE);
                layoutParams.width = iconWidth;
                menubarView.menubarIconInner.setEnabled(true);
                mWindowManager.updateViewLayout(menubarView, layoutParams);
                addTimer();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                menubarView.menubarIconInner.setEnabled(false);
            }
        });
        //rotate
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(menubarView.menubarIconOutter, "rotation", ANIMATOR_ROTATION,0);
        AnimatorSet animatorSet = new AnimatorSet();
        if(!withAnimation){
            animatorSet.setDuration(0);
        }
        animatorSet.playTogether(hideListAnimation,rotateAnimation);
        animatorSet.start();
    }

    /**
     * Same shrink as hideMenubarList2Left, except the view is hidden while the window is resized
     * and shown again by MENUBAR_UPDATE_MENUBAR 200 ms later.
     */
    private static void hideMenubarList2Right(boolean withAnimation){
        int iconWidth = menubarView.menubarIconOutter.getWidth();
        int listWidth =  menubarView.getMenubarListWidth();
        int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_scroll_radius"));
        int tmpWidth = listWidth + iconWidth + radius;
        if(tmpWidth > screenWidth){
            tmpWidth = screenWidth;
        }
        final int width = tmpWidth;

        ObjectAnimator hideListAnimation = ObjectAnimator.ofFloat(menubarView.menubarScrollLayout, "translationX",0, width);
        hideListAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                menubarView.getLayoutParams().width=iconWidth;
                menubarView.menubarScrollLayout.setVisibility(View.GONE);
                layoutParams.width = iconWidth;
                menubarView.menubarIconInner.setEnabled(true);
                menubarView.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(menubarView,layoutParams);
                handler.sendEmptyMessageDelayed(MENUBAR_UPDATE_MENUBAR,200);
                MLog.i(TAG, "end time:"+System.currentTimeMillis());
                addTimer();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                menubarView.menubarIconInner.setEnabled(false);
            }
        });
        //rotate
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(menubarView.menubarIconOutter, "rotation", ANIMATOR_ROTATION,0);
        AnimatorSet animatorSet = new AnimatorSet();
        if(!withAnimation){
            animatorSet.setDuration(0);
        }
        animatorSet.playTogether(hideListAnimation,rotateAnimation);
        animatorSet.start();
    }

    /**
     * Copies the icon window's gravity, x and y onto the mask and sizes it to the icon; only a
     * mask that is already attached gets its layout updated, so before handleAddMenubar attaches
     * it only the params change.
     */
    private static void addMask() {
        MLog.i(TAG, "add mask");
        markParams.gravity = layoutParams.gravity;
        markParams.x = layoutParams.x;
        markParams.y = layoutParams.y;
        markParams.width = menubarWidth;
        markParams.height = menubarWidth;
        menubarMask.setVisibility(View.VISIBLE);
        if(menubarMask.getParent() != null) {
            mWindowManager.updateViewLayout(menubarMask,markParams);
        }
        isAddMask = true;
    }

    /**
     * Hides the mask by making its window 0x0 and GONE while it stays attached, so addMask can
     * restore it with updateViewLayout alone.
     */
    private static void handlRemoveMask(){
        MLog.i(TAG, "remove mask");
        if(isAddMask){
            markParams.width = 0;
            markParams.height = 0;
            menubarMask.setVisibility(View.GONE);
            if(menubarMask.getParent() != null){
                mWindowManager.updateViewLayout(menubarMask,markParams);
            }
        }
        isAddMask = false;
    }

    /**
     * Clears both ALIGN_PARENT rules on the two icon views so the next open can add the rule for
     * its direction; removeRule only exists from API 17, and below that addRule with 0 clears a
     * rule.
     */
    private static void restMenubarParams(){
        LayoutParams iconParams = (LayoutParams)menubarView.menubarIconOutter.getLayoutParams();
        if(Build.VERSION.SDK_INT >= 17){
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }else{
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        }
        iconParams = (LayoutParams)menubarView.menubarIconInner.getLayoutParams();
        if(Build.VERSION.SDK_INT >= 17){
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }else {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        }

        // This local hides the static window params; the margins of the list layout are reset to
        // zero.
        LayoutParams layoutParams = (LayoutParams)menubarView.menubarListLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
    }

    /**
     * Requests a show at an explicit position; the code travels in arg1 and the flag in obj is
     * false.
     */
    public static void showMenubar(Activity activity,MenubarPosition position){
        MLog.i(TAG, "showMenubar 2  with position ");
        MLog.i(TAG, "position:"+position);
        if(!isInit) {
            init(activity);
        }
        handler.obtainMessage(MENUBAR_SHOW_MENUBAR, position.getCode(), 0, false).sendToTarget();
    }

    public static void showMenubar(Activity activity){
        MLog.i(TAG, "showMenubar 1 default position ");
        int pos = Utils.getMenubarDefaultPosition(activity);
        if(!isInit) {
            init(activity);
        }
        handler.obtainMessage(MENUBAR_SHOW_MENUBAR, menuBtnPosition.getCode(), 0, false).sendToTarget();
        handler.obtainMessage(MENUBAR_SHOW_MENUBAR, pos, 0, false).sendToTarget();
    }

    /**
     * Hiding runs through the handler, so any earlier queued show is handled first.
     */
    public static void hideMenubar(Activity activity){
        MLog.i(TAG,"hideMenubar ## ");
        if(!isInit) {
            init(activity);
        }
        handler.sendEmptyMessage(MENUBAR_HIDE_MENUBAR);
    }

    /**
     * Hides the overlay only when it is attached and the paused activity is the bound one; the
     * sensor listener is unregistered for any activity whenever a sensor manager exists.
     */
    public static void onPause(Activity activity){
        MLog.i(TAG,"onPause");
        if(!isInit) {
            init(activity);
        }
        if(isAdded && mActivity==activity){
            handler.sendEmptyMessage(MENUBAR_ONPAUSE);
        }
        MLog.i(TAG,"activity:" + activity +"   mActivity:" + mActivity);
        if(activity == mActivity) {
            isPause = true;
        }

        if(sensorManager != null) {
            sensorManager.unregisterListener(orientationSensorListener);
        }
    }

    /**
     * Registers the sensor again when one was found. It then either restores attached windows for
     * the bound activity or, on the first resume with a token set, starts the retry loop.
     */
    public static void onResume(Activity activity){
        MLog.i(TAG,"onResume ## ");
        if(!isInit) {
            init(activity);
        }
        if(mActivity == activity) {
            isPause = false;
        }
        if(sensor != null){
            sensorManager.registerListener(orientationSensorListener,sensor, SensorManager.SENSOR_DELAY_UI);
        }
        MLog.i(TAG, "onResume: hasMenubar:"+hasMenubar);

        // Skipped while the web view dialog reports it is showing. A view that lost its parent has
        // isAdded cleared, so handleAddMenubar attaches both windows again instead of only
        // updating them; isShow is passed on so an open list stays open.
        if(isAdded&&mActivity==activity&&hasMenubar&&!MenubarWebViewDialog.isShow()){
            MLog.i(TAG,"onResume: add menubar");
            if(menubarView.getParent() == null){
                isAdded = false;
            }
            handler.obtainMessage(MENUBAR_ADD_MENUBAR,isShow).sendToTarget();
            // Restarts the fetch cycle that handleOnPause stopped.
            startMenubarListTimer();
            isFirstOnResume = false;
        }else if(!isAdded&&hasMenubar){
            MLog.i(TAG,"onResume: is  !added menubar: ---> isFirstOnResume: " + isFirstOnResume);
            MLog.i(TAG,"onResume: is  !added menubar: ---> has mAccessToken: " + !TextUtils.isEmpty(mAccessToken));
            // Runs at most once per process, and only after setAccessToken stored a non-empty
            // token; the first retry comes after one second.
            if(isFirstOnResume && !TextUtils.isEmpty(mAccessToken)) {
                MLog.i(TAG,"onResume: is  !added menubar: <--start timer-->");
                handler.postDelayed(mRetryRunnable, 1000);
                isFirstOnResume = false;
            }
        }
    }

    /**
     * Calls showMenubar once a second until the windows are attached or retryTimes reaches 0.
     * Starting from 10, the tenth run leaves 0 and stops rescheduling even if nothing was
     * attached.
     */
    private static Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            MLog.d(TAG,"showMenbar Timer::  retryTimes： " + retryTimes);
            retryTimes--;
            showMenubar(mActivity);
            if(retryTimes > 0 && !isAdded) {
                handler.postDelayed(mRetryRunnable, 1000);
            }
        }
    };

    /**
     * Reads the screen size again and, when the windows exist, docks both windows to their edge
     * again, moves them out of the cutout band, caps an open list at the new width and keeps the
     * top below the notch in portrait. It then forwards the change to the web view dialog.
     */
    public static void onConfigurationChanged(Activity activity,Configuration newConfig){
        MLog.i(TAG, "onConfigurationChanged:: orientation: " + newConfig.orientation);
        if(!isInit) {
            init(activity);
        }
        screenWidth = SystemUtils.getRealScreenWidth(mActivity,mWindowManager);
        screenHeight = SystemUtils.getRealScreenHeight(mActivity,mWindowManager);
        MLog.d(TAG, "HHHHHHSensorChange :screenWidth: " + screenWidth);
        MLog.d(TAG, "HHHHHHSensorChange :screenHeight:" + screenHeight);

        if(isAdded) {
            int iconWidth = menubarView.menubarIconOutter.getWidth();
            int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_scroll_radius"));
            if (menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
                // The left edge shifts by notchWidth here; without a notch that is 0, so x becomes
                // 0.
                layoutParams.x = 0;
                layoutParams.x -= notchWidth;
                markParams.x = 0;
                markParams.x -= notchWidth;
                if(isInNotchArea()) {//刘海区域
                    if(isInUpHalfNotchArea()) {
                        layoutParams.y = (screenHeight / 2 - notchWidth / 2 - menubarWidth);
                        markParams.y = (screenHeight / 2 - notchWidth / 2 - menubarWidth);
                    } else {
                        layoutParams.y = (screenHeight / 2 + notchWidth / 2);
                        markParams.y = (screenHeight / 2 + notchWidth / 2);
                    }
                }
            } else {
                // A right dock sets x to the full screen width here, not screen width minus icon
                // width.
                layoutParams.x = screenWidth;
                markParams.x = screenWidth;
                if(isInNotchArea()) {
                    if(isInUpHalfNotchArea()) {
                        layoutParams.y = (screenHeight / 2 - notchWidth / 2 - menubarWidth);
                        markParams.y = (screenHeight / 2 - notchWidth / 2 - menubarWidth);
                    } else {
                        layoutParams.y = (screenHeight / 2 + notchWidth / 2);
                        markParams.y = (screenHeight / 2 + notchWidth / 2);
                    }
                }
            }
            // An open list is capped at the new screen width, for example 1200 becomes 1080 when
            // rotating to a 1080-pixel-wide orientation.
            if (isShow) {
                int realWidth = menubarView.menubarListContainer.getWidth() + iconWidth / 2 + radius;
                if (realWidth > screenWidth) {
                    realWidth = screenWidth;
                }

                menubarView.menubarScrollLayout.getLayoutParams().width = realWidth;
                menubarView.menubarListLayout.getLayoutParams().width = realWidth;
                layoutParams.width = realWidth;
            }

            // In portrait with a notch, the top edge is kept below the cutout for both windows.
            if(hasNotch && (screenOrientation == 0 || screenOrientation == 180)) {
                if(layoutParams.y < notchHeight) {
                    layoutParams.y = notchHeight;
                    markParams.y = notchHeight;
                }
            }

            // Each window is updated only if it is attached, since updating a detached view
            // throws.
            if(menubarMask.getParent()!=null) {
                mWindowManager.updateViewLayout(menubarMask, markParams);
            }

            if(menubarView.getParent()!=null){
                mWindowManager.updateViewLayout(menubarView,layoutParams);
            }
        }

        MenubarWebViewDialog.onConfigurationChanged(activity,newConfig);
    }

    /**
     * On the first call without overlay permission it opens the permission screen and returns
     * without attaching anything. Any later call goes on, but handleAddMenubar attaches windows
     * only if permission is now granted. It picks the start position, writes it to both params,
     * saves it and attaches or updates the windows.
     */
    private static void addMenubar(Activity activity,MenubarPosition pos) {
        MLog.i(TAG,"## addMenubar: with  MenubarPosition ## ");
        if(!hasMenubar) {
            MLog.i(TAG, "addMenubar() : hasMenubar:"+hasMenubar);
            return;
        }

        if (openOverlayPermissionPageTimes == 0
                && (!PermissionUtils.checkPermissionSystemAlertWindow(activity))) {
            // From API 26 on, the settings screen for this package is opened directly, with its
            // package URI as the data.
            if(Build.VERSION.SDK_INT >= 26) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                mActivity.startActivityForResult(intent, ALERT_WINDOW_REQUEST_CODE);
            } else {
                PermissionUtils.requestPermissionSystemAlertWindow(activity,
                        ALERT_WINDOW_REQUEST_CODE);
            }
            openOverlayPermissionPageTimes++;
        }
        else {
            MLog.i(TAG,  "add menubar");
            if(!isInit) {
                init(activity);
            }
            // Used to keep the corner positions fully on screen.
            int iconWidth = activity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_width"));
            layoutParams.gravity=Gravity.LEFT|Gravity.TOP;
            markParams.gravity=Gravity.LEFT|Gravity.TOP;
            // Queued on the handler, so it runs after the current add has finished, not before it.
            handler.sendEmptyMessage(MENUBAR_REMOVE_MASK);
            MLog.i(TAG,"pos==="+pos);
            //获取持久化存储
            int paramX = mPrefUtils.getCommonInt("menubarX",-2);
            int paramY = mPrefUtils.getCommonInt("menubarY",-2);
            MLog.i(TAG,"Menubar first position paramX:"+paramX);
            MLog.i(TAG,"Menubar first position paramY:"+paramY);
            x = paramX;
            y = paramY;
            if(mIsFirst){//第一次选择默认SP的
                if(paramX!=-2){//持久数据X不等于-2说明SP文件有数据，不是第一次
                    pos = MenubarPosition.MENUBAR_POSITION_SP;
                }
                mIsFirst=false;
            }

            switch (pos) {
                case MENUBAR_POSITION_SP:
                    //根据持久XY坐标写入参数
                    if (paramX>0){
                        // A saved X above 0 counts as a right dock; 0 or a negative value keeps
                        // menuBtnPosition unchanged.
                        menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                    }
                    layoutParams.x=paramX;
                    layoutParams.y=paramY;
                    markParams.x=paramX;
                    markParams.y=paramY;

                    MLog.i(TAG,"MENUBAR_POSITION_SP:"+"x"+layoutParams.x+"\t"+"y:"+layoutParams.y);
                    break;

                case MENUBR_POSTION_LEFT_TOP:
                    layoutParams.x = 0;
                    layoutParams.y = 0;
                    markParams.x = 0;
                    markParams.y = 0;

                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                    MLog.i(TAG,"MENUBR_POSTION_LEFT_TOP:"+"x"+layoutParams.x+"\t"+"y:"+layoutParams.y);
                    break;

                case MENUBR_POSTION_LEFT_BOTTOM :
                    layoutParams.x = 0;
                    // Example: screenHeight 1920 and icon 150 give y=1770, so the icon sits flush
                    // with the bottom.
                    layoutParams.y = screenHeight - iconWidth;
                    markParams.x = 0;
                    markParams.y = screenHeight - iconWidth;

                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_LEFT;
                    MLog.i(TAG,"MENUBR_POSTION_LEFT_BOTTOM:"+"x"+layoutParams.x+"\t"+"y:"+layoutParams.y);
                    break;

                case MENUBR_POSTION_RIGTH_TOP :
                    // Example: screenWidth 1080 and icon 150 give x=930, so the icon sits flush
                    // with the right edge.
                    layoutParams.x = screenWidth  - iconWidth;
                    layoutParams.y = 0;
                    markParams.x = screenWidth - iconWidth ;
                    markParams.y = 0;
                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                    MLog.i(TAG,"MENUBR_POSTION_RIGTH_TOP:"+"x"+layoutParams.x+"\t"+"y:"+layoutParams.y);
                    break;

                case MENUBR_POSTION_RIGHT_BOTTOM :
                    layoutParams.x = screenWidth - iconWidth ;
                    layoutParams.y = screenHeight - iconWidth;
                    markParams.x = screenWidth - iconWidth ;
                    markParams.y = screenHeight - iconWidth;
                    menuBtnPosition = MenubarPosition.MENUBAR_POSITION_RIGHT;
                    MLog.i(TAG,"MENUBR_POSTION_RIGHT_BOTTOM:"+"x"+layoutParams.x+"\t"+"y:"+layoutParams.y);
                    break;

                default:
                    MLog.i(TAG,"default");
                    // Any other position keeps the current y and only docks x to the current side.
                    if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
                        layoutParams.x = 0;
                        markParams.x = 0;
                        MLog.i(TAG, ":" + "x" + layoutParams.x + "\t" + "y:" + layoutParams.y);
                    }else {
                        layoutParams.x = screenWidth - iconWidth;
                        markParams.x=screenWidth - iconWidth;
                        MLog.i(TAG, ":" + "x" + layoutParams.x + "\t" + "y:" + layoutParams.y);
                    }
                    break;
            }

            // handleAddMenubar ends with a snap, which in the no-notch branch reads x, so x must
            // hold the window position rather than the saved value.
            x = layoutParams.x;
            y = layoutParams.y;

            // Only rotation 0 is clamped here; onConfigurationChanged clamps at 180 as well.
            if(hasNotch && screenOrientation == 0) {
                if(layoutParams.y < notchHeight) {
                    layoutParams.y = notchHeight;
                    markParams.y = notchHeight;
                }
            }
            // The chosen position is saved before the windows are attached.
            saveMbParams();
            handleAddMenubar(false);
        }
    }
    /*
     * show menubar
     */
    private static void handleAddMenubar(boolean isShow){
        // Sizes the window for the open or closed state. On the first add it attaches the mask and
        // then the view, at 0x0 and hidden while paused. When already attached, it updates the
        // view and schedules the mask for a right dock. It finishes with a snap that saves the
        // position and restarts the idle countdown.
        MLog.d(TAG,  "## handleAddMenubar ##   ： isShow = " + isShow);
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_width"));
        int listWidth = menubarView.getMenubarListWidth();
        int radius = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_scroll_radius"));
        int tmpWidth = listWidth + iconWidth + radius;
        if(tmpWidth > screenWidth){
            tmpWidth = screenWidth;
        }
        final int width = tmpWidth;
        // The window is always one icon tall; only its width changes between the open and closed
        // states.
        layoutParams.height = iconWidth;
        markParams.width = iconWidth;
        markParams.height = iconWidth;

        menubarView.setVisibility(View.VISIBLE);
        if(isShow) {
            menubarView.menubarScrollLayout.setVisibility(View.VISIBLE);
            layoutParams.width = width;
        } else {
            menubarView.menubarScrollLayout.setVisibility(View.GONE);
            layoutParams.width = iconWidth;
        }

        if(!isAdded) {
            MLog.d(TAG,  "handleAddMenubar 1 ： isAdded = " + false);
            menubarRest(isShow);
            // While paused, both windows are attached at 0x0 and hidden, so onResume only needs to
            // resize them.
            if(isPause) {
                 MLog.i(TAG,"is pause");
                 layoutParams.width = 0;
                 layoutParams.height = 0;
                 markParams.width = 0;
                 markParams.height = 0;
                 menubarView.setVisibility(View.GONE);
            }

            // Without overlay permission nothing is attached and isAdded stays false, which lets
            // the retry loop or a later show try again.
            if(PermissionUtils.checkPermissionSystemAlertWindow(mActivity)) {//有悬浮框权限
                MLog.d(TAG,  "isAdded=true:  悬浮窗已经添加了！");
                mWindowManager.addView(menubarMask,markParams);
                mWindowManager.addView(menubarView,layoutParams);
                isAdded = true;
                isAddMask = true;
                isFirstOnResume = false;
            }
        } else {
            // If the silent tab is showing, the full icon is restored first.
            if(menubarView.menubarIconSilent.isShown()) {
                menubarRest(isShow);
            }
            // The mask waits 600 ms when the list is open and 200 ms when the mask is hidden and
            // the list is closed; otherwise it is shown at once.
            if(menuBtnPosition==MenubarPosition.MENUBAR_POSITION_RIGHT){
                long delayTime = 0;
                if(MenubarController.isShow){
                    delayTime = 600;
                }
                if(!isAddMask&&!MenubarController.isShow){
                    delayTime = 200;
                }
                MLog.i(TAG,"delayed:"+delayTime);
                Message message = handler.obtainMessage(MENUBAR_ADD_MASK, true);
                handler.sendMessageDelayed(message, delayTime);
            }

            if(menubarView.getParent() != null) {
                mWindowManager.updateViewLayout(menubarView, layoutParams);
                MLog.i(TAG, " ## updateViewLayout: ## ");
            }
        }
        // The idle countdown runs only while the list is closed and the activity is active.
        if ((!isShow) && (!isPause)){
            addTimer();
        }
        // The parameter hides the static field, so the class name is needed to store the state.
        MenubarController.isShow = isShow;
        handleUpdateViewPosition(true);
    }

    /**
     * Brings back the full icon and hides the silent tab; a closed list also sets the window back
     * to the icon's width.
     */
    private static void menubarRest(boolean isShow) {
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_width"));
        menubarView.menubarIconInner.setVisibility(View.VISIBLE);
        menubarView.menubarIconOutter.setVisibility(View.VISIBLE);
        menubarView.menubarIconSilent.setVisibility(View.GONE);

        if(!isShow) {
            layoutParams.width = iconWidth;
        }
    }

    /**
     * Swaps the icon for the silent tab at half the icon's width, for example 150 becomes 75. A
     * right dock also moves x to the full screen width, and the mask is hidden.
     */
    private static void handleMenubarInSilent() {
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_width"));
        menubarView.menubarIconInner.setVisibility(View.GONE);
        menubarView.menubarIconOutter.setVisibility(View.GONE);
        menubarView.menubarIconSilent.setVisibility(View.VISIBLE);
        if(menuBtnPosition == MenubarPosition.MENUBAR_POSITION_LEFT) {
            menubarView.menubarIconSilent.setImageDrawable(R.getDrawable("dena_store_menubar_silent_left"));
        } else {
            menubarView.menubarIconSilent.setImageDrawable(R.getDrawable("dena_store_menubar_silent_right"));
            layoutParams.x = screenWidth;
        }
        handlRemoveMask();
        layoutParams.width = iconWidth / 2;
        handleUpdateMenubar();
    }

    /**
     * Restores the full icon at full width, shows the mask again 200 ms later for a right dock and
     * restarts the idle countdown.
     */
    private static void handleMenubarOutSilent() {
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.getDimenId("dena_store_menubar_width"));

        menubarView.menubarIconInner.setVisibility(View.VISIBLE);
        menubarView.menubarIconOutter.setVisibility(View.VISIBLE);
        menubarView.menubarIconSilent.setVisibility(View.GONE);

        layoutParams.width = iconWidth;
        handleUpdateMenubar();
        if(menuBtnPosition==MenubarPosition.MENUBAR_POSITION_RIGHT){
            Message message = handler.obtainMessage(MENUBAR_ADD_MASK, true);
            handler.sendMessageDelayed(message, 200);
        }
        addTimer();
    }

    /**
     * Cancels any pending countdown first, so repeated calls restart the five seconds instead of
     * stacking timers.
     */
    private static void addTimer() {
        removeTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask(), MENUBAR_IN_SLIENT_TIME);
    }

    private static void removeTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Runs on the fetch timer's thread and sends a JSON body holding the package name as bundleId.
     * A response is forwarded to the main thread, while errors are only logged, so the current
     * list stays.
     */
    private static void getMenubarList() {
        MLog.i(TAG,"getMenubarList");
        String url = Const.getMenubarListApi(mActivity);
        Map<String,String> map = new HashMap<String,String>();

        map.put("bundleId",mActivity.getPackageName());

        JSONObject jsonObject  = new JSONObject(map);

        LCMJsonObjectRequest menubarListRequest = new LCMJsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handler.obtainMessage(MENUBAR_LIST_RESPONSE,response).sendToTarget();
                MLog.i(TAG,"menubar list:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.e(TAG,"getMenubarList error");
                MLog.e(TAG, "errorMsg:" + Utils.getErrorMsgFromVolleyError(error));
            }
        });
        VolleyManager.getInstance(mActivity).onRunHttp(menubarListRequest);
    }

    /**
     * Only logs the request code; no permission result changes any state here.
     */
    public static void onRequestPermissionsResult(Activity activity,int requestCode, String[] permissions, int[] grantResults){
         MLog.i(TAG,"onRequestPermissionsResult");

         MLog.i(TAG,"requestCode:" + requestCode);
    }

    public static void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data){
        MLog.i(TAG,"onActivityResult");

        MLog.i(TAG,"requestCode:" + requestCode);
        MLog.i(TAG,"resultCode:" + resultCode);
    }

    /**
     * Only affects later show and add requests; windows that are already attached stay.
     */
    public static void setHasMenubar(boolean status){
        hasMenubar = status;
    }

    public static boolean hasMenubar(){
        return hasMenubar;
    }

    /**
     * Starts an activity in this app's own package that handles the action. If none resolves, a
     * toast with a localized message is posted through the handler, which exists only after init.
     */
    public static void openNativeUI(Context context,String action){
       Intent intent = new Intent();
       intent.setPackage(context.getPackageName());
       intent.setAction(action);

       ResolveInfo info = context.getPackageManager().resolveActivity(intent,0);
       if(info == null ){
           SPResource r = SPResource.getInstance(context);
           String errorTips =  r.getString("dena_store_menubar_not_find_native_module");
           handler.obtainMessage(MENUBAR_SHOW_TOAST,errorTips).sendToTarget();
           return;
       }

       context.startActivity(intent);
    }

    /**
     * Appends bundleId as a query parameter: "a/b" becomes "a/b?bundleId=p", "a?x=1" becomes
     * "a?x=1&bundleId=p", and "a?" becomes "a?bundleId=p". An empty or null url is passed to the
     * dialog unchanged.
     */
    public static void openWebView(Activity activity,String url,String closeableUrl){
        MenubarWebViewDialog dialog = MenubarWebViewDialog.getInstance(activity);
        String bundleId = activity.getPackageName();

        if(!TextUtils.isEmpty(url)){
            if(url.contains("?") && !url.endsWith("?")){
                url = url + "&";
            }else if(!url.contains("?")){
                url = url + "?";
            }
            url = url + "bundleId=" + bundleId;
        }
        dialog.setUrl(url);
        dialog.setExtra(closeableUrl);
        dialog.show();
    }

    /**
     * The stored token gates the retry loop in onResume; it is also handed to the shared request
     * manager, looked up with mActivity, which is set only once init has run.
     */
    public static void setAccessToken(String accessToken){
        mAccessToken = accessToken;
        MLog.i(TAG,"setAccessToken");
        VolleyManager.getInstance(mActivity).setAccessToken(accessToken);
    }
}
