package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for AMap's RegeocodeQuery (see GeocodeSearch): a point and how far to look from it.
 */
public class RegeocodeQuery {
	final LatLonPoint mPoint;
	final float mRadius;

	public RegeocodeQuery(LatLonPoint point, float radiusInMeters) {
		mPoint = point;
		mRadius = radiusInMeters;
	}
}
