/*
 * Copies device and OS details from android.os.Build into one shared instance and writes each of
 * them to the app log. getInstance creates the instance under a lock. init must run before the
 * getters, which otherwise return null; calling init again re-reads the same Build values.
 */
package com.lorberia.Lin.tool;

import android.os.Build;

public class LinSysInfo {
	static LinSysInfo mInstance;
	static final Object mInstanceSync = new Object();
	
	private String model; 
	private String versonSDK; 
	private String versionRelease; 
	private String brand;
	private String device;
	private String display;
	private String product;
	private String host;
	private String cpu_ABI;
	private String cpu_ABI2;
	private String board;
	private String hardware;
	
	private LinSysInfo() {
	}
	
	public static LinSysInfo getInstance() {
		synchronized(mInstanceSync) {
			if(mInstance != null)
				return mInstance;
			
			mInstance = new LinSysInfo();
		}
		
		return mInstance;		
	}
	
	public void init() {
		model = Build.MODEL; 
		// Takes the string form of the SDK level, which getVersionSDK returns.
		versonSDK = Build.VERSION.SDK; 
		versionRelease = Build.VERSION.RELEASE; 
		brand = Build.BRAND;
		device = Build.DEVICE;
		display = Build.DISPLAY;
		product = Build.PRODUCT;
		host = Build.HOST;
		cpu_ABI = Build.CPU_ABI;
		cpu_ABI2 = Build.CPU_ABI2;
		board = Build.BOARD;
		hardware = Build.HARDWARE;
		// output to LOG
		LinLog.log(LinLog.LOG_APP, "model = " + model); 
		LinLog.log(LinLog.LOG_APP, "versonSDK = " + versonSDK); 
		LinLog.log(LinLog.LOG_APP, "versionRelease = " + versionRelease); 
		LinLog.log(LinLog.LOG_APP, "brand = " + brand);
		LinLog.log(LinLog.LOG_APP, "device = " + device);
		LinLog.log(LinLog.LOG_APP, "display = " + display);
		LinLog.log(LinLog.LOG_APP, "product = " + product);
		LinLog.log(LinLog.LOG_APP, "host = " + host);
		LinLog.log(LinLog.LOG_APP, "cpu_ABI = " + cpu_ABI);
		LinLog.log(LinLog.LOG_APP, "cpu_ABI2 = " + cpu_ABI2);
		LinLog.log(LinLog.LOG_APP, "board = " + board);
		LinLog.log(LinLog.LOG_APP, "hardware = " + hardware);
	}
	
	/**
	 * Getters return only what init stored and never read Build themselves.
	 */
	public String getModel() {
		return model;
	}
	
	public String getVersionSDK() {
		return versonSDK;
	}
	
	public String getVersionRelease() {
		return versionRelease;
	}
	
	public String getBrand() {
		return brand;
	}
	
	public String getDevice() {
		return device;
	}
	
	public String getDisplay() {
		return display;
	}
	
	public String getProduct() {
		return product;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getCPU_ABI() {
		return cpu_ABI;
	}
	
	public String getCPU_ABI2() {
		return cpu_ABI2;
	}
	
	public String getBoard() {
		return board;
	}
	
	public String getHardware() {
		return hardware;
	}
	
}
