/*
 * Builds the home screen around three independent flows. First, a news pager is filled from a
 * stored ad image plus news fetched from the server; requestNews fills newsList and bindNews turns
 * it into pages and dots. Second, a Handler loop turns the page every 3 seconds; it shares
 * currentItem with the page-change listener so that swipes and automatic turns stay in step.
 * Third, a one-shot location fix sets the static cityname, which then drives a forecast search
 * that writes the weather line. The click handlers open the service and vehicle-life screens.
 */
package com.galravio.personal.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.personal.homepage.AccidentActivity;
import com.galravio.personal.homepage.AroundServiceActivity;
import com.galravio.personal.homepage.CarKnowledgeActivity;
import com.galravio.personal.homepage.CarRecordActivity;
import com.galravio.personal.homepage.EmergencyActivity;
import com.galravio.personal.homepage.IllegalQueryActivity;
import com.galravio.personal.homepage.InsureActvity;
import com.galravio.personal.homepage.NewsAdapter;
import com.galravio.personal.homepage.NewsFragment;
import com.galravio.personal.homepage.ParkingTimeActivity;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 个人版首页：广告和新闻轮播、天气、周边服务、用车生活与汽车百科
 */
@ContentView(R.layout.fragment_homepage)
public class HomePageFragment extends BaseFragment implements WeatherSearch.OnWeatherSearchListener,
		AMapLocationListener {

	/** 定位得到的城市，违章查询用它预填城市 */
	public static String cityname = "北京市";

	private static final int MSG_UPDATE_IMAGE = 1;// 图片的轮播
	/**
	 * Delay before the first page turn and between each later one, in milliseconds.
	 */
	private static final long MSG_DELAY = 3000;

	@ViewInject(com.galravio.vm_xbtvps.R.id.homepage_news_vp)
	ViewPager mVpNews;// 广告与新闻
	@ViewInject(com.galravio.vm_xbtvps.R.id.homepage_news_dot_ll)
	LinearLayout mLlDot;// 每页一个圆点
	@ViewInject(com.galravio.vm_xbtvps.R.id.homepage_weather_tv)
	TextView mTvWeather;// 天气与是否适宜出行

	/**
	 * Each entry holds the keys title, link and imageUrl. The list is emptied and refilled on
	 * every news response.
	 */
	private List<Map<String, String>> newsList = new ArrayList<Map<String, String>>();
	/**
	 * The page the auto-turn continues from. onPageSelected updates it on swipes, so a turn always
	 * moves one page past what the user sees.
	 */
	private int currentItem = 0;
	private AMapLocationClient mLocationClient;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binding before the request lets the ad page show at once from the empty list. The
		// response calls bindNews again with the news added.
		bindNews();
		requestNews();
		// Starts the self-reposting page-turn loop; only onDestroy removes it.
		handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
		mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
		AMapLocationClientOption option = new AMapLocationClientOption();
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// A single fix, so onLocationChanged and the weather search run once each time the view is
		// created.
		option.setOnceLocation(true);
		mLocationClient.setLocationOption(option);
		mLocationClient.setLocationListener(this);
		mLocationClient.startLocation();
	}

	@Event({ com.galravio.vm_xbtvps.R.id.homepage_gasstation_ll, com.galravio.vm_xbtvps.R.id.homepage_parking_ll,
			com.galravio.vm_xbtvps.R.id.homepage_drive_ll, com.galravio.vm_xbtvps.R.id.homepage_4sshop_ll,
			com.galravio.vm_xbtvps.R.id.homepage_autoparts_ll, com.galravio.vm_xbtvps.R.id.homepage_repair_ll,
			com.galravio.vm_xbtvps.R.id.homepage_carwash_ll })
	private void touchAroundService(View view) {
		Intent intent = new Intent(getActivity(), AroundServiceActivity.class);
		// 每个周边服务的标签即是标题又是搜索关键字
		intent.putExtra("type", ((TextView) ((LinearLayout) view).getChildAt(0)).getText().toString());
		startActivity(intent);
		showForwardAnim();
	}

	@Event({ com.galravio.vm_xbtvps.R.id.homepage_query_ll, com.galravio.vm_xbtvps.R.id.homepage_meter_ll,
			com.galravio.vm_xbtvps.R.id.homepage_record_ll, com.galravio.vm_xbtvps.R.id.homepage_insure_ll,
			com.galravio.vm_xbtvps.R.id.homepage_accident_ll, com.galravio.vm_xbtvps.R.id.homepage_emergency_ll,
			com.galravio.vm_xbtvps.R.id.homepage_fuel_ll, com.galravio.vm_xbtvps.R.id.homepage_guide_ll })
	private void touchVehicleLife(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case com.galravio.vm_xbtvps.R.id.homepage_query_ll:// 违章查询
			intent.setClass(getActivity(), IllegalQueryActivity.class);
			break;
		case com.galravio.vm_xbtvps.R.id.homepage_meter_ll:// 停车计时
			intent.setClass(getActivity(), ParkingTimeActivity.class);
			break;
		case com.galravio.vm_xbtvps.R.id.homepage_record_ll:// 随车记录
			intent.setClass(getActivity(), CarRecordActivity.class);
			break;
		case com.galravio.vm_xbtvps.R.id.homepage_insure_ll:// 汽车保险
			intent.setClass(getActivity(), InsureActvity.class);
			break;
		case com.galravio.vm_xbtvps.R.id.homepage_accident_ll:// 事故法规
			intent.setClass(getActivity(), AccidentActivity.class);
			break;
		case com.galravio.vm_xbtvps.R.id.homepage_emergency_ll:// 应急自助
			intent.setClass(getActivity(), EmergencyActivity.class);
			break;
		case com.galravio.vm_xbtvps.R.id.homepage_fuel_ll:// 省油宝典
			intent.setClass(getActivity(), CarKnowledgeActivity.class);
			intent.putExtra("title", "省油宝典");
			// The index picks an entry of the car_knowledge array: 1 for this guide and 0 for the
			// maintenance guide below.
			intent.putExtra("index", 1);
			break;
		case com.galravio.vm_xbtvps.R.id.homepage_guide_ll:// 保养指南
			intent.setClass(getActivity(), CarKnowledgeActivity.class);
			intent.putExtra("title", "保养指南");
			intent.putExtra("index", 0);
			break;
		}
		startActivity(intent);
		showForwardAnim();
	}

	/**
	 * 请求汽车新闻，只保留带图片的条目
	 */
	private void requestNews() {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("title", "汽车");
		// Up to 20 items are requested. Only those with an image are kept, and bindNews shows at
		// most 4 of them.
		maps.put("maxResult", "20");
		TrackingRequest.sendRecordRequest(getActivity(), TrackingApiConfig.NEWS_URL, "", maps,
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String result) {
						// The reply can arrive after the fragment has left its activity; it is
						// then dropped without touching the pager.
						if (!isAdded()) {
							return;
						}
						// Clearing happens before parsing. If a parse error stops partway, only
						// the items read before it remain, and bindNews still runs with them.
						newsList.clear();
						try {
							// The path is showapi_res_body, then pagebean, then contentlist. Any
							// missing key throws a JSONException, which is caught below.
							JSONArray array = new JSONObject(result).getJSONObject("showapi_res_body")
									.getJSONObject("pagebean").getJSONArray("contentlist");
							for (int i = 0; i < array.length(); i++) {
								JSONObject content = array.getJSONObject(i);
								JSONArray imageList = content.getJSONArray("imageurls");
								if (imageList.length() > 0) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("title", content.getString("title"));
									map.put("link", content.getString("link"));
									// Only the first image of each item is used.
									map.put("imageUrl", imageList.getJSONObject(0).getString("url"));
									newsList.add(map);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						bindNews();
					}
				}, null);
	}

	/**
	 * 第一页是广告位（登录页的广告图），其后最多 4 条新闻
	 */
	private void bindNews() {
		List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
		// Page 0 always shows the ad URL stored under AdUrl; it is an empty string when nothing
		// has been saved.
		fragmentList.add(new NewsFragment((String) CommonUtil.getPreference("AdUrl", String.class)));
		// Example: with 7 news items the pager gets 5 pages, the ad plus the first 4 news items.
		for (int i = 0; i < newsList.size() && i < 4; i++) {
			fragmentList.add(new NewsFragment(newsList.get(i)));
		}
		// Shows one dot per page and hides the rest: with 5 pages and 6 dot views, dots 0 to 4 are
		// visible and dot 5 is gone.
		for (int i = 0; i < mLlDot.getChildCount(); i++) {
			mLlDot.getChildAt(i).setVisibility(i < fragmentList.size() ? View.VISIBLE : View.GONE);
		}
		// Each bind installs a new adapter built from the current list, replacing the old pages.
		mVpNews.setAdapter(new NewsAdapter(getFragmentManager(), fragmentList));
		mVpNews.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItem = position;
				setCurrentDot(position);
			}
		});
		setCurrentDot(0);
	}

	private void setCurrentDot(int position) {
		for (int i = 0; i < mLlDot.getChildCount(); i++) {
			// Exactly one dot, the one at position, is enabled; all others are disabled.
			mLlDot.getChildAt(i).setEnabled(i == position);
		}
	}

	/**
	 * 每 3 秒翻到下一页，最后一页之后回到第一页
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// When there is no adapter or no page, nothing turns, but the loop keeps reposting.
			int count = mVpNews.getAdapter() == null ? 0 : mVpNews.getAdapter().getCount();
			if (count > 0) {
				// Example: with 5 pages, currentItem 4 becomes 0. Smooth scrolling is turned off
				// only for that wrap, so the pager jumps back instead of sliding across every
				// page.
				currentItem = (currentItem + 1) % count;
				mVpNews.setCurrentItem(currentItem, currentItem != 0);
			}
			// Reposting here keeps the loop going until onDestroy removes the pending messages.
			handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
			return true;
		}
	});

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A failed fix or a missing city keeps the previous name, Beijing at first. The weather
		// search still runs with that name.
		if (amapLocation != null && !TextUtils.isEmpty(amapLocation.getCity())) {
			cityname = amapLocation.getCity();
		}
		WeatherSearch search = new WeatherSearch(getActivity());
		search.setOnWeatherSearchListener(this);
		// Asks for the forecast type, so results come only to onWeatherForecastSearched; the
		// live-weather callback stays empty.
		search.setQuery(new WeatherSearchQuery(cityname, WeatherSearchQuery.WEATHER_TYPE_FORECAST));
		search.searchWeatherAsyn();
	}

	@Override
	public void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode) {
		// 1000 is the AMap search success code. isAdded stops a late result from writing into a
		// view that is no longer attached.
		if (rCode == 1000 && result != null && result.getForecastResult() != null
				&& result.getForecastResult().getWeatherForecast().size() > 0 && isAdded()) {
			// Entry 0 of the forecast list is taken as today.
			LocalDayWeatherForecast today = result.getForecastResult().getWeatherForecast().get(0);
			String weather = today.getDayWeather() + today.getNightWeather();
			// 白天或夜间有雨雪时不适宜出行
			String isFitDrive = weather.contains("雨") || weather.contains("雪") ? "不适宜出行" : "适宜出行";
			// Example text: "北京市 晴 25°/15° 适宜出行", with the day weather and the day and night
			// temperatures.
			mTvWeather.setText(cityname + " " + today.getDayWeather() + " " + today.getDayTemp() + "°/"
					+ today.getNightTemp() + "° " + isFitDrive);
		}
	}

	@Override
	public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult, int rCode) {
	}

	@Override
	public void onDestroy() {
		BaseActivity.disMissProgressBar();
		// Removing every pending message stops the page-turn loop, because it only reposts while
		// it runs.
		handler.removeCallbacksAndMessages(null);
		if (mLocationClient != null) {
			// The null check covers a fragment destroyed before onViewCreated created the client.
			mLocationClient.onDestroy();
		}
		super.onDestroy();
	}
}
