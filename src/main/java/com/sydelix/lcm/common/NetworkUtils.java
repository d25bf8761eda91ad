/*
 * Lazy singleton that wraps the system ConnectivityManager to report whether any active network,
 * or the Wi-Fi network, is connected.
 */
package com.sydelix.lcm.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built instance to other
	 * threads.
	 */
	private static volatile NetworkUtils mInstance = null;
	private static ConnectivityManager sConnectivityManager;

	private NetworkUtils(Context context) {
		sConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Only the first caller's context is used to fetch the service; contexts passed on later calls
	 * are ignored.
	 */
	public static NetworkUtils getInstance(Context context) {
		if (mInstance == null) {
			synchronized (NetworkUtils.class) {
				if (mInstance == null) {
					mInstance = new NetworkUtils(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * False when there is no active network or the active one is not connected.
	 */
	public boolean isOnline() {
		boolean mIsOnline = false;
		NetworkInfo networkInfo = sConnectivityManager.getActiveNetworkInfo();
		mIsOnline = networkInfo != null && networkInfo.isConnected();
		return mIsOnline;
	}

	public boolean isWifiAvailable() {
		boolean mIsWifiAvailable = false;
		NetworkInfo networkInfo = sConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mIsWifiAvailable = networkInfo != null && networkInfo.isConnected();
		return mIsWifiAvailable;
	}
}
