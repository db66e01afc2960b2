/*
 * Holds the forecast that WeatherSearch hands to its listener.
 */
package com.amap.api.services.weather;

/**
 * Stand-in for AMap's LocalWeatherForecastResult (see WeatherSearch).
 */
public class LocalWeatherForecastResult {
	private final LocalWeatherForecast mForecast;

	LocalWeatherForecastResult(LocalWeatherForecast forecast) {
		mForecast = forecast;
	}

	public LocalWeatherForecast getForecastResult() {
		return mForecast;
	}
}
