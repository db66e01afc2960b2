/*
 * Robolectric tests check that push registration reaches a stub tracking server with an alarm mask
 * and the expected set of fields. Two register classes are covered: PushRegister and
 * CloudPushRegister. A fresh server is started and set in the config before each test, and it is
 * stopped after the test. Each test sets the personal-login preference and builds an alias for
 * user "1". It then calls getRegister and polls until the isPushState preference turns true, and
 * only then reads what the server recorded under that alias. The cloud test first logs in through
 * CloudRequest and waits for its success callback.
 */
package com.galravio.personal.setting;

import static org.junit.Assert.assertEquals;

import com.aldetia.api.CloudRequest;
import com.aldetia.personal.setting.CloudJpushUtil;
import com.aldetia.personal.setting.CloudPushRegister;
import com.galravio.api.TrackingRequest;
import com.galravio.util.CommonUtil;
import com.galravio.util.JpushUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubserver.TrackingServer;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class PushRegisterTest {

	private TrackingServer server;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void personalRegistrationSendsAlarmMask() throws Exception {
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		final String alias = JpushUtil.getAlias(RuntimeEnvironment.getApplication(), "1");
		PushRegister.getRegister(RuntimeEnvironment.getApplication(), alias, "vehicleId", "10001");
		// Polls until the registration has set this preference to true, because reading the server
		// before that point could find no record for the alias.
		Waits.until(() -> (Boolean) CommonUtil.getPreference("isPushState", Boolean.class));
		String mask = server.data().pushRegistration(alias).getString("mask");
		assertEquals(32, mask.length());
		// The server records the field names it received as a JSON array under "sent", and unlike
		// the cloud case below no appkey is expected here.
		assertEquals("[\"id\",\"imei\",\"mask\",\"platform\",\"vehicleId\"]", server.data().pushRegistration(alias).getString("sent"));
	}

	@Test
	public void cloudRegistrationSendsTwentyFourAlarmStates() throws Exception {
		Map<String, String> login = new HashMap<String, String>();
		login.put("plate", "粤B54321");
		login.put("psw", "654321");
		// A one-element array lets the anonymous listener set a flag that the waiting lambda can
		// read.
		final boolean[] loggedIn = new boolean[1];
		CloudRequest.sendRecordRequest(null, "login/AppSingleLogin/login.json", login,
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String response) {
						loggedIn[0] = true;
					}
				}, null);
		Waits.until(() -> loggedIn[0]);
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		final String alias = CloudJpushUtil.getAlias(RuntimeEnvironment.getApplication(), "1");
		CloudPushRegister.getRegister(RuntimeEnvironment.getApplication(), alias, "vehicleId", "30001");
		Waits.until(() -> (Boolean) CommonUtil.getPreference("isPushState", Boolean.class));
		assertEquals(24, server.data().pushRegistration(alias).getString("mask").length());
		// the app key only: the push service's master secret stays with the platform
		assertEquals("[\"appkey\",\"id\",\"imei\",\"mask\",\"platform\",\"vehicleId\"]", server.data().pushRegistration(alias).getString("sent"));
	}
}
