package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for AMap's AMapLocation (see AMapLocationClient). Like AMap's, a failed fix is still
 * delivered: latitude and longitude 0, city "" and a non-zero error code.
 */
public class AMapLocation extends Location {
	/** AMap's code for "no GPS, Wi-Fi or cell information to locate with". */
	static final int ERROR_CODE_FAILURE_LOCATION = 13;

	private String mCity = "";
	private int mErrorCode;

	AMapLocation(Location location, String city) {
		super(location);
		mCity = city;
	}

	AMapLocation(int errorCode) {
		super("lbs");
		mErrorCode = errorCode;
	}

	public String getCity() {
		return mCity;
	}

	/** 0 for a fix. */
	public int getErrorCode() {
		return mErrorCode;
	}
}
