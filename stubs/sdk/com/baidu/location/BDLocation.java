// Stand-in for Baidu's location SDK: a fix, from GPS (61) or the network (161).
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	private int mLocType;
	private double mLatitude;
	private double mLongitude;

	BDLocation(int locType, double latitude, double longitude) {
		mLocType = locType;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
