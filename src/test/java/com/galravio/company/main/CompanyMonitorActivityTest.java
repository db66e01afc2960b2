/*
 * Runs the company side of the galravio app against a local TrackingServer: the company page of
 * LoginActivity, the CompanyMonitorActivity it opens, the popups and screens started from it, push
 * taps sent as JPush broadcasts, and auto-login from saved preferences. loggedIn() is the common
 * path: it submits invite FLEET02 with the right password, waits for the started Intent and opens
 * the monitor with it. The monitor's controller stays in a field so tearDown can pause, stop and
 * destroy it. The selected vehicle is read from the static CompanyMonitorActivity.CarID, and many
 * checks read the stub's data to see what a command changed.
 */
package com.galravio.company.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Clicks.click;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.aldetia.company.main.CloudARActivity;
import com.galravio.application.Resource;
import com.galravio.company.adapter.FragmentAdapter;
import com.galravio.company.monitor.LowpowerActivity;
import com.galravio.company.monitor.MonitorSettingActivity;
import com.galravio.company.monitor.PathActivity;
import com.galravio.company.service.DataService;
import com.galravio.company.service.VehicleService;
import com.galravio.main.LoginActivity;
import com.galravio.main.StartActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.personal.monitor.ReviewVideosActivity;
import com.galravio.personal.main.fragment.PersonFragment;
import com.galravio.personal.monitor.VideosActivity;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xbtvps.R;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import com.galravio.application.TrackingApiConfig;
import com.sun.net.httpserver.HttpServer;

import stubserver.TrackingServer;
import testsupport.BoundServices;
import testsupport.Waits;

/** The galravio app's company side: login → CompanyMonitorActivity and its screens, the push tap, auto-login. */
@RunWith(RobolectricTestRunner.class)
public class CompanyMonitorActivityTest {

