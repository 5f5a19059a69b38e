package com.lorberia.Lin.tool;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception to the crash log, then hands it to the handler it replaced.
 */
public class LinCrashHandler implements Thread.UncaughtExceptionHandler {
	static LinCrashHandler mInstance;
	static final Object mInstanceSync = new Object();
	
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	
	private LinCrashHandler() {
	}
	
	public static LinCrashHandler getInstance() {
		synchronized(mInstanceSync) {
			if(mInstance != null)
				return mInstance;
			
			mInstance = new LinCrashHandler();
		}
		
		return mInstance;
	}
	
	public void init(Context ctx) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Installing twice must not make this handler its own previous one.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		LinLog.log(LinLog.LOG_CRASH, "thread " + thread.getName() + ": " + sw);
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
