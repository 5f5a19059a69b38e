package com.lorberia.Lin.tool;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LinLog {
	public static final String LOG_PATH = Environment.getExternalStorageDirectory() + "/.lin";
	
	// use tags to separate different logs, to make it conveniently search
	public static final String LOG_APP = "app";
	public static final String LOG_ACTIVITY = "activity";
	public static final String LOG_FRAGMENT = "fragment";
	public static final String LOG_GPS = "gps";
	public static final String LOG_FILE = "file"; // related to file works
	public static final String LOG_IMAGE = "image"; // related to bitmap works
	public static final String LOG_HTTP = "http"; // related to http works
	public static final String LOG_BUG = "bug"; // to avoid confusing with error log, this tag is used to note bugs
	public static final String LOG_TIME = "time"; // mark down the duration of each major function
	public static final String LOG_CRASH = "crash"; // store crash log
	
	public static void log(String tag, String content) {
		// Nothing is written unless LinStatus.DEBUG is true.
		if(!LinStatus.DEBUG)
			return;
		String _path =  LOG_PATH + "/log/";
		
		if(!(new File(_path)).exists())
			(new File(_path)).mkdirs();
		
		try {
			// Each tag gets its own file, opened for appending. Tag "gps" goes to LOG_PATH +
			// "/log/gps.log".
			FileWriter fw = new FileWriter(_path + tag + ".log", true); //second param "true" indicate "append" write
			fw.flush();
			
			// Each entry is one line: local time to the second, then the tag and the content.
			fw.append(formatDate("yyyy-MM-dd HH:mm:ss") + "  <-- " + tag + " --> " + content + "\n");
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the default locale and time zone.
	 */
	private static String formatDate(String formatstr){
		SimpleDateFormat df = new SimpleDateFormat(formatstr);
		return df.format(new Date());
	}
}
