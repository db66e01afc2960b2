package com.amap.api.services.weather;

/**
 * Stand-in for AMap's LocalDayWeatherForecast (see WeatherSearch): one day of a forecast.
 */
public class LocalDayWeatherForecast {
	String mDayWeather;
	String mNightWeather;
	String mDayTemp;
	String mNightTemp;

	public String getDayWeather() {
		return mDayWeather;
	}

	public String getNightWeather() {
		return mNightWeather;
	}

	/** Degrees Celsius, e.g. "26". */
	public String getDayTemp() {
		return mDayTemp;
	}

	public String getNightTemp() {
		return mNightTemp;
	}
}
