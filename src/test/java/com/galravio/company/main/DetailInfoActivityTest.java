/*
 * Robolectric tests for the vehicle detail screen, run against a stub tracking server started and
 * stopped around each test. Every test opens the activity with the same plate and vehicle id, then
 * reads the filled-in text views through one helper. One test checks the normal load. One forces a
 * failed load by using a token the server rejects, then retries through the error dialog. One
 * feeds a hand-built result straight into the activity to check how raw "key=value" cells are
 * turned into text. The uid and token live in static fields of Resource, so setUp resets them
 * before each test.
 */
package com.galravio.company.main;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.company.service.DetailService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.TrackingServer;
import testsupport.BoundServices;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class DetailInfoActivityTest {

	private TrackingServer server;
	private DetailInfoActivity activity;

	/**
	 * Resets the static uid and token, because a test that changes them would otherwise leak its
	 * value into the next one.
	 */
	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		BoundServices.attach(DetailService.class);
		Resource.EVUid = "2001";
		Resource.EVToken = "SEEDTOKEN2001";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The plate extra is what the plate view shows, and the first test asserts it unchanged; the
	 * loginTcp extra is passed as is.
	 */
	private void open(String vehicleid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailInfoActivity.class)
				.putExtra("loginTcp", "1,2001").putExtra("vehicleid", vehicleid).putExtra("plate", "京AD1002");
		activity = Robolectric.buildActivity(DetailInfoActivity.class, intent).setup().get();
	}

	/**
	 * Assumes the id belongs to a TextView; any other view type throws ClassCastException.
	 */
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheVehiclesDetail() {
		open("20002");
		// The detail loads asynchronously, so the test waits for the vehicle number to be filled
		// before asserting the other fields.
		Waits.until(() -> text(com.galravio.vm_xbtvps.R.id.detail_vehicle_number).length() > 0);
		assertEquals("京AD1002", text(com.galravio.vm_xbtvps.R.id.detail_plate));
		assertEquals("20002", text(com.galravio.vm_xbtvps.R.id.detail_vehicle_number));
		assertEquals("GT06", text(com.galravio.vm_xbtvps.R.id.detail_vehicle_terminal));
		assertEquals("88km/h", text(com.galravio.vm_xbtvps.R.id.detail_location_speed));
		assertEquals("8123.4Km", text(com.galravio.vm_xbtvps.R.id.detail_location_mileage));
		assertEquals("报警", text(com.galravio.vm_xbtvps.R.id.detail_state_vehicle));
		assertEquals(" 超速报警", text(com.galravio.vm_xbtvps.R.id.detail_alarm_info));
	}

	@Test
	public void failedLoadOffersARetryThatLoads() {
		// A token the stub server does not accept makes the first load fail, which should bring up
		// the retry dialog.
		Resource.EVToken = "OLDTOKEN";
		open("20002");
		Waits.until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The valid token must be restored before the retry is clicked, or the retried request
		// would fail again.
		Resource.EVToken = "SEEDTOKEN2001";
		dialog.findViewById(com.galravio.vm_xbtvps.R.id.prompt_request).performClick();
		// Checked right after the click: the loading image must be shown while the retried request
		// is still running.
		assertEquals(View.VISIBLE, activity.findViewById(com.galravio.vm_xbtvps.R.id.activity_detail_img_loading).getVisibility());
		Waits.until(() -> text(com.galravio.vm_xbtvps.R.id.detail_vehicle_number).equals("20002"));
	}

	@Test
	public void showsValuesAfterTheFirstEqualsSignAndDashesForMissingOnes() {
		open("20002");
		// Bypasses the server and calls the activity's result callback directly with four arrays,
		// whose cells are matched to views by position.
		activity.detailResult.content(0, "[[\"a=1\",\"b\",\"c=x=y\",\"d=\",\"e=5\"],"
				+ "[\"t=\",\"o=\",\"a=\",\"s=\",\"d=\",\"m=-1Km\",\"h=\",\"r=\"],"
				+ "[\"a=\",\"b=\",\"c=\",\"d=\",\"e=\",\"f=\",\"g=\",\"h=\",\"i=\"],[\"x\",\"报警=断电\",\"报警=超速\"]]");
		assertEquals("1", text(com.galravio.vm_xbtvps.R.id.detail_vehicle_number));
		assertEquals("--", text(com.galravio.vm_xbtvps.R.id.detail_vehicle_type));
		// "c=x=y" shows "x", the text between the first and second '='.
		assertEquals("x", text(com.galravio.vm_xbtvps.R.id.detail_vehicle_terminal));
		assertEquals("--", text(com.galravio.vm_xbtvps.R.id.detail_vehicle_name));
		// "m=-1Km" in the second array shows dashes, not the negative mileage.
		assertEquals("--", text(com.galravio.vm_xbtvps.R.id.detail_location_mileage));
		// Each alarm cell adds a space and the text after its '='; "x" has no '=', so it adds
		// nothing.
		assertEquals(" 断电 超速", text(com.galravio.vm_xbtvps.R.id.detail_alarm_info));
	}
}
