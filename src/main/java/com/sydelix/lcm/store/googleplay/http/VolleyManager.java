/*
 * Gives the shared HTTP manager an access token read from the application object instead of a
 * stored one. getInstance creates one instance on its first call, and contexts passed in later
 * calls are ignored. getAccessToken finds a public no-argument getAccessToken on the application
 * by reflection and returns null if the lookup or the call fails. setAccessToken only logs a
 * warning.
 */
package com.sydelix.lcm.store.googleplay.http;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.sydelix.lcm.store.googleplay.SLog;

import java.lang.reflect.Method;

public class VolleyManager extends com.sydelix.lcm.net.http.VolleyManager {
	private static VolleyManager instance;

	private VolleyManager(Context context) {
		super(context);
	}
	
	public static VolleyManager getInstance(Context context) {
		if (instance == null) {
			instance = new VolleyManager(context);
		}
		return instance;
	}
	
	@Override
	public String getAccessToken() {
		String accessToken = null;
		// The held context must be an Activity, because this cast sits outside the try block and
		// its ClassCastException is not caught.
		Application app = ((Activity) mContext).getApplication();
		try {
			Method method = app.getClass().getMethod("getAccessToken");
			accessToken = (String) method.invoke(app);
		} catch (Exception e) {
			SLog.e(TAG, "getStoreAccessToken error.", e);
		}
		return accessToken;
	}
	
	@Override
	public void setAccessToken(String accessToken) {
		SLog.w(TAG, "no need to setAccessToken. AccessToken is from LCMApplication.");
		return;
	}

}
