/*
 * Drives VehicleService and HTdataService against a fresh stub tracking server, setting the static
 * Resource credentials first in each case. Every listener answer goes into one shared list that
 * the tests wait on. Company vehicles and groups arrive through two listeners and are tagged by
 * name, while personal vehicle data arrives as a state with a JSON object.
 */
package com.galravio.company.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galravio.application.Resource;
import com.galravio.company.interfas.EmuResult;
import com.galravio.company.interfas.VehicleResult;
import com.galravio.company.net.DataResult;
import com.galravio.personal.service.HTdataService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.TrackingServer;
import testsupport.Waits;

/** The company vehicle list and the personal vehicle's data, as the monitor screens get them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private TrackingServer server;
	/**
	 * Filled by the listeners and polled by Waits.until. JUnit builds a new instance for each
	 * test, so the list starts empty every time.
	 */
	private final List<Object[]> answers = new ArrayList<Object[]>();

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void vehiclesOf(String uid, String token) {
		Resource.EVUid = uid;
		Resource.EVToken = token;
		Robolectric.buildService(VehicleService.class).create().get().setRespondListener(new VehicleResult() {
			@Override
			public void content(int state, JSONArray result) {
				answers.add(new Object[] { "vehicles", state, result });
			}
		}, new EmuResult() {
			@Override
			public void content(int state, JSONArray result) {
				answers.add(new Object[] { "groups", state, result });
			}
		});
	}

	@Test
	public void userWithoutGroupsGetsNoRights() {
		// Account 2002 answers only through the groups listener, with state 0, and the test waits
		// for no vehicle answer.
		vehiclesOf("2002", "SEEDTOKEN2002");
		Waits.until(() -> answers.size() == 1);
		assertEquals("groups", answers.get(0)[0]);
		assertEquals(0, answers.get(0)[1]);
	}

	private void personalData(int vehId, String token) {
		Resource.VehID = vehId;
		Resource.Token = token;
		Robolectric.buildService(HTdataService.class).create().get().setRespondListener(new DataResult() {
			@Override
			public void content(int state, JSONObject jsonObject) {
				answers.add(new Object[] { state, jsonObject });
			}
		});
	}

	@Test
	public void personalVehicleDataIsAskedForAgainAfterTheInterval() {
		personalData(10001, "SEEDTOKEN10001");
		Waits.until(() -> answers.size() == 1);
		assertEquals(0, answers.get(0)[0]);
		// The first answer comes without advancing time, and moving the looper 10 s ahead must
		// bring a second one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Waits.until(() -> answers.size() == 2);
	}

	@Test
	public void vehicleWithoutPositionIsStateOneWithItsPlate() {
		personalData(10003, "SEEDTOKEN10003");
		Waits.until(() -> answers.size() == 1);
		// Vehicle 10003 has no position, so its answer carries state 1, with the plate under key
		// C.
		assertEquals(1, answers.get(0)[0]);
		assertEquals("湘A0T888", ((JSONObject) answers.get(0)[1]).optString("C"));
	}
}
