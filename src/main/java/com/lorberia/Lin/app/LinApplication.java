/*
 * Application subclass that, when the process starts, gets the LinCrashHandler singleton and calls
 * init with this Application as its context.
 */
package com.lorberia.Lin.app;

import android.app.Application;

import com.lorberia.Lin.tool.LinCrashHandler;

public class LinApplication extends Application {
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
  		LinCrashHandler crashHandler = LinCrashHandler.getInstance();  
  		crashHandler.init(this);  
    }
    
    @Override
    public void onTerminate() {
    	super.onTerminate();
    }
}
