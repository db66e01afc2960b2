package com.amap.api.services.weather;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.amap.api.services.core.StandInPlaces;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for AMap's weather search (com.amap.api:search needs AMap's servers). It reads the
 * forecast of the query's city from weather.json beside this class ("深圳" finds "深圳市") and
 * delivers it on the main thread with rCode 1000; a city not in the file gets an empty forecast,
 * a missing city rCode 1901 (AMap's "invalid parameter").
 */
public class WeatherSearch {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnWeatherSearchListener mListener;
	private WeatherSearchQuery mQuery;

	public WeatherSearch(Context context) {
	}

	public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
		mListener = listener;
	}

	public void setQuery(WeatherSearchQuery query) {
		mQuery = query;
	}

	public void searchWeatherAsyn() {
		final int rCode = TextUtils.isEmpty(mQuery.mCity) ? 1901 : 1000;
		final LocalWeatherForecastResult result = rCode == 1000 ? new LocalWeatherForecastResult(new LocalWeatherForecast(forecast(mQuery.mCity))) : null;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onWeatherForecastSearched(result, rCode);
			}
		});
	}

	private static List<LocalDayWeatherForecast> forecast(String city) {
		List<LocalDayWeatherForecast> days = new ArrayList<>();
		try {
			JSONObject cities = new JSONObject(StandInPlaces.read(WeatherSearch.class, "weather.json"));
			for (Iterator<String> it = cities.keys(); it.hasNext();) {
				String name = it.next();
				if (!StandInPlaces.sameCity(name, city)) {
					continue;
				}
				JSONArray array = cities.getJSONArray(name);
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					LocalDayWeatherForecast day = new LocalDayWeatherForecast();
					day.mDayWeather = o.getString("dayWeather");
					day.mNightWeather = o.getString("nightWeather");
					day.mDayTemp = o.getString("dayTemp");
					day.mNightTemp = o.getString("nightTemp");
					days.add(day);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException("weather.json", e);
		}
		return days;
	}

	public interface OnWeatherSearchListener {
		void onWeatherLiveSearched(LocalWeatherLiveResult result, int rCode);

		void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode);
	}
}
