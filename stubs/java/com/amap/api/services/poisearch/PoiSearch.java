package com.amap.api.services.poisearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for AMap's POI search (com.amap.api:search needs AMap's servers for every search). It
 * searches the place file com/amap/api/services/core/places.json: a place matches when its type
 * is the keyword or its name contains it, it lies in the query's city (any city when that is
 * empty) and within the bound's radius. Results are sorted by distance when the bound asks for it,
 * paged by the query's page size and number (page 0 first), and delivered on the main thread
 * with rCode 1000 (AMap's success code).
 */
public class PoiSearch {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Query mQuery;
	private SearchBound mBound;
	private OnPoiSearchListener mListener;

	public PoiSearch(Context context, Query query) {
		mQuery = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	public void setBound(SearchBound bound) {
		mBound = bound;
	}

	public void searchPOIAsyn() {
		ArrayList<PoiItem> found = new ArrayList<>();
		for (PoiItem place : StandInPlaces.ALL) {
			if (!place.getTypeDes().equals(mQuery.mKeyword) && !place.getTitle().contains(mQuery.mKeyword)) {
				continue;
			}
			if (!TextUtils.isEmpty(mQuery.mCity) && !StandInPlaces.sameCity(mQuery.mCity, place.getCityName())) {
				continue;
			}
			if (mBound != null && distanceFromCenter(place) > mBound.mRadius) {
				continue;
			}
			found.add(place);
		}
		if (mBound != null && mBound.mDistanceSort) {
			Collections.sort(found, new Comparator<PoiItem>() {
				@Override
				public int compare(PoiItem a, PoiItem b) {
					return Float.compare(distanceFromCenter(a), distanceFromCenter(b));
				}
			});
		}
		int from = Math.min(found.size(), mQuery.mPageNum * mQuery.mPageSize);
		int to = Math.min(found.size(), from + mQuery.mPageSize);
		final PoiResult result = new PoiResult(mQuery, new ArrayList<>(found.subList(from, to)));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onPoiSearched(result, 1000);
			}
		});
	}

	private float distanceFromCenter(PoiItem place) {
		return StandInPlaces.distance(place, mBound.mCenter.getLatitude(), mBound.mCenter.getLongitude());
	}

	public static class Query {
		final String mKeyword;
		final String mCity;
		int mPageSize = 20;
		int mPageNum;

		/** category: the stand-in matches kinds of place through the keyword. */
		public Query(String keyword, String category, String city) {
			mKeyword = keyword;
			mCity = city;
		}

		public void setPageSize(int pageSize) {
			mPageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}
	}

	public static class SearchBound {
		final LatLonPoint mCenter;
		final int mRadius;
		final boolean mDistanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			mCenter = center;
			mRadius = radiusInMeters;
			mDistanceSort = isDistanceSort;
		}
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemSearched(PoiItem item, int rCode);
	}
}
