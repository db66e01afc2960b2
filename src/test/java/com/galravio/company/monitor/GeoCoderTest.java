package com.galravio.company.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.amap.api.maps.model.LatLng;

@RunWith(RobolectricTestRunner.class)
public class GeoCoderTest {
	private String[] result;

	private void geocode(double lat, double lng) {
		new GeoCoder(RuntimeEnvironment.getApplication(), new LatLng(lat, lng), new CoderResult() {
			@Override
			public void address(String address, String type) {
				result = new String[] { address, type };
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void givesTheNearestPlacesAddress() {
		// 100 m east of 中国石化建国路加油站, 900 m from the next place
		geocode(39.9075, 116.4732);
		assertEquals("北京市朝阳区建国路89号", result[0]);
		assertEquals("北京市", result[1]);
	}

	@Test
	public void givesNullFarFromAnyPlace() {
		geocode(39.95, 116.40);
		assertNull(result[0]);
	}
}
