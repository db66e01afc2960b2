package com.amap.api.location;

/**
 * Stand-in for AMap's location SDK (see AMapLocationClient): receives each fix, on the main thread.
 */
public interface AMapLocationListener {

	void onLocationChanged(AMapLocation location);
}
