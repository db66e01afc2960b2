package com.amap.api.services.core;

/**
 * Stand-in for AMap's PoiItem (see StandInPlaces): one place of the stand-in's place file.
 */
public class PoiItem {
	String mTitle;
	String mSnippet;
	String mTel;
	String mTypeDes;
	String mCityName;
	LatLonPoint mPoint;

	public String getTitle() {
		return mTitle;
	}

	/** The address. */
	public String getSnippet() {
		return mSnippet;
	}

	/** Numbers separated by ";", or "". */
	public String getTel() {
		return mTel;
	}

	/** The kind of place, e.g. 加油站. */
	public String getTypeDes() {
		return mTypeDes;
	}

	public String getCityName() {
		return mCityName;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}
}
