/*
 * Robolectric tests for the map-based screens: the street view, the navigation overview and the
 * electronic fence. Each screen is built from an Intent whose extras carry the positions, so no
 * server is involved. The navigation and fence screens are then updated by an app-wide broadcast,
 * and the main looper is idled so the receiver runs before the assertions. The expected distances
 * follow from plain geometry on the given coordinates.
 */
package com.galravio.company.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.personal.monitor.EnclosureActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the component on the caller's Intent, so extras built inline can be passed without
	 * naming the class twice.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent extras) {
		return Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/**
	 * sendBroadcast only queues delivery; idling the main looper runs the receivers before the
	 * test reads the views.
	 */
	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streetShowsThePlateThePositionAndItsAddress() {
		StreetActivity street = open(StreetActivity.class,
				new Intent().putExtra("plate", "京AD1001").putExtra("lat", "39.9075").putExtra("lon", "116.472"));
		ArrayList<View> title = new ArrayList<View>();
		// The plate must appear in exactly one view of the window.
		street.getWindow().getDecorView().findViewsWithText(title, "京AD1001", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, title.size());
		// Coordinates are passed as strings and shown with longitude first, then the address on a
		// second line.
		assertEquals("经度:116.472  纬度:39.9075\n北京市朝阳区建国路89号", text(street, com.galravio.vm_xbtvps.R.id.activity_street_position_tv));
		// no place within the search radius: no address
		street = open(StreetActivity.class, new Intent().putExtra("plate", "京AD1001").putExtra("lat", "39.95").putExtra("lon", "116.4"));
		assertEquals("经度:116.4  纬度:39.95\n未获取到地址", text(street, com.galravio.vm_xbtvps.R.id.activity_street_position_tv));
	}

	@Test
	public void naviOverviewFollowsTheVehicle() {
		NaviOverviewActivity navi = open(NaviOverviewActivity.class, new Intent().putExtra("peoLatLng", new LatLng(39.9140, 116.4550))
				.putExtra("vehLatlng", new LatLng(39.9075, 116.472)).putExtra("naviVehState", "17"));
		// 0.0065° of latitude is about 0.72 km and 0.017° of longitude near latitude 39.9° about
		// 1.45 km, giving about 1.62 km.
		assertEquals("车辆状态:行驶\n与车辆相距:1.62公里", text(navi, com.galravio.vm_xbtvps.R.id.activity_navi_overview_distance_tv));
		// 人的位置还没有时（null）保留原来的
		broadcast(new Intent("com.galravio.update_carinfo_broadcast_action").putExtra("naviVehLatLng", new LatLng(39.9222, 116.458))
				.putExtra("naviPeoLatLng", (LatLng) null).putExtra("naviVehState", "272"));
		// The new vehicle point is 0.0082° north and 0.003° east of the kept person point, about
		// 0.91 km and 0.26 km, so about 947 m; under one kilometre the distance is shown in
		// metres.
		assertEquals("车辆状态:报警\n与车辆相距:947米", text(navi, com.galravio.vm_xbtvps.R.id.activity_navi_overview_distance_tv));
	}

	@Test
	public void fenceSaysWhenTheVehicleLeavesIt() throws Exception {
		// The vehicle info is a JSON string using keys B (longitude), C (latitude) and vehName;
		// the fence is centred on this first position.
		EnclosureActivity fence = open(EnclosureActivity.class, new Intent().putExtra("vehicleInfo",
				new JSONObject().put("B", "114.0510").put("C", "22.5410").put("vehName", "粤B12345").toString()));
		((EditText) fence.findViewById(com.galravio.vm_xbtvps.R.id.activity_enclosure_radius_et)).setText("800");
		fence.findViewById(com.galravio.vm_xbtvps.R.id.activity_enclosure_set_tv).performClick();
		// The fence centre is the vehicle's own position, so the distance is 0 m.
		assertEquals("粤B12345 在围栏内，距中心0米，半径800米", text(fence, com.galravio.vm_xbtvps.R.id.activity_enclosure_state_tv));
		broadcast(new Intent("com.galravio.enclosure_broadcast_action").putExtra("vehicleInfo",
				new JSONObject().put("B", "114.0660").put("C", "22.5480").put("vehName", "粤B12345").toString()));
		// The new point is 0.015° east and 0.007° north, about 1.54 km and 0.78 km, about 1726 m,
		// which is beyond the 800 m radius.
		assertEquals("粤B12345 已驶出围栏，距中心1726米，半径800米", text(fence, com.galravio.vm_xbtvps.R.id.activity_enclosure_state_tv));
		// Leaving the fence also shows a toast with the plate.
		assertEquals("粤B12345已驶出电子围栏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fenceReadsTheCloudKeys() throws Exception {
		// The same screen also accepts i and j as numbers and c as the plate in place of B, C and
		// vehName.
		EnclosureActivity fence = open(EnclosureActivity.class, new Intent().putExtra("vehicleInfo",
				new JSONObject().put("i", 114.0510).put("j", 22.5410).put("c", "粤B54321").toString()));
		fence.findViewById(com.galravio.vm_xbtvps.R.id.activity_enclosure_set_tv).performClick();
		// Setting the fence with an empty radius only shows a prompt toast.
		assertEquals("请输入围栏半径", ShadowToast.getTextOfLatestToast());
		((EditText) fence.findViewById(com.galravio.vm_xbtvps.R.id.activity_enclosure_radius_et)).setText("300");
		fence.findViewById(com.galravio.vm_xbtvps.R.id.activity_enclosure_set_tv).performClick();
		assertEquals("粤B54321 在围栏内，距中心0米，半径300米", text(fence, com.galravio.vm_xbtvps.R.id.activity_enclosure_state_tv));
	}
}
