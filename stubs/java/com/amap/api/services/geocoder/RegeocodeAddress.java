package com.amap.api.services.geocoder;

/**
 * Stand-in for AMap's RegeocodeAddress (see GeocodeSearch).
 */
public class RegeocodeAddress {
	private final String mFormatAddress;
	private final String mCity;

	RegeocodeAddress(String formatAddress, String city) {
		mFormatAddress = formatAddress;
		mCity = city;
	}

	/** The full address, or "" when nothing is near the point. */
	public String getFormatAddress() {
		return mFormatAddress;
	}

	public String getCity() {
		return mCity;
	}
}
