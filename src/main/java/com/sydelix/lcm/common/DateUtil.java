/*
 * Static helpers that turn Dates into strings and back with SimpleDateFormat patterns, and that
 * build zero-padded date and time strings from separate int fields. Every formatter is built per
 * call with the default locale, and a null input passes through as null.
 */
package com.sydelix.lcm.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	
	public static final String DATE_FORMAT_YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
	public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
	
	public static int compare(Date date, Date anotherDate) {
		return date.compareTo(anotherDate);
	}

	public static long date2Long(Date date) {
		return date.getTime();
	}
	
	/**
	 * A new SimpleDateFormat is built on each call because one instance is not safe to share
	 * across threads; a null date returns null.
	 */
	public static String date2String(String pattern, Date date) {
		String dateStr = null;
		
		if (null != date) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
			dateStr = format.format(date);
		}
		
		return dateStr;
	}

	public static String date2StringDefault(Date date) {
		return date2String(DATE_FORMAT_YYYY_MM_DD_HH_MM_SS, date);
	}
	
	/**
	 * The month is zero-based, so month 0 and day 5 give the suffix "-01-05"; the year is appended
	 * as is, without padding.
	 */
	public static String formatDate(int year, int month, int day) {		
		StringBuilder builder = new StringBuilder();
		
		builder.append(year);
		builder.append("-");
		builder.append(formatMonth(month));
		builder.append("-");
		builder.append(formatDay(day));
		
		return builder.toString();
	}
	
	/**
	 * Only days 1 to 9 get a leading zero; 0 and negative values come back unpadded.
	 */
	public static String formatDay(int day) {
        String d = String.valueOf(day);

        if (day >= 1 && day <= 9) {
            d = "0" + day;
        } 

        return d;
    }
	public static String formatHour(int hour) {
        String h = String.valueOf(hour);

        if (hour >= 0 && hour <= 9) {
            h = "0" + hour;
        } 

        return h;
    }
    public static String formatMinute(int minute) {
        String m = String.valueOf(minute);

        if (minute >= 0 && minute <= 9) {
            m = "0" + minute;
        } 

        return m;
    }
    /**
     * The month is zero-based, as in Calendar, so 0 becomes "01" and 11 becomes "12"; any shifted
     * value other than 10, 11 or 12 gets a "0" prefix, so 12 gives "013".
     */
    public static String formatMonth(int month) {
        String m = String.valueOf(month + 1);

        if (month + 1 != 10 && month + 1 != 11 && month + 1 != 12) {
            m = "0" + (month + 1);
        } 

        return m;
    }
    public static String formatTime(int hour, int minute) {
        StringBuilder timeBuilder = new StringBuilder();

        timeBuilder.append(formatHour(hour));
        timeBuilder.append(":");
        timeBuilder.append(formatMinute(minute));

        return timeBuilder.toString();
    }
	
	public static Date parseDate(long time) {
		return new Date(time);
	}
	
	/**
	 * A null string returns null; text that does not match the pattern throws ParseException to
	 * the caller.
	 */
	public static Date parseDate(String pattern, String dateStr) throws ParseException {
		Date date = null;
		
		if (null != dateStr) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
			date = format.parse(dateStr);	
		}
		
		return date;
	}
	
	public static Date parseDateDefault(String dateStr) throws ParseException {
		return parseDate(DATE_FORMAT_YYYY_MM_DD_HH_MM_SS, dateStr);
	}
	
	public static Date parseDateNumberOnly(String dateStr) throws ParseException {
		return parseDate(DATE_FORMAT_YYYYMMDDHHMMSS, dateStr);
	}
	
}
