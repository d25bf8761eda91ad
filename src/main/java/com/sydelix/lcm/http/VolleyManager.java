/*
 * Narrows the base network manager so that its access token comes from the LCMApplication instead
 * of being set directly. getInstance keeps the first context it is given.
 */
package com.sydelix.lcm.http;

import android.content.Context;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.sdk.LCMLog;

public class VolleyManager extends com.sydelix.lcm.net.http.VolleyManager {
	private VolleyManager(Context context) {
		super(context);
	}
	
	private static VolleyManager instance;
	public static VolleyManager getInstance(Context context) {
		if (instance == null) {
			instance = new VolleyManager(context);
		}
		return instance;
	}
	
	private LCMApplication application;

	/**
	 * The application is looked up once and cached, but the token is read again on every call.
	 * Without a context, the inherited accessToken is returned as it is.
	 */
	@Override
	public String getAccessToken() {
		if (application == null) {
			if (mContext == null) {
				LCMLog.w(TAG, "mContext is null. Skip create LCMApplication.");
			} else {
				application = (LCMApplication) mContext.getApplicationContext();
			}
		}
		if (application != null) {
			accessToken = application.getAccessToken();
		}
		
		return accessToken;
	}
	
	@Override
	public void setAccessToken(String accessToken) {
		LCMLog.w(TAG, "no need to setAccessToken. AccessToken is from LCMApplication.");
	}
}
