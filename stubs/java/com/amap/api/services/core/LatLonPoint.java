package com.amap.api.services.core;

/**
 * Stand-in for AMap's search SDK (com.amap.api:search needs AMap's servers for every search): a
 * point in AMap's coordinates.
 */
public class LatLonPoint {
	private final double mLatitude;
	private final double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