	private TrackingServer server;
	/**
	 * Set by open() or by a test; tearDown closes the screen only when it is non-null, so tests
	 * that close it themselves set it back to null.
	 */
	private ActivityController<CompanyMonitorActivity> monitor;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		PersonFragment.isCompanyCanLogin = true;// a personal login in flight would hold the company login back
		BoundServices.attach(VehicleService.class);
		BoundServices.attach(DataService.class);
	}

	@After
	public void tearDown() {
		if (monitor != null) {
			monitor.pause().stop().destroy();
		}
		server.stop();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Idles first so a popup shown by a posted step exists; if no popup has been shown yet,
	 * getContentView throws on the null window.
	 */
	private static View popup() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Takes the next Intent off the queue and fails unless it targets the given class, returning
	 * it for checks of its extras.
	 */
	private static Intent started(Activity activity, Class<?> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The company page of the login screen, filled in and submitted. */
	private static LoginActivity login(String invite, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_company_invite_et)).setText(invite);
		((EditText) login.findViewById(R.id.login_company_acount_et)).setText("fleetadmin");
		((EditText) login.findViewById(R.id.login_company_password_et)).setText(password);
		// Clearing the last toast before submitting means a caller that waits for a toast sees
		// only one raised by this submit.
		ShadowToast.reset();
		click(login.findViewById(R.id.login_company_rl));
		return login;
	}

	/**
	 * The monitor counts as ready once its loading image is GONE, so callers read vehicle data
	 * only after that.
	 */
	private CompanyMonitorActivity open(Intent intent) {
		monitor = Robolectric.buildActivity(CompanyMonitorActivity.class, intent).setup();
		Waits.until(() -> monitor.get().findViewById(R.id.activity_monitor_imageview_loading).getVisibility() == View.GONE);
		return monitor.get();
	}

	private CompanyMonitorActivity loggedIn() {
		LoginActivity login = login("FLEET02", "admin2001");
		// peek leaves the Intent queued, so started() can take it next.
		Waits.until(() -> shadowOf(login).peekNextStartedActivity() != null);
		return open(started(login, CompanyMonitorActivity.class));
	}

	@Test
	public void loginFailsOnEmptyInviteAndWrongPasswordThenOpensTheMonitor() {
		// An empty invite is refused before any request, so the toast is read at once.
		LoginActivity login = login("", "admin2001");
		assertEquals("请输入邀请码", toast());
		// A wrong password needs the server: the wait for a toast, then a null next Intent, show
		// that no monitor was started.
		login = login("FLEET02", "admin2000");
		Waits.until(() -> toast() != null);
		assertEquals("用户名或密码错误", toast());
		assertNull(shadowOf(login).getNextStartedActivity());

		CompanyMonitorActivity cma = loggedIn();
		// The default of true makes a missing extra fail as well as one that is true.
		assertFalse(cma.getIntent().getBooleanExtra("isNoticeClick", true));
		assertEquals("", cma.getIntent().getStringExtra("plate"));
		// After the open, the statics hold the first vehicle and the user id.
		assertEquals("20001", CompanyMonitorActivity.CarID);
		assertEquals("2001", Resource.EVUid);
	}

	/** A page of the vehicle popup: the vehicle now on the map, then the plates the page lists. */
	private static String page(ViewPager pager, int tab, int index) {
		click(pager.getRootView().findViewById(tab));
		ListView list = ((FragmentAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.fragment_group_listview);
		shadowOf(list).populateItems();
		String plates = CompanyMonitorActivity.CarID + ":";
		for (int i = 0; i < list.getChildCount(); i++) {
			plates += " " + text(list.getChildAt(i), R.id.item_list_select_plate_tv);
		}
		return plates;
	}

	@Test
	public void groupPopupTabsArrowsAndSearchPickAVehicle() {
		CompanyMonitorActivity cma = loggedIn();
		click(cma.findViewById(R.id.activity_monitor_imageview_search));
		ViewPager pager = (ViewPager) popup().findViewById(R.id.window_vehicle_viewpager);
		ExpandableListView groups = (ExpandableListView) popup().findViewById(R.id.fragment_emu_group_listview);
		// Rows 1 and 2 are the fleet groups with their counts in brackets; row 0 is not checked.
		shadowOf(groups).populateItems();
		assertEquals("北京车队 (3/3)", text(groups.getChildAt(1), android.R.id.text1));
		assertEquals("深圳车队 (1/2)", text(groups.getChildAt(2), android.R.id.text1));
		// a tap on a vehicle of a group picks it
		groups.expandGroup(2);
		shadowOf(groups).populateItems();
		groups.performItemClick(groups.getChildAt(4), 4, 0);
		assertEquals("20005", CompanyMonitorActivity.CarID);
		// the pages follow the status bits G (alarm, online) of the realtime data
		assertEquals("20001: 京AD1001 京AD1002 京AD1003 粤BD2001 湘AD3002", page(pager, R.id.window_vehicle_textview_tab_online, 1));
		assertEquals("20005: 粤BD2002 湘AD3001", page(pager, R.id.window_vehicle_textview_tab_offline, 2));
		assertEquals("20002: 京AD1002 湘AD3002", page(pager, R.id.window_vehicle_textview_tab_alarm, 3));
		// On the alarm page, which lists two vehicles, the right arrow goes from 20002 to 20007
		// and wraps back to 20002.
		click(cma.findViewById(R.id.activity_monitor_imageview_right));
		assertEquals("20007", CompanyMonitorActivity.CarID);
		click(cma.findViewById(R.id.activity_monitor_imageview_right));
		assertEquals("20002", CompanyMonitorActivity.CarID);
		// a tap on a vehicle of a page picks it
		ListView alarms = ((FragmentAdapter) pager.getAdapter()).getItem(3).getView().findViewById(R.id.fragment_group_listview);
		shadowOf(alarms).populateItems();
		// Row 1 of the alarm list is 湘AD3002, so clicking it selects 20007, the same vehicle the
		// arrow reached.
		alarms.getChildAt(1).performClick();
		assertEquals("20007", CompanyMonitorActivity.CarID);

		((EditText) cma.findViewById(R.id.activity_monitor_edittext_search)).setText("粤BD");
		// Typing in the search field opens a separate result popup, which popup() returns as the
		// latest one.
		View found = popup();
		ListView list = (ListView) found.findViewById(R.id.window_select_listview_select);
		shadowOf(list).populateItems();
		assertEquals("粤BD2002", text(list.getChildAt(1), R.id.item_list_select_plate_tv));
		// Picking row 1 selects 20005 and closes the result popup.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("20005", CompanyMonitorActivity.CarID);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void infoWindowOpensNavigationTrackAndDetail() {
		// The phone stands at 39.908, 116.466; the navigation Intent must carry exactly this
		// point.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.908);
		here.setLongitude(116.466);
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		CompanyMonitorActivity cma = loggedIn();
		// what AMap shows above the marker of the vehicle
		View info = cma.getInfoWindow(null);
		// The info text reads 正在获取 while its data is fetched, and the wait ends when that text is
		// replaced.
		Waits.until(() -> !text(info, R.id.layout_marker_textview_info).contains("正在获取"));
		String shown = text(info, R.id.layout_marker_textview_info);
		// Passing shown as the message prints the whole text if the check fails.
		assertTrue(shown, shown.startsWith("车牌：京AD1001\n时间：") && shown.contains("速度：42km/h\n") && shown.contains("\n行驶："));
		assertTrue(shown, shown.contains("地址：北京市朝阳区"));

		click(info.findViewById(R.id.layout_marker_textview_lead));
		Intent navi = started(cma, NaviOverviewActivity.class);
		assertEquals(new LatLng(39.908, 116.466), navi.getParcelableExtra("peoLatLng"));
		assertEquals("17", navi.getStringExtra("naviVehState"));
		click(info.findViewById(R.id.layout_marker_textview_path));
		Intent path = started(cma, PathActivity.class);
		// EVToken is read when the assertion runs, so the token the login stored is the one
		// expected.
		assertEquals("20001 2001 " + Resource.EVToken, path.getStringExtra("vehicleid") + " " + path.getStringExtra("uid") + " " + path.getStringExtra("token"));
		click(info.findViewById(R.id.layout_marker_textview_detail));
		Intent detail = started(cma, DetailInfoActivity.class);
		// loginTcp is "1," followed by the user id 2001.
		assertEquals("1,2001 20001 京AD1001", detail.getStringExtra("loginTcp") + " " + detail.getStringExtra("vehicleid") + " " + detail.getStringExtra("plate"));

		// back from the sub screens, then closed: no locating goes on for the closed screen
		monitor.pause().resume().pause().resume().pause().stop().destroy();
		// Nulled so tearDown does not close the screen a second time.
		monitor = null;
		// A new fix one second later at 39.915, then 2.5 s of looper time: if any locating had
		// gone on, peolatLng would have moved, so it must still hold the old point.
		here.setLatitude(39.915);
		here.setTime(System.currentTimeMillis() + 1000);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(new LatLng(39.908, 116.466), ReflectionHelpers.getField(cma, "peolatLng"));
	}

	@Test
	public void lowPowerListAndAlarmRecordsOfTheVehicle() {
		CompanyMonitorActivity cma = loggedIn();
		click(cma.findViewById(R.id.activity_monitor_linear_lowpower));
		popup().findViewById(R.id.layout_report_low_power_tv).performClick();
		// The low-power screen is built from the Intent the monitor started, so it sees the same
		// extras.
		Activity low = Robolectric.buildActivity(LowpowerActivity.class, started(cma, LowpowerActivity.class)).setup().get();
		ListView lows = (ListView) low.findViewById(R.id.activity_lowpower_listview);
		shadowOf(lows).populateItems();
		assertEquals(1, lows.getChildCount());// A5 at 25%; the A5E one is not counted

		click(cma.findViewById(R.id.activity_monitor_linear_alarmrecord));
		Intent intent = started(cma, CloudARActivity.class);
		assertEquals("京AD1001 20001", intent.getStringExtra("vehicle") + " " + intent.getStringExtra("vehid"));
		CloudARActivity records = Robolectric.buildActivity(CloudARActivity.class, intent).setup().get();
		// Choosing yesterday starts a query; the loading image going GONE marks its answer.
		click(records.findViewById(R.id.activity_arcloud_yestoday));
		Waits.until(() -> records.findViewById(R.id.activity_arcloud_ivloading).getVisibility() == View.GONE);
		ListView list = (ListView) records.findViewById(R.id.activity_arcloud_listview);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("京AD1001 紧急报警", text(row, R.id.item_cloud_alarm_plate_tv) + " " + text(row, R.id.item_cloud_alarm_content_tv));
		// Only the time of day is checked, since the date depends on the day the test runs.
		assertTrue(text(row, R.id.item_cloud_alarm_time_tv).endsWith(" 08:05:33"));
	}

	/** Oil cut or restore through the password popup; the answer's toast. */
	private String oil(CompanyMonitorActivity cma, int item, String password) {
		click(cma.findViewById(R.id.activity_monitor_linear_control));
		popup().findViewById(item).performClick();
		View dialog = popup();
		((EditText) dialog.findViewById(R.id.dialog_common_edit_pwd)).setText(password);
		// Reset before confirming, so the wait returns this command's toast and not an earlier
		// one.
		ShadowToast.reset();
		dialog.findViewById(R.id.dialog_common_edit_certain_tv).performClick();
		Waits.until(() -> toast() != null);
		return toast();
	}

	@Test
	public void controlCentreA5OilWithPasswordAndElectric() throws Exception {
		CompanyMonitorActivity cma = loggedIn();
		// The same object is checked after each command, so the stub updates this record in place
		// and every change shows without a new lookup.
		JSONObject vehicle = server.data().find("serviceVehicles", "ID", "20001");
		// A wrong password leaves oilCut unchanged.
		assertEquals("密码错误！", oil(cma, R.id.layout_control_break_off_tv, "admin2000"));
		assertFalse(vehicle.optBoolean("oilCut"));
		assertEquals("断油电指令已下发", oil(cma, R.id.layout_control_break_off_tv, "admin2001"));
		assertTrue(vehicle.optBoolean("oilCut"));
		assertEquals("恢复油电指令已下发", oil(cma, R.id.layout_control_recovery_tv, "admin2001"));
		assertFalse(vehicle.optBoolean("oilCut"));

		click(cma.findViewById(R.id.activity_monitor_linear_control));
		popup().findViewById(R.id.layout_control_electric_tv).performClick();
		View electric = popup();
		((RadioButton) electric.findViewById(R.id.dialog_electri_second_line_first_rb)).setChecked(true);
		((RadioButton) electric.findViewById(R.id.dialog_electri_state_open_rb)).setChecked(true);
		ShadowToast.reset();
		electric.findViewById(R.id.dialog_electr_certain_tv).performClick();
		Waits.until(() -> toast() != null);
		// The toast and the text the stub keeps in electric are joined into one assertion.
		assertEquals("组装电量设置已下发 23*030001", toast() + " " + vehicle.getString("electric"));

		click(cma.findViewById(R.id.activity_monitor_linear_control));
		popup().findViewById(R.id.layout_control_a5_return_tv).performClick();
		// Vehicle 20001 is refused for this item.
		assertEquals("该终端类型不支持此功能", toast());
		// Two steps right from 20001 reach 20003.
		click(cma.findViewById(R.id.activity_monitor_imageview_right));
		click(cma.findViewById(R.id.activity_monitor_imageview_right));
		assertEquals("20003", CompanyMonitorActivity.CarID);// an A5
		click(cma.findViewById(R.id.activity_monitor_linear_control));
		popup().findViewById(R.id.layout_control_a5_return_tv).performClick();
		// For 20003 the same item starts MonitorSettingActivity instead of showing the refusal
		// toast.
		started(cma, MonitorSettingActivity.class);
	}

	@Test
	public void videoRowsOpenLiveAndPlaybackAndSwitchAccountGoesToLogin() {
		CompanyMonitorActivity cma = loggedIn();
		click(cma.findViewById(R.id.activity_monitor_linear_video));
		popup().findViewById(R.id.layout_current_video_tv).performClick();
		Intent live = started(cma, VideosActivity.class);
		// The live video Intent carries plate, SIM, device type and camera count, joined into one
		// assertion.
		assertEquals("京AD1001 013800001001 GPRS_EVDO1 4", live.getStringExtra("CarPlate") + " " + live.getStringExtra("SIM") + " "
				+ live.getStringExtra("DevType") + " " + live.getStringExtra("CameraNum"));
		click(cma.findViewById(R.id.activity_monitor_linear_video));
		popup().findViewById(R.id.layout_review_video_tv).performClick();
		assertEquals("京AD1001", started(cma, ReviewVideosActivity.class).getStringExtra("CarPlate"));

		click(cma.findViewById(R.id.activity_monitor_imageview_setting));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定退出程序吗?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();// 切换账号
		// Idling runs the work the positive button posted before the started Intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		started(cma, LoginActivity.class);
		assertTrue(cma.isFinishing());
	}

	/**
	 * Sends the JPush notification-opened broadcast with the given alert text and the app's
	 * package as category, then idles so the receiver has run.
	 */
	private static void pushTap(String alert) {
		Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(RuntimeEnvironment.getApplication().getPackageName());
		RuntimeEnvironment.getApplication().sendBroadcast(push.putExtra(JPushInterface.EXTRA_ALERT, alert));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushTapShowsTheAlarmingVehicle() throws Exception {
		// a push arriving with the screen off wakes the screen, and lets it go again
		shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.POWER_SERVICE)).setIsScreenOn(false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
				.addCategory(RuntimeEnvironment.getApplication().getPackageName()).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 1));
		shadowOf(Looper.getMainLooper()).idle();
		// The wake lock was taken exactly once and has been released by the time the looper is
		// idle.
		assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// the app is not running: it starts from its launcher
		pushTap("车辆(京AD1002)报警：超速报警");
		// No monitor has been opened yet in this test, so the tap starts StartActivity.
		assertEquals(StartActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		loggedIn();
		// Only alert text in the form 车辆(plate)报警… selects a vehicle: 京AD1002 gives 20002, and the
		// two texts after it leave the selection unchanged.
		pushTap("车辆(京AD1002)报警：超速报警");
		assertEquals("20002", CompanyMonitorActivity.CarID);
		pushTap("低电报警");// no plate in the text
		assertEquals("20002", CompanyMonitorActivity.CarID);
		pushTap("车辆超速(限速80km/h)");// parentheses, but not the vehicle alarm wording
		assertEquals("20002", CompanyMonitorActivity.CarID);
		// With the monitor paused, the tap goes out as a new started Intent that carries the
		// plate.
		monitor.pause();
		pushTap("车辆(粤BD2001)报警：低电报警");
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("粤BD2001", again.getStringExtra("plate"));
		// standard launch mode: CLEAR_TOP makes the monitor anew with the plate, no onNewIntent needed
		assertEquals(ActivityInfo.LAUNCH_MULTIPLE,
				RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(again.getComponent(), 0).launchMode);
		open(again);
		// Opening with the plate 粤BD2001 selects 20004.
		assertEquals("20004", CompanyMonitorActivity.CarID);
	}

	@Test
	public void autoLoginRetriesAFailedInviteLookupThreeTimes() throws Exception {
		final AtomicInteger lookups = new AtomicInteger();
		// A bare JDK HttpServer on an ephemeral port answers every path with 500 and no body, and
		// counts each hit.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			lookups.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		// Pointing the invite URL at it makes every invite lookup of the auto-login fail.
		TrackingApiConfig.TRACKING_INVITE_URL = "http://" + failing.getAddress().getHostString() + ":" + failing.getAddress().getPort() + "/invite";
		// With these preferences saved, building the monitor starts an auto-login on its own.
		CommonUtil.setPreferences("cAutoLogin", true);
		CommonUtil.setPreferences("cInvite", "FLEET02");
		monitor = Robolectric.buildActivity(CompanyMonitorActivity.class,
				new Intent().putExtra("isNoticeClick", false).putExtra("plate", "")).setup();
		// The test waits for four hits and then one more quiet second; a fifth lookup within that
		// second would make the count 5.
		Waits.until(() -> lookups.get() >= 4);
		long settled = System.currentTimeMillis() + 1000;
		Waits.until(() -> System.currentTimeMillis() > settled);
		failing.stop(0);
		assertEquals(4, lookups.get());// the first lookup and three retries
	}

	@Test
	public void companyAutoLoginOnTheNextStart() {
		CommonUtil.setPreferences("welcome", true);// the guide pages were seen on the first start
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// loggedIn below builds a fresh login screen, so this tick only counts if it outlives the
		// screen it was made on.
		click(login.findViewById(R.id.login_company_auto_login_cb));
		loggedIn();
		monitor.pause().stop().destroy();
		monitor = null;
		// Clearing the statics makes the checks below depend on the auto-login setting them again.
		Resource.EVUid = Resource.EVToken = "";

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The start screen is given 3 s of main-looper time before its started Intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		open(started(start, CompanyMonitorActivity.class));
		assertEquals("20001", CompanyMonitorActivity.CarID);
		// The token must equal the one the stub keeps for user 2001.
		assertEquals(server.data().find("companyUsers", "Uid", "2001").optString("token"), Resource.EVToken);
	}

	@Test
	public void autoLoginWithAChangedPasswordGoesBackToLoginOnce() {
		// The saved credentials pair invite GV8001 with the wrong password admin2000, so the
		// auto-login is refused.
		CommonUtil.setPreferences("cAutoLogin", true);
		CommonUtil.setPreferences("cInvite", "GV8001");
		CommonUtil.setPreferences("cAccount", "fleetadmin");
		CommonUtil.setPreferences("cPassword", "admin2000");
		monitor = Robolectric.buildActivity(CompanyMonitorActivity.class,
				new Intent().putExtra("isNoticeClick", false).putExtra("plate", "")).setup();
		CompanyMonitorActivity cma = monitor.get();
		Waits.until(cma::isFinishing);
		assertEquals("自动登录失败，请重新登录", toast());
		started(cma, LoginActivity.class);
		long settled = System.currentTimeMillis() + 500;// late answers of a second login chain would come now
		Waits.until(() -> System.currentTimeMillis() > settled);
		// No second Intent has come after that half second, so the failed auto-login sends the
		// user to the login screen once.
		assertNull(shadowOf(cma).getNextStartedActivity());
	}
}
