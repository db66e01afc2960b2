/*
 * Robolectric tests for the cloud vehicle detail screen, the A5 interval setting, the low-power
 * list and the vehicle polling service. Each test runs against its own local TrackingServer, which
 * is started in setUp and stopped in tearDown. A test first logs in through the blocking
 * CloudRequest helper, then builds an activity or service. It waits with Waits.until for the
 * server's reply to reach views, toasts, the activity result or listener callbacks, and checks
 * sent commands through server.data().
 */
package com.aldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudDetailInfoActivity;
import com.aldetia.company.main.monitor.CloudA5SettingActivity;
import com.aldetia.company.main.monitor.CloudLowpowerActivity;
import com.aldetia.company.service.EmuVehCloudService;
import com.galravio.company.interfas.VehCloudResult;
import com.galravio.vm_xlyk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.TrackingServer;
import testsupport.Waits;

/** The cloud vehicle detail, A5 setting and low power screens, and the cloud vehicle service. */
@RunWith(RobolectricTestRunner.class)
public class CloudVehiclesTest {

	/**
	 * Replaced before every test, so recorded commands and sessions do not carry over.
	 */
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

	/**
	 * Blocks until the login response callback has run, so the session exists before the screens
	 * below send requests with it.
	 */
	private static void login(String method, String key, String name, String psw) {
		Map<String, String> params = new HashMap<>();
		params.put(key, name);
		params.put("psw", psw);
		final boolean[] done = new boolean[1];
		CloudRequest.sendRecordRequest(null, method, params, response -> done[0] = true, null);
		Waits.until(() -> done[0]);
	}

	private static void company() {
		login("login/AppLogin/login.json", "user", "cloudfleet", "cloud4001");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheVehicleOrTheRefusal() {
		company();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudDetailInfoActivity.class)
				.putExtra("vehicleid", "31003").putExtra("plate", "粤B30103");
		CloudDetailInfoActivity detail = Robolectric.buildActivity(CloudDetailInfoActivity.class, intent).setup().get();
		// The terminal field fills last from the response, so a non-empty value means the detail
		// has loaded.
		Waits.until(() -> text(detail, R.id.detail_vehicle_terminal).length() > 0);
		assertEquals("粤B30103", text(detail, R.id.detail_plate));
		assertEquals("GT02", text(detail, R.id.detail_vehicle_terminal));
		assertEquals("98km/h", text(detail, R.id.detail_location_speed));
		assertEquals("301030", text(detail, R.id.detail_service_pwd));
		assertEquals("超速报警 低电压报警", text(detail, R.id.detail_alarm_info));
		// The oil-state row is hidden for this vehicle.
		assertEquals(View.GONE, detail.findViewById(R.id.detail_state_vehicleoil).getVisibility());

		// The same intent with another vehicle id is refused with a "没有该车辆" toast instead of
		// showing details.
		intent.putExtra("vehicleid", "30001");
		Robolectric.buildActivity(CloudDetailInfoActivity.class, intent).setup();
		Waits.until(() -> "没有该车辆".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void a5SettingChecksTheIntervalAndSendsIt() throws Exception {
		// A personal login by plate, for the vehicle whose interval is set.
		login("login/AppSingleLogin/login.json", "plate", "京A11111", "cloud111");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudA5SettingActivity.class).putExtra("vehid", "30002");
		CloudA5SettingActivity a5 = Robolectric.buildActivity(CloudA5SettingActivity.class, intent).setup().get();
		EditText value = a5.findViewById(R.id.activity_a5setting_cloud_value_et);
		// 0 is outside the 1 to 1440 minute range named in the toast, so nothing is sent.
		value.setText("0");
		a5.findViewById(R.id.activity_a5setting_cloud_save_btn).performClick();
		assertEquals("请输入1-1440分钟的回传间隔", ShadowToast.getTextOfLatestToast());

		value.setText("60");
		Thread.sleep(400); // xUtils ignores a second click within 300 ms
		a5.findViewById(R.id.activity_a5setting_cloud_save_btn).performClick();
		// The screen finishes only after the command is accepted.
		Waits.until(a5::isFinishing);
		assertEquals("指令下发成功", ShadowToast.getTextOfLatestToast());
		// The command is recorded on the vehicle's server entry: type A5RETURN with message "1|60"
		// for an interval of 60 minutes.
		JSONObject sent = server.data().find("cloudFleet", "a", "30002").getJSONArray("commands").getJSONObject(0);
		assertEquals("A5RETURN 1|60", sent.getString("commandType") + " " + sent.getString("commandMsg"));
	}

	@Test
	public void lowPowerListsTheWeakestFirstAndReturnsThePick() {
		company();
		CloudLowpowerActivity lowpower = Robolectric.buildActivity(CloudLowpowerActivity.class).setup().get();
		ListView list = lowpower.findViewById(R.id.activity_lowpower_cloud_listview);
		Waits.until(() -> list.getAdapter() != null);
		// Three low-power vehicles, with the lowest battery, 8%, listed first.
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("湘A30104", ((TextView) first.findViewById(R.id.list_lowpower_item_tvplate)).getText().toString());
		assertEquals("8%", ((TextView) first.findViewById(R.id.list_lowpower_item_tvele)).getText().toString());

		// Picking a row finishes the screen with RESULT_OK and returns that vehicle's id under
		// FromVehid.
		list.getAdapter().getView(2, null, list).performClick();
		assertTrue(lowpower.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lowpower).getResultCode());
		assertEquals("31007", shadowOf(lowpower).getResultIntent().getStringExtra("FromVehid"));
	}

	@Test
	public void servicePollsThePickedGroupsVehiclesAgain() {
		company();
		EmuVehCloudService service = Robolectric.buildService(EmuVehCloudService.class).create().get();
		// The other listeners are no-ops and only need to be present for the service's polls.
		service.setRespondListener((state, groups) -> { }, (state, map, counts) -> { }, (state, alarms) -> { });
		shadowOf(Looper.getMainLooper()).idle(); // the first poll, before a group is picked
		final List<String> updates = new ArrayList<>();
		// Each update is recorded as its state, the vehicle ids and the four type counts joined.
		// For example, counts 2, 0, 1, 1 read "2011".
		VehCloudResult vehicles = (state, map, typeCount) -> updates.add(state + " " + map.keySet() + " "
				+ typeCount[0] + typeCount[1] + typeCount[2] + typeCount[3]);
		service.setVehListener(vehicles, "503");
		// Choosing group 503 triggers an immediate poll of its vehicles.
		Waits.until(() -> updates.size() == 1);
		// Advancing ten seconds brings the next poll, which reports state 2 with the same two
		// vehicles and counts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Waits.until(() -> updates.size() == 2);
		assertEquals("[1 [31004, 31005] 2011, 2 [31004, 31005] 2011]", updates.toString());
	}
}
