/*
 * Draws a circular fence on an AMap map and reports whether a vehicle is inside it. The center is
 * the vehicle's position when the screen opens and never changes. The broadcasts only move the
 * vehicle marker, and after each move check() compares the marker's distance to the center with
 * the circle's radius. setFence replaces the circle and resets isOutside, so the status and the
 * leaving toast follow the newest fence. position() reads either data format, so the starting
 * intent and every broadcast go through the same parsing.
 */
package com.galravio.personal.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 电子围栏：以打开时车辆的位置为圆心、用户输入的半径（米）画圆，跟随监控页的围栏广播
 * （com.galravio.enclosure_broadcast_action，vehicleInfo 为车辆数据 JSON 文本）移动车辆，并提示车辆在围栏内还是
 * 已驶出。车辆数据是 galravio 的（B 经度，C 纬度，vehName 车牌）或云平台的（i 经度，j 纬度为 GPS 坐标，c 车牌）。
 */
@ContentView(R.layout.activity_enclosure)
public class EnclosureActivity extends BaseActivity {

	private static final String ENCLOSURE_ACTION = "com.galravio.enclosure_broadcast_action";

	@ViewInject(R.id.activity_enclosure_mapview)
	private MapView mapView;
	@ViewInject(R.id.activity_enclosure_radius_et)
	private EditText etRadius;
	@ViewInject(R.id.activity_enclosure_state_tv)
	private TextView tvState;
	@ViewInject(R.id.activity_enclosure_set_tv)
	private TextView tvSet;

	private AMap aMap;
	/**
	 * Fixed at the opening position. It is also the sign that onCreate got far enough to register
	 * the receiver.
	 */
	private LatLng center;
	private Marker mkVehicle;
	private Circle circle;
	private String plate;
	/**
	 * Whether the previous check found the vehicle outside, so the toast fires only on the move
	 * from inside to outside.
	 */
	private boolean isOutside;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A broadcast with unreadable JSON is logged and leaves the marker where it was.
				mkVehicle.setPosition(position(new JSONObject(intent.getStringExtra("vehicleInfo"))));
				check();
			} catch (JSONException e) {
				Log.e("EnclosureActivity", "vehicleInfo", e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(true, "电子围栏", null);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		try {
			JSONObject info = new JSONObject(getIntent().getStringExtra("vehicleInfo"));
			center = position(info);
			// The cloud data carries the plate in "c"; otherwise vehName is used.
			plate = info.has("c") ? info.optString("c") : info.optString("vehName");
		} catch (JSONException e) {
			Log.e("EnclosureActivity", "vehicleInfo", e);
			ToastUtil.showShort("没有车辆位置");
			// Returning here skips adding the marker and registering the receiver, so center stays
			// null for onDestroy.
			finish();
			return;
		}
		mkVehicle = aMap.addMarker(new MarkerOptions().position(center).anchor(0.5f, 0.5f).title(plate)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_caronline)));
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
		tvState.setText(plate + " 输入半径后设置围栏");
		// Registered only after center is set; onDestroy relies on that to know whether to
		// unregister.
		registerReceiver(receiver, new IntentFilter(ENCLOSURE_ACTION));
		tvSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFence();
			}
		});
	}

	/** 按输入的半径画围栏 */
	private void setFence() {
		String text = etRadius.getText().toString().trim();
		// The radius must be a positive whole number of meters.
		if (TextUtils.isEmpty(text) || Integer.parseInt(text) <= 0) {
			ToastUtil.showShort("请输入围栏半径");
			return;
		}
		// Only one fence exists at a time; the old circle goes before the new one is added.
		if (circle != null) {
			circle.remove();
		}
		circle = aMap.addCircle(new CircleOptions().center(center).radius(Integer.parseInt(text))
				.strokeColor(Color.rgb(18, 182, 247)).fillColor(Color.argb(48, 18, 182, 247)).strokeWidth(4));
		// Resetting lets the toast fire again at once if the vehicle is already outside the new
		// fence.
		isOutside = false;
		check();
	}

	/** 车辆与圆心的距离和半径比较；刚驶出时另有提示 */
	private void check() {
		if (circle == null) {
			return;
		}
		// Example: a distance of 523.6 m rounds to 524. With radius 500 the vehicle is outside,
		// and the text reads "plate 已驶出围栏，距中心524米，半径500米".
		int distance = Math.round(AMapUtils.calculateLineDistance(center, mkVehicle.getPosition()));
		boolean outside = distance > circle.getRadius();
		tvState.setText(plate + (outside ? " 已驶出围栏" : " 在围栏内") + "，距中心" + distance + "米，半径"
				+ (int) circle.getRadius() + "米");
		if (outside && !isOutside) {
			ToastUtil.showLong(plate + "已驶出电子围栏");
		}
		isOutside = outside;
	}

	/** 车辆位置：云平台的数据（有 j）是 GPS 坐标，换成地图坐标 */
	private LatLng position(JSONObject info) throws JSONException {
		// The presence of "j" marks the cloud format. Its GPS coordinates are converted into the
		// map's coordinate system before use.
		if (info.has("j")) {
			CoordinateConverter converter = new CoordinateConverter(this);
			converter.from(CoordinateConverter.CoordType.GPS);
			// LatLng takes latitude first, so j is the latitude and i the longitude.
			converter.coord(new LatLng(info.getDouble("j"), info.getDouble("i")));
			return converter.convert();
		}
		// galravio data is already in map coordinates: C is the latitude and B the longitude.
		return new LatLng(info.getDouble("C"), info.getDouble("B"));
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
		if (center != null) {
			unregisterReceiver(receiver);
		}
		mapView.onDestroy();
	}
}
