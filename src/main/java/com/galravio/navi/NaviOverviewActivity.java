/*
 * Shows the person and the vehicle on an AMap map, joined by a line, with a text giving the
 * vehicle's state and the straight-line distance between them. onCreate takes the first positions
 * and state from the starting intent and draws. After that, the receiver overwrites the same three
 * fields from each broadcast and redraws. draw() rebuilds the whole map from those fields, so they
 * are all the screen remembers. The receiver lives from onCreate to onDestroy, and the MapView
 * gets each lifecycle call forwarded.
 */
package com.galravio.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 导航总览：人（peoLatLng）和车（vehLatlng）在地图上，车辆状态和两者的直线距离。跟随监控页的
 * update_carinfo 广播（每次车辆数据：naviVehLatLng、naviPeoLatLng、naviVehState）和 update_diatance
 * 广播（车辆移动超过 1000 米）更新。
 */
@ContentView(R.layout.activity_navi_overview)
public class NaviOverviewActivity extends BaseActivity {

	private static final String CARINFO_ACTION = "com.galravio.update_carinfo_broadcast_action";
	private static final String DISTANCE_ACTION = "com.galravio.update_diatance_broadcast_action";

	@ViewInject(R.id.activity_navi_overview_mapview)
	private MapView mapView;
	@ViewInject(R.id.activity_navi_overview_distance_tv)
	private TextView tvDistance;

	private AMap aMap;
	/**
	 * Both positions must be non-null before draw() runs. The start intent uses the key vehLatlng,
	 * which is spelled differently from the broadcast key naviVehLatLng.
	 */
	private LatLng peoLatLng, vehLatLng;
	private String vehState;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 人的位置可能还没有定位到（null），这时保留原来的
			if (intent.getParcelableExtra("naviVehLatLng") != null) {
				vehLatLng = intent.getParcelableExtra("naviVehLatLng");
			}
			if (intent.getParcelableExtra("naviPeoLatLng") != null) {
				peoLatLng = intent.getParcelableExtra("naviPeoLatLng");
			}
			// The state is handled unlike the positions: it is replaced whenever the key is
			// present, even with a null value, and stateText shows a null state as 离线.
			if (intent.hasExtra("naviVehState")) {
				vehState = intent.getStringExtra("naviVehState");
			}
			draw();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(true, "导航", null);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		peoLatLng = getIntent().getParcelableExtra("peoLatLng");
		vehLatLng = getIntent().getParcelableExtra("vehLatlng");
		vehState = getIntent().getStringExtra("naviVehState");
		draw();
		IntentFilter filter = new IntentFilter(CARINFO_ACTION);
		filter.addAction(DISTANCE_ACTION);
		registerReceiver(receiver, filter);
	}

	/** 画人、车和两者之间的连线，视野包含两者，显示车辆状态和距离 */
	private void draw() {
		// Clearing first stops markers and lines from piling up, since every broadcast redraws the
		// map.
		aMap.clear();
		aMap.addMarker(new MarkerOptions().position(peoLatLng).anchor(0.5f, 0.5f).title("我的位置")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lc_people)));
		String state = stateText(vehState);
		// 报警 gets the alarm icon, 行驶 and 在线 share the online icon, 停车 gets the parking icon, and
		// any other text gets the offline icon.
		int icon = state.equals("报警") ? R.drawable.ic_caralarm
				: state.equals("行驶") || state.equals("在线") ? R.drawable.ic_caronline
				: state.equals("停车") ? R.drawable.ic_carpark : R.drawable.ic_caroffline;
		aMap.addMarker(new MarkerOptions().position(vehLatLng).anchor(0.5f, 0.5f).title("车辆位置")
				.icon(BitmapDescriptorFactory.fromResource(icon)));
		aMap.addPolyline(new PolylineOptions().add(peoLatLng, vehLatLng).color(Color.rgb(18, 182, 247)));
		// The camera fits both points with 100 px padding, so the view reframes whenever either
		// one moves.
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
				LatLngBounds.builder().include(peoLatLng).include(vehLatLng).build(), 100));
		float distance = AMapUtils.calculateLineDistance(peoLatLng, vehLatLng);
		// Under 1000 m the distance is rounded to whole meters: 850.4 gives 850米. From 1000 m up
		// it is shown in kilometers with two decimals: 1234 gives 1.23公里.
		tvDistance.setText("车辆状态:" + state + "\n与车辆相距:"
				+ (distance < 1000 ? Math.round(distance) + "米" : String.format("%.2f公里", distance / 1000)));
	}

	/**
	 * 车辆状态：galravio 的状态位 G（报警 0xf00，在线 0xf0，行驶 0xf；在线或报警时大于 15），或云平台的 p
	 * （1 在线，2 停车，4 报警，其余离线）
	 */
	private static String stateText(String state) {
		int s;
		try {
			// parseInt also throws NumberFormatException for null, so a missing state reads as 离线.
			s = Integer.parseInt(state);
		} catch (NumberFormatException e) {
			return "离线";
		}
		// Values above 15 are read as the G bit field, and each nibble counts only when it equals
		// exactly 1. For example, 0x110 (272) gives 报警, 0x11 (17) gives 行驶 and 0x10 (16) gives 停车.
		if (s > 15) {
			if ((s & 0xf00) >> 8 == 1) {
				return "报警";
			}
			if ((s & 0xf0) >> 4 == 1) {
				return (s & 0xf) == 1 ? "行驶" : "停车";
			}
			return "离线";
		}
		// Values from 0 to 15 are the cloud platform codes, so 3 or 0 fall through to 离线.
		return s == 1 ? "在线" : s == 2 ? "停车" : s == 4 ? "报警" : "离线";
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		mapView.onDestroy();
	}
}
