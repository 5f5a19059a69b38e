/*
 * Wraps one Baidu LocationClient in a process-wide singleton that requests a location and reports
 * a timeout. initBaiduLocation must be called before startLocate or stopLocate, because both use
 * the client it creates. startLocate arms a 3 second timer. If the timer fires, mHandler stops
 * locating, runs callbackFailed and broadcasts GPS_TIME_OUT, while fixes reach callbackOK through
 * MyLocationListener. Each callback is a single slot, so registering a new one replaces the
 * previous one.
 */
package com.lorberia.Lin.gps;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 百度定位接口
 */
public class LinBaiduGPSManager {
	private static LinBaiduGPSManager mInstance = null;
	private static Object mInstanceSync = new Object();
	
	private Context ctx;
	
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = null;
	
	public static Boolean firstLocation = true;
	
	//设置locationClientOption
	private LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String coorType = "gcj02";	//返回定位结果的坐标系
	/**
	 * Milliseconds between repeated location requests while the client is running.
	 */
	private int scanSpan = 1000;		//设置发起定位请求的间隔时间
	
	//定位回调函数
	public Runnable callbackOK;
	public Runnable callbackFailed;
	
	private Timer timer;
	/**
	 * The timer task runs on the timer's own thread, so it sends an empty message here to do the
	 * toast, callback and broadcast on this handler's looper; any message counts as a timeout.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			//定位超时
			LinToast.getInstance().show("定位超时，请重新定位");
			stopLocate();
			if (callbackFailed != null) {
				callbackFailed.run();
			}
			Intent intent = new Intent(LinStatus.GPS_TIME_OUT);
			ctx.sendBroadcast(intent);
		}
	};
	
	private LinBaiduGPSManager()
	{
		
	}
	
	public static LinBaiduGPSManager getInstance()
	{
		// The lock ensures that only one instance is created even when several threads call at the
		// same time.
		synchronized(mInstanceSync)
		{
			if( mInstance != null )
				return mInstance;
			mInstance = new LinBaiduGPSManager();
		}
		
		return mInstance;
	}
	
	public void initBaiduLocation( Context ctx )
	{
		// Kept so the timeout handler can send its broadcast.
		this.ctx = ctx;
		//LocationClient为定位的Class
		mLocationClient = new LocationClient(ctx);
		
		myListener = new MyLocationListener();
		mLocationClient.registerLocationListener(myListener);
		
		initLocationOption();
	}
	
	private void initLocationOption()
	{
		LocationClientOption option = new LocationClientOption();
		//设置定位模式
		option.setLocationMode(this.locationMode);
		option.setCoorType(coorType);			//设置返回定位结果坐标系
		option.setScanSpan(this.scanSpan);	//设置定位发起的间隔
		option.setOpenGps(true);
		mLocationClient.setLocOption(option);
	}
	
	public void startLocate()
	{
		// A locate still pending keeps no time-out of its own once a new one starts.
		stopTimer();
		mLocationClient.start();
		LinLog.log("gps", "mLocationClient.requestLocation() = " + mLocationClient.requestLocation());
		
		//启动定时器，3s后判定定位超时
		timer = new Timer(true);
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				Message msg = mHandler.obtainMessage();
				mHandler.sendMessage(msg);
			}	
		}, 3 * 1000);
	}
	
	public void stopLocate()
	{
		mLocationClient.stop();
		stopTimer();
	}
	
	private void stopTimer()
	{
		// Does nothing when no timer is armed, so stopLocate can be called repeatedly; the null
		// field tells the next call that nothing is pending.
		if(timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	//注册位置回调函数
	public void registerReceiveLocationOK( Runnable callback )
	{
		callbackOK = callback;
	} 
	
	public void registerReceiveLocationFailed( Runnable callback )
	{
		callbackFailed = callback;
	}
}
