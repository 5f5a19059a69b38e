/*
 * Formats a millisecond timestamp as a display string in the default time zone and locale. Each
 * public method builds its own SimpleDateFormat with a fixed pattern and returns "" when the input
 * is 0. If formatting throws, the method reports the error through log and still returns "".
 */
package com.lorberia.Lin.tool;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LinTime {

	/**
	 * 毫秒数转换为本地时间
	 * 年.月.日 时:分:2015.08.20 13:30
	 * @param millis 毫秒
	 */
	public static String getShowLocalTimeString(long millis) {
		String rtn = "";
		// Zero is treated as "no time" and yields "" instead of the epoch start; negative values
		// are still formatted.
		if (millis != 0) {
			String showTime = "yyyy.MM.dd HH:mm";
			// A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
			// being shared between callers.
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			try {
				// The default time zone applies: 1440048600000 ms gives "2015.08.20 13:30" on a
				// UTC+8 device.
				rtn = sdf.format(new Date(millis));
			} catch (Exception e) {
				// After logging, rtn stays "", so callers get an empty string on failure.
				log(millis,e.getMessage());
			}
		}
		return rtn;
	}
	
	/**
	 * 毫秒数转换为本地时间
	 * 天:20
	 * @param millis 毫秒
	 */
	public static String getShowLocalTimeDayString(long millis) {
		String rtn = "";
		if (millis != 0) {
			// The "dd" pattern zero-pads, so the 5th of a month gives "05".
			String showTime = "dd";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			try {
				rtn = sdf.format(new Date(millis));
			} catch (Exception e) {
				log(millis,e.getMessage());
			}
		}
		return rtn;
	}

	/**
	 * 毫秒数转换为本地时间
	 * 月:08
	 * @param millis 毫秒
	 */
	public static String getShowLocalTimeMonthString(long millis) {
		String rtn = "";
		if (millis != 0) {
			String showTime = "MM";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			try {
				rtn = sdf.format(new Date(millis));
			} catch (Exception e) {
				log(millis,e.getMessage());
			}
		}
		return rtn;
	}
	/**
	 * 毫秒数转换为本地时间
	 * 年:2015
	 * @param millis 毫秒
	 */
	public static String getShowLocalTimeYearString(long millis) {
		String rtn = "";
		if (millis != 0) {
			String showTime = "yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			try {
				rtn = sdf.format(new Date(millis));
			} catch (Exception e) {
				log(millis,e.getMessage());
			}
		}
		return rtn;
	}
	/**
	 * 毫秒数转换为本地时间
	 * 年.月.日:2015.08.20
	 * @param millis 毫秒
	 */
	public static String getShowLocalTimeDateString(long millis) {
		String rtn = "";
		if (millis != 0) {
			String showTime = "yyyy.MM.dd";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			try {
				rtn = sdf.format(new Date(millis));
			} catch (Exception e) {
				log(millis,e.getMessage());
			}
		}
		return rtn;
	}
	/**
	 * 毫秒数转换为本地时间
	 * 小时:分:14:45
	 * @param millis 毫秒
	 */
	public static String getShowLocalTimeHourAndMinString(long millis) {
		String rtn = "";
		if (millis != 0) {
			// HH is the 24-hour clock, so 2:45 pm gives "14:45", not "02:45".
			String showTime = "HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			try {
				rtn = sdf.format(new Date(millis));
			} catch (Exception e) {
				log(millis,e.getMessage());
			}
		}
		return rtn;
	}
	
	private static void log(long millis, String errMsg) {
		// Every formatter failure is logged under the "time" tag, with the raw millis value.
		LinLog.log("time", "calculate time err: " + millis + " " + errMsg);
	}

}
