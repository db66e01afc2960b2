package com.amap.api.services.weather;

import java.util.List;

/**
 * Stand-in for AMap's LocalWeatherForecast (see WeatherSearch): a city's days, today first.
 */
public class LocalWeatherForecast {
	private final List<LocalDayWeatherForecast> mDays;

	LocalWeatherForecast(List<LocalDayWeatherForecast> days) {
		mDays = days;
	}

	public List<LocalDayWeatherForecast> getWeatherForecast() {
		return mDays;
	}
}
