/*
 * Shows a start point and an end point passed as LatLng extras. Each point gets a marker, a
 * straight line joins them, the camera is centered on their midpoint, and the straight-line
 * distance is shown in kilometres. The map lifecycle callbacks are forwarded to the MapView.
 */
package com.galravio.navi;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 地图导航：起点 "peoLatLng" 到终点 "vehLatlng"，两点的标记、连线和直线距离
 */
@ContentView(R.layout.activity_navi)
public class NaviActivity extends BaseActivity {

	@ViewInject(R.id.navi_linear)
	LinearLayout linear;
	@ViewInject(R.id.navi_distance_tv)
	TextView mTvDistance;
	@ViewInject(R.id.navi_mv)
	MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The immersive status bar setup runs only on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "地图导航", null);
		// This must come before getMap so the map is ready when the markers are added.
		mapView.onCreate(savedInstanceState);

		// Both extras must be present LatLng values; a missing one is null, and the midpoint
		// computation below throws.
		LatLng start = (LatLng) getIntent().getExtras().get("peoLatLng");
		LatLng end = (LatLng) getIntent().getExtras().get("vehLatlng");
		AMap aMap = mapView.getMap();
		aMap.addMarker(new MarkerOptions().position(start).title("我的位置")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.navi_start)));
		aMap.addMarker(new MarkerOptions().position(end).title("目的地")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_1)));
		// The color is ARGB with full alpha, so the connecting line is opaque.
		aMap.addPolyline(new PolylineOptions().add(start, end).width(8).color(0xff3f9fe0));
		// 以两点中点为中心
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((start.latitude + end.latitude) / 2,
				(start.longitude + end.longitude) / 2), 14));

		// 米转公里，保留两位小数
		float distance = AMapUtils.calculateLineDistance(start, end);
		// Dividing the metres by 10 and rounding gives hundredths of a kilometre, and dividing by
		// 100 converts back: 12345 m becomes 1235, then 12.35 km.
		mTvDistance.setText("直线距离：" + Math.round(distance / 10f) / 100f + "km");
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
		mapView.onDestroy();
	}
}
