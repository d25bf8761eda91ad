package com.sydelix.lcm.sdk.activation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;

/**
 * This class defines an modal dialog to display when activating.
 */
public class LCMActivationDialog extends Dialog {
    private static final String TAG = LCMActivationDialog.class.getSimpleName();
    private int DIALOG_WIDTH;
    private int DIALOG_HEIGHT;
    private boolean caceledOnTouchOutside = false;
    private TextView activateDialogTitle, activateDialogMsg;
    /**
     * Static so getActivateCode can reach it without an instance; each new dialog built replaces
     * it.
     */
    private static EditText activateCodeInput;
    private Button activateButtonPositive, activateButtonNegative;
    private LinearLayout.LayoutParams params;
    private View dialogView;
    private DialogInterface.OnClickListener positiveClickListener, negativeClickListener;
    private static LCMActivationDialog mInstance = null;
    private static SPResource R;

    /**
     * get the activate code user input
     * @return activate code
     */
    public static String getActivateCode() {
        String code = "";
        // Throws NullPointerException if no dialog has been built yet, since activateCodeInput is
        // still null.
        if (activateCodeInput.getText() != null) {
            code = activateCodeInput.getText().toString();
        }
        return code;
    }

    /**
     * get singleton instance of every dialog
     * @param activity the activity
     * @return instance of dialog
     */
    public static LCMActivationDialog getInstance(Activity activity) {
        // The first activity passed in is kept for every later call, even if that activity has
        // since been destroyed.
        if(mInstance == null){
            R = SPResource.getInstance(activity);
            mInstance = new LCMActivationDialog(activity, R.getStyle("LCM_TransparentDialog"));
        }
        return mInstance;
    }

    /**
     * Construct a dialog
     *
     * @param context
     *            the activity in which this activation dialog
     *            will be displays.
     * @param theme
     *            A style resource describing the theme to use for the window.
     */
    public LCMActivationDialog(Activity context, int theme) {
        super(context, theme);
        int orientation = Utils.getDeviceOrientation(context);
        int screenWidth = Utils.getDeviceWidth(context);
        int screenHeight = Utils.getDeviceHeight(context);
        // In landscape (2) the screen height is used as the width basis, so the dialog is sized
        // off the shorter side; e.g. a 1920x1080 landscape screen gives 0.8 * 1080 = 864 px.
        if(orientation == 2){
            screenWidth = screenHeight;
        }
        DIALOG_WIDTH = (int) ((double) screenWidth * 0.8);
        DIALOG_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Touches outside the dialog never dismiss it.
        setCanceledOnTouchOutside(caceledOnTouchOutside);
        initView();
    }

    /**
     * Construct a dialog
     *
     * @param context
     *            the activity in which this activation dialog
     *            will be displays.
     * @param theme
     *            A style resource describing the theme to use for the window.
     * @param width
     *            the dialog width
     * @param height
     *            the dialog height
     */
    public LCMActivationDialog(Activity context, int theme, int width, int height) {
        // The this(...) call has already built the views with the default size; the overrides only
        // take effect in onCreate, where params are read.
        this(context, theme);
        DIALOG_WIDTH = width;
        DIALOG_HEIGHT = height;
    }

    /**
     * Initialize the dialog view
     */
    private void initView() {
        // Static R must already be set by getInstance or showDialog before a constructor runs, or
        // this throws.
        dialogView = R.getLayoutForView("lcm_activation_dialog");
        activateDialogTitle = (TextView) dialogView.findViewById(R.getId("activate_dialog_title"));
        activateDialogMsg = (TextView) dialogView.findViewById(R.getId("activate_dialog_msg"));
        activateDialogMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        activateCodeInput = (EditText) dialogView.findViewById(R.getId("activate_code_input"));
        activateButtonPositive = (Button) dialogView.findViewById(R.getId("activate_button_positive"));
        activateButtonNegative = (Button) dialogView.findViewById(R.getId("activate_button_negative"));
        setClickListener();
    }

