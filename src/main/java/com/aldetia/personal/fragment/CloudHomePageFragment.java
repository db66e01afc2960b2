/*
 * Runs the home page: a news carousel, four vehicle-service tiles, shortcut rows and a weather
 * line. init sizes the carousel and tiles and restores the cached weather and news from
 * preferences. It then schedules a repeating news request and starts a one-shot location fix, and
 * the fix's city drives a weather forecast search. Everything that touches the carousel goes
 * through the main-thread handler: news replies are parsed, cached and bound to the ViewPager, a
 * self-rescheduling message advances the page every MSG_DELAY, and user swipes resync currentItem.
 * onDestroy clears the handler so no request or carousel step outlives the page.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.galravio.api.TrackingRequest;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.personal.homepage.AccidentActivity;
import com.galravio.personal.homepage.AroundServiceActivity;
import com.galravio.personal.homepage.CarKnowledgeActivity;
import com.galravio.personal.homepage.EmergencyActivity;
import com.galravio.personal.homepage.IllegalQueryActivity;
import com.galravio.personal.homepage.InsureActvity;
import com.galravio.personal.homepage.NewsAdapter;
import com.galravio.personal.homepage.ParkingTimeActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.personal.homepage.CloudCarRecordActivity;
import com.aldetia.personal.homepage.CloudNewsFragment;
import com.aldetia.personal.main.CloudMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_homepage_cloud)
public class CloudHomePageFragment extends BaseFragment implements WeatherSearch.OnWeatherSearchListener, AMapLocationListener {

	@ViewInject(R.id.homepage_news_fragment_vp_cloud)
	ViewPager mVpNews;// 新闻
	@ViewInject(R.id.homepage_news_fragment_dot_ll_cloud)
	LinearLayout mLlDot;// 新闻条数
	/**
	 * Message codes read by handler: news reply arrived, advance the carousel, and the user
	 * selected a page (arg1 carries the page index).
	 */
	private static final int MSG_RECEIVE_NEWS = 0;// 接收新闻
	private static final int MSG_UPDATE_IMAGE = 1;// 图片的轮播
	private static final int MSG_PAGE_CHANGED = 2;
	List<Map<String, String>> newsList = new ArrayList<Map<String, String>>();// 新闻列表
	/**
	 * init points this at the same list object as newsList, so clearing newsList when fresh news
	 * arrives empties this too.
	 */
	List<Map<String, String>> tempNewsList = new ArrayList<Map<String, String>>();
	/**
	 * Delay in milliseconds between automatic carousel steps.
	 */
	private static final long MSG_DELAY = 3000;
	/**
	 * Grows by one on each automatic step and is only reduced modulo dots.length when a page is
	 * chosen; a user swipe overwrites it with the selected page.
	 */
	private int currentItem = 0; // 当前图片的索引号
	/**
	 * bindNews replaces this array with one slot per carousel page (at most 5), and setCurrentDot
	 * fills the slots from mLlDot's children.
	 */
	ImageView[] dots = new ImageView[5];// 5个dot
	@ViewInject(R.id.homepage_news_fragment_news_dot_01_iv_cloud)
	ImageView mIvDot1;
	@ViewInject(R.id.homepage_news_fragment_news_dot_02_iv_cloud)
	ImageView mIvDot2;
	@ViewInject(R.id.homepage_news_fragment_news_dot_03_iv_cloud)
	ImageView mIvDot3;
	@ViewInject(R.id.homepage_news_fragment_news_dot_04_iv_cloud)
	ImageView mIvDot4;
	@ViewInject(R.id.homepage_news_fragment_news_dot_05_iv_cloud)
	ImageView mIvDot5;

	@ViewInject(R.id.homepage_is_fit_drive_tv_cloud)
	TextView mTvIsFitDrive;// 是否适宜出行
	@ViewInject(R.id.homepage_weather_icon_iv_cloud)
	ImageView mIvWeather;// 天气图标
	@ViewInject(R.id.homepage_temperature_tv_cloud)
	TextView mTvTemperature;// 温度
	private WeatherSearchQuery mquery;
	private WeatherSearch mweathersearch;
	private LocalWeatherForecast weatherforecast;
	private List<LocalDayWeatherForecast> forecastlist = null;// 存放未来几天天气情况的list
	/**
	 * Static, so the last located city is shared by every instance; the forecast searches this
	 * default until a location fix replaces it.
	 */
	public static String cityname = "北京市";
	private AMapLocationClient mLocationClient = null;
	private AMapLocationClientOption mOption = null;

	@ViewInject(R.id.homepage_fragment_poi_service_second_ll_cloud)
	LinearLayout mLlPoi;
	@ViewInject(R.id.homepage_query_iv_cloud)
	ImageView mIvQuery;

	@ViewInject(R.id.homepage_meter_iv_cloud)
	ImageView mIvMeter;

	@ViewInject(R.id.homepage_record_iv_cloud)
	ImageView mIvRecord;

	@ViewInject(R.id.homepage_insure_iv_cloud)
	ImageView mIvInsure;

	@ViewInject(R.id.activity_homepage_linear_emergency_cloud)
	LinearLayout mLinEmergency;
	@ViewInject(R.id.activity_homepage_linear_fuel_cloud)
	LinearLayout mLinFuel;
	@ViewInject(R.id.activity_homepage_linear_accident_cloud)
	LinearLayout mLinAccident;
	@ViewInject(R.id.activity_homepage_linear_guide_cloud)
	LinearLayout mLinGuide;
	private String newsResult;
	@ViewInject(R.id.activity_homepage_sos_ll_cloud)
	public static LinearLayout mLlSos; 
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	private void init() {
		// The second row of nearby services stays hidden until touchMore toggles it.
		mLlPoi.setVisibility(View.GONE);
		// The carousel fills the screen width and is 0.6 of it in height, e.g. 1080 px wide gives
		// 648 px high; the cast assumes the pager sits in a RelativeLayout.
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) mVpNews.getLayoutParams();
		linearParams.width = CommonUtil.getScreenWidth(getActivity());// 图片的宽
		linearParams.height = (int) (CommonUtil.getScreenWidth(getActivity()) * 0.6);// 图片的高
		mVpNews.setLayoutParams(linearParams);

		// The three weather keys are written together by onWeatherForecastSearched, so a non-empty
		// temperature is taken to mean the text and icon values are cached as well.
		if (!TextUtils.isEmpty(CommonUtil.getPreference("temperature", String.class).toString())) {
			mTvTemperature.setText(CommonUtil.getPreference("temperature", String.class).toString());
			mTvIsFitDrive.setText(CommonUtil.getPreference("isFitDrive", String.class).toString());
			mIvWeather.setBackgroundResource((Integer) CommonUtil.getPreference("weatherDrawable", Integer.class));
		}
		// Each tile gets its own LayoutParams object, but all four share the size worked out from
		// the homepage_query drawable.
		mIvQuery.setLayoutParams(calcuteImage());
		mIvMeter.setLayoutParams(calcuteImage());
		mIvRecord.setLayoutParams(calcuteImage());
		mIvInsure.setLayoutParams(calcuteImage());
		// The first news request runs 100 ms later; after that requestNewsRunnable reschedules
		// itself.
		handler.postDelayed(requestNewsRunnable, 100);// 100ms开始获取网络新闻
		// Before any news is bound, dots still has 5 slots, so mLlDot needs at least five children
		// here.
		setCurrentDot(0);

		try {
			// Cached news is the JSON array saved after the last successful reply; a parse failure
			// only skips the cached news, and location still starts below.
			String newsStr = (String) CommonUtil.getPreference("newsList", String.class);
			JSONArray array = new JSONArray(newsStr);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("title", object.getString("title"));
				map.put("link", object.getString("link"));
				map.put("imageUrl", object.getString("imageUrl"));
				newsList.add(map);
			}
			tempNewsList = newsList;
			// The cached list is bound, and the carousel started, only when it holds items and the
			// main activity instance exists.
			if ((tempNewsList != null & tempNewsList.size() > 0) & CloudMainActivity.instance != null) {
				bindNews();
				handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Weather is requested only after a location fix arrives in onLocationChanged.
		initLoaction();
	}

	@Event({ R.id.homepage_gasstation_ll_cloud, R.id.homepage_parking_ll_cloud, R.id.homepage_drive_ll_cloud, R.id.homepage_4sshop_ll_cloud, R.id.homepage_autoparts_ll_cloud, R.id.homepage_repair_ll_cloud, R.id.homepage_carwash_ll_cloud })
	private void touchAroundService(View view) {
		// The nearby-service screen gets the tapped category as its "type" extra text.
		Intent intent = new Intent(CloudMainActivity.instance, AroundServiceActivity.class);
		switch (view.getId()) {
		case R.id.homepage_gasstation_ll_cloud:
			intent.putExtra("type", "加油站");
			break;
		case R.id.homepage_parking_ll_cloud:
			intent.putExtra("type", "停车场");
			break;
		case R.id.homepage_drive_ll_cloud:
			intent.putExtra("type", "代驾服务");
			break;
		case R.id.homepage_4sshop_ll_cloud:
			intent.putExtra("type", "4S店服务");
			break;
		case R.id.homepage_autoparts_ll_cloud:
			intent.putExtra("type", "汽配服务");
			break;
		case R.id.homepage_repair_ll_cloud:
			intent.putExtra("type", "维修服务");
			break;
		case R.id.homepage_carwash_ll_cloud:
			intent.putExtra("type", "洗车服务");
			break;
		}
		startActivity(intent);
		showForwardAnim();
	}

	@Event({ R.id.homepage_query_iv_cloud, R.id.homepage_meter_iv_cloud, R.id.homepage_record_iv_cloud, R.id.homepage_insure_iv_cloud })
	private void touchVehicleLife(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.homepage_query_iv_cloud:// 违章查询
			intent.setClass(CloudMainActivity.instance, IllegalQueryActivity.class);
			break;
		case R.id.homepage_meter_iv_cloud:// 计时停车
			intent.setClass(CloudMainActivity.instance, ParkingTimeActivity.class);
			break;
		case R.id.homepage_record_iv_cloud:// 我的记录
			intent.setClass(CloudMainActivity.instance, CloudCarRecordActivity.class);
			break;
		case R.id.homepage_insure_iv_cloud:// 保险产品
			intent.setClass(CloudMainActivity.instance, InsureActvity.class);
			break;
		}
		startActivity(intent);
		showForwardAnim();
	}

	@Event({ R.id.activity_homepage_linear_emergency_cloud, R.id.activity_homepage_linear_fuel_cloud, R.id.activity_homepage_linear_accident_cloud, R.id.activity_homepage_linear_guide_cloud })
	private void touchEncyclopedias(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.activity_homepage_linear_emergency_cloud://交通事故
			intent.setClass(getActivity(), AccidentActivity.class);
			break;
		case R.id.activity_homepage_linear_fuel_cloud://应急自救
			intent.setClass(getActivity(), EmergencyActivity.class);
			break;
		case R.id.activity_homepage_linear_accident_cloud://省油宝典
			intent.setClass(getActivity(), CarKnowledgeActivity.class);
			// The same knowledge screen serves two sections, told apart by the title and index
			// extras (1 here, 0 for the maintenance guide).
			intent.putExtra("title", "省油宝典");
			intent.putExtra("index", 1);
			break;
		case R.id.activity_homepage_linear_guide_cloud://保养指南
			intent.setClass(getActivity(), CarKnowledgeActivity.class);
			intent.putExtra("title", "保养指南");
			intent.putExtra("index", 0);
			break;
		}
		startActivity(intent);
		showForwardAnim();
	}
	
	/**
	 * 查看更多poi
	 * @param view
	 */
	@Event(R.id.homepage_more_ll_cloud)
	private void touchMore(View view){
		// Only the VISIBLE and GONE states are toggled; a row left INVISIBLE stays as it is.
		if (mLlPoi.getVisibility()==View.VISIBLE) {
			mLlPoi.setVisibility(View.GONE);
		} else if (mLlPoi.getVisibility()==View.GONE) {
			mLlPoi.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 根据图片的api,计算imageviewLayoutparams
	 * 
	 * @return
	 */
	private LinearLayout.LayoutParams calcuteImage() {
		// The tiles are scaled so two fit side by side in the screen width less 40 px.
		int parentWidth = CommonUtil.getScreenWidth(CloudMainActivity.instance);
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decoding bounds only reads the image size into opts without allocating a bitmap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.homepage_query, opts);
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = false;
		int imageWidth = opts.outWidth;
		int imageHeight = opts.outHeight;
		// The integer halving happens before the float division: a 1080 px screen gives (1080 -
		// 40) / 2 = 520, so a 300 x 200 image scales by about 1.733 to 520 x 346.
		float scale = (float) ((parentWidth - 40) / 2) / imageWidth;
		// Margins are copied from mIvQuery's current params, so each tile keeps that margin at the
		// new size.
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(mIvQuery.getLayoutParams());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margin);
		layoutParams.width = (int) (imageWidth * scale);
		layoutParams.height = (int) (imageHeight * scale);
		return layoutParams;
	}

	/**
	 * 动态页面网络请求新闻
	 */
	Runnable requestNewsRunnable = new Runnable() {
		@Override
		public void run() {
			// Request for up to 20 items matching the keyword, from page 2, without article
			// content or HTML.
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("title", "汽车");
			maps.put("channelId", "");
			maps.put("channelName", "");
			maps.put("maxResult", "20");
			maps.put("needAllList", "0");
			maps.put("needContent", "0");
			maps.put("needHtml", "0");
			maps.put("page", "2");
			maps.put("showapi_appid", "YOUR_SHOWAPI_APPID");
			maps.put("showapi_timestamp", "");
			maps.put("showapi_sign", "YOUR_SHOWAPI_SIGN");
			TrackingRequest.sendRecordRequest(getActivity(), com.galravio.application.TrackingApiConfig.NEWS_URL, "", maps, new TrackingRequest.SuccessResponseListener() {

				@Override
				public void onResponse(String result) {
					// The raw reply is kept in a field and parsed on the main looper when
					// MSG_RECEIVE_NEWS is handled.
					newsResult = result;
					// An answer that arrives after this page is gone is dropped.
					if (isAdded()) {
						handler.sendEmptyMessage(MSG_RECEIVE_NEWS);
					}
				}
			}, new TrackingRequest.ErrorResponseListener() {

				@Override
				public void onErrorResponse(String reason) {
					LogUtil.e(reason);
				}
			});
			// The next run is scheduled when this request is sent, not when it answers: every
			// 1,500,000 ms (25 minutes), whether or not the request succeeds.
			handler.postDelayed(requestNewsRunnable, 1500 * 1000); // 隔一段时间获取下动态数据
		}
	};

	

	/**
	 * 主线程handler
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECEIVE_NEWS:// 网络新闻返回
				// The old list is cleared before parsing; if parsing throws part way, the items
				// added before the error are still cached and bound.
				newsList.clear();
				JSONArray jsonNewsList = new JSONArray();
				// An empty reply leaves the list empty and does not rebind, so the pager keeps its
				// current pages.
				if (!TextUtils.isEmpty(newsResult)) {
					try {
						JSONArray array = new JSONObject(newsResult).getJSONObject("showapi_res_body").getJSONObject("pagebean").getJSONArray("contentlist");
						for (int i = 0; i < array.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject content = (JSONObject) array.get(i);
							// Only items with at least one image are kept, and the first image's
							// url becomes the slide image.
							JSONArray imageList = (JSONArray) content.get("imageurls");
							if (imageList.length() > 0) {
								map.put("title", content.getString("title"));
								map.put("link", content.getString("link"));
								JSONObject imageOption = (JSONObject) imageList.get(0);
								map.put("imageUrl", imageOption.getString("url"));
								newsList.add(map);
								JSONObject jsonNews = new JSONObject();
								jsonNews.put("title", content.getString("title"));
								jsonNews.put("link", content.getString("link"));
								jsonNews.put("imageUrl", imageOption.getString("url"));
								jsonNewsList.put(jsonNews);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The cache and the pager are updated only while the main activity instance
					// exists.
					if (CloudMainActivity.instance != null) {
						CommonUtil.setPreferences("newsList", jsonNewsList.toString());
						bindNews();
						// 轮播未开始时才开始，每次新闻返回不再多开一个轮播
						if (!handler.hasMessages(MSG_UPDATE_IMAGE)) {
							handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
						}
					}
				}
				break;
			case MSG_UPDATE_IMAGE:
				// Example with 5 dots: currentItem 4 becomes 5, page becomes 0, and the pager
				// jumps back to the first page without animation; other pages scroll smoothly.
				currentItem++;
				int page = currentItem;
				if (page >= dots.length) {
					page %= dots.length;
				}
				if (page == 0) {
					mVpNews.setCurrentItem(page, false);
				} else {
					mVpNews.setCurrentItem(page);
				}
				setCurrentDot(page);
				// Each step posts the next one, so a single chain runs until onDestroy removes it.
				handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
				break;
			case MSG_PAGE_CHANGED:
				// A swipe resets the counter, so the next automatic step continues from the page
				// the user chose.
				currentItem = msg.arg1;
				break;
			default:
				break;
			}
			// Returning true marks every message as handled, including unknown codes.
			return true;
		}
	});

	/**
	 * 设置当前的小圆点
	 * 
	 * @param position
	 */
	private void setCurrentDot(int position) {
		// Children are re-read on every call because bindNews may have replaced dots with an array
		// of another length; position must be below dots.length.
		for (int i = 0; i < dots.length; i++) {
			dots[i] = (ImageView) mLlDot.getChildAt(i);
			dots[i].setEnabled(false);
		}
		dots[position].setEnabled(true);
	}

	/**
	 * 根据数据的个数，改变dot的显示
	 * 
	 * @param tempList
	 */
	private void setDotVisible(List<Map<String, String>> tempList) {
		// The dot count is the news count plus one for the fixed first page: two items leave dots
		// 1 to 3 shown and hide 4 and 5; the smaller branches only hide dots and set none back to
		// VISIBLE.
		if (tempList.size() == 0) {
			mIvDot1.setVisibility(View.INVISIBLE);
			mIvDot2.setVisibility(View.INVISIBLE);
			mIvDot3.setVisibility(View.INVISIBLE);
			mIvDot4.setVisibility(View.INVISIBLE);
			mIvDot5.setVisibility(View.INVISIBLE);
		} else if (tempList.size() == 1) {
			mIvDot3.setVisibility(View.INVISIBLE);
			mIvDot4.setVisibility(View.INVISIBLE);
			mIvDot5.setVisibility(View.INVISIBLE);
		} else if (tempList.size() == 2) {
			mIvDot4.setVisibility(View.INVISIBLE);
			mIvDot5.setVisibility(View.INVISIBLE);
		} else if (tempList.size() == 3) {
			mIvDot5.setVisibility(View.INVISIBLE);
		} else if (tempList.size() >= 4) {
			mIvDot1.setVisibility(View.VISIBLE);
			mIvDot2.setVisibility(View.VISIBLE);
			mIvDot3.setVisibility(View.VISIBLE);
			mIvDot4.setVisibility(View.VISIBLE);
			mIvDot5.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 绑定新闻
	 */
	private void bindNews() {
		List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
		for (Map<String, String> news : newsList) {
			// A news item is dropped when its title appears anywhere in the text of the items
			// already kept, so a title that is a substring of an earlier entry's text counts as a
			// duplicate.
			if (!tempList.toString().contains(news.get("title"))) {
				tempList.add(news); // 去除重复的新闻
			}
		}
		// One dot per page: the fixed first page plus up to four news pages, so at most 5.
		if (tempList.size() > 4) {
			dots = new ImageView[5];
		} else {
			dots = new ImageView[tempList.size() + 1];
		}
		List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
		// The first page is always the fixed image page; news pages follow it.
		CloudNewsFragment newsFragment = new CloudNewsFragment(R.drawable.ic_face_byv3);// 有车的最新动态
		fragmentList.add(newsFragment);
		for (int i = 0; i < tempList.size(); i++) {
			if (i < 4) {
				fragmentList.add(new CloudNewsFragment(tempList.get(i)));
			}
		}
		setDotVisible(tempList);
		// Each bind builds a new adapter, replacing every page in the pager.
		NewsAdapter adapter = new NewsAdapter(getFragmentManager(), fragmentList);
		mVpNews.setAdapter(adapter);

		mVpNews.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The page index goes through the handler so currentItem is updated in order with
				// the queued carousel steps.
				handler.sendMessage(Message.obtain(handler, MSG_PAGE_CHANGED, position, 0));
				setCurrentDot(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void searchforcastsweather() {
		// Forecast search for the current city; the result arrives in onWeatherForecastSearched.
		mquery = new WeatherSearchQuery(cityname, WeatherSearchQuery.WEATHER_TYPE_FORECAST);
		mweathersearch = new WeatherSearch(CloudMainActivity.instance);
		mweathersearch.setOnWeatherSearchListener(this);
		mweathersearch.setQuery(mquery);
		mweathersearch.searchWeatherAsyn();
	}

	/**
	 * 初始化定位(定位地点,使用天气)
	 */
	private void initLoaction() {
		// One high-accuracy fix is requested, reported to onLocationChanged.
		mLocationClient = new AMapLocationClient(CloudMainActivity.instance.getApplicationContext());
		mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mLocationClient.setLocationListener(this);
		mOption.setOnceLocation(true);
		mLocationClient.setLocationOption(mOption);
		mLocationClient.startLocation();
	}

	@Override
	public void onWeatherForecastSearched(LocalWeatherForecastResult weatherForecastResult, int rCode) {
		// Any code other than 1000 is ignored, leaving the cached weather on screen.
		if (rCode == 1000) {
			if (weatherForecastResult != null && weatherForecastResult.getForecastResult() != null && weatherForecastResult.getForecastResult().getWeatherForecast() != null
					&& weatherForecastResult.getForecastResult().getWeatherForecast().size() > 0) {
				weatherforecast = weatherForecastResult.getForecastResult();
				forecastlist = weatherforecast.getWeatherForecast();
				// The first forecast entry is used as today's weather.
				final LocalDayWeatherForecast localdayweatherforecast = forecastlist.get(0);
				// The day temperature is left-aligned and the night one right-aligned in three
				// characters: "25°" and "8°" give "25°/ 8°".
				String temperature = String.format("%-3s/%3s", localdayweatherforecast.getDayTemp() + "°", localdayweatherforecast.getNightTemp() + "°");
				String weather = localdayweatherforecast.getDayWeather() + localdayweatherforecast.getNightWeather();
				String isFitDrive = "";
				// Driving counts as unsuitable if the day or night description mentions rain or
				// snow.
				if (weather.contains("雨") || weather.contains("雪")) {
					isFitDrive = "不适宜出行";
				} else {
					isFitDrive = "适宜出行";
				}
				String dayWeather = localdayweatherforecast.getDayWeather();
				// The icon follows only the daytime description: sunny, rain other than
				// thunderstorm, thunderstorm, and anything else as cloudy; the choice is cached
				// for the next start.
				if (dayWeather.equals("晴")) {
					mIvWeather.setBackgroundResource(R.drawable.icon_sunny);
					CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_sunny);
				} else if (dayWeather.contains("雨") && !dayWeather.equals("雷阵雨")) {
					mIvWeather.setBackgroundResource(R.drawable.icon_rain);
					CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_rain);
				} else if (dayWeather.equals("雷阵雨")) {
					mIvWeather.setBackgroundResource(R.drawable.icon_storm_rain);
					CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_storm_rain);
				} else {
					mIvWeather.setBackgroundResource(R.drawable.icon_cloudy);
					CommonUtil.setPreferences("weatherDrawable", R.drawable.icon_cloudy);
				}
				// Without a daytime temperature, only the night temperature is shown and cached.
				if (!TextUtils.isEmpty(localdayweatherforecast.getDayTemp())) {
					CommonUtil.setPreferences("temperature", temperature);
					CommonUtil.setPreferences("isFitDrive", isFitDrive);
					mTvTemperature.setText(temperature);
					mTvIsFitDrive.setText(isFitDrive);
				} else {
					CommonUtil.setPreferences("temperature", localdayweatherforecast.getNightTemp() + "°");
					CommonUtil.setPreferences("isFitDrive", isFitDrive);
					mTvTemperature.setText(localdayweatherforecast.getNightTemp() + "°");
					mTvIsFitDrive.setText(isFitDrive);
				}
			} else {
				ToastUtil.showShort("未查询到天气数据");
			}
		}
	}

	@Override
	public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult, int rCode) {

	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null) {
			// The fix's city becomes the static cityname that the forecast query reads.
			cityname = amapLocation.getCity();
			searchforcastsweather();
		} else
			initLoaction();
	}

	@Override
	public void onDestroy() {
		BaseActivity.disMissProgressBar();
		// Removes the repeating news request, the carousel and any news not yet handled.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
