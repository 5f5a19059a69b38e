// Stand-in for Baidu's location SDK: while started, requestLocation hands the listeners, on the
// main thread, the device's last known fix from Android's LocationManager (GPS, else network).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private Context mContext;
	private LocationClientOption mOption;
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mStarted = true;
	}

	public void stop() {
		mStarted = false;
	}

	// 0: a fix is on its way; 1: not started; 2: the device has no fix, nothing is handed.
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location fix = mOption.openGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
		int locType = BDLocation.TypeGpsLocation;
		if (fix == null) {
			fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			locType = BDLocation.TypeNetWorkLocation;
		}
		if (fix == null) {
			return 2;
		}
		final BDLocation location = new BDLocation(locType, fix.getLatitude(), fix.getLongitude());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : mListeners) {
					listener.onReceiveLocation(location);
				}
			}
		});
		return 0;
	}
}
