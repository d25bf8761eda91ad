/*
 * Turns a stored notification record into an AlarmManager alarm that broadcasts to AlarmReceiver,
 * and cancels such alarms along with their records in DBFetcher. setLocalNotification builds a
 * GMT+8 calendar for today at the record's hour and minute, shifts it by a weekday or day-interval
 * offset, then converts that wall-clock time into an elapsed-realtime trigger. The PendingIntent
 * is keyed by the request code and a fixed action, so cancelLocalNotification can rebuild a
 * matching one from the code alone.
 */
package com.sydelix.lcm.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sydelix.lcm.localnotification.db.DBFetcher;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;
import com.sydelix.lcm.localnotification.receiver.AlarmReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LCMAlarmManager {
	private static final String TAG = LCMAlarmManager.class.getSimpleName(); 
	private static final String ALARM_ACTION = "com.sydelix.lcm.localnotification.alarm.ACTION";
	/**
	 * Marker for a daily repeatTime; it must equal the value LocalNotificationManager stores, 5236
	 * there too.
	 */
	private static final int EVERY_DAY = 5236;
	
	private Context context;
	private DBFetcher fetcher;
	
	public LCMAlarmManager(Context context) {
		this.context = context;
		this.fetcher = DBFetcher.getInstance(context);
	}
	
	/**
	 * Days in a month numbered 1 to 12. February follows the Gregorian leap rule (2000 gives 29,
	 * 1900 gives 28); otherwise months up to 7 are long when odd and months 8 to 12 when even, so
	 * 7 and 8 give 31 and 9 gives 30.
	 */
	private int getTotalDay(int year, int month){
		int day = 30;
		if (month == 2) {
			if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
				day = 29;
			}else if(year % 4 != 0 || year % 100 == 0){
				day = 28;
			}
		}else if (month > 7) {
			if (month % 2 == 0) {
				day = 31;
			}
		}else{
			if (month % 2 != 0) {
				day = 31;
			}
		}
		return day;
	}
	
	
	/**
	 * Returns false when no record has this code, though the alarm cancel has already been issued.
	 * The rebuilt intent matches the scheduled one because Intent matching ignores extras.
	 */
	public boolean cancelLocalNotification(int requestCode){
		synchronized (this) {
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(ALARM_ACTION);
			PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			LocalNotificationEntity entity = fetcher.getNotificationByRequestCode(requestCode);
			if (entity == null) {
				LNLog.e(TAG, "have no requestCode as " + requestCode);
				return false;
			}else{
				return fetcher.delNotification(entity);
			}
		}
	}
	
	/**
	 * Counts only records whose deletion succeeded, and returns 0 for a null or empty list; the
	 * nested synchronized call re-enters the same monitor.
	 */
	public int removeAllNotification(){
		synchronized (this) {
			List<LocalNotificationEntity> list = fetcher.getAllNotifications();
			int cancelTotal = 0;
			if (list != null && list.size() != 0) {
				for (LocalNotificationEntity lne : list) {
					if (cancelLocalNotification(lne.getRequestCode())) {
						cancelTotal ++;
					}
				}
			}
			return cancelTotal;
		}
	}
	
	public void setLocalNotification(LocalNotificationEntity entity){
		if (entity != null) {
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(ALARM_ACTION);
			intent.putExtra("title", entity.getTitle());
			intent.putExtra("text", entity.getText());
			intent.putExtra("icon", entity.getIconResourceId());
			intent.putExtra("code", entity.getRequestCode());
			intent.putExtra("repeat", entity.getRepeat());
			PendingIntent sender = PendingIntent.getBroadcast(context, entity.getRequestCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
			long sysTime = SystemClock.elapsedRealtime();
			long currTime = System.currentTimeMillis();
			Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
			currentCal.setTimeInMillis(System.currentTimeMillis());
			// The calendar is in GMT+8, so the date, hour and minute below are read as GMT+8
			// wall-clock time, not device-local time.
			currentCal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			currentCal.set(Calendar.MINUTE, entity.getMinute());
			currentCal.set(Calendar.HOUR_OF_DAY, entity.getHour());
			currentCal.set(Calendar.SECOND, 0);
			currentCal.set(Calendar.MILLISECOND, 0);
			
			if (entity.getRepeat()) {
				LNLog.d(TAG, "repeat notification");
				long intervalTime = 24 * 60 * 60 * 1000;
				if (entity.getDelay() == 0) {   //推送时间间隔为一天
					if (entity.getRepeatTime() == EVERY_DAY) {  //每天推送
						intervalTime = 24 * 60 * 60 * 1000;
					}else {  //星期几推送
						intervalTime = 7 * 24 * 60 * 60 * 1000;
						// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), as do the weekday
						// constants: Monday (2) to Thursday (5) adds 3 days, Friday (6) to Monday
						// (2) adds 7 + 2 - 6 = 3, and the same weekday adds none.
						int currDay = currentCal.get(Calendar.DAY_OF_WEEK);
						if (currDay < entity.getRepeatTime()) {  
							currentCal.add(Calendar.DAY_OF_MONTH, entity.getRepeatTime() - currDay);
						}else if (currDay > entity.getRepeatTime()) {
							currentCal.add(Calendar.DAY_OF_MONTH, 7 + entity.getRepeatTime() - currDay);
						}
					}
				}else{ //推送时间间隔不是一天
					// The entity's date is the cycle start; each branch adds the days still
					// missing. For example, with a start on the 10th, today being the 12th and a
					// delay of 5, the offset is 5 - 2 = 3, giving the 15th. Across a month
					// boundary the start month's length is added, with December taken as 31. If
					// delay days have already passed, no offset is added.
					intervalTime = entity.getDelay() * 24L * 60 * 60 * 1000;
					int year = currentCal.get(Calendar.YEAR);
					int month = currentCal.get(Calendar.MONTH) + 1;
					int day = currentCal.get(Calendar.DAY_OF_MONTH);
					if (year - entity.getYear() == 1 && month + 12 - entity.getMonth() == 1 && day - entity.getDay() + 31 < entity.getDelay()) {   //在去年的12月
						currentCal.add(Calendar.DAY_OF_MONTH, entity.getDelay() - (day - entity.getDay() + 31));
					}else if (year == entity.getYear() && month - entity.getMonth() == 1 && day - entity.getDay() + getTotalDay(entity.getYear(), entity.getMonth()) < entity.getDelay()) { //在上个月
						currentCal.add(Calendar.DAY_OF_MONTH, entity.getDelay() - (day - entity.getDay() + getTotalDay(entity.getYear(), entity.getMonth())));
					}else if (year == entity.getYear() && month == entity.getMonth() && day - entity.getDay() < entity.getDelay()) {   //在本月
						currentCal.add(Calendar.DAY_OF_MONTH, entity.getDelay() - (day - entity.getDay()));
					}else if (year == entity.getYear() && month == entity.getMonth() && day == entity.getDay()) {  //今天刚刚推送过，开始计算推送时间
						currentCal.add(Calendar.DAY_OF_MONTH, entity.getDelay());
                    }
				}
				
				// If today's slot has already passed, start tomorrow, or a week later for a weekly
				// notification. The weekday or delay offset above is kept and grows accordingly.
				boolean notPassed = currTime <= currentCal.getTimeInMillis();
				long startTime = currentCal.getTimeInMillis();
				if (!notPassed) {
					currentCal.add(Calendar.DATE, (entity.getDelay() == 0 && entity.getRepeatTime() != EVERY_DAY) ? 7 : 1);
					startTime = currentCal.getTimeInMillis();
				}
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// First fire is elapsedRealtime plus the wall-clock gap, e.g. 90 minutes ahead
				// gives sysTime + 5,400,000 ms, then every one, seven or delay days.
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime + (startTime - currTime), intervalTime, sender);
			}else {   //只推送一次
				LNLog.d(TAG, "not repeat notification");
				long startTime = currentCal.getTimeInMillis();
				// A one-shot time already past today is dropped rather than moved to tomorrow,
				// though the caller's saved record remains.
				boolean ifPass = startTime < currTime;
				if (!ifPass) {   //判断本次闹钟是否已经被错过
					LNLog.d(TAG, "sent not repeat notification");
					AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime + (startTime - currTime), sender);
				}
			}
			LNLog.d(TAG, "send alram");
		}else {
			LNLog.e(TAG, "LocalNotificationEntity is null");
		}
	}
	
}
