/*
 * Opens the nearby-service list for repair shops, with a position given through the shadow
 * LocationManager. It checks the list rows, the dialog choices for map overview and navigation,
 * and the case where GPS is off. choose taps a list row, then one view of the latest dialog, and
 * returns the next Intent the list screen started. at sets a last known GPS location and returns
 * the manager, so that GPS can later be turned off.
 */
package com.galravio.personal.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.navi.NaviActivity;
import com.galravio.vm_xlyk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class AroundServiceActivityTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps a place, then one choice of the dialog; answers the screen started. */
	private static Intent choose(Activity around, ListView list, int row, int choice) {
		// performItemClick is given the row's child view, so only rows already laid out can be
		// chosen.
		list.performItemClick(list.getChildAt(row), row, row);
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return shadowOf(around).getNextStartedActivity();
	}

	/** Makes the device know a position; answers its location manager. */
	private static LocationManager at(double latitude, double longitude) {
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		return location;
	}

	@Test
	public void repairShopsNearbyOpenMapOverviewAndNavigation() {
		// At this position the list holds two shops.
		LocationManager location = at(39.9087, 116.4700);

		Activity around = Robolectric.buildActivity(AroundServiceActivity.class, new Intent().putExtra("type", "维修服务"))
				.setup().get();
		final ListView list = around.findViewById(R.id.activity_home_around_service_lv);
		Waits.until(() -> list.getChildCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		// Name, phone and distance are joined with spaces. The phone text itself holds two numbers
		// on separate lines.
		assertEquals("安捷汽车修理厂(双井店) 010-67734400\n13901010000 1.52km",
				((TextView) list.getChildAt(0).findViewById(R.id.around_service_name_tv)).getText() + " "
						+ ((TextView) list.getChildAt(0).findViewById(R.id.around_service_tel_tv)).getText() + " "
						+ ((TextView) list.getChildAt(0).findViewById(R.id.around_service_distance_tv)).getText());

		// The overview Intent carries the second shop's name as title along with its position, and
		// ServiceMapActivity then shows that name as its heading.
		Intent overview = choose(around, list, 1, R.id.dialog_overview_map_tv);
		assertEquals("快修汽车维修中心(呼家楼店) lat/lng: (39.9225,116.458)",
				overview.getStringExtra("title") + " " + overview.getParcelableExtra("selectLatLng"));
		assertEquals("快修汽车维修中心(呼家楼店)",
				text(Robolectric.buildActivity(ServiceMapActivity.class, overview).setup().get(), R.id.activity_base_title1_tv));

		Intent navi = choose(around, list, 0, R.id.dialog_map_nvai_tv);
		// Navigation shows the straight-line distance already listed for the first shop, 1.52km.
		assertEquals("直线距离：1.52km",
				text(Robolectric.buildActivity(NaviActivity.class, navi).setup().get(), R.id.navi_distance_tv));

		// With GPS turned off, the same choice opens the location settings screen and asks for GPS
		// in a toast.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, choose(around, list, 0, R.id.dialog_map_nvai_tv).getAction());
		assertEquals("请开启GPS功能", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchWaitsForAFixAndEndsItsSpinnerWhenNothingIsNear() {
		Activity around = Robolectric.buildActivity(AroundServiceActivity.class, new Intent().putExtra("type", "维修服务"))
				.setup().get();
		ListView list = around.findViewById(R.id.activity_home_around_service_lv);
		// Four seconds without a known location leave the adapter unset, so no search has run.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertNull("no fix yet, no search", list.getAdapter());
		at(39.9087, 116.4700);
		// Once a fix exists, the search runs within the next four seconds.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(2, list.getAdapter().getCount());

		// A far-off position in a new screen gives an empty adapter after one second, and the
		// title spinner is hidden.
		at(30.0, 100.0);
		around = Robolectric.buildActivity(AroundServiceActivity.class, new Intent().putExtra("type", "维修服务")).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, ((ListView) around.findViewById(R.id.activity_home_around_service_lv)).getAdapter().getCount());
		assertEquals(View.GONE, around.findViewById(R.id.title_progress_iv).getVisibility());
	}
}
