/*
 * Formats the current time or a given millisecond value in fixed patterns, and converts between
 * picker text, Chinese time text, milliseconds and second timestamps through the private format
 * and parse helpers. Text conversions catch parse failures and return the input or 0, except
 * calcTime, which throws.
 */
package com.galravio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具。
 * 时间选择框里的文字（picker text）为 "yyyy-MM-dd HH:mm"，如 "2024-03-05 08:30"；
 * 中文时间为 "yyyy年MM月dd日 HH时mm分"；时间戳为从 1970 年起的秒数。
 */
public class UtilDate {

	/** 完整时间，记录时间等 */
	private static final String FORMAT_FULL = "yyyy-MM-dd HH:mm:ss";
	/** 时间选择框的文字（不带秒） */
	private static final String FORMAT_PICKER = "yyyy-MM-dd HH:mm";
	private static final String FORMAT_ONLY_DATE = "yyyy-MM-dd";
	private static final String FORMAT_DATE = "yyyyMMdd";
	private static final String FORMAT_CHINESE = "yyyy年MM月dd日 HH时mm分";

	private static String format(String pattern, long ms) {
		// A new SimpleDateFormat per call, since instances hold mutable state and are not
		// thread-safe; the device's default time zone applies.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
	}

	private static long parse(String pattern, String text) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over; text after the matched pattern is still ignored.
		sdf.setLenient(false);
		return sdf.parse(text).getTime();
	}

	/**
	 * 当前时间 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getDateFormatter() {
		return format(FORMAT_FULL, System.currentTimeMillis());
	}

	/**
	 * 当前时间的选择框文字 "yyyy-MM-dd HH:mm"
	 */
	public static String getDateFormatterNoSep() {
		return format(FORMAT_PICKER, System.currentTimeMillis());
	}

	/**
	 * 当前日期 "yyyy-MM-dd"
	 */
	public static String getDateFormatterOnlyDate() {
		return format(FORMAT_ONLY_DATE, System.currentTimeMillis());
	}

	/**
	 * 当前日期 "yyyyMMdd"
	 */
	public static String getDate() {
		return format(FORMAT_DATE, System.currentTimeMillis());
	}

	/**
	 * 当前时刻的毫秒数文字，用作视频请求的 sessionID
	 */
	public static String getCurrentTimeStamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * 选择框文字转中文时间，如 "2024-03-05 08:30" 为 "2024年03月05日 08时30分"。
	 * 其它文字（例如已是秒数的时间戳）原样返回
	 */
	public static String changeToChineseTime(String time) {
		try {
			return format(FORMAT_CHINESE, parse(FORMAT_PICKER, time));
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * 中文时间转时间戳（秒）文字。不是中文时间的文字（例如已是时间戳）原样返回
	 */
	public static String getTimeStamp(String chineseTime) {
		try {
			// Milliseconds are divided down and truncated, so "2024年03月05日 08时30分" becomes the
			// second count of that minute in the default time zone.
			return String.valueOf(parse(FORMAT_CHINESE, chineseTime) / 1000);
		} catch (Exception e) {
			return chineseTime;
		}
	}

	/**
	 * 两个选择框时间相差的秒数 a - b
	 */
	public static long calcTime(String a, String b) throws ParseException {
		// Example: a = "2024-03-05 08:30" and b = "2024-03-05 08:00" give 1800; a negative result
		// means a is earlier.
		return (parse(FORMAT_PICKER, a) - parse(FORMAT_PICKER, b)) / 1000;
	}

	/**
	 * 选择框文字转毫秒，文字不是选择框时间时为 0
	 */
	public static long changeTimeToMsec(String time) {
		try {
			return parse(FORMAT_PICKER, time);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 毫秒转选择框文字 "yyyy-MM-dd HH:mm"
	 */
	public static String changeMsecToTime(long ms) {
		return format(FORMAT_PICKER, ms);
	}

	/**
	 * 秒数时长转 "HH:mm:ss"，如 3725 为 "01:02:05"
	 */
	public static String changeSecondsToString(long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		// Hours are not capped at 24 and widen past two digits, so 360000 seconds gives
		// "100:00:00"; a negative input was clamped and gives "00:00:00".
		return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * 毫秒转 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String changeMsecToSimpleTime(long ms) {
		return format(FORMAT_FULL, ms);
	}
}
