/*
 * Robolectric tests of the company side of the cloud app, run against a TrackingServer started and
 * stopped around each test. Each test opens the monitor through a real login request or a given
 * intent. It then clicks views, rows and popup items and reads the resulting texts, toasts,
 * started intents and server records. Work off the main thread is awaited with Waits.until, and
 * delayed tasks run when the main looper is idled or advanced. Vehicle data, the uid and the
 * password live in static fields shared by the screens, which is why setUp clears them.
 */
package com.aldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudARActivity;
import com.aldetia.company.main.CloudDetailInfoActivity;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.company.main.CloudMonitorActivity;
import com.aldetia.company.main.CloudPathActivity;
import com.aldetia.company.main.monitor.CloudA5SettingActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;
import com.aldetia.company.main.monitor.CloudLowpowerActivity;
import com.aldetia.company.main.monitor.CloudSelectVehicleActivity;
import com.aldetia.company.service.EmuVehCloudService;
import com.aldetia.personal.setting.CloudPushSettingActivity;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.galravio.application.Resource;
import com.galravio.company.data.QueryData;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import stubserver.TrackingServer;
import testsupport.BoundServices;
import testsupport.Clicks;
import testsupport.Waits;

/** The cloud app's company side: login, the monitor with its popups and the select-vehicle screen. */
@RunWith(RobolectricTestRunner.class)
public class CloudCompanyMonitorTest {

