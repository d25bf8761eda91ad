/*
 * Formats timestamps for display. One form takes milliseconds and gives plain hour:minute; the
 * other takes seconds and gives a chat-style label. That label shortens to the time alone for
 * today and puts a localized "yesterday" text before the time for the previous day.
 */
package com.sydelix.lcm.customerserviceprovider.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataUtils {

    @SuppressLint("SimpleDateFormat")
    public static String formateTime(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(millis);
    }

    public static String formateTime(Context context, long millis) {


        String time;
        Calendar nowC = Calendar.getInstance();
        int nowMonth = nowC.get(Calendar.MONTH) + 1;
        int nowDay = nowC.get(Calendar.DAY_OF_MONTH);
        int nowHour = nowC.get(Calendar.HOUR_OF_DAY);
        int nowMinute = nowC.get(Calendar.MINUTE);

        Calendar c = Calendar.getInstance();
        // The input is in seconds, the unit getCurrentTime returns, so it is scaled to
        // milliseconds here; for example 1700000000 becomes 1700000000000.
        c.setTime(new Date(millis * 1000));
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        String monthStr = month < 10 ? "0" + month : String.valueOf(month);
        String dayStr = day < 10 ? "0" + day : String.valueOf(day);
        String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
        String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);

        // The default form is zero-padded "MM/dd HH:mm", for example 03/07 09:05; the two checks
        // below may replace it.
        time = monthStr + "/" + dayStr + " " + hourStr + ":" + minuteStr;

        // When the month and day match today, the date part is dropped, giving for example 09:05.
        if (nowMonth == month && nowDay == day) {
            time = hourStr + ":" + minuteStr;
        }


        // A day exactly one less within the same month gets the "yesterday" string resource in
        // front of the time; Res.getString gives "" if that resource is missing.
        if (nowMonth == month && nowDay - day == 1) {
            time = Res.getString(context, "yesterday") + hourStr + ":" + minuteStr;
        }

        return time;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }
}
