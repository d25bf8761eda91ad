/*
 * Login button for Facebook. A tap shows a progress dialog and runs the Facebook login; on success
 * it wraps the returned credential with a login method of "facebook" and passes it to AuthTask to
 * get a token. Every outcome dismisses the dialog. A token is forwarded to the listener held by
 * LoginButton, while failures and cancellation show a toast, with server codes turned into
 * messages through errorMapping.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.sydelix.lcm.store.dena.auth.dena.AuthTask;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.facebook.FacebookLoginUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookLoginButton extends LoginButton {
    /**
     * These are the keys of errorMapping; the code from the AuthTask onError callback is matched
     * against them.
     */
    static class ErrorCode {
        public static final int ERROR_CODE_CREDENTIAL_FAILED = 403;
        public static final int ERROR_CODE_PARAMS_ERROR = 404;
        public static final int ERROR_CODE_SERVER_ERROR = 500;
        public static final int ERROR_CODE_TO_MANY = 429;
        public static final int ERROR_CODE_UNKOWN_ERROR = -1;
        public static final int ERROR_CODE_NETWORK_ERROR = 903;
    }
    
    /**
     * As an inner class it reads the enclosing button's resource; the errorMapping field
     * initializer builds it after LoginButton's constructor has already set resource in initView.
     */
    class ErrorMapping extends HashMap<Integer, String> {
    	public ErrorMapping() {
    		put(ErrorCode.ERROR_CODE_CREDENTIAL_FAILED, resource.getString("dena_store_tw_auth_facebook_err_msg_credential_failed_403"));
    		put(ErrorCode.ERROR_CODE_PARAMS_ERROR, resource.getString("dena_store_tw_auth_facebook_err_msg_params_error_404"));
    		put(ErrorCode.ERROR_CODE_SERVER_ERROR, resource.getString("dena_store_tw_auth_facebook_err_msg_server_error_500"));
    		// Too-many-requests (429) reuses the server-error text.
    		put(ErrorCode.ERROR_CODE_TO_MANY, resource.getString("dena_store_tw_auth_facebook_err_msg_server_error_500"));
    		put(ErrorCode.ERROR_CODE_NETWORK_ERROR, resource.getString("dena_store_tw_auth_facebook_err_msg_network_error"));
    		put(ErrorCode.ERROR_CODE_UNKOWN_ERROR, resource.getString("dena_store_tw_auth_facebook_err_msg_unknow_error"));
    	}
    }
    
    private static final String TAG = FacebookLoginButton.class.getSimpleName();
	/**
	 * Created on the first tap and reused on later taps.
	 */
	private ProgressDialog dialog;
     
	private ErrorMapping errorMapping = new ErrorMapping();
	
	/**
	 * Neither constructor takes an OnGetCredential, so setmOnGetCredential must be called before a
	 * login reaches onGetToken.
	 */
	public FacebookLoginButton(Activity context) {
        super(context);
	}
	
    public FacebookLoginButton(Activity context,AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public Drawable getIconDrawable() {
    	return resource.getDrawable("dena_store_tw_login_facebook_icon");
    }

    @Override
    public String getText() {
        return resource.getString("dena_store_tw_auth_picker_text_facebook_login");
    }

    @Override
	public void onClick(View v) {
        if(null == dialog) {
            dialog = new ProgressDialog(mActivity);
        }
        dialog.show();
		FacebookLoginUtility.getInstance().login(mActivity, new FacebookLoginUtility.FacebookLoginCallback() {
			
			@Override
			public void onSucess(JSONObject credential) {
				Map<String, Object> facebookCredential = new HashMap<String, Object>();
				facebookCredential.put("loginMethod", "facebook");
				facebookCredential.put("credential", credential);
				
				// Converting the map to a JSONObject nests the credential object, so toString
				// yields a single JSON document, e.g.
				// {"loginMethod":"facebook","credential":{...}}.
				JSONObject dSdkCredential = new JSONObject(facebookCredential);
				
				AuthTask
                    .getInstance(mActivity).loginAndCallback("facebook", dSdkCredential.toString(),new OnGetCredential() {
						
						@Override
						public void onGetToken(String from, String token) {
							DenaAuthLog.i(TAG, "onGetToken");
							if (FacebookLoginButton.this.dialog != null) {
								FacebookLoginButton.this.dialog.dismiss();
							}
							// This is the only success path: the token from AuthTask goes straight
							// to the button's listener, along with the source name it reported.
							mOnGetCredential.onGetToken(from, token);
						}
						
						@Override
						public void onError(int errorCode, String msg) {
							DenaAuthLog.i(TAG, errorCode + "-onError");
							if (FacebookLoginButton.this.dialog != null) {
								FacebookLoginButton.this.dialog.dismiss();
							}
							// The numeric code picks the message, e.g. 403 gives the
							// credential-failed text.
							Utils.showShortToast(mActivity, errorMapping.get(errorCode));
						}
					});
			}
			
			@Override
			public void onError(String msg) {
				if (FacebookLoginButton.this.dialog != null) {
					FacebookLoginButton.this.dialog.dismiss();
				}
				// Offline is checked first, so with no network the fixed no-net message wins over
				// msg; when online, an empty msg shows nothing.
				if (!NetworkUtils.getInstance(mActivity).isOnline()){
                    Utils.showShortToast(mActivity, resource.getString("dena_store_tw_auth_facebook_err_msg_without_net"));
                }else if (!TextUtils.isEmpty(msg)) {
					Utils.showShortToast(mActivity, msg);
				}
			}
			
			@Override
			public void onCancel() {
				if (FacebookLoginButton.this.dialog != null) {
					FacebookLoginButton.this.dialog.dismiss();
				}
				// Cancellation is shown to the user but not reported to mOnGetCredential.
				Utils.showShortToast(mActivity, resource.getString("dena_store_tw_auth_facebook_err_msg_cancel"));
			}
		});
	}
}
