/*
 * Converts sp to pixels and formats the haversine distance between two latitude/longitude points.
 */
package com.lorberia.Lin.tool;

public class LinMath {
	private static final double EARTH_RADIUS = 6371000; // 地球半径，米
	
	/**
	 * sp转px，使用LinStatus.scaledDesity
	 */
	public static int sp2px(float spValue) {
		return (int) (spValue * LinStatus.scaledDesity + 0.5f);
	}
	
	/**
	 * 两点间的球面距离："350m"，1公里起："1.2km"
	 */
	public static String getDistanceStr(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double dist = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
		// Below 1000 m the metres are truncated; from 1000 m on, one decimal of km is kept: 1234 m
		// gives round(12.34) = 12, then "1.2km", and exactly 1000 m gives "1.0km".
		if (dist < 1000) {
			return (int) dist + "m";
		}
		return Math.round(dist / 100) / 10.0 + "km";
	}
}
