/*
 * Shows one vehicle on a map. The plate, latitude and longitude arrive as intent extras, a marker
 * is placed at that point and the camera is centered there at zoom 18. The coordinate text is
 * shown at once and is extended with the address when the GeoCoder callback returns. Each activity
 * lifecycle callback is forwarded to the MapView.
 */
package com.galravio.company.monitor;

import android.os.Bundle;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 街景：车辆所在的位置（extras plate，lat、lon 文本）和那里的地址，地图以车辆为中心。没有街景图像可用，
 * 以地图和地址代替。
 */
@ContentView(R.layout.activity_street)
public class StreetActivity extends BaseActivity {

	@ViewInject(R.id.activity_street_mapview)
	private MapView mapView;
	@ViewInject(R.id.activity_street_position_tv)
	private TextView tvPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The plate is used both as the title bar text and as the marker title.
		String plate = getIntent().getStringExtra("plate");
		init(true, plate, null);
		// mapView.onCreate must run before getMap is used below, and it receives the saved state
		// so the map can restore itself.
		mapView.onCreate(savedInstanceState);
		// lat and lon arrive as strings; a missing or non-numeric extra makes parseDouble throw,
		// and the screen fails to open.
		final LatLng latLng = new LatLng(Double.parseDouble(getIntent().getStringExtra("lat")),
				Double.parseDouble(getIntent().getStringExtra("lon")));
		mapView.getMap().addMarker(new MarkerOptions().position(latLng).title(plate).anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_caronline)));
		mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
		final String position = "经度:" + latLng.longitude + "  纬度:" + latLng.latitude;
		tvPosition.setText(position);
		new GeoCoder(this, latLng, new CoderResult() {
			@Override
			public void address(String address, String city) {
				// A null address shows the not-found message under the coordinates instead of
				// leaving the line blank.
				tvPosition.setText(position + "\n" + (address == null ? "未获取到地址" : address));
			}
		});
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
