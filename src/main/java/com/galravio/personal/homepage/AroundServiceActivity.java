/*
 * Lists points of interest of one service kind near the user and offers a map view or navigation
 * for the row tapped. onCreate takes the kind from the 'type' extra, shows a progress bar and
 * starts locating. A retry loop rebuilds the location client every 3 s until onLocationChanged
 * gets a fix, stores it in latLon and city, stops the loop and, on the first fix, runs a 5 km POI
 * search. onPoiSearched fills the list through AroundAdapter, which measures each result's
 * distance from latLon. Tapping a row records its title and position, which the dialog's buttons
 * read.
 */
package com.galravio.personal.homepage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.Query;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.galravio.main.BaseActivity;
import com.galravio.navi.NaviActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_homepage_around_service)
public class AroundServiceActivity extends BaseActivity implements OnPoiSearchListener,
		AMapLocationListener {
	/**
	 * title and selectLatLng hold the last tapped row; the dialog's listeners read them when
	 * clicked, not when the dialog is built.
	 */
	private String title = null;

	private Dialog mDialog = null;

	private LatLng selectLatLng = null;

	@ViewInject(R.id.activity_home_around_service_lv)
	ListView mLvService;
	@ViewInject(R.id.homepage_around_service_linear)
	LinearLayout linear;
	private String keyWord;

	/**
	 * Stays null until a search succeeds; the 15 s timeout checks for null to decide whether to
	 * warn.
	 */
	private ArrayList<PoiItem> listResult = null;

	private int currentPage = 0;// 设置第一页搜索
	private Query query;
	private PoiSearch poiSearch;
	private LatLonPoint latLon;
	private String city;
	/**
	 * Cleared after the first fix so later fixes only update latLon and city without searching
	 * again.
	 */
	private boolean isFirstLocationed = true;

	// 声明AMapLocationClient类对象
	private AMapLocationClient locationClient = null;
	// 声明AMapLocationClientOption对象
	private AMapLocationClientOption locationOption = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras with a 'type' string; it serves as search keyword
		// and screen title, and its suffix picks each row's icon.
		keyWord = getIntent().getExtras().getString("type");
		super.init(true, keyWord, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}

		// The progress bar is dismissed when the search answers, and again as each row is drawn.
		showProgressBar();
		initLocation();

		mLvService.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Fields are set before the dialog is built so its buttons act on this
						// row.
						title = listResult.get(position).getTitle();
						selectLatLng = new LatLng(listResult.get(position)
								.getLatLonPoint().getLatitude(), listResult
								.get(position).getLatLonPoint().getLongitude());

						mDialog = showDialog();
					}
				});
	}

	protected void doSearchQuery() {

		// Always restarts at page 0 with 20 results per page; no later page is requested here.
		currentPage = 0;
		// city comes from the last fix and may be null; the bound set below limits the area around
		// latLon.
		query = new PoiSearch.Query(keyWord, "", city);
		query.setPageSize(20);
		query.setPageNum(currentPage);

		// The only shown caller is onLocationChanged after it has set latLon, so this branch is
		// taken there.
		if (latLon != null) {
			poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			// 5000 is the radius in metres around the current fix.
			poiSearch.setBound(new SearchBound(latLon, 5000, true));
			poiSearch.searchPOIAsyn();
		}
	}

	@Override
	public void onPoiSearched(PoiResult result, int rcode) {
		disMissProgressBar();
		// 1000 is AMap's success code; any other code only dismisses the progress bar and leaves
		// listResult null, so the 15 s timeout toast still appears.
		if (rcode == 1000) {
			if (result != null && result.getQuery() != null) {
				// Only results for the current query are listed; a result tied to another query
				// object gets the no-results toast instead.
				if (result.getQuery().equals(query)) {

					listResult = result.getPois();
					mLvService.setAdapter(new AroundAdapter(listResult));
				} else {
					ToastUtil.showLong("当前区域暂无搜索结果");
				}
			}
		}
	}

	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {

	}

	/**
	 * handler drives the location retry loop; timeOutHandler only carries the one-shot 15 s
	 * warning.
	 */
	private Handler handler = new Handler();
	private Handler timeOutHandler = new Handler();
	private Runnable runnable;

	/**
	 * Starts locating at once. The runnable destroys the previous client and builds a fresh one,
	 * then reposts itself every 3000 ms until a fix reaches onLocationChanged and removes it.
	 */
	private void initLocation() {

		/**
		 * 设置延时操作
		 */
		runnable = new Runnable() {
			@Override
			public void run() {

				// 初始化定位
				if (locationClient != null) {
					locationClient.onDestroy();
				}
				locationClient = new AMapLocationClient(getApplicationContext());
				locationOption = new AMapLocationClientOption();
				// 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
				locationOption
						.setLocationMode(AMapLocationMode.Hight_Accuracy);

				// 设置定位监听
				locationClient.setLocationListener(AroundServiceActivity.this);
				// 只定位一次
				locationOption.setOnceLocation(true);

				// 设置定位参数
				locationClient.setLocationOption(locationOption);

				// 启动定位
				locationClient.startLocation();

				// Retries every 3 s. Each retry replaces the client with a new started one.
				handler.postDelayed(runnable, 3000);
			}

		};
		// Delay 0 runs the first attempt on a later pass of the main thread's queue instead of
		// inside onCreate.
		handler.postDelayed(runnable, 0);

		/**
		 * 超时提醒
		 */
		Runnable timeOutRunnable = new Runnable() {

			@Override
			public void run() {
				if (listResult == null) {
					ToastUtil.showLong("网络连接缓慢，请重试");
				}
			}
		};
		// Each call to initLocation, including the one from onLocationChanged on a null location,
		// schedules another 15 s warning.
		timeOutHandler.postDelayed(timeOutRunnable, 15000);

	}

	@Override
	public void onLocationChanged(AMapLocation locationInfo) {

		// A failed attempt carries no position (0,0 and no city); the 3 s retry goes on.
		if (locationInfo != null && locationInfo.getErrorCode() != 0) {
			return;
		}
		// A null location calls initLocation again, which posts another runnable and another
		// timeout alongside any loop already queued.
		if (locationInfo != null) {

			latLon = new LatLonPoint(locationInfo.getLatitude(),
					locationInfo.getLongitude());
			city = locationInfo.getCity();// 获取城市
			if (isFirstLocationed) {
				doSearchQuery();
			}
			isFirstLocationed = false;

			/**
			 * 停止循环定位
			 */
			handler.removeCallbacks(runnable);
		} else {
			initLocation();
		}
	}

	@Override
	protected void onDestroy() {
		// The retry runnable is removed before the client is destroyed so the loop cannot build
		// and start a new client afterwards.
		super.onDestroy();

		// 停止循环定位
		handler.removeCallbacks(runnable);

		if (locationClient != null) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}

	}

	private Dialog showDialog() {
		View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_around_service, null);

		final Dialog dialog = new Dialog(this, R.string.auto_login);
		dialog.setContentView(layout);

		final Window dialogWindow = dialog.getWindow();

		TextView mTvOverview = (TextView) dialogWindow
				.findViewById(R.id.dialog_overview_map_tv);
		TextView mTvNavi = (TextView) dialogWindow
				.findViewById(R.id.dialog_map_nvai_tv);
		TextView mTvCancle = (TextView) dialogWindow
				.findViewById(R.id.dialog_cancle_tv);

		// 地图总览
		mTvOverview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AroundServiceActivity.this,
						ServiceMapActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("selectLatLng", selectLatLng);
				startActivity(intent);
				showForwardAnim();
				dialog.cancel();
			}
		});

		// 地图导航
		mTvNavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Navigation needs both a network connection and the GPS provider; without GPS the
				// user is sent to the system location settings and the dialog stays open.
				if (!CommonUtil.isNetworkConnected(AroundServiceActivity.this)) {
					ToastUtil.showShort("网络异常，请确认您的网络是否正常");
				} else {

					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					boolean ok = lm
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (ok) {
						Intent intent = new Intent(AroundServiceActivity.this,
								NaviActivity.class);

						// latLon is set whenever rows exist, since the search only runs after a
						// fix; it is the start point and the tapped row the destination.
						LatLng startLatlng = new LatLng(latLon.getLatitude(),
								latLon.getLongitude());
						intent.putExtra("peoLatLng", startLatlng);
						intent.putExtra("vehLatlng", selectLatLng);
						startActivity(intent);
						showForwardAnim();
						dialog.cancel();
						
					} else {
						ToastUtil.showLong("请开启GPS功能");
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						showForwardAnim();
					}

				}

			}
		});

		// 取消
		mTvCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes through the mDialog field, which onItemClick assigns from this method's
				// return value.
				mDialog.cancel();
			}
		});

		// 设置显示的尺寸
		WindowManager m = getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		m.getDefaultDisplay().getMetrics(outMetrics);// 获取屏幕宽、高用
		int parentWidth = outMetrics.widthPixels;
		LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The dialog takes 90% of the screen width, e.g. a 1080 px screen gives 972 px, and wraps
		// its content in height.
		p.width = (int) (parentWidth * 0.9);
		dialogWindow.setAttributes(p);// 设置生效

		dialog.show();
		return dialog;
	}

	// 适配器
	class AroundAdapter extends BaseAdapter {
		private ArrayList<PoiItem> list;

		public AroundAdapter(ArrayList<PoiItem> list) {
			this.list = list;
		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View currentView, ViewGroup parent) {
			// A fresh holder is made on every call but is replaced by the tagged one when a view
			// is recycled.
			ViewHolder mVh = new ViewHolder();
			if (currentView == null) {
				currentView = getLayoutInflater().inflate(
						R.layout.item_service_list, null);
				mVh.mIvIcon = (ImageView) currentView
						.findViewById(R.id.around_service_iv);
				mVh.mTvName = (TextView) currentView
						.findViewById(R.id.around_service_name_tv);
				mVh.mTvAddress = (TextView) currentView
						.findViewById(R.id.around_service_address_tv);
				mVh.mTvTel = (TextView) currentView
						.findViewById(R.id.around_service_tel_tv);
				mVh.mTvDistance = (TextView) currentView
						.findViewById(R.id.around_service_distance_tv);
				currentView.setTag(mVh);
			} else {
				mVh = (ViewHolder) currentView.getTag();
			}

			// The icon follows the keyword's suffix; a keyword matching none of these leaves
			// whatever background the recycled view already had.
			if (keyWord.endsWith("加油站")) {
				mVh.mIvIcon
						.setBackgroundResource(R.drawable.homepage_gasstation);

			} else if (keyWord.endsWith("停车场")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_parking);
			} else if (keyWord.endsWith("代驾服务")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_drive);
			} else if (keyWord.endsWith("4S店服务")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_4sshop);
			} else if (keyWord.endsWith("汽配服务")) {
				mVh.mIvIcon
						.setBackgroundResource(R.drawable.homepage_autoparts);
			} else if (keyWord.endsWith("维修服务")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_repair);
			} else if (keyWord.endsWith("洗车服务")) {
				mVh.mIvIcon.setBackgroundResource(R.drawable.homepage_carwash);
			}

			// 名称
			mVh.mTvName.setText(list.get(position).getTitle());

			// 地址
			mVh.mTvAddress.setText(list.get(position).getSnippet());

			// 电话
			if (!TextUtils.isEmpty(list.get(position).getTel())) {
				// Several numbers in one tel string are separated by ';' and shown one per line;
				// an empty tel hides the field so a recycled row doesn't show an old number.
				mVh.mTvTel.setVisibility(View.VISIBLE);
				mVh.mTvTel
						.setText(list.get(position).getTel().replace(";", "\n"));
			} else {
				mVh.mTvTel.setVisibility(View.GONE);
			}

			// 距离
			LatLng startLatlng = new LatLng(latLon.getLatitude(),
					latLon.getLongitude());
			LatLng endLatlng = new LatLng(list.get(position).getLatLonPoint()
					.getLatitude(), list.get(position).getLatLonPoint()
					.getLongitude());
			float distance = AMapUtils.calculateLineDistance(startLatlng,
					endLatlng);// m

			// Metres to kilometres rounded to two decimals: 1234.5 m gives 1.2345 km, times 100 is
			// 123.45, rounded to 123, shown as 1.23km.
			float disNum = Math.round(distance / 1000f * 100) / 100f;

			mVh.mTvDistance.setText(disNum + "km");

			disMissProgressBar();

			return currentView;
		}

		/**
		 * 忽略空的观察者
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// BaseAdapter's observable throws IllegalArgumentException for a null observer, so a
			// null is dropped here instead.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

	}

	/**
	 * Static so it holds no reference to the activity; one instance is tagged on each inflated
	 * row.
	 */
	static class ViewHolder {

		ImageView mIvIcon;// 背景图标
		TextView mTvName;// 名称
		TextView mTvAddress;// 地址
		TextView mTvTel;// 电话
		TextView mTvDistance;// 距离

	}
}
