/*
 * Shows one location on an AMap map. The caller's extras supply the header title and a LatLng
 * under selectLatLng; the camera is centred on that point and a marker is placed there. The
 * MapView gets each lifecycle callback forwarded, as the map SDK needs.
 */
package com.galravio.personal.homepage;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 地图详情界面
 */

@ContentView(R.layout.activity_service_map)
public class ServiceMapActivity extends BaseActivity{
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_service_map_mv)
	MapView mapView;
	
	@ViewInject(com.galravio.vm_xbtvps.R.id.service_map_linear)
	LinearLayout linear;
	private AMap aMap;
	private LatLng latLng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the title from the extras, so the starting intent must carry a bundle.
		super.init(true, getIntent().getExtras().getString("title"),null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){  
			ImmersedStatusbarUtils.initAfterSetContentView(this,linear);
		} 
		
		// Must run before initOverview calls getMap, and receives the saved state so the map can
		// restore itself.
		mapView.onCreate(savedInstanceState);
		
		initOverview();
	}
	
	private void initOverview() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        
        latLng = (LatLng) getIntent().getExtras().get("selectLatLng");
        
        // Zoom 17 and tilt 0, keeping the map's current bearing.
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
				latLng, 17, 0, aMap
						.getCameraPosition().bearing))); 
        
        aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
		.fromBitmap(BitmapFactory.decodeResource(
		this.getResources(), R.drawable.ic_blue_1))).position(latLng));
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Each lifecycle call reaches the MapView after the activity's own.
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
