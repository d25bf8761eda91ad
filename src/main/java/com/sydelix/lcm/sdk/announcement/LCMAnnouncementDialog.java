/*
 * Shows an announcement as a custom AlertDialog whose title, message and two buttons live in an
 * inflated layout rather than the stock AlertDialog views. showDialog moves to the UI thread,
 * builds a dialog, sends setTitle, setMessage and setButton into that layout, shows it and stores
 * it in a static field that getInstance returns. The constructor computes a width and inflates the
 * views. onCreate and doConfig then set the layout as content at 80% of the device width with
 * wrap-content height and clear the window background around it. Each button runs its stored
 * listener, if one was set, and then dismisses the dialog.
 */
package com.sydelix.lcm.sdk.announcement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;

/**
 * 公告框,自定义弹出框
 */
public class LCMAnnouncementDialog extends AlertDialog {

    /**
     * Holds the last dialog shown through showDialog. It is null until the first one is shown, and
     * each later call replaces it rather than clearing it.
     */
    private static LCMAnnouncementDialog mInstance;

    private static final String TAG = LCMAnnouncementDialog.class.getSimpleName();
    /**
     * 资源
     */
    private SPResource R;

    private final Activity mActivity;
    /**
     * Content width in pixels. doConfig recomputes it each time the content is set.
     */
    private int DIALOG_WIDTH;
    private int DIALOG_HEIGHT;

    // 是否可点击其他区域取消本弹窗,默认不可取消
    private boolean caceledOnTouchOutside = false;

    // ui begin

    private LinearLayout.LayoutParams params;

    /**
     * View
     */
    private View dialogView;
    /**
     * 窗口标题
     */
    private TextView activateDialogTitle;
    /**
     * 窗口消息内容
     */
    private TextView activateDialogMsg;
    /**
     * 按钮确定按钮
     */
    private Button announcementButtonPositive;
    /**
     * 按钮取消按钮
     */
    private Button announcementButtonNegative;

    private DialogInterface.OnClickListener positiveClickListener;

    private DialogInterface.OnClickListener negativeClickListener;

    // ui end

