/*
 * Starts one reverse-geocode request in the constructor and forwards the outcome to CoderResult.
 * An instance serves a single coordinate, so each new lookup needs a new GeoCoder.
 */
package com.galravio.company.monitor;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * 逆地理编码：创建即开始把坐标（高德坐标）异步解析成地址，结果通过CoderResult返回
 */
public class GeoCoder implements GeocodeSearch.OnGeocodeSearchListener {
	/** 搜索半径（米），超出此范围没有地点时视为解析失败 */
	private static final float RADIUS = 1000;

	private CoderResult coderResult;

	public GeoCoder(Context context, LatLng latLng, CoderResult coderResult) {
		this.coderResult = coderResult;
		GeocodeSearch geocodeSearch = new GeocodeSearch(context);
		geocodeSearch.setOnGeocodeSearchListener(this);
		// The map LatLng is converted to the services LatLonPoint, latitude first. RADIUS limits
		// how far the search looks for a named place.
		geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude), RADIUS));
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// 1000为高德的成功码；成功但没有地址（附近没有地点）也按失败返回null
		if (rCode == 1000 && !TextUtils.isEmpty(result.getRegeocodeAddress().getFormatAddress())) {
			RegeocodeAddress address = result.getRegeocodeAddress();
			coderResult.address(address.getFormatAddress(), address.getCity());
		} else {
			coderResult.address(null, null);
		}
	}
}
