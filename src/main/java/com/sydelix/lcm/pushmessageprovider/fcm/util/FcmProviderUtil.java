/*
 * Static helpers for the push provider: fetching the FCM device token off the calling thread,
 * reading manifest meta-data and the application label, and checking whether the app is in the
 * foreground or a named service is running. The token fetch reports back through the
 * OnGetDeviceToken callback, with ErrorCode supplying the failure code. getApplicationName reads a
 * PackageManager cached in a static field, and it calls getPackageManager first so that cache is
 * filled before use.
 */
package com.sydelix.lcm.pushmessageprovider.fcm.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sydelix.lcm.pushmessageprovider.fcm.PMPLog;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Random;

public class FcmProviderUtil {
	private static final String TAG = FcmProviderUtil.class.getSimpleName();
	/**
	 * Filled lazily from the application context by getPackageManager and then kept for the life
	 * of the process.
	 */
	private static PackageManager pm;


	/**
	 * Both callbacks run on a new background thread, not on the caller's thread, so a callback
	 * that touches UI must switch threads itself.
	 */
	public static void doGetDeviceTokenAsync(final Context context, final OnGetDeviceToken onGetDeviceToken) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PMPLog.d(TAG, "Get deviceToken start.");
				try {
					String deviceToken = FirebaseInstanceId.getInstance().getToken();
					PMPLog.d(TAG, "Get deviceToken success. deviceToken: " + deviceToken);
					// An exception thrown by this callback is caught below as well, so onError can
					// follow a delivered token.
					onGetDeviceToken.onGetDeviceToken(deviceToken);

				} catch (Exception e) {
					PMPLog.e(TAG, "Get DeviceToken error", e);
					onGetDeviceToken.onError(ErrorCode.GET_DEVICE_TOKEN_ERROR, "Get DeviceToken error");
				}
			}
		}).start();
	}

	/**
	 * b must be positive or nextInt throws. Example with a=1, b=10: nextInt gives 0 to 9, modulo
	 * 10 keeps it unchanged, and adding 1 gives 1 to 10.
	 */
	public static int genRandomInt(int a, int b) {
		Random random = new Random();
		int temp = random.nextInt(b);
		temp = temp % (b - a + 1) + a;
		return temp;
	}

	/**
	 * Get current application name.
	 *
	 * @param context
	 * @return application name
	 */
	public static String getApplicationName(Context context) {
		// Called for its side effect of filling the static pm field, which the following lines
		// read directly.
		getPackageManager(context);
		String packageName = context.getApplicationInfo().packageName;
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			PMPLog.e(TAG, "Get ApplicationInfo error. packageName: " + packageName, e);
		}
		// Falls back to an empty string when the package lookup failed.
		String appName = (String) (ai == null ? "" : pm.getApplicationLabel(ai));
		return appName;
	}

	/**
	 * Get meta-data value by name.
	 */
	public static Object getMetadata(Context context, String metadataName) {
		Object metaValue;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			metaValue = appInfo.metaData == null ? null : appInfo.metaData.get(metadataName);
		} catch (PackageManager.NameNotFoundException e) {
			PMPLog.e(TAG, "application with the given package name cannot be found on the system. packageName:" + context.getPackageName(), e);
			// Callers always get a non-null value: an empty string stands for a missing package,
			// missing meta-data or an empty value alike.
			return "";
		}
		if (metaValue == null || "".equals(metaValue)) {
			PMPLog.e(TAG, "meta-data can not be found. name:" + metadataName + ". Please check your AndroidManifest.xml");
			metaValue = "";
		} else {
			PMPLog.d(TAG, "get meta-data. name:" + metadataName + ", value:" + metaValue);
		}
		return metaValue;
	}

	private static PackageManager getPackageManager(Context context) {

		if (pm == null) {
			Context appContext = context.getApplicationContext();
			pm = appContext.getPackageManager();
		}
		return pm;

	}

	public static boolean isAppRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String currentActivity;
		boolean isRunningForeground = false;
		// Above API 20 the code scans running processes instead of the task list. The app counts
		// as foreground when any process of foreground importance lists its package name.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			PMPLog.d(TAG, "Android API version is upper than API 20(KITKAT_WATCH). version code: " + Build.VERSION.SDK_INT);
			List<ActivityManager.RunningAppProcessInfo> appInfoList = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo info : appInfoList) {
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					String[] activityNames = info.pkgList;
					for (String activityName : activityNames) {
						if (activityName.equals(context.getPackageName())) {
							isRunningForeground = true;
						}
					}
				}
			}
		} else {
			PMPLog.d(TAG, "Android API version lower than API 20(KITKAT_WATCH). version code: " + Build.VERSION.SDK_INT);
			// Older API path: only the top activity of the single most recent task is compared
			// with this package.
			ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;
			currentActivity = topActivity.getPackageName();
			if (currentActivity.equals(context.getPackageName())) {
				isRunningForeground = true;
			}
		}
		PMPLog.d(TAG, "Is " + context.getPackageName() + " running foreground: " + isRunningForeground);
		return isRunningForeground;
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager serviceManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are examined, and a match needs the exact
		// fully-qualified class name.
		List<ActivityManager.RunningServiceInfo> runningService = serviceManager.getRunningServices(100);
		PMPLog.d(TAG, "Running services amount: " + runningService.size());
		boolean isRunning = false;
		if (runningService.size() > 0) {
			for (int i = 0; i < runningService.size(); i++) {
				if (runningService.get(i).service.getClassName().equals(className)) {
					isRunning = true;
					break;
				}
			}
			PMPLog.d(TAG, "Is " + className + " running: " + isRunning);
			return isRunning;
		} else {
			return false;
		}
	}

	public interface OnGetDeviceToken {

		void onError(int errorCode, String msg);

		void onGetDeviceToken(String deviceToken);
	}

	/**
	 * 101 is the code passed to OnGetDeviceToken.onError when fetching the token throws.
	 */
	class ErrorCode {
		public static final int GET_DEVICE_TOKEN_ERROR = 101;
	}
}