    public LCMAnnouncementDialog(Activity activity) {
        super(activity);
        // Must be set before initView, which finds the layout and its ids by name through it.
        R = SPResource.getInstance(activity);
        mActivity = activity;
        int deviceWidth = Utils.getDeviceWidth(activity);
        int deviceOrientation = Utils.getDeviceOrientation(activity);
        // In landscape the width comes from the device height. For example, a height of 1080 gives
        // (int)(0.8 * 1080) = 864. Otherwise 80% of the device width is used.
        if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            DIALOG_WIDTH = (int) (0.8 * Utils.getDeviceHeight(activity));
        } else {
            DIALOG_WIDTH = (int) (0.8 * deviceWidth);
        }
        DIALOG_HEIGHT = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Uses the field's default of false, so a touch outside the dialog does not cancel it.
        setCanceledOnTouchOutside(caceledOnTouchOutside);
        // The views must exist before setTitle, setMessage or setButton run, because those methods
        // write into them with no null checks.
        initView();
    }

    public LCMAnnouncementDialog(Activity activity, int width, int height) {
        this(activity);
        DIALOG_WIDTH = width;
        DIALOG_HEIGHT = height;
    }

    /**
     * Returns the dialog most recently shown by showDialog, or null if none has been shown. The
     * returned dialog may already be dismissed.
     */
    public static LCMAnnouncementDialog getInstance() {
        return mInstance;
    }

    private void initView() {
        dialogView = R.getLayoutForView("lcm_announcement_dialog");
        activateDialogTitle = dialogView.findViewById(R.getId("announcement_dialog_title"));
        activateDialogMsg = dialogView.findViewById(R.getId("announcement_dialog_msg"));
        // Lets a long message scroll inside its TextView.
        activateDialogMsg.setMovementMethod(ScrollingMovementMethod.getInstance());

        announcementButtonPositive = dialogView.findViewById(R.getId("announcement_button_positive"));
        announcementButtonNegative = dialogView.findViewById(R.getId("announcement_button_negative"));

        // The handlers are wired once here. They read the listener fields at click time, so
        // setButton can supply listeners afterwards.
        setClickListener();
    }

    private void setClickListener() {
        announcementButtonPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(LCMAnnouncementDialog.this, AlertDialog.BUTTON_POSITIVE);
                }
                // Dismisses after the listener runs, whether or not a listener was set.
                dismiss();
            }
        });

        announcementButtonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(LCMAnnouncementDialog.this, AlertDialog.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }

    public static void showDialog(final Activity activity,
                                  final String title, final String msg,
                                  final String positiveButtonRes, final DialogInterface.OnClickListener positiveButtonOnClickListener,
                                  final String negativeButtonRes, final DialogInterface.OnClickListener negativeButtonOnClickListener,
                                  final boolean cancelable) {
        // Dialogs must be built and shown on the main thread. runOnUiThread runs the block at once
        // when already on that thread; otherwise it posts the block.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LCMAnnouncementDialog announcementDialog = new LCMAnnouncementDialog(activity);
                announcementDialog.setCancelable(cancelable);
                announcementDialog.setTitle(title);
                announcementDialog.setMessage(msg);
                // A null listener leaves that button exactly as the layout defines it; see
                // setButton.
                announcementDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonRes, positiveButtonOnClickListener);
                announcementDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonRes, negativeButtonOnClickListener);
                announcementDialog.show();
                // Assigned only after show(), so until this line runs getInstance still returns
                // the previous dialog.
                mInstance = announcementDialog;
            }
        });
    }

    public void doConfig(int orientation) {
        // Always 80% of the current device width with wrap-content height. For example, a width of
        // 720 gives 576.
        DIALOG_WIDTH = (int) (0.8 * Utils.getDeviceWidth(mActivity));
        DIALOG_HEIGHT = LinearLayout.LayoutParams.WRAP_CONTENT;
        params = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        // Replaces the dialog content with the inflated view at the new size.
        setContentView(dialogView, params);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        LCMLog.d(TAG, "onConfigurationChanged()");
        LCMLog.i(TAG, "orientation:" + newConfig.orientation);
        doConfig(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is set after super.onCreate. The parent lookups below only find something once
        // dialogView is attached by this call.
        doConfig(Utils.getDeviceOrientation(mActivity));
        View parent = (View) dialogView.getParent();
        // Centers the content's direct parent and sizes it to wrap its content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        View parentView = null;
        if (parent != null) {
            parent.setLayoutParams(params);
            parentView = (View) parent.getParent();
        }
        if (parentView != null) {
            // clear the background behind the dialog content
            View grandParentView = (View) parentView.getParent();
            if (grandParentView != null) {
                grandParentView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void setButton(int whichButton, CharSequence text,
                          DialogInterface.OnClickListener listener) {
        switch (whichButton) {
            case DialogInterface.BUTTON_NEGATIVE:
                // A null listener changes nothing: the button keeps its layout visibility, its
                // label and any listener set earlier.
                if (listener != null) {
                    setButtonVisibility(DialogInterface.BUTTON_NEGATIVE,
                            View.VISIBLE);
                    // Null or empty text keeps the label the layout already has. A non-null
                    // listener replaces any earlier one for that button.
                    if (!(text == null || "".equals(text))) {
                        announcementButtonNegative.setText(text);
                    }
                    this.negativeClickListener = listener;
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    setButtonVisibility(DialogInterface.BUTTON_POSITIVE,
                            View.VISIBLE);
                    if (!(text == null || "".equals(text))) {
                        announcementButtonPositive.setText(text);
                    }
                    this.positiveClickListener = listener;
                }
                break;
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    /**
     * Does nothing for a button whose view was not found. Ids other than positive and negative are
     * only logged.
     */
    public void setButtonVisibility(int whichButton, int visibility) {
        switch (whichButton) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (null != announcementButtonNegative) {
                    announcementButtonNegative.setVisibility(visibility);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (null != announcementButtonPositive) {
                    announcementButtonPositive.setVisibility(visibility);
                }
                break;
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        // Writes into the custom layout's TextView, not into the AlertDialog's own message view.
        activateDialogMsg.setText(message);
    }

    @Override
    public void setTitle(CharSequence title) {
        activateDialogTitle.setText(title);
    }
}
