/*
 * Robolectric test of the monitor setting screen sending a new report interval for the selected
 * vehicle to the stub tracking server. The selected vehicle comes from a static field of the
 * monitor screen, and the login state from shared preferences and Resource. The test then checks
 * both the confirmation toast and the value stored on the server.
 */
package com.galravio.company.monitor;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.galravio.application.Resource;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.company.service.DataService;
import com.galravio.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.TrackingServer;
import testsupport.BoundServices;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class MonitorSettingActivityTest {

	private TrackingServer server;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		BoundServices.attach(DataService.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void setsTheSelectedVehiclesReportInterval() throws Exception {
		// The company-login flag and the static uid, token and CarID must be set before the
		// activity is built.
		CommonUtil.setPreferences("isCompanyLogin", true);
		Resource.EVUid = "2001";
		Resource.EVToken = "SEEDTOKEN2001";
		CompanyMonitorActivity.CarID = "20003";
		MonitorSettingActivity activity = Robolectric.buildActivity(MonitorSettingActivity.class).setup().get();
		((EditText) activity.findViewById(com.galravio.vm_xbtvps.R.id.monitor_setting_interval_et)).setText("60");
		activity.findViewById(com.galravio.vm_xbtvps.R.id.monitor_setting_sure_tv).performClick();
		// The request is asynchronous, so the test waits for any toast before checking its text.
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("回传间隔已设为60分钟", ShadowToast.getTextOfLatestToast());
		// The server record is found by matching "ID" to 20003 in "serviceVehicles", which proves
		// the interval reached the server and not only the toast.
		assertEquals(60, server.data().find("serviceVehicles", "ID", "20003").getInt("interval"));
	}
}
