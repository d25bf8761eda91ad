/*
 * Hosts the Unity game view as the activity's content and forwards Android lifecycle,
 * configuration, input and permission callbacks to a UnityPlayer and an SDKHelper. onCreate builds
 * the UnityPlayer before anything else touches it, because every later callback dereferences
 * mUnityPlayer. Key, touch and generic motion events go straight into the player. Back presses,
 * activity results, new intents and permission results go only to the helper. The game side
 * queries UseSDK, Region, IsTest and OnGameMessage, and OnGameMessage hands a string to the helper
 * and returns its reply.
 */
package com.sydelix.g23002012.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.privaza.gc.SDKHelper;
import com.privaza.gc.util.Utils;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {

    private final String TAG = UnityPlayerActivity.class.getSimpleName();
    protected UnityPlayer mUnityPlayer;
    /**
     * Created with the activity and shared by every lifecycle forwarder; its onCreate runs only
     * after the Unity view is in place and full screen is applied.
     */
    SDKHelper mSDKHelper = new SDKHelper();

    public boolean UseSDK() {
        return mSDKHelper.UseSDK();
    }

    public String Region() {
        // Returns a fixed region code whatever the device settings are.
        return "tw";
    }

    public boolean IsTest() {
        return false;
    }

    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, so it comes first;
        // requesting it after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // RGBX_8888 gives the window a 32-bit surface with no alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Focus goes to the player so that key events reach it rather than the decor view.
        mUnityPlayer.requestFocus();

        // Make the activity full screen
        setFullScreen();
        mSDKHelper.onCreate(this);

        // Crash reporting starts last and gets the application context, so it does not hold this
        // activity; the third argument is Bugly's debug flag.
        CrashReport.initCrashReport(getApplication().getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The player sees the new configuration before the helper does.
        mUnityPlayer.configurationChanged(newConfig);
        mSDKHelper.onConfigurationChanged(newConfig);
    }

    public String OnGameMessage(String message) {
        return mSDKHelper.OnGameMessage(message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mSDKHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setFullScreen() {
        Utils.setHideVirtualKey(getWindow());
        // Hiding the navigation keys once is not enough, because the system can show them again,
        // for example after a swipe; each visibility change applies the hidden state again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        Utils.setHideVirtualKey(getWindow());
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this newer intent instead of the launching
        // one.
        setIntent(intent);
        mSDKHelper.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The player quits before super.onDestroy, and the helper is told last, after the
        // activity's own teardown.
        mUnityPlayer.quit();
        super.onDestroy();
        mSDKHelper.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        mSDKHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSDKHelper.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mSDKHelper.onRestart();
    }

    // Resume Unity
    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        mSDKHelper.onResume();
    }

    // Low Memory Unity
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level reaches the player; every other trim level, such as the
        // background ones, is ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events, which are repeated keys or character strings, skip normal
        // dispatch and go straight to the player; all others follow the usual view chain and may
        // end in onKeyDown or onKeyUp.
        return event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer.injectEvent(event)
                : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The player's result is returned, so a key it does not consume counts as unhandled.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does not finish the activity; the helper
        // alone decides what back does.
        mSDKHelper.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSDKHelper.onActivityResult(requestCode, resultCode, data);
    }
}
