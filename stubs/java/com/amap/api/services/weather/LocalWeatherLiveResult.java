package com.amap.api.services.weather;

/**
 * Stand-in for AMap's live-weather result (see WeatherSearch, which serves forecasts only).
 */
public class LocalWeatherLiveResult {
}
