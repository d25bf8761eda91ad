/*
 * Holds a notification's time, title, text and icon, normalized at construction, for
 * LocalNotificationManager to copy into a stored entity.
 */
package com.sydelix.lcm.localnotification;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

/**
 * 本地推送自定义参数类
 */
public class LocalNotification {
	private static final String TAG = LocalNotification.class.getSimpleName();
	private int hour;
	private int minute;
	private String text;
	private String title;

	private int iconResourceId;

	public int getHour() {
		return hour;
	}

	public int getIconResourceId() {
		return iconResourceId;
	}

	public int getMinute() {
		return minute;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public LocalNotification(Activity activity, int hour, int minute, String title, String text, int iconResourceId) {
		// Wraps large values, so 25 becomes 1 and 75 becomes 15; negative input stays negative and
		// is rejected on commit.
		this.hour = hour % 24;
		this.minute = minute % 60;
		this.text = text;
		this.title = title;
		// A positive id is kept only if getDrawable loads it; otherwise, and for zero or negative
		// ids, the application icon is used.
		if (iconResourceId > 0) {
			try {
				// check resId
				Resources r = activity.getResources();
				r.getDrawable(iconResourceId);
				this.iconResourceId = iconResourceId;
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "can not find resource for iconRes=" + iconResourceId + ", use application icon instead.");
				this.iconResourceId = activity.getApplicationInfo().icon;
			}
		} else {
			this.iconResourceId = activity.getApplicationInfo().icon;
		}
	}
}
