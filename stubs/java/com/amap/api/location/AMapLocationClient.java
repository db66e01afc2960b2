package com.amap.api.location;

import java.io.IOException;
import java.util.List;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AMap's location SDK (com.amap.api:location gives no fix here and calls public
 * hosts). It reports the newest position Android's LocationManager knows (under Robolectric,
 * ShadowLocationManager sets one), with the city from android.location.Geocoder when that knows
 * one, else the city of the nearest place in com/amap/api/services/core/places.json. With no
 * known position it delivers a failed AMapLocation (error code 13). Fixes arrive on the main thread.
 */
public class AMapLocationClient {
	/** AMap's default interval between fixes when not locating once. */
	private static final long INTERVAL_MS = 2000;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AMapLocationListener mListener;
	private AMapLocationClientOption mOption = new AMapLocationClientOption();

	private final Runnable mLocate = new Runnable() {
		@Override
		public void run() {
			if (!mOption.isOnceLocation()) {
				mHandler.postDelayed(this, INTERVAL_MS);
			}
			mListener.onLocationChanged(locate());
		}
	};

	public AMapLocationClient(Context context) {
		mContext = context;
	}

	public void setLocationListener(AMapLocationListener listener) {
		mListener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		mOption = option;
	}

	public void startLocation() {
		mHandler.removeCallbacks(mLocate);
		mHandler.post(mLocate);
	}

	public void onDestroy() {
		mHandler.removeCallbacks(mLocate);
	}

	private AMapLocation locate() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		if (newest == null) {
			return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
		}
		String city = null;
		try {
			List<Address> addresses = new Geocoder(mContext).getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				city = addresses.get(0).getLocality();
			}
		} catch (IOException e) {
			// Geocoder unavailable: fall back to the place file
		}
		if (city == null) {
			PoiItem nearest = StandInPlaces.nearest(newest.getLatitude(), newest.getLongitude(), Float.MAX_VALUE);
			city = nearest.getCityName();
		}
		return new AMapLocation(newest, city);
	}
}
