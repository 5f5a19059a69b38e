/*
 * Post data holder whose display strings are derived from the create_at timestamp through LinTime.
 */
package com.lorberia.Lin.entity;

import com.lorberia.Lin.tool.LinTime;

public class LinPostEntity {
	public String pid;
	public String text;
	public long create_at;
	public String full_time;
	public String day;
	public String month;
	public String hour_min;
	
	/**
	 * Call after create_at is set; fills all four display strings from it.
	 */
	public void createTimeAllType() {
		full_time = LinTime.getShowLocalTimeDateString(create_at);
    	month = LinTime.getShowLocalTimeMonthString(create_at);
    	day = LinTime.getShowLocalTimeDayString(create_at);
    	hour_min = LinTime.getShowLocalTimeHourAndMinString(create_at);
	}
}
