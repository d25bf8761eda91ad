/*
 * Shows the pre-login user agreement as a modal dialog, built on the UI thread through showDialog.
 * Each new dialog dismisses the one that was showing and replaces it in the static mInstance. The
 * layout comes from SPResource by resource name. Both buttons call their listener, if any, and
 * then dismiss the dialog. onCreate sizes the content to 80% of the screen side and clears the
 * window background. onConfigurationChanged recomputes that width when the screen rotates.
 */
package com.sydelix.lcm.sdk.agreement;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;

/**
 * Modal dialog showing the user agreement before login. It uses the announcement dialog layout
 * (title, scrolling message, two buttons); a button without a listener is hidden, so the agreement
 * can only be closed through the buttons the caller handles.
 */
public class LCMAgreementDialog extends Dialog {
    private static final String TAG = LCMAgreementDialog.class.getSimpleName();
    /**
     * The dialog from the latest showDialog call; it stays set after the dialog is dismissed.
     */
    private static LCMAgreementDialog mInstance = null;

    /**
     * Resource lookup by name (style, layout, id) for this activity.
     */
    private SPResource R;
    private Activity mActivity;
    private int DIALOG_WIDTH;
    private int DIALOG_HEIGHT;
    private View dialogView;
    private TextView agreementDialogTitle, agreementDialogMsg;
    private Button agreementButtonPositive, agreementButtonNegative;
    private DialogInterface.OnClickListener positiveClickListener, negativeClickListener;

    private LCMAgreementDialog(Activity activity) {
        super(activity, SPResource.getInstance(activity).getStyle("LCM_TransparentDialog"));
        R = SPResource.getInstance(activity);
        mActivity = activity;
        DIALOG_WIDTH = getDialogWidth(activity);
        // Only the width is fixed; the height follows the content.
        DIALOG_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A tap outside never closes the dialog; the back key obeys the cancelable flag from
        // showDialog.
        setCanceledOnTouchOutside(false);
        initView();
    }

    /**
     * @return the dialog last built by showDialog, or null
     */
    public static LCMAgreementDialog getInstance() {
        return mInstance;
    }

    /**
     * 80% of the shorter screen side.
     */
    private static int getDialogWidth(Activity activity) {
        int width = Utils.getDeviceWidth(activity);
        // In landscape the device height is used; for example a 1080-pixel side gives (int)(1080 *
        // 0.8) = 864.
        if (Utils.getDeviceOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
            width = Utils.getDeviceHeight(activity);
        }
        return (int) ((double) width * 0.8);
    }

    private void initView() {
        dialogView = R.getLayoutForView("lcm_announcement_dialog");
        agreementDialogTitle = (TextView) dialogView.findViewById(R.getId("announcement_dialog_title"));
        agreementDialogMsg = (TextView) dialogView.findViewById(R.getId("announcement_dialog_msg"));
        // Lets a long agreement text scroll inside the fixed-size message view.
        agreementDialogMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        agreementButtonPositive = (Button) dialogView.findViewById(R.getId("announcement_button_positive"));
        agreementButtonNegative = (Button) dialogView.findViewById(R.getId("announcement_button_negative"));

        agreementButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(LCMAgreementDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                // The dialog is dismissed after the listener returns, whether or not a listener is
                // set.
                dismiss();
            }
        });
        agreementButtonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(LCMAgreementDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }

    /**
     * Build and show the agreement dialog on the UI thread. A null title hides the title; a null
     * button text keeps the layout's label; a null listener hides that button.
     */
    public static void showDialog(final Activity activity, final String title, final String message,
                                  final String positiveText, final DialogInterface.OnClickListener positiveListener,
                                  final String negativeText, final DialogInterface.OnClickListener negativeListener,
                                  final boolean cancelable) {
        // Posting to the UI thread lets callers invoke this from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps at most one agreement dialog on screen.
                if (mInstance != null && mInstance.isShowing()) {
                    mInstance.dismiss();
                }
                LCMAgreementDialog dlg = new LCMAgreementDialog(activity);
                dlg.setCancelable(cancelable);
                dlg.setTitle(title);
                dlg.setMessage(message);
                dlg.setButton(dlg.agreementButtonPositive, positiveText, positiveListener, true);
                dlg.setButton(dlg.agreementButtonNegative, negativeText, negativeListener, false);
                // mInstance is assigned before show, so getInstance returns this dialog from then
                // on.
                mInstance = dlg;
                dlg.show();
            }
        });
    }

    private void setButton(Button button, CharSequence text, DialogInterface.OnClickListener listener, boolean positive) {
        // A button without a listener is gone from the layout, so it can never be pressed.
        if (listener == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        // A null or empty text keeps the label from the layout.
        if (text != null && !"".equals(text)) {
            button.setText(text);
        }
        if (positive) {
            positiveClickListener = listener;
        } else {
            negativeClickListener = listener;
        }
    }

    private void setMessage(CharSequence message) {
        agreementDialogMsg.setText(message);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title removes the title view instead of showing a blank line.
        if (title == null || "".equals(title)) {
            agreementDialogTitle.setVisibility(View.GONE);
        } else {
            agreementDialogTitle.setVisibility(View.VISIBLE);
            agreementDialogTitle.setText(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view gets the computed width and wrap-content height.
        setContentView(dialogView, new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT));

        // Centre the content and clear the window background behind it, as the activation dialog
        // does.
        View parentPanel = (View) dialogView.getParent();
        // Each parent lookup is null-checked, so a shallower view tree skips the later steps
        // instead of failing.
        if (parentPanel != null) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Centres the content inside its parent.
            frameParams.gravity = Gravity.CENTER;
            parentPanel.setLayoutParams(frameParams);
        }
        View contentPanel = parentPanel == null ? null : (View) parentPanel.getParent();
        View customPanel = contentPanel == null ? null : (View) contentPanel.getParent();
        if (customPanel != null) {
            customPanel.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Re-size the dialog to the new screen; LCMSDK.onConfigurationChanged forwards here.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        LCMLog.d(TAG, "onConfigurationChanged(). orientation:" + newConfig.orientation);
        // Recomputes the width from the new orientation so that it stays at 80% of the side chosen
        // by getDialogWidth.
        DIALOG_WIDTH = getDialogWidth(mActivity);
        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        // The params are null until the content view has been set in onCreate; in that case only
        // DIALOG_WIDTH is updated.
        if (params != null) {
            params.width = DIALOG_WIDTH;
            dialogView.setLayoutParams(params);
        }
    }
}
