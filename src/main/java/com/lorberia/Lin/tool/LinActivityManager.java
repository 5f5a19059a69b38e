/*
 * Holds a shared map from names to Activities so screens can be registered, dropped, or all
 * finished at once; getInstance creates the single instance under a lock.
 */
package com.lorberia.Lin.tool;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LinActivityManager {
	static LinActivityManager mInstance;
	static final Object mInstanceSync = new Object();
	
	private Map<String, Activity> activityMap = new HashMap<String, Activity>();
	
	private LinActivityManager() {
		
	}
	
	public static LinActivityManager getInstance() {
		synchronized(mInstanceSync) {
			if(mInstance != null)
				return mInstance;
			
			mInstance = new LinActivityManager();
		}
		
		return mInstance;		
	}
	
	public void pushActivity(String activity_name, Activity activity) {
		// A second push under the same name replaces the earlier Activity.
		activityMap.put(activity_name, activity);
	}
	
	public void removeActivity(String activity_name) {
		activityMap.remove(activity_name);
	}
	
	/**
	 * Calls finish on each registered Activity but leaves every entry in the map.
	 */
	public void clearActivity() {
		Iterator<Map.Entry<String,Activity>> iter = activityMap.entrySet().iterator();
        while(iter.hasNext()){
	        Map.Entry<String,Activity> entry = iter.next();
	        Activity val = entry.getValue();
	        val.finish();
        }
	}
	
}
