/*
 * Base view for the login-provider buttons. It inflates a shared icon-and-text layout, fills it
 * from the subclass's getIconDrawable and getText, and handles its own clicks through the
 * subclass's onClick. Subclasses reach the host activity, the SPResource lookup and the credential
 * listener through its public fields.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;

public abstract class LoginButton extends RelativeLayout implements View.OnClickListener
{

    public Activity mActivity;
    public SPResource resource;
    private ImageView imageView;
    private TextView textView;
    /**
     * Receives the login result; set by the two-argument constructor or by setmOnGetCredential,
     * otherwise null.
     */
    public OnGetCredential mOnGetCredential;
    private LayoutInflater inflater;

    /**
     * Each constructor inflates the layout and registers the click listener.
     */
    public LoginButton(Activity activity)
    {
        super(activity);
        mActivity = activity;
        initView();
        setOnClickListener(this);
    }
    
    public LoginButton(Context context,AttributeSet attrs) {
        super(context,attrs);
        resource = SPResource.getInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (context instanceof Activity) {
            // A context that is not an Activity leaves mActivity null.
            mActivity = (Activity) context;
        }
        initView();
        setOnClickListener(this);
    }

    public LoginButton(Activity activity, OnGetCredential onGetCredential) {
        super(activity);
        mActivity = activity;
        mOnGetCredential = onGetCredential;
        initView();
        setOnClickListener(this);
    }

    public void setmOnGetCredential(OnGetCredential onGetCredential) {
        mOnGetCredential = onGetCredential;
    }

    /**
     * Called from every constructor, so the subclass's getIconDrawable and getText run before the
     * subclass's own fields are initialized; they should rely only on resource, which is set here
     * first.
     */
    public void initView() {

        resource = SPResource.getInstance(getContext());
        inflater= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resource.getLayoutForId("dena_store_tw_auth_login_button_layout"), this);

        imageView = (ImageView) findViewById(resource.getId("dena_store_tw_auth_login_button_icon"));
        textView = (TextView) findViewById(resource.getId("dena_store_tw_auth_login_button_text"));

        imageView.setBackgroundDrawable(getIconDrawable());
        textView.setText(getText());
    }

    public abstract Drawable getIconDrawable();
    public abstract String getText();
}
