package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AMap's reverse geocoding (com.amap.api:search needs AMap's servers). The address of
 * a point is that of the nearest place in com/amap/api/services/core/places.json within the
 * query's radius; with none, like AMap far from any road, the address is "". Delivered on the
 * main thread with rCode 1000 (AMap's success code).
 */
public class GeocodeSearch {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		PoiItem place = StandInPlaces.nearest(query.mPoint.getLatitude(), query.mPoint.getLongitude(), query.mRadius);
		final RegeocodeResult result = new RegeocodeResult(place == null ? new RegeocodeAddress("", "")
				: new RegeocodeAddress(place.getSnippet(), place.getCityName()));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onRegeocodeSearched(result, 1000);
			}
		});
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}
}