	private TrackingServer server;
	private CloudMonitorActivity monitor;
	private ActivityController<CloudMonitorActivity> controller;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		// These statics outlive each activity in the process. If they kept a value from an earlier
		// test, openMonitor's wait for arrayEmu would pass before this test's data had loaded.
		CloudMonitorActivity.arrayEmu = null;
		CloudMonitorActivity.mapVehicle = null;
		CloudMonitorActivity.isChangeInfo = false;
		Resource.cloudEVUid = 0;
	}

	@After
	public void tearDown() {
		// Tests that never open the monitor leave it null; the executor is read by reflection and
		// may not have been created.
		if (monitor != null && field("scheduledThreadPool") != null) {
			((ExecutorService) field("scheduledThreadPool")).shutdownNow(); // as onDestroy does; the map cannot be destroyed here
		}
		server.stop();
	}

	/** The monitor as the company login leaves it: session, the login's password, bound service, counts. */
	private void openMonitor(Intent intent) {
		// With no intent, the login request is sent directly and only its completion is awaited.
		// The password is then set as the company login would leave it.
		if (intent == null) {
			Map<String, String> params = new HashMap<>();
			params.put("user", "cloudfleet");
			params.put("psw", "cloud4001");
			final boolean[] done = new boolean[1];
			CloudRequest.sendRecordRequest(null, "login/AppLogin/login.json", params, r -> done[0] = true, null);
			Waits.until(() -> done[0]);
			Resource.cloudPassword = "cloud4001";
		}
		// Attached before setup() runs create, start and resume on the activity.
		BoundServices.attach(EmuVehCloudService.class);
		controller = Robolectric.buildActivity(CloudMonitorActivity.class, intent).setup();
		monitor = controller.get();
		// Counts load asynchronously; arrayEmu being set and the total leaving 全部:0辆 together mark
		// the vehicle data as shown.
		Waits.until(() -> CloudMonitorActivity.arrayEmu != null && !text(monitor, R.id.activity_cloudmonitor_tvwholenum).equals("全部:0辆"));
	}

	private static String text(Object root, int id) {
		// Accepts an activity or a view root, so screens, popups and list rows share one lookup.
		View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static PopupWindow popup() {
		// The newest popup the application has shown; dialogs and menus are reached through it
		// right after the click that opens them.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static View row(ListView list, int position) {
		// Asks the adapter for a fresh row instead of an on-screen child, so rows can be read and
		// clicked even if the list was never laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private String info() {
		// Reads the text of the info window the monitor returns for its marker, which tests match
		// line by line.
		return text(monitor.getInfoWindow(null), R.id.layout_marker_textview_info);
	}

	private Object field(String name) {
		// Reads a private field of the monitor by name; a renamed field fails only when the test
		// runs.
		return ReflectionHelpers.getField(monitor, name);
	}

	private void click(int id) {
		Clicks.click(monitor.findViewById(id));
	}

	/** Opens the select-vehicle screen from the monitor's list icon, with the first group expanded. */
	private CloudSelectVehicleActivity openSelect() {
		click(R.id.activity_cloudmonitor_imageview_close);
		// Robolectric only records the started intent, so the select screen is built by hand from
		// it.
		CloudSelectVehicleActivity select = Robolectric
				.buildActivity(CloudSelectVehicleActivity.class, shadowOf(monitor).getNextStartedActivity()).setup().get();
		ListView tree = select.findViewById(R.id.activity_cloud_select_vehicle_car_group_lv);
		if (tree.getAdapter().getCount() == 2) { // the tree stays expanded between visits
			// The icon toggles the first group's expansion: from the four rows shown in
			// selectVehicleTreeCountsEachGroupWithItsSubgroups, one click leaves two, so two rows
			// here means collapsed.
			row(tree, 0).findViewById(R.id.item_select_vehicle_icon_ll).performClick();
		}
		return select;
	}

	/** Taps a group of the tree (rows: 云途车队, 深圳分队, 长沙分队, 备用车组) and waits for its vehicles. */
	private static ListView group(CloudSelectVehicleActivity select, int position) {
		ListView vehicles = select.findViewById(R.id.activity_cloud_select_vehicle_vehicle_lv);
		// Keeping the old adapter lets the wait below tell a fresh vehicle list from the previous
		// group's.
		ListAdapter before = vehicles.getAdapter();
		row(select.findViewById(R.id.activity_cloud_select_vehicle_car_group_lv), position)
				.findViewById(R.id.item_select_vehicle_label_tv).performClick();
		Waits.until(() -> vehicles.getAdapter() != before && vehicles.getAdapter().getCount() > 0);
		return vehicles;
	}

	private static String plates(ListView vehicles) {
		StringBuilder plates = new StringBuilder();
		for (int i = 0; i < vehicles.getAdapter().getCount(); i++) {
			plates.append(text(row(vehicles, i), R.id.item_select_vehicle_plate_tv)).append(' ');
		}
		// Plates are joined by single spaces in adapter order, as the tab assertions compare them.
		return plates.toString().trim();
	}

	private static void pick(ListView vehicles, String plate) {
		for (int i = 0; i < vehicles.getAdapter().getCount(); i++) {
			// Each item is a JSON object whose c field is the plate, and performItemClick fires
			// the list's item listener as a tap would.
			if (((JSONObject) vehicles.getAdapter().getItem(i)).optString("c").equals(plate)) {
				shadowOf(vehicles).performItemClick(i);
			}
		}
	}

	/** Picks a vehicle on the select-vehicle screen, which hands it to the monitor. */
	private void pickVehicle(int group, String plate) {
		pick(group(openSelect(), group), plate);
		// Runs what the pick posted to the main looper, so the monitor holds the vehicle before
		// the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int bottom, int item) {
		click(bottom);
		// Bottom bar buttons open a popup menu, and the item is clicked inside the latest popup.
		popup().getContentView().findViewById(item).performClick();
	}

	private void password(String pwd) {
		View dialog = popup().getContentView();
		((EditText) dialog.findViewById(R.id.dialog_common_edit_pwd)).setText(pwd);
		// Fills the password dialog's field and confirms it.
		dialog.findViewById(R.id.dialog_common_edit_certain_tv).performClick();
	}

	/** Picks the newest alarm (粤B30103) from the alarms popup and waits for that vehicle. */
	private void alarmPick() {
		click(R.id.activity_cloudmonitor_linear_alarmrecord);
		row(popup().getContentView().findViewById(R.id.window_cloud_alarmlist), 0).performClick();
		// The pick counts as taken up once the monitor's isRealTimeData field reads false.
		Waits.until(() -> !(Boolean) field("isRealTimeData"));
	}

	@Test
	public void companyLoginRefusesAWrongPasswordThenOpensTheMonitorWithTheCounts() {
		CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.cloudlogin_company_acount_et)).setText("cloudfleet");
		Clicks.click(login.findViewById(R.id.cloudlogin_company_rl));
		// An empty password is refused at once with a toast, so no wait is needed.
		assertEquals("请输入密码", toast());
		EditText password = login.findViewById(R.id.cloudlogin_company_password_et);
		password.setText("cloud4000");
		Clicks.click(login.findViewById(R.id.cloudlogin_company_rl));
		// A wrong password is only refused after the request answers, so its toast is waited for.
		Waits.until(() -> "账号或密码错误".equals(toast()));
		password.setText("cloud4001");
		Clicks.click(login.findViewById(R.id.cloudlogin_company_rl));
		Waits.until(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(CloudMonitorActivity.class.getName(), next.getComponent().getClassName());
		// The default of true in the read means a missing extra would fail this check, not pass
		// it.
		assertFalse(next.getBooleanExtra("cloudAutoLogin", true));
		// The uid comes from the login response for cloudfleet.
		assertEquals(4001, Resource.cloudEVUid);
		// without 记住密码 or 自动登录 the password stays off the device
		assertEquals("", CommonUtil.getPreference("cloudPassword", String.class));
		assertEquals("[{\"account\":\"cloudfleet\",\"pwd\":\"\"}]", new QueryData(login).select("CloudUser").toString());

		// The login's own intent is used, so openMonitor skips its direct login.
		openMonitor(next);
		// 7 vehicles split 4 online and 3 offline, the same 7 the select tree shows for 云途车队.
		assertEquals("监控中心 全部:7辆 在线:4辆 离线:3辆", text(monitor, R.id.activity_base_title1_tv) + " "
				+ text(monitor, R.id.activity_cloudmonitor_tvwholenum) + " " + text(monitor, R.id.activity_cloudmonitor_tvonlinenum)
				+ " " + text(monitor, R.id.activity_cloudmonitor_tvofflinenum));
	}

	@Test
	public void alarmsPopupListsTodaysAlarmsAndAPickShowsThatVehicle() throws Exception {
		openMonitor(null);
		// Waits for the alarm prompt icon before adding a new alarm on the server.
		Waits.until(() -> monitor.findViewById(R.id.activity_cloudmonitor_ivalarmprompt).getVisibility() == View.VISIBLE);
		// a new alarm stamped in the second that a poll's query runs is listed once
		while (new Date().getTime() % 1000 > 100) {
			// Sleeps in 5 ms steps until the clock is within the first 100 ms of a second; from
			// .450 that takes about 550 ms.
			Thread.sleep(5);
		}
		// A 急刹车报警 for vehicle 31001, dated today at the current clock time.
		server.data().list("cloudAlarms").put(new JSONObject().put("a", 31001).put("l", "急刹车报警").put("daysAgo", 0)
				.put("at", new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date())));
		// Each round runs delayed tasks due within 10 s of looper time, waits 1.1 s of real time
		// so requests and the clock move on, then delivers what they posted.
		for (int poll = 0; poll < 3; poll++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Thread.sleep(1100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		click(R.id.activity_cloudmonitor_linear_alarmrecord);
		PopupWindow alarms = popup();
		ListView list = alarms.getContentView().findViewById(R.id.window_cloud_alarmlist);
		// Three alarms already on the server plus the added one; it is read at row 3, and row 0
		// holds 粤B30103's 超速报警.
		assertEquals("报警信息(4)条", text(alarms.getContentView(), R.id.window_cloud_alarmnum));
		assertEquals("粤B30101 急刹车报警", text(row(list, 3), R.id.item_cloud_alarm_plate_tv) + " "
				+ text(row(list, 3), R.id.item_cloud_alarm_content_tv));
		View newest = row(list, 0);
		assertEquals("粤B30103 超速报警", text(newest, R.id.item_cloud_alarm_plate_tv) + " " + text(newest, R.id.item_cloud_alarm_content_tv));

		newest.performClick();
		// The popup closes as soon as a row is picked, before the vehicle's data arrives.
		assertFalse(alarms.isShowing());
		Waits.until(() -> field("dynamicData") != null);
		assertTrue(info(), info().startsWith("车牌：粤B30103\n"));
		// The address is still being looked up, so only its placeholder can be matched.
		assertTrue(info(), info().contains("\n状态：报警,超速报警\n地址：正在获取..."));
	}

	@Test
	public void searchOffersGroupsAndVehicles() {
		openMonitor(null);
		EditText search = monitor.findViewById(R.id.activity_cloudmonitor_edittext_search);
		search.setText("云途");
		Waits.until(() -> popup() != null && popup().isShowing());
		ListView hits = popup().getContentView().findViewById(R.id.window_select_listview_select);
		assertEquals("云途车队(1/2)", text(row(hits, 0), R.id.layout_cloud_search_plate));
		// Tapping a group hit switches the monitor's title to that group and loads its vehicles.
		row(hits, 0).performClick();
		assertEquals("云途车队", text(monitor, R.id.activity_base_title1_tv));
		Waits.until(() -> CloudMonitorActivity.mapVehicle != null);
		// This toast carries a line break, unlike the select screen's toast for the same vehicle.
		assertEquals("京A30106\n无位置信息", toast()); // the group's first vehicle was never online

		search.setText("30103");
		// Waiting on both the count and the 车牌号 type keeps the group results of the previous
		// search from being read.
		Waits.until(() -> hits.getAdapter().getCount() == 1 && text(row(hits, 0), R.id.layout_cloud_search_type).equals("车牌号"));
		assertEquals("粤B30103", text(row(hits, 0), R.id.layout_cloud_search_plate));
		row(hits, 0).performClick();
		Waits.until(() -> field("dynamicData") != null);
		assertTrue(info(), info().startsWith("车牌：粤B30103\n"));

		search.setText("30105");
		Waits.until(() -> hits.getAdapter().getCount() == 1 && text(row(hits, 0), R.id.layout_cloud_search_plate).equals("湘A30105"));
		row(hits, 0).performClick();
		// An expired vehicle is refused with a toast right after the tap.
		assertEquals("该车服务已到期，请您及时续费", toast());
	}

	@Test
	public void selectVehicleTreeCountsEachGroupWithItsSubgroups() {
		openMonitor(null);
		CloudSelectVehicleActivity select = openSelect();
		ListView tree = select.findViewById(R.id.activity_cloud_select_vehicle_car_group_lv);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			rows.append(text(row(tree, i), R.id.item_select_vehicle_label_tv)).append(' ');
		}
		// The root's 7 is its subgroups' 3 + 2 + 0 plus 2 more; 备用车组 has none.
		assertEquals("云途车队（共:7台） 深圳分队（3台） 长沙分队（2台） 备用车组（0台） ", rows.toString());

		row(tree, 3).findViewById(R.id.item_select_vehicle_label_tv).performClick();
		assertEquals("该车组没有车辆数据", toast());
		// The current-group header and count update only after posted work runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("当前车组：备用车组 全部(0)", text(select, R.id.activity_cloud_select_vehicle_current_group_tv) + " "
				+ text(select, R.id.activity_cloud_select_vehicle_all_tv));
		row(tree, 0).findViewById(R.id.item_select_vehicle_icon_ll).performClick();
		// The root's icon collapses the tree from four rows to two, the state openSelect checks
		// for.
		assertEquals(2, tree.getAdapter().getCount());
	}

	@Test
	public void selectVehicleTabsFilterByStatusAndAPickGoesBackToTheMonitor() {
		openMonitor(null);
		CloudSelectVehicleActivity select = openSelect();
		ListView vehicles = group(select, 2);
		// Runs posted work before the tab counts are read.
		shadowOf(Looper.getMainLooper()).idle();
		// 长沙分队 has 2 vehicles, one offline (湘A30104) and one expired (湘A30105); expired is counted
		// apart from offline.
		assertEquals("全部(2) 在线(0) 离线(1) 到期(1)", text(select, R.id.activity_cloud_select_vehicle_all_tv) + " "
				+ text(select, R.id.activity_cloud_select_vehicle_online_tv) + " "
				+ text(select, R.id.activity_cloud_select_vehicle_offline_tv) + " "
				+ text(select, R.id.activity_cloud_select_vehicle_expired_tv));
		select.findViewById(R.id.activity_cloud_select_vehicle_expired_tv).performClick();
		assertEquals("湘A30105", plates(vehicles));
		pick(vehicles, "湘A30105");
		assertEquals("该车服务已到期，请您及时续费", toast());

		group(select, 0);
		select.findViewById(R.id.activity_cloud_select_vehicle_offline_tv).performClick();
		assertEquals("京A30106", plates(vehicles)); // never online (p 0) counts as offline
		pick(vehicles, "京A30106");
		// A vehicle with no position is refused with plate and 无位置信息 run together, with no line
		// break.
		assertEquals("京A30106无位置信息", toast());

		group(select, 1);
		select.findViewById(R.id.activity_cloud_select_vehicle_online_tv).performClick();
		assertEquals("粤B30101 粤B30102 粤B30103", plates(vehicles)); // driving, parked, alarm
		pick(vehicles, "粤B30102");
		// The monitor object already built shows the new group and vehicle; no new monitor
		// activity is built from this intent.
		assertEquals(CloudMonitorActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		assertEquals("深圳分队", text(monitor, R.id.activity_base_title1_tv));
		assertTrue(info(), info().startsWith("车牌：粤B30102\n"));
	}

	@Test
	public void arrowsCycleTheGroupSkippingTheExpiredAndAlarmPicksStillPoll() throws Exception {
		openMonitor(null);
		pickVehicle(2, "湘A30104");
		click(R.id.activity_cloudmonitor_imageview_right);
		assertTrue(info(), info().startsWith("车牌：湘A30104\n")); // 湘A30105 has expired

		pickVehicle(1, "粤B30101");
		click(R.id.activity_cloudmonitor_imageview_right);
		// In 深圳分队, ← twice from 粤B30102 goes to 粤B30101 and then wraps round to 粤B30103.
		assertTrue(info(), info().startsWith("车牌：粤B30102\n"));
		click(R.id.activity_cloudmonitor_imageview_left);
		click(R.id.activity_cloudmonitor_imageview_left);
		assertTrue(info(), info().startsWith("车牌：粤B30103\n"));

		// an alarm pick polls its vehicle; after the arrows stopped that, the next pick polls again
		Waits.until(() -> monitor.findViewById(R.id.activity_cloudmonitor_ivalarmprompt).getVisibility() == View.VISIBLE);
		alarmPick();
		click(R.id.activity_cloudmonitor_imageview_right);
		alarmPick();
		// The new speed reaches the info window only if the second pick polls that vehicle again.
		server.data().find("cloudFleet", "a", "31003").put("k", 77);
		Waits.until(() -> info().contains("\n速度：77km/h\n"));
	}

	@Test
	public void arrowsInAGroupWhoseVehiclesHaveAllExpiredSayWhy() throws Exception {
		openMonitor(null);
		pickVehicle(2, "湘A30104");
		// p 5 marks 湘A30104 expired too, leaving 长沙分队 with no vehicle whose service is still
		// active.
		server.data().find("cloudFleet", "a", "31004").put("p", 5);
		// Runs delayed tasks due within 10 s, then waits until the monitor's vehicle map holds the
		// new p.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Waits.until(() -> CloudMonitorActivity.mapVehicle.get("31004").optInt("p") == 5);
		click(R.id.activity_cloudmonitor_imageview_right);
		// → finds nothing it may show and reports the expiry instead.
		assertEquals("该车服务已到期，请您及时续费", toast());
	}

	@Test
	public void selectVehicleANewGroupKeepsShowingAllItsVehiclesAfterAnUpdate() {
		openMonitor(null);
		CloudSelectVehicleActivity select = openSelect();
		group(select, 1);
		select.findViewById(R.id.activity_cloud_select_vehicle_online_tv).performClick();
		ListView vehicles = group(select, 2); // the All tab is chosen again
		ListAdapter replaced = vehicles.getAdapter();
		// A data update within 10 s replaces the adapter. The list must then still show all of
		// 长沙分队, not 深圳分队's online filter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Waits.until(() -> vehicles.getAdapter() != replaced);
		assertEquals("湘A30104 湘A30105", plates(vehicles));
	}

	@Test
	public void searchTappedDuringTheAutoLoginWaitsForTheDataService() {
		// Saved credentials drive the auto-login path. Clearing evCloudService means the search
		// tap below finds no data service yet.
		CommonUtil.setPreferences("cloudAccount", "cloudfleet");
		CommonUtil.setPreferences("cloudPassword", "cloud4001");
		CloudMonitorActivity.evCloudService = null;
		BoundServices.attach(EmuVehCloudService.class);
		controller = Robolectric.buildActivity(CloudMonitorActivity.class, new Intent().putExtra("cloudAutoLogin", true)).create();
		monitor = controller.get();
		EditText search = monitor.findViewById(R.id.activity_cloudmonitor_edittext_search);
		search.setText("30103");
		click(R.id.activity_cloudmonitor_edittext_search); // the login has not answered yet
		controller.start().postCreate(null).resume().visible();
		Waits.until(() -> CloudMonitorActivity.arrayEmu != null);
		// Once the data has arrived, a second tap must open the results for the text typed
		// earlier.
		click(R.id.activity_cloudmonitor_edittext_search);
		Waits.until(() -> popup() != null && popup().isShowing());
		assertEquals("粤B30103", text(row(popup().getContentView().findViewById(R.id.window_select_listview_select), 0),
				R.id.layout_cloud_search_plate));
	}

	@Test
	public void resumeKeepsOneLocationClientAndDestroyEndsTheInfoWindowRefresh() {
		openMonitor(null);
		Object first = field("locationClient");
		// After pause and resume, the first client must have no pending location task and the
		// current client must have one.
		controller.pause().resume();
		assertFalse(locating(first));
		assertTrue(locating(field("locationClient")));
		Handler handler = (Handler) field("handler");
		Runnable refresh = (Runnable) field("updataInfoWindowRunnable");
		// The info window refresh is posted on the monitor's handler; destroying the activity must
		// remove it.
		assertTrue(handler.hasCallbacks(refresh));
		controller.pause().stop().destroy();
		assertFalse(handler.hasCallbacks(refresh));
	}

	private static boolean locating(Object client) {
		// A client counts as locating while its mLocate runnable is pending on its private
		// mHandler.
		Handler handler = ReflectionHelpers.getField(client, "mHandler");
		return handler.hasCallbacks((Runnable) ReflectionHelpers.getField(client, "mLocate"));
	}

	@Test
	public void mapTypeAndTrafficToggle() {
		openMonitor(null);
		AMap map = ((MapView) monitor.findViewById(R.id.activity_cloudmonitor_mapview)).getMap();
		click(R.id.activity_cloudmonitor_imageview_maptype);
		// Each click switches between satellite and normal and toasts the new type.
		assertEquals("正在切换为卫星地图 " + AMap.MAP_TYPE_SATELLITE, toast() + " " + map.getMapType());
		click(R.id.activity_cloudmonitor_imageview_maptype);
		assertEquals("正在切换为普通地图 " + AMap.MAP_TYPE_NORMAL, toast() + " " + map.getMapType());
		click(R.id.activity_cloudmonitor_imageview_traffic);
		assertEquals("正在打开路况", toast()); // the map keeps no traffic state without its renderer, so no second toggle here
	}

	@Test
	public void streetAndLocationFollowThePickedVehicleAndYou() {
		openMonitor(null);
		click(R.id.activity_cloudmonitor_img_street);
		// Street view needs a picked vehicle; before any pick it only toasts.
		assertEquals("请先选择车组获取车辆数据", toast());
		pickVehicle(1, "粤B30101");
		click(R.id.activity_cloudmonitor_img_street);
		Intent street = shadowOf(monitor).getNextStartedActivity();
		assertEquals(StreetActivity.class.getName(), street.getComponent().getClassName());
		// Latitude and longitude are passed as strings; 5- and 6-character prefixes compare 22.53
		// and 114.05 without full precision.
		assertEquals("粤B30101 22.53 114.05", street.getStringExtra("plate") + " " + street.getStringExtra("lat").substring(0, 5)
				+ " " + street.getStringExtra("lon").substring(0, 6));

		View location = monitor.findViewById(R.id.activity_cloudmonitor_imageview_location);
		Clicks.click(location); // to the vehicle
		Clicks.click(location);
		// The second click switches to your own position, tagged Peo, and toasts while it is
		// fetched.
		assertEquals("正在获取您的位置 Peo", toast() + " " + location.getTag());
		// A GPS fix close to the vehicle is made available, and 2 s of looper time let the
		// location client pick it up.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.5400);
		here.setLongitude(114.0500);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) monitor.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Clicks.click(location);
		// With your position known, the third click switches back to the vehicle, tagged Veh.
		assertEquals("正在切换人的位置 Veh", toast() + " " + location.getTag());
	}

	@Test
	public void reportsOpenLowPowerForAPickAndTheAlarmHistory() {
		openMonitor(null);
		menu(R.id.activity_cloudmonitor_linear_lowpower, R.id.datareport_lowpower);
		IntentForResult lowpower = shadowOf(monitor).getNextStartedActivityForResult();
		assertEquals(CloudLowpowerActivity.class.getName() + " 0", lowpower.intent.getComponent().getClassName() + " " + lowpower.requestCode);
		// The low-power result is delivered by hand with vehicle id 31007, which the monitor then
		// shows.
		shadowOf(monitor).receiveResult(lowpower.intent, Activity.RESULT_OK, new Intent().putExtra("FromVehid", "31007"));
		Waits.until(() -> field("dynamicData") != null);
		assertTrue(info(), info().startsWith("车牌：京A30107\n"));

		menu(R.id.activity_cloudmonitor_linear_lowpower, R.id.datareport_alarm);
		Intent history = shadowOf(monitor).getNextStartedActivity();
		// The alarm history opens for the picked vehicle, passed by plate and id.
		assertEquals(CloudARActivity.class.getName() + " 京A30107 31007", history.getComponent().getClassName() + " "
				+ history.getStringExtra("vehicle") + " " + history.getStringExtra("vehid"));
	}

	@Test
	public void controlCentreSendsA5AndKmIntervalsToTheirTerminalsOnly() throws Exception {
		openMonitor(null);
		pickVehicle(1, "粤B30102"); // an A5
		menu(R.id.activity_cloudmonitor_linear_control, R.id.control_tva5return);
		Intent a5 = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudA5SettingActivity.class.getName() + " 31002", a5.getComponent().getClassName() + " " + a5.getStringExtra("vehid"));
		menu(R.id.activity_cloudmonitor_linear_control, R.id.control_tvkmreturn);
		// The KM interval item refuses an A5 terminal with a toast.
		assertEquals("该终端类型不支持此功能", toast());

		pickVehicle(1, "粤B30101"); // a KM
		menu(R.id.activity_cloudmonitor_linear_control, R.id.control_tvkmreturn);
		View dialog = popup().getContentView();
		EditText seconds = dialog.findViewById(R.id.dialog_common_edit_time);
		// The dialog fills in 30 asynchronously; waiting first keeps that fill from overwriting
		// the 45 typed next.
		Waits.until(() -> seconds.getText().toString().equals("30"));
		seconds.setText("45");
		dialog.findViewById(R.id.dialog_common_edit_certain_tv).performClick();
		Waits.until(() -> "命令下发成功".equals(toast()));
		// The new interval is read back from the vehicle's record on the server.
		assertEquals(45, server.data().find("cloudFleet", "a", "31001").getInt("interval"));
	}

	@Test
	public void controlCentreOilNeedsTheLoginPasswordAndPushSettingsOpen() throws Exception {
		openMonitor(null);
		pickVehicle(1, "粤B30101");
		menu(R.id.activity_cloudmonitor_linear_control, R.id.control_tvbreak_off);
		password("cloud4000");
		// A wrong password is refused at once with a toast, before anything is sent.
		assertEquals("密码错误！", toast());
		menu(R.id.activity_cloudmonitor_linear_control, R.id.control_tvbreak_off);
		password("cloud4001");
		Waits.until(() -> "断油断电指令已下发".equals(toast()));
		// The cut reaches the server as 断开 on the vehicle's oil field.
		assertEquals("断开", server.data().find("cloudFleet", "a", "31001").getString("oil"));
		menu(R.id.activity_cloudmonitor_linear_control, R.id.control_tvrecovery);
		password("cloud4001");
		Waits.until(() -> "恢复供油供电指令已下发".equals(toast()));

		menu(R.id.activity_cloudmonitor_linear_control, R.id.control_tvpush);
		assertEquals(CloudPushSettingActivity.class.getName(), shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeInfoReloadsTheGroupWithTheNewPlate() {
		openMonitor(null);
		pickVehicle(1, "粤B30101");
		menu(R.id.activity_cloudmonitor_linear_control, R.id.change_info);
		IntentForResult change = shadowOf(monitor).getNextStartedActivityForResult();
		// Change info is started for a result with request code 1001.
		assertEquals(1001, change.requestCode);
		CloudChangeInfoActivity screen = Robolectric.buildActivity(CloudChangeInfoActivity.class, change.intent).setup().get();
		EditText driver = screen.findViewById(R.id.activity_cloud_change_info_driver_et);
		// Waits for the screen to load the current driver before the plate is edited.
		Waits.until(() -> driver.getText().toString().equals("王师傅"));
		((EditText) screen.findViewById(R.id.activity_cloud_change_info_plate_et)).setText("粤B39999");
		Clicks.click(screen.findViewById(R.id.title_right_tv));
		Waits.until(screen::isFinishing);
		// The screen sets this static flag before finishing.
		assertTrue(CloudMonitorActivity.isChangeInfo);

		// The screen's own result code is delivered by hand with no data; the monitor then reloads
		// the group and 31001's plate becomes 粤B39999.
		shadowOf(monitor).receiveResult(change.intent, shadowOf(screen).getResultCode(), null);
		Waits.until(() -> CloudMonitorActivity.mapVehicle.get("31001").optString("c").equals("粤B39999"));
		assertTrue(info(), info().startsWith("车牌：粤B39999\n"));
	}

	@Test
	public void infoWindowOpensNavigationTrackAndDetail() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.5400);
		here.setLongitude(114.0500);
		here.setTime(System.currentTimeMillis());
		// The last known GPS fix is set before the monitor opens, so its location client can
		// supply your position to navigation.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		openMonitor(null);
		pickVehicle(1, "粤B30101");
		View window = monitor.getInfoWindow(null);
		window.findViewById(R.id.layout_marker_textview_lead).performClick();
		Intent navi = shadowOf(monitor).getNextStartedActivity();
		// peoLatLng carries the 22.54 latitude of the fix set above.
		assertEquals(NaviOverviewActivity.class.getName() + " 1 22.54", navi.getComponent().getClassName() + " "
				+ navi.getStringExtra("naviVehState") + " " + ((LatLng) navi.getParcelableExtra("peoLatLng")).latitude);
		window.findViewById(R.id.layout_marker_textview_path).performClick();
		Intent path = shadowOf(monitor).getNextStartedActivity();
		// The track screen gets the vehicle id, plate, terminal type KM-02 and the company flag.
		assertEquals(CloudPathActivity.class.getName() + " 31001 粤B30101 KM-02 true", path.getComponent().getClassName() + " "
				+ path.getStringExtra("vehId") + " " + path.getStringExtra("plate") + " " + path.getStringExtra("vehtype") + " "
				+ path.getBooleanExtra("isCompany", false));
		window.findViewById(R.id.layout_marker_textview_detail).performClick();
		Intent detail = shadowOf(monitor).getNextStartedActivity();
		assertEquals(CloudDetailInfoActivity.class.getName() + " 31001 粤B30101", detail.getComponent().getClassName() + " "
				+ detail.getStringExtra("vehicleid") + " " + detail.getStringExtra("plate"));
	}

	@Test
	public void backOffersToSwitchTheAccount() {
		openMonitor(null);
		monitor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		View dialog = popup().getContentView();
		assertEquals("确定退出程序吗? 切换账号 确定", text(dialog, R.id.dialog_common_content_tv) + " "
				+ text(dialog, R.id.dialog_common_cancel_tv) + " " + text(dialog, R.id.dialog_common_certain_tv));
		dialog.findViewById(R.id.dialog_common_cancel_tv).performClick(); // 确定 would end the process
		// 切换账号 starts the login screen and finishes the monitor.
		assertEquals(CloudLoginActivity.class.getName(), shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(monitor.isFinishing());
	}
}
