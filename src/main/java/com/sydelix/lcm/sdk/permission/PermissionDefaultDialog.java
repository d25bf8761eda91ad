package com.sydelix.lcm.sdk.permission;

import android.app.Activity;
import android.app.Dialog;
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
 * Default dialog explaining why permissions are requested. PermissionUtils shows it before the
 * system permission request and goes on when it is dismissed; its one button only dismisses it.
 * It uses the announcement dialog layout with the negative button hidden.
 */
public class PermissionDefaultDialog extends Dialog {
    private static final String TAG = PermissionDefaultDialog.class.getSimpleName();
    /**
     * Keeps the last created dialog, and with it its Activity, until the next create replaces it.
     */
    private static PermissionDefaultDialog mInstance = null;

    /**
     * Inside this class R is this SPResource, which looks ids, layouts and styles up by name.
     */
    private SPResource R;
    private Activity mActivity;
    private int DIALOG_WIDTH;
    private View dialogView;
    private TextView permissionDialogTitle, permissionDialogMsg;
    private Button permissionButton;

    private PermissionDefaultDialog(Activity activity) {
        // The style is looked up directly because the R field cannot be set before super runs.
        super(activity, SPResource.getInstance(activity).getStyle("LCM_TransparentDialog"));
        R = SPResource.getInstance(activity);
        mActivity = activity;
        DIALOG_WIDTH = getDialogWidth(activity);
        // Only touches outside are ignored; the back key still cancels, since setCancelable keeps
        // its default.
        setCanceledOnTouchOutside(false);

        // The view is inflated here, not in onCreate, so create can set the texts before the
        // dialog is shown.
        dialogView = R.getLayoutForView("lcm_announcement_dialog");
        permissionDialogTitle = (TextView) dialogView.findViewById(R.getId("announcement_dialog_title"));
        permissionDialogMsg = (TextView) dialogView.findViewById(R.getId("announcement_dialog_msg"));
        // Long messages scroll inside the text view instead of growing the dialog.
        permissionDialogMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        permissionButton = (Button) dialogView.findViewById(R.getId("announcement_button_positive"));
        dialogView.findViewById(R.getId("announcement_button_negative")).setVisibility(View.GONE);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Build the dialog with the given texts and keep it as the current instance. A null or empty
     * title hides the title; a null or empty button text keeps the layout's label.
     */
    public static PermissionDefaultDialog create(Activity activity, String title, String message, String buttonText) {
        PermissionDefaultDialog dlg = new PermissionDefaultDialog(activity);
        // Only null or "" hide the title; whitespace-only text is shown.
        if (title == null || "".equals(title)) {
            dlg.permissionDialogTitle.setVisibility(View.GONE);
        } else {
            dlg.permissionDialogTitle.setVisibility(View.VISIBLE);
            dlg.permissionDialogTitle.setText(title);
        }
        dlg.permissionDialogMsg.setText(message);
        if (buttonText != null && !"".equals(buttonText)) {
            dlg.permissionButton.setText(buttonText);
        }
        // Replaces the previous instance without dismissing it.
        mInstance = dlg;
        return dlg;
    }

    /**
     * @return the dialog last built by create, or null
     */
    public static PermissionDefaultDialog getInstance() {
        return mInstance;
    }

    /**
     * 80% of the shorter screen side.
     */
    private static int getDialogWidth(Activity activity) {
        // Width in portrait and height in landscape; for example, 1080 gives 864, and 1081 gives
        // 864 because the cast truncates 864.8.
        int width = Utils.getDeviceWidth(activity);
        if (Utils.getDeviceOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
            width = Utils.getDeviceHeight(activity);
        }
        return (int) ((double) width * 0.8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The width is fixed when the dialog is created; onConfigChanged updates it later.
        setContentView(dialogView, new LinearLayout.LayoutParams(DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Centre the content and clear the window background behind it.
        View parentPanel = (View) dialogView.getParent();
        // Each step up the parent chain is null-checked, so a shallower view tree skips the later
        // steps instead of throwing.
        if (parentPanel != null) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.CENTER;
            parentPanel.setLayoutParams(frameParams);
        }
        View contentPanel = parentPanel == null ? null : (View) parentPanel.getParent();
        View customPanel = contentPanel == null ? null : (View) contentPanel.getParent();
        if (customPanel != null) {
            // The third ancestor of dialogView is cleared, so only the dialog layout draws a
            // background.
            customPanel.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Re-size the dialog to the new screen; LCMSDK.onConfigurationChanged forwards here.
     */
    public void onConfigChanged(Configuration newConfig) {
        LCMLog.d(TAG, "onConfigChanged(). orientation:" + newConfig.orientation);
        DIALOG_WIDTH = getDialogWidth(mActivity);
        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        // Params are null before onCreate; then only DIALOG_WIDTH is updated, and onCreate uses
        // it.
        if (params != null) {
            params.width = DIALOG_WIDTH;
            dialogView.setLayoutParams(params);
        }
    }
}
