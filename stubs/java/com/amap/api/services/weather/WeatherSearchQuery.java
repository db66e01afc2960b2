package com.amap.api.services.weather;

/**
 * Stand-in for AMap's WeatherSearchQuery (see WeatherSearch).
 */
public class WeatherSearchQuery {
	public static final int WEATHER_TYPE_FORECAST = 2;

	final String mCity;

	/** type: the stand-in serves forecasts only, the one type the app asks for. */
	public WeatherSearchQuery(String city, int type) {
		mCity = city;
	}
}
