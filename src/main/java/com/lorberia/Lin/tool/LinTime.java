package com.lorberia.Lin.tool;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each method formats a millisecond timestamp in the default time zone and locale, and returns ""
 * for 0 or on error.
 */
public class LinTime {

	/**
	 * 毫秒数转换为本地时间
	 * 年.月.日 时:分:2015.08.20 13:30
	 * @param idx 毫秒
	 */
	public static String getShowLocalTimeString(long idx) {
		String rtn = "";
		// A value of 0 counts as "no time" and gives "", not the 1970 epoch date.
		if (idx != 0) {
			// Example: a timestamp at 13:30 on 20 Aug 2015 local time gives "2015.08.20 13:30".
			String showTime = "yyyy.MM.dd HH:mm";
			// SimpleDateFormat is not thread-safe, so a new one is made per call rather than
			// shared.
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			Date date1;
			try {
				date1 = new Date(idx);
				rtn = sdf.format(date1).toString();
			} catch (Exception e) {
				// Errors are only logged, and the caller gets "".
				log(idx,e.getMessage());
			}
		}
		return rtn;
	}
	
	/**
	 * 毫秒数转换为本地时间
	 * 天:20
	 * @param idx 毫秒
	 */
	public static String getShowLocalTimeDayString(long idx) {
		String rtn = "";
		if (idx != 0) {
			String showTime = "dd";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			Date date1;
			try {
				date1 = new Date(idx);
				rtn = sdf.format(date1).toString();
			} catch (Exception e) {
				log(idx,e.getMessage());
			}
		}
		return rtn;
	}

	/**
	 * 毫秒数转换为本地时间
	 * 月:08
	 * @param idx 毫秒
	 */
	public static String getShowLocalTimeMonthString(long idx) {
		String rtn = "";
		if (idx != 0) {
			String showTime = "MM";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			Date date1;
			try {
				date1 = new Date(idx);
				rtn = sdf.format(date1).toString();
			} catch (Exception e) {
				log(idx,e.getMessage());
			}
		}
		return rtn;
	}
	/**
	 * 毫秒数转换为本地时间
	 * 年:2015
	 * @param idx 毫秒
	 */
	public static String getShowLocalTimeYearString(long idx) {
		String rtn = "";
		if (idx != 0) {
			String showTime = "yyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			Date date1;
			try {
				date1 = new Date(idx);
				rtn = sdf.format(date1).toString();
			} catch (Exception e) {
				log(idx,e.getMessage());
			}
		}
		return rtn;
	}
	/**
	 * 毫秒数转换为本地时间
	 * 年.月.日:2015.08.20
	 * @param idx 毫秒
	 */
	public static String getShowLocalTimeDateString(long idx) {
		String rtn = "";
		if (idx != 0) {
			String showTime = "yyyy.MM.dd";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			Date date1;
			try {
				date1 = new Date(idx);
				rtn = sdf.format(date1).toString();
			} catch (Exception e) {
				log(idx,e.getMessage());
			}
		}
		return rtn;
	}
	/**
	 * 毫秒数转换为本地时间
	 * 小时:分:14:45
	 * @param idx 毫秒
	 */
	public static String getShowLocalTimeHourAndMinString(long idx) {
		String rtn = "";
		if (idx != 0) {
			// 24-hour clock, so 2:45 pm gives "14:45".
			String showTime = "HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(showTime);
			Date date1;
			try {
				date1 = new Date(idx);
				rtn = sdf.format(date1).toString();
			} catch (Exception e) {
				log(idx,e.getMessage());
			}
		}
		return rtn;
	}
	
	private static void log(long idx, String errMsg) {
		LinLog.log("time", "calculate time err: " + idx + " " + errMsg);
	}

}
