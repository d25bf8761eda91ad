/*
 * Shows a dialog with one button for each configured login type and passes the chosen login's
 * result back to the caller. The static showDialog loads the shared SPResource into R, builds the
 * dialog and stores it in comDialog, so a button can disable the whole row through setEnable. The
 * constructor reads R, and then initView inflates the layout, creates the wrapper callback that
 * each button gets, and fills the button row from DenaAuth.loginTypeList. On success the token is
 * forwarded and the dialog dismissed. On error the buttons are enabled again and a toast is shown,
 * while the dialog stays open.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.store.dena.auth.dena.common.LoginTypeMap;
import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.tracking.aop.TraceAspect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

/**
 * A simple dialog to select what login type to use
 */
public class LoginMethodPickerDialog extends Dialog {
    /**
     * Must be an Activity because the first constructor casts its Context to Activity, and each
     * button is built through a constructor that takes an Activity.
     */
    private Activity mActivity;
    private LoginTypeMap loginTypeMap;
    private int DIALOG_WIDTH,DIALOG_HEIGHT;
    private boolean canceledOnTouchOutside = false;
    //根布局
    private View dialogView;
    //RelativeLayout.LayoutParams
    private RelativeLayout.LayoutParams params;
    private HorizontalScrollView mScrollView;
    private LinearLayout buttonLayout;
    private TextView showMoreView;
    /**
     * The last dialog built by showDialog. It is kept after dismissal, so setEnable acts on it
     * until the next showDialog replaces it.
     */
    private static LoginMethodPickerDialog comDialog;
    /**
     * Built once when the class loads; it describes showDialog for the join point that is passed
     * to TraceAspect.
     */
    private static final JoinPoint.StaticPart SHOW_DIALOG_PART = makeShowDialogPart();
    private static final String TAG = LoginMethodPickerDialog.class.getSimpleName();
    private OnGetCredential mOnGetCredential = null;
    /**
     * Resource lookup shared by every instance. Only showDialog assigns it, so constructing a
     * dialog depends on showDialog having run earlier.
     */
    private static SPResource R = null;

