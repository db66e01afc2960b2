package com.amap.api.location;

/**
 * Stand-in for AMap's AMapLocationClientOption (see AMapLocationClient).
 */
public class AMapLocationClientOption {

	public enum AMapLocationMode {
		Hight_Accuracy
	}

	private boolean mOnceLocation;

	/** The stand-in reads every provider the LocationManager has, whatever the mode. */
	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		return this;
	}

	/** true: one fix per startLocation(); false (AMap's default): a fix every 2 s. */
	public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
		mOnceLocation = onceLocation;
		return this;
	}

	boolean isOnceLocation() {
		return mOnceLocation;
	}
}