    /**
     * Add up button click listener
     */
    private void setClickListener() {
        activateButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(
                            LCMActivationDialog.this,
                            DialogInterface.BUTTON_POSITIVE);
                }
                // The dialog is dismissed after the listener runs, whatever the listener does.
                dismiss();
            }
        });

        activateButtonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(
                            LCMActivationDialog.this,
                            DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }

    /**
     * Set up and show the shared dialog instance
     *
     * @param activity
     *            the activity instance
     * @param title
     *            the dialog title
     * @param message
     *            the content
     * @param positiveButton
     *            the confirm button
     * @param positiveListener
     *            the confirm button listener
     * @param negativeButton
     *            the cancel button
     * @param negativeListener
     *            the cancel button listener
     * @param cancelable
     *            whether the dialog is cancelable
     */
    public static void showDialog(Activity activity, String title,
            String message, String positiveButton,
            android.content.DialogInterface.OnClickListener positiveListener,
            String negativeButton,
            android.content.DialogInterface.OnClickListener negativeListener,
            boolean cancelable) {
        R = SPResource.getInstance(activity);
        // styleId is unused; the style passed to the dialog comes from getInstance.
        int styleId = R.getStyle("LCM_TransparentDialog");
        // Reuses the singleton, so texts, listeners and visibility set by earlier calls persist
        // unless overwritten below.
        LCMActivationDialog dlg = LCMActivationDialog.getInstance(activity);

		/* setup dialog param */
        dlg.setCancelable(cancelable);

        // A null or empty title leaves the previous title in place.
        dlg.setTitle(title);
        dlg.setMessage(message);
        // A null listener leaves the button and its earlier listener unchanged instead of hiding
        // it.
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, positiveButton,
                positiveListener);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButton,
                negativeListener);

        dlg.show();
    }

    /****************************************************************
     * dialog overrides
     ******************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup dialog layout params
		params = new LinearLayout.LayoutParams(
				DIALOG_WIDTH, DIALOG_HEIGHT);

        // add content view to this dialog frame
        setContentView(dialogView, params);

        // setup frame layout params
        View parentPanel = (View) dialogView.getParent();
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER;
        // The parent chain depends on the platform's dialog window layout, so each level is
        // null-checked before use.
        if (parentPanel != null) {
            parentPanel.setLayoutParams(frameParams);
        }

        // to set the transparent background
        View contentPanel = parentPanel == null ? null : (View) parentPanel.getParent();
        View customPanel = contentPanel == null ? null : ( View ) contentPanel.getParent();
        if (customPanel != null) {
            // Clears the window background two levels up so the transparent theme shows through
            // around the custom layout.
            customPanel.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Set a listener to be invoked when the positive / negative button of the
     * dialog is pressed.
     *
     * @param which
     *            which button clicked
     * @param text
     *            Text to display in the button
     * @param listener
     *            The {@link OnClickListener} to use.
     */
    public void setButton(int which, CharSequence text,
                          final OnClickListener listener) {
        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                if(listener != null){
                    setButtonVisibility(DialogInterface.BUTTON_POSITIVE, View.VISIBLE);
                    // An empty or null text keeps the layout's default button label.
                    if((text != null) &&(!"".equals(text))){
                        activateButtonPositive.setText(text);
                    }
                    positiveClickListener = listener;
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if(listener != null){
                    setButtonVisibility(DialogInterface.BUTTON_NEGATIVE, View.VISIBLE);
                    if((text != null) &&(!"".equals(text))){
                        activateButtonNegative.setText(text);
                    }
                    negativeClickListener = listener;
                }
                break;

            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;

        }
    }

    /**
     * Set the positive / negative button visibility of this dialog.
     *
     * @param which
     *            which button visibility
     * @param visibility
     *            The new visibility flag
     */
    public void setButtonVisibility(int which, int visibility) {
        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                if(activateButtonPositive != null){
                    activateButtonPositive.setVisibility(visibility);
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if(activateButtonNegative != null){
                    activateButtonNegative.setVisibility(visibility);
                }
                break;

            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;

        }
    }

    /**
     * Set the main body message to be shown
     *
     * @param message
     *            The main body message to display.
     */
    public void setMessage(CharSequence message) {
        // A null or empty message keeps the previous text and visibility, so a reused dialog may
        // still show an older message.
        if ((message != null) && (!"".equals(message))) {
            activateDialogMsg.setVisibility(View.VISIBLE);
            activateDialogMsg.setText(message);
        }
    }

    /**
     * Set the title text to be shown
     *
     * @param title
     *            The title text to display.
     */
    @Override
    public void setTitle(CharSequence title) {
        if ((title != null) && (!"".equals(title))) {
            activateDialogTitle.setVisibility(View.VISIBLE);
            activateDialogTitle.setText(title);
        }
    }
}