    // Describes the showDialog execution for the tracking aspect
    private static JoinPoint.StaticPart makeShowDialogPart() {
        Factory factory = new Factory("LoginMethodPickerDialog.java", LoginMethodPickerDialog.class);
        return factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "showDialog",
                        "com.sydelix.lcm.store.dena.auth.dena.ui.LoginMethodPickerDialog",
                        "android.content.Context:com.sydelix.lcm.store.dena.auth.dena.OnGetCredential:boolean",
                        "context:onGetCredential:cancelable", "", "void"), 165);
    }

    public LoginMethodPickerDialog(Context context, OnGetCredential onGetCredential, int defStyleRes) {
        super(context, defStyleRes);
        // A Context that is not an Activity fails here with a ClassCastException.
        mActivity = (Activity) context;
        mOnGetCredential = onGetCredential;
        DIALOG_WIDTH = getContext().getResources().getDimensionPixelSize(R.getDimenId("account_login_dialog_width"));
        DIALOG_HEIGHT = getContext().getResources().getDimensionPixelSize(R.getDimenId("dena_store_tw_login_dialog_max_height"));
        // The field defaults to false, so a touch outside the dialog does not close it.
        this.setCanceledOnTouchOutside(canceledOnTouchOutside);
        loginTypeMap = new LoginTypeMap();
        // initView runs inside the constructor, so the button slot widths use DIALOG_WIDTH as read
        // from resources.
        initView();
    }

    public LoginMethodPickerDialog(Activity context, OnGetCredential onGetCredential, int width, int height, int defStyleRes) {
        this(context, onGetCredential, defStyleRes);
        // These are set only after the chained constructor has already built the buttons. The new
        // width reaches the content layout params in onCreate, but not the slot width that
        // initLoginButton computed.
        DIALOG_WIDTH = width;
        DIALOG_HEIGHT = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = new RelativeLayout.LayoutParams(DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, params);
        // Walks up the window's view tree: it centers the content's direct parent and clears the
        // background two levels above it, skipping each step where a parent is missing.
        View parent = (View) dialogView.getParent();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        View parent2 = null;
        if (parent != null) {
            parent.setLayoutParams(lp);
            parent2 = (View) parent.getParent();
        }
        if (parent2 != null) {
            View parent3 = (View) parent2.getParent();
            if (parent3 != null) {
                parent3.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void initView() {
        dialogView = R.getLayoutForView("dena_store_tw_auth_picker");
        mScrollView = (HorizontalScrollView) dialogView.findViewById(R.getId("dena_store_tw_login_scroll_view"));
        buttonLayout = (LinearLayout) dialogView.findViewById(R.getId("dena_store_tw_login_layout"));
        showMoreView = (TextView) dialogView.findViewById(R.getId("dena_store_tw_auth_picker_show_more"));
        // Every button gets this wrapper instead of the caller's callback, so the dialog can
        // dismiss itself on success and recover on failure.
        tempGetCredential = new OnGetCredential() {

            @Override
            public void onGetToken(String extension, String status) {
                DenaAuthLog.d(TAG, "=====pickerDialog tempGetCredential");
                mOnGetCredential.onGetToken(extension, status);
                dismiss();
            }

            @Override
            public void onError(int errCode, String msg) {
                DenaAuthLog.i(TAG, "errorCode:" + errCode);
                DenaAuthLog.i(TAG, "errorMsg:" + msg);
                // QuickLoginButton disables the row through setEnable before it starts; without
                // this line a failed attempt would leave every button disabled.
                setButtonEnable(true);

                // When online, a long login-failed toast is shown, and error code 507 picks a
                // separate message string. When offline, a short no-network toast is shown
                // instead.
                if (NetworkUtils.getInstance(mActivity).isOnline()) {
                    if(errCode == 507){
                        Utils.showLongToast(mActivity, R.getString("dena_store_tw_auth_picker_error_google_login_failed"));
                    }else{
                        Utils.showLongToast(mActivity, R.getString("dena_store_tw_auth_picker_error_message_login_failed"));
                    }
                }else{
                    Utils.showShortToast(mActivity, R.getString("dena_store_tw_common_error_without_net"));

                }

            }
        };

        initLoginButton();

        handleBackPress();
    }

    private OnGetCredential tempGetCredential;

    private void handleBackPress() {
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Requiring a repeat count of 0 ignores the auto-repeat events sent while the key
                // is held down.
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getRepeatCount() == 0) {
                    if(mActivity != null){
                        mActivity.onBackPressed();
                    }
                }
                // Returning false leaves the event unconsumed, so the dialog's own back handling
                // still runs after the activity has been told.
                return false;
            }
        });
    }

    public static void showDialog(Context context, OnGetCredential onGetCredential, boolean cancelable) {
        try {
            // The join point carries the call's arguments, with cancelable boxed to an object.
            JoinPoint point = Factory.makeJP(SHOW_DIALOG_PART, null, null,
                    new Object[]{context, onGetCredential, Conversions.booleanObject(cancelable)});
            // The finally block reports the display to tracking even when validation or
            // construction throws. The outer catch then rethrows whatever was thrown, unchanged.
            try {
                // Checked before the dialog exists, because every button result is forwarded to
                // this callback.
                if (onGetCredential == null) {
                    throw new IllegalArgumentException("OnGetCredential should not be null.");
                }

                // Set on every call, before construction, because the constructor and initView
                // both read R.
                R = SPResource.getInstance(context);
                int style = R.getStyle("Dena_Store_TW_TransparentDialog");
                comDialog = new LoginMethodPickerDialog(context, onGetCredential, style);
                comDialog.setCancelable(cancelable);
                comDialog.show();
            } finally {
                // report the login picker display to tracking
                TraceAspect.aspectOf().weaveLoginShow(point);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void initLoginButton() {
        LinearLayout.LayoutParams scrollParam = (LinearLayout.LayoutParams) mScrollView.getLayoutParams();
        // Example: a width of 800 with margins of 20 on each side gives 760, so each slot is 190
        // wide and four slots fill the visible row. Any further slots scroll.
        int parentMaxWidth = DIALOG_WIDTH - scrollParam.leftMargin - scrollParam.rightMargin;
        int buttonLayoutWidth = parentMaxWidth / 4;

        // Clearing first keeps a repeated call from adding a duplicate set of buttons.
        if (buttonLayout.getChildCount() > 0) {
            buttonLayout.removeAllViews();
        }

        // The list order sets the button order, and priority is only logged. A name with no class
        // in loginTypeMap is skipped.
        for (JSONObject obj : DenaAuth.loginTypeList) {
            String key = obj.optString("loginName");
            int priority = obj.optInt("priority");
            DenaAuthLog.i(TAG, "loginName:" + key + "   priority:" + priority);
            Class clazz = (Class) loginTypeMap.get(key);
            if (clazz == null) {
                continue;
            }
            try {

                LinearLayout.LayoutParams wrapLayoutParam = new LinearLayout.LayoutParams(
                        buttonLayoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout wrapLayout = new LinearLayout(mActivity);
                wrapLayout.setOrientation(LinearLayout.HORIZONTAL);
                wrapLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                // The wrapper is added before the reflective construction, so if construction
                // fails an empty slot stays behind and is counted by the child checks below.
                buttonLayout.addView(wrapLayout, wrapLayoutParam);

                // Needs a public constructor that takes exactly one Activity. Any reflection
                // failure is printed and the loop moves on to the next type.
                Constructor c = clazz.getConstructor(Activity.class);
                LoginButton loginBtn = (LoginButton) c.newInstance(mActivity);
                // Buttons get the wrapper, not the caller's callback, so a result also dismisses
                // the dialog or enables the buttons again.
                loginBtn.setmOnGetCredential(tempGetCredential);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                wrapLayout.addView(loginBtn, layoutParam);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) buttonLayout.getLayoutParams();
        // With more than three slots the row aligns left, so scrolling starts at the first button;
        // three or fewer slots are centered.
        if(buttonLayout.getChildCount() > 3){
            layoutParams.gravity = Gravity.LEFT;
        }else{
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }

        String showMoreTip = "";
        // With five or more slots, which is more than the four that fit the width, a scroll hint
        // is shown. Otherwise the text is set to empty.
        if(buttonLayout.getChildCount() > 4){
            showMoreTip = R.getString("dena_store_tw_auth_picker_scroll_show_more");
        }
        showMoreView.setText(showMoreTip);
    }

    public static void setEnable(boolean enable){
        // Does nothing if showDialog has never run.
        if (comDialog != null){
            comDialog.setButtonEnable(enable);
        }
    }

    public void setButtonEnable(boolean enable){
        setLayoutChildEnable(buttonLayout, enable);
    }

    //遍历设置控件是否可点
    private void setLayoutChildEnable(ViewGroup view, boolean enable) {
        // Children are changed recursively, so the buttons inside the wrapper layouts are reached
        // as well.
        int count = view.getChildCount();
        // Only the children change; the container keeps its own enabled state.
        for (int i = 0; i < count; i++) {
            View child = view.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                setLayoutChildEnable((ViewGroup) child, enable);
            }
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed. The
        // erased cast throws the original object, and the return type only lets callers write
        // throw rethrow(...).
        throw (T) thrown;
    }
}
