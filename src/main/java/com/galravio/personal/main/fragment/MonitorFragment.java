/*
 * Shows a tracked vehicle and the phone user's own position on an AMap map, and opens the
 * navigation, history, street view, fence and control screens. onViewCreated must run first to
 * create the map, the scaled icons and the map listeners. After that, each onResume restarts
 * location (which only records peolatLng) and binds HTdataService. The service's DataResult
 * callback stores each JSON update in vehData, redraws or moves the vehicle marker and sends
 * broadcasts to the navigation and fence screens. The tag on mIvVP records which marker is on
 * screen and steers both the switch button and the data callback.
 */
package com.galravio.personal.main.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.application.Resource;
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.company.monitor.PathActivity;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.company.net.DataResult;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.main.MainActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.personal.monitor.ControlActivity;
import com.galravio.personal.monitor.EnclosureActivity;
import com.galravio.personal.service.HTdataService;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_monitor)
public class MonitorFragment extends BaseFragment implements AMapLocationListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener {

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_img_satellite)
	ImageView mIvSatellite;//卫星图
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_img_traffic)
	ImageView mIvTraffic;//路况
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_img_vp)
	ImageView mIvVP;//监控点击
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_ivsetfence)
	ImageView ivSetfence;//设置电子围栏
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_linear)
	LinearLayout buttom_linear;//底部可设置
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_navigation)
	LinearLayout navigation;// 导航
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_history)
	LinearLayout history;// 历史轨迹
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_street)
	LinearLayout street;//街景
	/**
	 * Map state shared by the click handler, the data callback and the info window; aMap is only
	 * set once init has run from onViewCreated.
	 */
	private UiSettings uiSettings;
	private LatLng peolatLng; // 人的位置
	private LatLng vehlatlng; // 车的位置
	private LatLng lastVehLatLng; // 车的最后一个位置
	private Marker mkPeople, mkVehicle; // 人的标点和车的标点
	private BitmapDescriptor peoPostion; // 人的图标
	private TextureMapView mapView;
	private AMap aMap;
	private AMapLocationClient locationClient = null;// 人定位
	private AMapLocationClientOption locationOption = null;// 人定位参数
	/**
	 * Kept in step with the user's zoom by onCameraChange, so each animateCamera call moves the
	 * view without changing the zoom the user picked.
	 */
	private float zoom = 12;// 地图缩放层级
	int[] screenSize = new int[2];// 屏幕的尺寸(宽高)
	private BitmapDescriptor carParking;// 车停止的图标
	private BitmapDescriptor carOnline;// 车在线的图标
	private BitmapDescriptor carOffline;// 车离线的图表
	private BitmapDescriptor carAlarm;
	/**
	 * Position from the previous data update, used to fill lastVehLatLng on the next one.
	 */
	private Double lastLat, lastLng;
	/**
	 * Set when the fence screen is opened and cleared in onResume, so fence broadcasts only go out
	 * while that screen covers this fragment.
	 */
	private boolean isEnclosure = false;
	/**
	 * Static so the navigation side can read or set it; while it is non-null, updates are measured
	 * against it instead of feeding the fence screen.
	 */
	public static LatLng naviVehLatLng = null;// 导航中的车辆位置
	public static String personalSIM;
	private HTdataService hTdataService;// Service
	private boolean isBindHTService;// 是否绑定服务
	/**
	 * Latest vehicle JSON from the service; null until the first update arrives, and most buttons
	 * do nothing or show a toast while it is null.
	 */
	private JSONObject vehData;//车辆数据
	
	
	/*
	 * 点击事件
	 */
	@Event(value = { com.galravio.vm_xbtvps.R.id.activity_monitor_ivsetfence, com.galravio.vm_xbtvps.R.id.activity_monitor_linear_history, com.galravio.vm_xbtvps.R.id.activity_monitor_linear_street, com.galravio.vm_xbtvps.R.id.activity_monitor_linear_navigation, com.galravio.vm_xbtvps.R.id.activity_monitor_img_vp, com.galravio.vm_xbtvps.R.id.activity_monitor_img_traffic, com.galravio.vm_xbtvps.R.id.activity_monitor_img_satellite, com.galravio.vm_xbtvps.R.id.activity_monitor_setting_linear })
	private void touchMonitor(View view) {
		// Each case reads vehData or the recorded positions, and most cases bail out with a toast
		// while that data is still loading.
		switch (view.getId()) {
		case com.galravio.vm_xbtvps.R.id.activity_monitor_img_satellite://卫星和普通地图切换
			// Only satellite and normal types are toggled; any other map type is left as it is.
			if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				ToastUtil.showShort("正在切换为普通地图");
			} else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				ToastUtil.showShort("正在切换为卫星地图");
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_monitor_img_traffic://开启关闭路况
			if (aMap.isTrafficEnabled()) {
				mIvTraffic.setImageResource(R.drawable.ic_traffic_4);
				aMap.setTrafficEnabled(false);
				ToastUtil.showShort("正在关闭路况");
			} else {
				mIvTraffic.setImageResource(R.drawable.ic_traffic_3);
				aMap.setTrafficEnabled(true);
				ToastUtil.showShort("正在打开路况");
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_monitor_img_vp://人和车的切换
			// The tag names the marker now on screen: "车的位置" means the vehicle is shown, "人的位置"
			// means the person is shown, and null means nothing has been drawn yet.
			Object obj = mIvVP.getTag();
			if (obj == null) {
				return;
			}
			if (obj.equals("车的位置")) {
				if (peolatLng != null) {
					// clear removes every marker, including the vehicle one, so drawMarker is
					// later called with isDraw true to make a new vehicle marker.
					aMap.clear();
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.anchor(0.5f, 0.5f);
					mkPeople = aMap.addMarker(markerOptions);
					mkPeople.setIcon(peoPostion);
					mkPeople.setPeriod(25);
					mkPeople.setPosition(peolatLng);
					mIvVP.setImageResource(R.drawable.ic_vehicle);
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(peolatLng, zoom));
					mIvVP.setTag("人的位置");
				} else {
					ToastUtil.showShort("正在获取当前位置");
				}
			} else if (obj.equals("人的位置")) {
				if (vehData == null || vehData.length() <= 0) {
					ToastUtil.showShort("正在获取数据");
					return;
				}
				aMap.clear();
				drawMarker(vehData, true);
			}
			break;

		case com.galravio.vm_xbtvps.R.id.activity_monitor_ivsetfence://设置电子围栏
			// Clearing the navigation point lets the data callback take the fence branch and send
			// enclosure broadcasts.
			naviVehLatLng =null;
			isEnclosure = true;
			if (vehData != null) {
				Intent intent = new Intent(MainActivity.instance, EnclosureActivity.class);
				intent.putExtra("vehicleInfo", "" + vehData);
				startActivity(intent);
				showForwardAnim();
			}else {
				ToastUtil.showShort("数据加载中，请稍后重试");
			}
			
			
			break;
		case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_navigation:// 启动导航
			// Navigation needs both ends of the route, so it waits until a location fix and a
			// vehicle update have both arrived.
			if (peolatLng == null || vehlatlng == null) {
				ToastUtil.showShort("正在获取数据");
				return;
			}
			Intent naviIntent = new Intent(getActivity(), NaviOverviewActivity.class);
			naviIntent.putExtra("peoLatLng", peolatLng);
			naviIntent.putExtra("vehLatlng", vehlatlng);
			naviIntent.putExtra("naviVehState", vehData.optString("G"));
			naviIntent.putExtra("lastVehLatLng", lastVehLatLng);
			startActivity(naviIntent);
			showForwardAnim();
			break;
		case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_history:// 历史轨迹
			if (vehData != null) {
				CommonUtil.setPreferences("personalType", vehData.optString("type"));
				Intent intent = new Intent(getActivity(), PathActivity.class);				
				intent.putExtra("vehicleid", vehData.optString("F"));
				intent.putExtra("plate", vehData.optString("vehName"));
				intent.putExtra("uid", vehData.optString("F"));
				intent.putExtra("token", Resource.Token);
				startActivity(intent);
				showForwardAnim();
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_street:// 街景
			if (vehData != null) {
				Intent intent = new Intent(getActivity(), StreetActivity.class);
				intent.putExtra("plate", vehData.optString("vehName"));
				// 车的位置点
				LatLng mLatLng = new LatLng(Double.parseDouble(vehData.optString("C")), Double.parseDouble(vehData.optString("B")));
				intent.putExtra("latLng", mLatLng);
				intent.putExtra("lat", vehData.optString("C"));
				intent.putExtra("lon", vehData.optString("B"));
				startActivity(intent);
				showForwardAnim();
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_monitor_setting_linear:// 车辆设置
			if (vehData != null) {
				Intent intent = new Intent(getActivity(), ControlActivity.class);
				// The type extra comes from "type" if present, otherwise from "D", otherwise it is
				// empty.
				if (vehData.has("type")) {
					intent.putExtra("type", vehData.optString("type"));
				} else {
					if (vehData.has("D")) {
						intent.putExtra("type", vehData.optString("D"));
					} else {
						intent.putExtra("type", "");
					}
				}
				intent.putExtra("CarPlate", vehData.optString("vehName"));
				intent.putExtra("SIM", vehData.optString("DeviceNo"));// 终端SIM卡号
				intent.putExtra("DevType", vehData.optString("type"));
				intent.putExtra("CameraNum", vehData.optString("CameraNo"));// 摄像NO
				intent.putExtra("title", "控制");
				startActivity(intent);
				showForwardAnim();
			}

			break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// 初始化地图控件
		super.onViewCreated(view, savedInstanceState);
		mapView = (TextureMapView) view.findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_mapview);
		// The map view must get onCreate before getMap is called in init, and initBitmap needs the
		// attached activity for screen metrics.
		mapView.onCreate(savedInstanceState);
		initBitmap();
		init();
	}

	/**
	 * @Description: 组件初始化
	 */
	private void init() {
		MainActivity.showMainProgressBar();
		// 地图的基础控件
		aMap = mapView.getMap();
		uiSettings = aMap.getUiSettings();
		uiSettings.setScaleControlsEnabled(true);// 设置缩放尺寸显示
		uiSettings.setTiltGesturesEnabled(true);// 设置手势切换地图视角
		uiSettings.setRotateGesturesEnabled(false);// 设置 是否允许旋转图标
		uiSettings.setZoomControlsEnabled(false);// 隐藏缩放显示
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnCameraChangeListener(this);
	}

	/**
	 * 开始定位
	 */
	private void initLocations() {
		// onResume calls this every time, so the client from the previous resume is destroyed
		// before a new one is created and started.
		if (locationClient != null) {// 先销毁上次 onResume 启动的定位
			locationClient.onDestroy();
		}
		locationClient = new AMapLocationClient(MainActivity.instance.getApplicationContext());
		locationOption = new AMapLocationClientOption();
		// 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// 设置定位监听
		locationClient.setLocationListener(this);
		// 设置定位参数
		locationClient.setLocationOption(locationOption);
		// 启动定位
		locationClient.startLocation();
	}

	/*
	 * 定位监听
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// 定位成功回调信息，设置相关消息
		if (aMapLocation != null) {
			double lat = aMapLocation.getLatitude();
			double lon = aMapLocation.getLongitude();
			// Fixes with a zero or negative coordinate are dropped, so peolatLng keeps its last
			// good value, or stays null until the first good fix.
			if (lat <= 0 || lon <= 0) {
				return;
			}
			// 记录人的位置
			peolatLng = new LatLng(lat, lon);
		}
	}

	/**
	 * @Description: 缩放marker大小
	 * @param bitmapDrawable
	 * @return Bitmap
	 */
	@SuppressWarnings("deprecation")
	private Bitmap fitMarker(BitmapDrawable bitmapDrawable) {
		// Icons are scaled so their width is one twentieth of the screen width, with the same
		// factor on both axes to keep the aspect ratio; for example, a 1080-pixel-wide screen
		// gives 54 pixels, and a 108-pixel bitmap is scaled by 0.5.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenSize[0] = displayMetrics.widthPixels; // 取得屏幕宽度
		screenSize[1] = displayMetrics.heightPixels; // 取得屏幕高度
		// 车的尺寸
		Bitmap bm = bitmapDrawable.getBitmap();
		int width = bm.getWidth();
		int height = bm.getHeight();

		// 根据屏幕计算车标缩放比例
		int iconWidth = screenSize[0] / 20;
		float scaleWidth = ((float) iconWidth) / width;

		// 创建matrix对象，准备进行缩放
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);

		// 进行缩放。并返回缩放后的bitmap图像
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	/**
	 * @Description: 初始化车和人的图标
	 */
	private void initBitmap() {
		// 车的初始图片
		carParking = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark)));
		carOnline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline)));
		carOffline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caroffline)));
		carAlarm = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caralarm)));
		// 设置人的图标
		peoPostion = BitmapDescriptorFactory.fromResource(R.drawable.ic_lc_people);
	}

	@Override
	public void onResume() {
		// Binding with BIND_AUTO_CREATE starts the service if needed; its onServiceConnected then
		// hooks dataResult up to receive updates.
		mapView.onResume();
		isEnclosure = false;
		initLocations();
		Intent intentVehicle = new Intent(MainActivity.instance, HTdataService.class);
		isBindHTService = getActivity().bindService(intentVehicle, vehicleConnection, Context.BIND_AUTO_CREATE);
		super.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	
	/**
	 * Draws or moves the vehicle marker from one JSON update; when isDraw is true a new marker is
	 * added first, which is needed after aMap.clear or on first use, and false reuses mkVehicle.
	 */
	private void drawMarker(JSONObject jsonObject, boolean isDraw) {
		if (jsonObject != null && jsonObject.length() > 0) {
			if (isDraw) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.anchor(0.5f, 0.5f);
				mkVehicle = aMap.addMarker(markerOptions);
				mkVehicle.setPeriod(25);
			}
			// 车的位置点
			Double lon = jsonObject.optDouble("B");
			Double lat = jsonObject.optDouble("C");
			// 图标的角度
			int angle = jsonObject.optInt("E");// 获取车辆角度
			// 车的状态
			int stateBits = jsonObject.optInt("G");
			vehlatlng = new LatLng(lat, lon);// 车点
			mkVehicle.setTitle(jsonObject.optString("E"));
			
			// G packs three 4-bit fields: bits 8-11 alarm type, bits 4-7 online state and bits 0-3
			// driving flag; for example, 0x111 (273) gives alarm 1, online 1, driving 1 and the
			// alarm icon, while 0x010 (16) gives online and not driving, so the parking icon.
			int alarmType = ((stateBits & 0xF00) >> 8);// 报警类型
			int carState = ((stateBits & 0xF0) >> 4);//车辆状态
			int isGenTrack = (stateBits & 0x0F);// 是否行驶
			
			// The alarm icon wins whenever the car is online and alarmType is 1, driving or not;
			// offline always shows the offline icon.
			if (carState == 1) {// 判断是否在线,0：离线 1：在线
				if (isGenTrack == 1) {
					if (alarmType == 1) {// 报警
						mkVehicle.setIcon(carAlarm);
					}else{
						mkVehicle.setIcon(carOnline);
					}
				}else{
					if (alarmType == 1) {// 报警
						mkVehicle.setIcon(carAlarm);
					}else{
						mkVehicle.setIcon(carParking);
					}
				}
				
			} else {
				mkVehicle.setIcon(carOffline);
			}
		
			
			// The marker gets 360 minus the heading in field E, so a heading of 90 sets 270.
			mkVehicle.setRotateAngle(360 - angle);
			mkVehicle.setPosition(vehlatlng);
		}
		
		// These steps run even when jsonObject is empty, so they rely on mkVehicle and vehlatlng
		// left by an earlier draw; with no marker drawn yet they wait for an update with data.
		if (mkVehicle == null) {
			return;
		}
		mkVehicle.showInfoWindow();
		mIvVP.setImageResource(R.drawable.ic_peo);
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(vehlatlng, zoom));
		mIvVP.setTag("车的位置");
	}

	@Override
	public void onDestroy() {
		// Unbinding and stopping only happen while a binding was made and the service is still
		// connected.
		if (isBindHTService && hTdataService != null) {
			getActivity().unbindService(vehicleConnection);
			getActivity().stopService(new Intent(getActivity(), HTdataService.class));			
		}

		mapView.onDestroy();
		if (locationClient != null) {
			/**
			 * 如果AMapLocationClient是在当前Activity实例化的， 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
			 */
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
		BaseActivity.disMissProgressBar();
		super.onDestroy();
	}

	/**
	 * Clicks toggle the info window; returning true on hide consumes the click, and returning
	 * false on show leaves AMap's default click handling in place.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// 在marker被点击的时候
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();// 隐藏infowindow窗口
			return true;
		} else {
			marker.showInfoWindow();// 显示infowindow窗口
			return false;
		}
	}

	/**
	 * Links the bound service to dataResult as soon as it connects, so updates start without any
	 * further call from the fragment.
	 */
	private ServiceConnection vehicleConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			hTdataService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			hTdataService = ((HTdataService.HTDataBinder) iBinder).getService();
			hTdataService.setRespondListener(dataResult);

		}
	};
	Float distance=0f;
	
	/**
	 * The three broadcast intents are reused for every update, and their extras are overwritten
	 * each time before sending.
	 */
	private Intent distanceIntent = new Intent("com.galravio.update_diatance_broadcast_action");
	
	private Intent enclosureIntent = new Intent(ENCLOSURE_ACTION);
	/**
	 * This is the same action as enclosureIntent.
	 */
	public static final String ENCLOSURE_ACTION = "com.galravio.enclosure_broadcast_action";
	
	
	/**
	 * State 3 only dismisses the progress bar; state 1 means no position, so it shows a toast and
	 * releases the service; any other state is a normal update.
	 */
	DataResult dataResult = new DataResult() {
		
		@Override
		public void content(int state, JSONObject jsonObject) {
			if (state == 3) {
				MainActivity.disMissMainProgressBar();
			} else {
				MainActivity.disMissMainProgressBar();
				
				vehData = jsonObject;
				if (state != 1) {
					// With no tag and no marker this is the first update, so a marker is drawn;
					// after that the vehicle is moved only while it is the marker on screen, and
					// otherwise the person marker is refreshed.
					buttom_linear.setVisibility(View.VISIBLE);
					Object shownTarget = mIvVP.getTag();
					if (shownTarget == null && mkVehicle == null) {// 车位置
						drawMarker(vehData, true);
					} else {
						if (shownTarget.equals("车的位置")) {
							drawMarker(vehData, false);
						} else if (shownTarget.equals("人的位置") && mkPeople != null) {
							mkPeople.setPosition(peolatLng);
						}
					}

					if (jsonObject != null && jsonObject.length() > 0) {
						// 车的位置点
						Double lon = vehData.optDouble("B");					
						Double lat = vehData.optDouble("C");
						vehlatlng = new LatLng(lat, lon);
						// The first update sets lastVehLatLng to the current point; later ones set
						// it to the previous update's point, so after fixes P1 then P2 it holds
						// P1.
						if (lastVehLatLng == null) {
							lastVehLatLng = new LatLng(lat, lon);
						} else {
							lastVehLatLng = new LatLng(lastLat, lastLng);
						}
						
						lastLat = lat;
						lastLng = lon;
						carinfoIntent.putExtra("naviVehLatLng", vehlatlng);
						carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
						carinfoIntent.putExtra("naviVehState", vehData.optString("G"));
						// Every update with data is broadcast with both positions and the state
						// field, for screens that follow the car.
						getActivity().sendBroadcast(carinfoIntent);
						if (naviVehLatLng != null) {
							// calculateLineDistance returns metres, so the distance broadcast only
							// goes out once the car is more than 1000 m from the point navigation
							// last recorded.
							distance = AMapUtils.calculateLineDistance(naviVehLatLng, vehlatlng);
							if (distance > 1000) {
								distanceIntent.putExtra("naviVehLatLng", vehlatlng);
								distanceIntent.putExtra("naviPeoLatLng", peolatLng);
								getActivity().sendBroadcast(distanceIntent);
							}
						}else {
							if (isEnclosure) {
								enclosureIntent.putExtra("vehicleInfo", vehData+"");
								getActivity().sendBroadcast(enclosureIntent);
							}
						}
					}
				}else {
					// Field C is shown in the toast, and then the binding is dropped and the
					// service stopped so no more updates arrive.
					ToastUtil.showShort(vehData.optString("C")+"\n无位置信息");
					if (isBindHTService && hTdataService != null) {
						MainActivity.instance.unbindService(vehicleConnection);
						MainActivity.instance.stopService(new Intent(getActivity(), HTdataService.class));
						hTdataService = null;
					}
				}
			}
		}
	};
	private Intent carinfoIntent = new Intent("com.galravio.update_carinfo_broadcast_action");

	@Override
	public View getInfoContents(Marker marker) {
		return getActivity().getLayoutInflater().inflate(R.layout.marker_infowindow, null);

	}

	@Override
	public View getInfoWindow(Marker marker) {
		// A fresh view is built each time the window is shown, entirely from the current vehData
		// and vehlatlng.
		View infoWindow = getActivity().getLayoutInflater().inflate(R.layout.marker_infowindow, null);
		// 显示信息
		TextView infoDetails = (TextView) infoWindow.findViewById(com.galravio.vm_xbtvps.R.id.marker_infowindow_info);
		TextView alarmDetails = (TextView) infoWindow.findViewById(com.galravio.vm_xbtvps.R.id.marker_infowindow_alarm);
		TextView locationStyle = (TextView) infoWindow.findViewById(com.galravio.vm_xbtvps.R.id.marker_infowindow_location);
		TextView addressDetails = (TextView) infoWindow.findViewById(com.galravio.vm_xbtvps.R.id.marker_infowindow_addess);

		String vehData_info = "车牌:" + vehData.optString("vehName") + "\n";
		vehData_info += "时间:" + vehData.optString("A") + "\n";
		vehData_info += "速度:" + vehData.optString("D") + "\n";
		vehData_info += "方向:" + CommonUtil.getAngleDecribe(vehData.optString("E"));
		
		String packageName = getActivity().getPackageName();
		System.out.println("包名:"+packageName);
		// Only one build's package name adds the fuel line: a value of 0 or text that cannot be
		// parsed shows the "not connected" text, and any other value gets one decimal and an L,
		// for example "12.345" becomes "12.3L".
		if("com.galravio.vm_hckj".equals(packageName)){
			String fuel = vehData.optString("L");
			System.out.println("l:"+fuel);
			
			try {
				double doubleValue = Double.parseDouble(fuel);
				  if(0.0 == doubleValue){
					  fuel = "油量未接入";
					  
				  }else{
					  fuel = String.format("%.1f", Double.parseDouble(fuel));
					  fuel = fuel + "L";
				  }
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
				fuel = "油量未接入";
			}
			vehData_info +="\n油量:"+fuel;
		}
		
		// The battery line is added only when field K is non-empty.
		if (vehData.optString("K") != null && vehData.optString("K").length() > 0) {
			vehData_info += "\n电量:" + vehData.optString("K");
		}
		
		if (vehData.has("I")) {
			String state = vehData.optString("I");
			if (!TextUtils.isEmpty(state)) {
				vehData_info += "\n"+state.substring(0, state.indexOf("["))+":"+CommonUtil.getTime(state.substring(state.indexOf("[")+1, state.indexOf(",")));
			}
		}
		
		infoDetails.setText(vehData_info);

		// 定位方式
		String locateMode = vehData.optString("J");
		// Modes 1, 4 and 5 show a GPS, LBS or Wifi label; 2 and 3 hide it; any other value leaves
		// the layout's default visibility.
		if (locateMode.equals("1")) {
			locationStyle.setVisibility(View.VISIBLE);
			locationStyle.setText("GPS");
		} else if (locateMode.equals("2")) {
			locationStyle.setVisibility(View.GONE);
		} else if (locateMode.equals("3")) {
			locationStyle.setVisibility(View.GONE);
		} else if (locateMode.equals("4")) {
			locationStyle.setVisibility(View.VISIBLE);
			locationStyle.setText("LBS");
		} else if (locateMode.equals("5")) {
			locationStyle.setVisibility(View.VISIBLE);
			locationStyle.setText("Wifi");
		}

		// 报警详情
		if (vehData.optString("H") != null && vehData.optString("H").length() > 2) {
			alarmDetails.setText("报警:" + new CommonUtil().lengthDivision(11, vehData.optString("H")));
		} else {
			alarmDetails.setVisibility(View.GONE);
		}

		// The address is looked up asynchronously, so a placeholder shows until the GeoCoder
		// callback fills in the address or the failure text.
		addressDetails.setText("地址:正在加载中...");
		if (vehlatlng != null) {
			/**
			 * 解析地址
			 */
			new GeoCoder(MainActivity.instance, vehlatlng, new CoderResult() {

				@Override
				public void address(String address, String longName) {
					if (address == null) {
						addressDetails.setText("地址:加载失败...");

					} else {
						addressDetails.setText("地址:" + new CommonUtil().lengthDivision(12, address));

					}

				}
			});
		}

		return infoWindow;
	}

	

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// 从CameraPosition的文本中取出缩放层级
		String cameraPos = cameraPosition.toString();
		// The zoom is cut from the camera position's text, from 5 characters after "zoom" up to
		// ",tilt", which skips the word and one separator character; this only works while the
		// text keeps that layout.
		int start = cameraPos.indexOf("zoom") + 5;
		int end = cameraPos.indexOf(",tilt");
		zoom = Float.parseFloat(cameraPos.substring(start, end));
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
	}
	
	
	@Override
	public void onDetach() {
		BaseActivity.disMissProgressBar();
		LogUtil.e("mon_detach");
		super.onDetach();
	}
	
	@Override
	public void onDestroyView() {
		BaseActivity.disMissProgressBar();
		LogUtil.e("mon_destroy");
		super.onDestroyView();
	}
}
