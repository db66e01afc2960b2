package com.amap.api.services.core;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.location.Location;

/**
 * Part of the AMap stand-ins (not an AMap class): the places that PoiSearch, GeocodeSearch and
 * AMapLocationClient answer from, read once from places.json beside this class.
 */
public final class StandInPlaces {
	public static final List<PoiItem> ALL = load();

	private StandInPlaces() {
	}

	/** Metres between a place and a point. */
	public static float distance(PoiItem place, double latitude, double longitude) {
		float[] result = new float[1];
		Location.distanceBetween(latitude, longitude, place.mPoint.getLatitude(), place.mPoint.getLongitude(), result);
		return result[0];
	}

	/** The place nearest to the point within radius metres, or null. */
	public static PoiItem nearest(double latitude, double longitude, float radius) {
		PoiItem nearest = null;
		float best = radius;
		for (PoiItem place : ALL) {
			float d = distance(place, latitude, longitude);
			if (d <= best) {
				best = d;
				nearest = place;
			}
		}
		return nearest;
	}

	/** "深圳市" and "深圳" name the same city. */
	public static boolean sameCity(String a, String b) {
		return a.replaceAll("市$", "").equals(b.replaceAll("市$", ""));
	}

	/** Reads a UTF-8 JSON file beside the given class. */
	public static String read(Class<?> owner, String name) {
		InputStream in = owner.getResourceAsStream(name);
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.next();
		scanner.close();
		return text;
	}

	private static List<PoiItem> load() {
		try {
			JSONArray array = new JSONArray(read(StandInPlaces.class, "places.json"));
			List<PoiItem> places = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				PoiItem place = new PoiItem();
				place.mTitle = o.getString("name");
				place.mTypeDes = o.getString("type");
				place.mSnippet = o.getString("address");
				place.mTel = o.getString("tel");
				place.mCityName = o.getString("city");
				place.mPoint = new LatLonPoint(o.getDouble("lat"), o.getDouble("lng"));
				places.add(place);
			}
			return Collections.unmodifiableList(places);
		} catch (JSONException e) {
			throw new IllegalStateException("places.json", e);
		}
	}
}
