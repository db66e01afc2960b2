/*
 * Tests the oil cut and restore rows of the vehicle control screen against a local TrackingServer.
 * setUp attaches DataService, seeds the vehicle id, token and the stored personal password, and
 * builds ControlActivity with GT06 device extras. confirm taps a row, types into the password
 * popup, confirms and waits for a toast. The test compares that toast with the server's vehicle
 * record.
 */
package com.galravio.personal.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galravio.application.Resource;
import com.galravio.company.service.DataService;
import com.galravio.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.TrackingServer;
import testsupport.BoundServices;
import testsupport.Clicks;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

	private TrackingServer server;
	private ControlActivity activity;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		BoundServices.attach(DataService.class);
		Resource.VehID = 10001;
		Resource.Token = "SEEDTOKEN10001";
		CommonUtil.setPreferences("isCompanyLogin", false);
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		// The password the popup is checked against: "123456" passes and "654321" gets the
		// wrong-password toast.
		CommonUtil.setPreferences("pPassword", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class).putExtra("type", "GT06")
				.putExtra("CarPlate", "粤B12345").putExtra("SIM", "013800010001").putExtra("CameraNum", "0").putExtra("title", "控制");
		activity = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the password popup of a row, types the password and confirms; gives the toast. */
	private String confirm(int row, String password) {
		// Cleared first, so the wait below ends only on the toast from this confirmation.
		ShadowToast.reset();
		Clicks.click(activity.findViewById(row));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_pwd)).setText(password);
		Clicks.click(popup.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_certain_tv));
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void cutsAndRestoresOilWithThePassword() throws Exception {
		// The server's vehicle record, read again after each confirmation to see what the command
		// changed.
		JSONObject vehicle = server.data().find("serviceVehicles", "ID", "10001");
		assertEquals("密码错误！", confirm(com.galravio.vm_xbtvps.R.id.activity_control_linear_break_off, "654321"));
		// A wrong password sends nothing: the record has no "commands" key.
		assertEquals(false, vehicle.has("commands"));
		assertEquals("断油电指令已下发", confirm(com.galravio.vm_xbtvps.R.id.activity_control_linear_break_off, "123456"));
		// The cut command sets oilCut to true, and the restore command below sets it back to
		// false.
		assertEquals(true, vehicle.getBoolean("oilCut"));
		assertEquals("恢复油电指令已下发", confirm(com.galravio.vm_xbtvps.R.id.activity_control_linear_break_recovery, "123456"));
		assertEquals(false, vehicle.getBoolean("oilCut"));
	}
}
