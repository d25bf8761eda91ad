/*
 * Builds a custom update prompt on top of AlertDialog from a layout loaded through SPResource,
 * with a title, a scrollable message, positive and negative buttons, an install button and a
 * progress area. The constructor sizes the dialog and looks up all views; onCreate() and
 * doConfig() install the layout at the stored size, and show() triggers onCreate() the first time.
 * getInstance() keeps one dialog for the current activity, and the static onConfigurationChanged()
 * re-applies the layout to that shared instance while it is showing. Callers fill it through
 * showDialog() or the setters, and drive the progress and install views through the getters.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMLog;

public class LCMUpdateDialog extends AlertDialog {

    // Dialog size; the width is a fraction of the screen size
    private static int DIALOG_HEIGHT;
    /**
     * Both size fields are static, so the most recent constructor sets the size that every
     * instance's onCreate() and doConfig() use.
     */
    private static int DIALOG_WIDTH;
    private static final boolean CANCELED_ON_TOUCH_OUTSIDE = false;

    private TextView titleTv;
    private TextView messageTv;
    private ProgressBar pb;
    private TextView percentTv;
    private Button buttonPositive;
    private Button buttonNegative;

    private RelativeLayout buttonParent;

    private OnClickListener positiveClickListener;
    private OnClickListener negativeClickListener;

    private View dialogView;
    private static final String TAG = LCMUpdateDialog.class.getSimpleName();

    /**
     * Static; getInstance() compares it by reference to decide whether the cached dialog belongs
     * to the calling activity.
     */
    private static Activity mActivity;
    private static LCMUpdateDialog mInstance;
    private int orientation;
    /**
     * This field is named R, so every R.getId() and R.getLayoutForView() call in this class goes
     * through SPResource, not a generated resource class.
     */
    private SPResource R;
    private Button installBtn;
    private RelativeLayout installParent;
    private RelativeLayout pbParent;
    private static LinearLayout.LayoutParams params;

    public LCMUpdateDialog(Activity activity) {
        super(activity);
        R = SPResource.getInstance(activity);
        mActivity = activity;
        int width = 0;
        orientation = Utils.getDeviceOrientation(mActivity);
        // Landscape takes Utils.getDeviceHeight() and other orientations take getDeviceWidth();
        // 80% of that becomes the width, e.g. 1080 gives 864.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = Utils.getDeviceHeight(mActivity);
        } else {
            width = Utils.getDeviceWidth(mActivity);
        }
        DIALOG_WIDTH = (int) (width * 0.8);
        // Height wraps the content unless the second constructor overrides it.
        DIALOG_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.setCanceledOnTouchOutside(CANCELED_ON_TOUCH_OUTSIDE);
        initView();
    }

    /**
     * The main constructor runs first and computes its own size, then this overwrites the static
     * size; it takes effect when onCreate() or doConfig() next sets the content view.
     */
    public LCMUpdateDialog(Activity activity, int width, int height) {
        this(activity);
        DIALOG_WIDTH = width;
        DIALOG_HEIGHT = height;
    }

    /**
     * A new dialog is built when none exists or the activity differs; the earlier one is just
     * replaced in the static field.
     */
    public static LCMUpdateDialog getInstance(Activity activity) {
        if (mInstance == null || mActivity != activity) {
            mInstance = new LCMUpdateDialog(activity);
        }
        return mInstance;
    }

    private void initView() {
        dialogView = R.getLayoutForView("lcm_update_dialog");
        titleTv = (TextView) dialogView.findViewById(R.getId("update_dialog_title"));
        messageTv = (TextView) dialogView.findViewById(R.getId("update_dialog_msg"));
        // By default, the text has a scroll bar. When the text is too long, it can be scrolled directly
        messageTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Only portrait caps the message at 13 lines; landscape keeps the TextView's own setting.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            messageTv.setMaxLines(13);
        }
        buttonPositive = (Button) dialogView.findViewById(R.getId("update_button_positive"));
        buttonNegative = (Button) dialogView.findViewById(R.getId("update_button_negative"));
        installBtn = (Button) dialogView.findViewById(R.getId("update_button_install"));
        buttonParent = (RelativeLayout) dialogView.findViewById(R.getId("update_button_parent"));
        installParent = (RelativeLayout) dialogView.findViewById(R.getId("update_install_parent"));
        pbParent = (RelativeLayout) dialogView.findViewById(R.getId("update_pb_parent"));
        pb = (ProgressBar) dialogView.findViewById(R.getId("update_dialog_pb"));
        percentTv = (TextView) dialogView.findViewById(R.getId("update_dialog_percent"));
        setClickListener();
    }

    /**
     * Static so an activity can forward its configuration change; it acts only while the shared
     * instance is showing and reuses the stored static size without recomputing it for the new
     * orientation.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        int newOrientation = newConfig.orientation;
        LCMLog.d(TAG, "onConfigurationChanged()");
        LCMLog.i(TAG, "orientation:" + newOrientation);
        if(mInstance != null && mInstance.isShowing()){
            mInstance.doConfig();
        }

    }

    private void setClickListener() {
        // Each button gets its own touch listener for the pressed text color; positive and
        // negative clicks are forwarded to the listeners from setButton() and do nothing while
        // none is set.
        buttonPositive.setOnTouchListener(new OnTouchListener(R, mActivity.getResources()));
        buttonNegative.setOnTouchListener(new OnTouchListener(R, mActivity.getResources()));
        installBtn.setOnTouchListener(new OnTouchListener(R, mActivity.getResources()));
        buttonPositive.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(LCMUpdateDialog.this, BUTTON_POSITIVE);
                }
            }
        });

        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(LCMUpdateDialog.this, BUTTON_NEGATIVE);
                }
            }
        });
    }

    public void doConfig() {
        params = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        // Re-attaches the same view with the current static size.
        setContentView(dialogView, params);
    }

    public RelativeLayout getButtonParent() {
        return buttonParent;
    }

    public RelativeLayout getInstallParent() {
        return installParent;
    }

    public TextView getPercentTextView() {
        return percentTv;
    }

    public ProgressBar getProcessbar() {
        return pb;
    }

    public RelativeLayout getProgressBarParent() {
        return pbParent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs on the first show(); the content view is set here so the stored size applies.
        super.onCreate(savedInstanceState);

        params = new LinearLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
        setContentView(dialogView, params);

        // The walk up the hierarchy centers the immediate parent at wrap-content size and makes
        // the great-grandparent's background transparent; each step stops if a parent is missing.
        View view1 = (View) dialogView.getParent();
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;
        if (view1 != null) {
            view1.setLayoutParams(params1);
            view1 = (View) view1.getParent();
        }
        if (view1 != null) {
            view1 = (View) view1.getParent();
            if (view1 != null) {
                view1.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        switch (whichButton) {
            case BUTTON_POSITIVE:
                // A null listener leaves the button untouched, keeping its visibility and any
                // earlier listener; null or empty text keeps the layout's label.
                if (listener != null) {
                    setButtonVisibility(BUTTON_POSITIVE, View.VISIBLE);
                    if (text != null && !"".equals(text)) {
                        buttonPositive.setText(text);
                    }
                    positiveClickListener = listener;
                }
                break;

            case BUTTON_NEGATIVE:
                if (listener != null) {
                    setButtonVisibility(BUTTON_NEGATIVE, View.VISIBLE);
                    if (text != null && !"".equals(text)) {
                        buttonNegative.setText(text);
                    }
                    negativeClickListener = listener;
                }
                break;

            // Only positive and negative are handled; BUTTON_NEUTRAL and any other id are logged
            // and ignored.
            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    public void setButtonVisibility(int whichButton, int visibility) {
        switch (whichButton) {
            case BUTTON_POSITIVE:
                if (buttonPositive != null) {
                    buttonPositive.setVisibility(visibility);
                }
                break;

            case BUTTON_NEGATIVE:
                if (buttonNegative != null) {
                    buttonNegative.setVisibility(visibility);
                }
                break;

            default:
                LCMLog.e(TAG, "invalid button id, please check.");
                break;
        }
    }

    /**
     * The install button gets its click listener only here; the constructor gives it just the
     * touch listener.
     */
    public void setInstallBtnOnClick(View.OnClickListener listener){
        if (installBtn != null){
            installBtn.setOnClickListener(listener);
        }
    }
    
    @Override
    public void setMessage(CharSequence message) {
        messageTv.setText(message);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title keeps the current text.
        if (title != null && !"".equals(title)) {
            titleTv.setText(title);
        }
    }

    public void showDialog(String dialogTitle, String dialogMessage, String updateButtonText,
                           OnClickListener commitListener, String negativeButtonText, OnClickListener cancelListener,
                           boolean cancelable) {

        // Everything is applied before show(), so on the first show onCreate() installs a layout
        // that already holds it.
        this.setCancelable(cancelable);
        this.setTitle(dialogTitle);
        this.setMessage(dialogMessage);
        this.setButton(AlertDialog.BUTTON_POSITIVE, updateButtonText, commitListener);
        this.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText, cancelListener);
        this.show();
    }

    class OnTouchListener implements View.OnTouchListener {
        private SPResource resource;
        private Resources res;

        public OnTouchListener(SPResource resource, Resources res) {
            this.resource = resource;
            this.res = res;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only TextView and its subclasses such as Button change color; DOWN sets the pressed
            // color and UP restores the normal one, while other actions, including cancel, leave
            // it unchanged.
            if (v instanceof TextView) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView) v).setTextColor(resource.getColorRes("lcm_update_dialog_button_text_color_pressed"));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((TextView) v).setTextColor(resource.getColorRes("lcm_update_dialog_button_text_color_normal"));
                        break;
                    default:
                        break;
                }
            }
            // Returning false lets the view handle the event too, so its click listener still
            // fires.
            return false;
        }
    }
}
