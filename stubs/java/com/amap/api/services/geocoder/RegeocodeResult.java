package com.amap.api.services.geocoder;

/**
 * Stand-in for AMap's RegeocodeResult (see GeocodeSearch).
 */
public class RegeocodeResult {
	private final RegeocodeAddress mAddress;

	RegeocodeResult(RegeocodeAddress address) {
		mAddress = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return mAddress;
	}
}
