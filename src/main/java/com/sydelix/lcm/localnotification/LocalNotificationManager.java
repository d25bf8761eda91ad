/*
 * Public entry point that turns a LocalNotification and a request code into a stored
 * LocalNotificationEntity plus an alarm. Each setter fills the repeat flag, repeatTime (a Calendar
 * weekday or the daily marker) and day interval. commit then validates the entity, saves it
 * through DBFetcher and schedules it with LCMAlarmManager, in that order. Removal goes through
 * LCMAlarmManager, which cancels alarms by request code and deletes the matching records.
 */
package com.sydelix.lcm.localnotification;

import android.content.Context;

import com.sydelix.lcm.localnotification.db.DBFetcher;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

import java.util.Calendar;

/**
 * 本地推送设置类
 */
public class LocalNotificationManager {

	// 每天推送
	private final static int EVERY_DAY = 5236;
	/**
	 * Calendar weekday values 1 to 7 passed as repeatDay; none collides with the daily marker
	 * 5236.
	 */
	public final static int EVERY_SUNDAY = Calendar.SUNDAY;
	public final static int EVERY_MONDAY = Calendar.MONDAY;
	public final static int EVERY_TUESDAY = Calendar.TUESDAY;
	public final static int EVERY_WEDNESDAY = Calendar.WEDNESDAY;
	public final static int EVERY_THURSDAY = Calendar.THURSDAY;
	public final static int EVERY_FRIDAY = Calendar.FRIDAY;
	public final static int EVERY_SATURDAY = Calendar.SATURDAY;
	public final static String TAG = "MobageLocalNotification";
	
	//提交
	private static boolean commit(Context context, LocalNotificationEntity lne){
		// Reloads logging flags on every commit. Checks run in order and only the first failure is
		// logged; an entity with an empty title, empty text or a negative hour or minute is
		// neither saved nor scheduled, and false is returned.
		LNLog.init(context);
		
		if (lne.getTitle() == null || lne.getTitle().equals("")) {
			LNLog.e(TAG, "通知的标题没有设置");
		}else if(lne.getText() == null || lne.getText().equals("")){
			LNLog.e(TAG, "通知的内容没有设置");
		}else if (lne.getHour() < 0 || lne.getMinute() < 0) {
			LNLog.e(TAG, "开始时间设置错误");
		}else {
			DBFetcher.getInstance(context).saveNotificationEntity(lne);
			new LCMAlarmManager(context).setLocalNotification(lne);
			return true;
		}
		return false;
	}

	/**
	 * 移除所有已设置的本地推送 返回成功移除的个数
	 */
	public static int removeAllNotification(Context context) {
		return new LCMAlarmManager(context).removeAllNotification();
	}

	/**
	 * 移除已设置的本地推送
	 * 
	 * @param context
	 *            上下文
	 * @param requestCode
	 *            和之前设置时使用的一致
	 */
	public static boolean removeLocalNotification(Context context, int requestCode) {
		return new LCMAlarmManager(context).cancelLocalNotification(requestCode);
	}

	/**
	 * 只推送一次
	 */
	public static boolean setOnce(Context context, int requestCode, LocalNotification localNotification) {
		LocalNotificationEntity lne = new LocalNotificationEntity();
		lne.setRepeat(false);
		// The one-shot path in LCMAlarmManager reads neither repeatTime nor delay, so these values
		// only fill the stored record.
		lne.setRepeatTime(EVERY_DAY);
		lne.setRequestCode(requestCode);
		lne.setDelay(0);
		lne.setHour(localNotification.getHour());
		lne.setMinute(localNotification.getMinute());
		lne.setTitle(localNotification.getTitle());
		lne.setText(localNotification.getText());
		lne.setIconResourceId(localNotification.getIconResourceId());
		
		return commit(context, lne);
	}

	/**
	 * 每周固定时间推送
	 * @param context 上下文
	 * @param requestCode 推送编码, 当需要移除推送时, 使用这个值
	 * @param repeatDay 每周推送的星期几,Calendar.SUNDAY即周日...
	 */
	public static boolean setRepeatingDayOfWeek(Context context, int requestCode, int repeatDay, LocalNotification localNotification) {
		LocalNotificationEntity lne = new LocalNotificationEntity();
		lne.setRepeat(true);
		lne.setRepeatTime(repeatDay);
		lne.setRequestCode(requestCode);
		lne.setDelay(0);
		lne.setHour(localNotification.getHour());
		lne.setMinute(localNotification.getMinute());
		lne.setTitle(localNotification.getTitle());
		lne.setText(localNotification.getText());
		lne.setIconResourceId(localNotification.getIconResourceId());
		
		return commit(context, lne);
	}

	/**
	 * 每天固定时间推送
	 * 
	 * @param context
	 *            上下文
	 * @param requestCode
	 *            推送编码, 当需要移除推送时, 使用这个值
	 */
	public static boolean setRepeatingEveryDay(Context context, int requestCode, LocalNotification localNotification) {
		LocalNotificationEntity lne = new LocalNotificationEntity();
		lne.setRepeat(true);
		lne.setRepeatTime(EVERY_DAY);
		lne.setRequestCode(requestCode);
		lne.setDelay(0);
		lne.setHour(localNotification.getHour());
		lne.setMinute(localNotification.getMinute());
		lne.setTitle(localNotification.getTitle());
		lne.setText(localNotification.getText());
		lne.setIconResourceId(localNotification.getIconResourceId());
		
		return commit(context, lne);
	}

	/**
	 * 
	 * @param context
	 *            上下文
	 * @param requestCode
	 *            推送编码, 当需要移除推送时, 使用这个值
	 * @param delay
	 *            推送间隔
	 */
	public static boolean setRepeatingEveryDay(Context context, int requestCode, LocalNotification localNotification,
			int delay) {
		// The start date defaults to today in the device time zone, but an existing record with
		// this request code and a non-zero year, month and day supplies its date instead, so
		// re-registering keeps counting from the first start. LCMAlarmManager compares that date
		// against today in GMT+8.
		int year, month, day;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		LocalNotificationEntity notificationEntity = DBFetcher.getInstance(context)
				.getNotificationByRequestCode(requestCode);
		if (notificationEntity != null && notificationEntity.getYear() != 0 && notificationEntity.getMonth() != 0
				&& notificationEntity.getDay() != 0) {
			year = notificationEntity.getYear();
			month = notificationEntity.getMonth();
			day = notificationEntity.getDay();
		}
		
		LocalNotificationEntity lne = new LocalNotificationEntity();
		lne.setRepeat(true);
		lne.setRepeatTime(EVERY_DAY);
		lne.setRequestCode(requestCode);
		// Interval in days; 0 makes LCMAlarmManager treat this as a plain daily repeat.
		lne.setDelay(delay);
		lne.setHour(localNotification.getHour());
		lne.setMinute(localNotification.getMinute());
		lne.setTitle(localNotification.getTitle());
		lne.setText(localNotification.getText());
		lne.setIconResourceId(localNotification.getIconResourceId());
		lne.setYear(year);
		lne.setMonth(month);
		lne.setDay(day);
		
		return commit(context, lne);
	}
}
