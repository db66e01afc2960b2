/*
 * Opens MainActivity against the stub tracking server, with the static Resource fields and a
 * stored invite code set as a personal login for seeded vehicle 10001. It walks the tabs: home
 * tiles and news, the monitor map with its vehicle marker and tool buttons, the message rows and
 * the account settings. tap clicks a view and returns the next Intent its activity started, and
 * screen reduces that Intent to a class name. tab clicks a tab button, then drains the main looper
 * so the fragment swap is applied before any assertion. Private fields of the activity and
 * fragment are read with ReflectionHelpers to reach the markers, the map and the location client.
 */
package com.galravio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.galravio.application.Resource;
import com.galravio.company.main.DetailInfoActivity;
import com.galravio.company.service.DataService;
import com.galravio.company.monitor.PathActivity;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.personal.homepage.AroundServiceActivity;
import com.galravio.personal.homepage.CarKnowledgeActivity;
import com.galravio.personal.homepage.IllegalQueryActivity;
import com.galravio.personal.homepage.NewsDetailActvity;
import com.galravio.personal.main.fragment.MonitorFragment;
import com.galravio.personal.monitor.ControlActivity;
import com.galravio.personal.monitor.EnclosureActivity;
import com.galravio.personal.monitor.VideosActivity;
import com.galravio.personal.service.HTdataService;
import com.galravio.personal.setting.AboutActivity;
import com.galravio.personal.setting.ChangePassowordActivity;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubserver.TrackingServer;
import testsupport.BoundServices;
import testsupport.Clicks;
import testsupport.Waits;

/** The personal main screen after a login: home, monitor, messages and account tabs. */
@RunWith(RobolectricTestRunner.class)
public class PersonalMainTest {

	private TrackingServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		// The invite code, vehicle id, token and plate set here match seeded vehicle 10001, so the
		// screens reach its data without a login step.
		CommonUtil.setPreferences("pInvite", "GV8001");
		Resource.VehID = 10001;
		Resource.Token = "SEEDTOKEN10001";
		Resource.Cph = "粤B12345";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MainActivity open() {
		// setup() runs create, start and resume. controller is kept so that the monitor test can
		// pause and resume the same activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		return main;
	}

	/** Taps a view of activity (main when null) and gives the screen it starts. */
	private Intent tap(Activity activity, int id) {
		Activity on = activity == null ? main : activity;
		Clicks.click(on.findViewById(id));
		// getNextStartedActivity removes the Intent it returns, so each tap reads only what that
		// click started, and it gives null when nothing was started.
		return shadowOf(on).getNextStartedActivity();
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Taps a tab; its fragment transaction runs on the main looper. */
	private void tab(int id) {
		Clicks.click(main.findViewById(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title() {
		// Each tab puts its heading into this shared title view, so reading it tells which tab is
		// showing.
		return ((TextView) main.findViewById(R.id.activity_base_title1_tv)).getText().toString();
	}

	@Test
	public void homeTilesAndNewsOpenTheirScreens() {
		open();
		// Tiles pass a string extra saying what to show, such as type for the car wash list and
		// title for the guide.
		Intent around = tap(null, R.id.homepage_carwash_ll);
		assertEquals(AroundServiceActivity.class.getName(), screen(around));
		assertEquals("洗车服务", around.getStringExtra("type"));
		assertEquals(IllegalQueryActivity.class.getName(), screen(tap(null, R.id.homepage_query_ll)));
		assertEquals("保养指南", tap(null, R.id.homepage_guide_ll).getStringExtra("title"));
		final ViewPager news = (ViewPager) main.findViewById(R.id.homepage_news_vp);
		// The news comes from the server, so the test waits until the pager's adapter holds five
		// pages.
		Waits.until(() -> news.getAdapter().getCount() == 5);
		news.setCurrentItem(1);
		// Only pages currently attached are children of the pager. After the move to item 1, the
		// loop taps the image of the page whose headline matches, and that page's link is the
		// server base plus news/page?id=1.
		for (int i = 0; i < news.getChildCount(); i++) {
			View page = news.getChildAt(i);
			if (((TextView) page.findViewById(R.id.homepage_fragment_news_tv)).getText().toString().equals("新能源汽车下乡活动启动 多款车型参与")) {
				Clicks.click(page.findViewById(R.id.homepage_fragment_news_iv));
			}
		}
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsDetailActvity.class.getName(), screen(detail));
		assertEquals(server.baseUrl() + "news/page?id=1", detail.getStringExtra("link"));
	}

	@Test
	public void newsPagesTheSystemRecreatesAskToWaitOnATap() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Waiting for an adapter makes the recreate happen after the first news load has already
		// set one.
		Waits.until(() -> ((ViewPager) main.findViewById(R.id.homepage_news_vp)).getAdapter() != null);
		// recreate rebuilds the activity. The test expects each page of the rebuilt pager to
		// answer a tap with the wait toast, even once five pages are loaded.
		main = controller.recreate().get();
		final ViewPager news = (ViewPager) main.findViewById(R.id.homepage_news_vp);
		Waits.until(() -> news.getAdapter().getCount() == 5);
		// Without this check the loop below could pass without tapping any page.
		assertTrue(news.getChildCount() > 0);
		for (int i = 0; i < news.getChildCount(); i++) {
			Clicks.click(news.getChildAt(i).findViewById(R.id.homepage_fragment_news_iv));
			assertEquals("正在加载新闻，请稍后重试", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void tabsShowOnePageAndQuickTapsAreUndone() throws Exception {
		open();
		View home = main.findViewById(R.id.homepage_news_vp);
		assertEquals("车辆监控", title());
		tab(R.id.tab_message_bt);
		assertEquals("消息", title());
		// isShown also checks every ancestor, so it turns false once the home page's container is
		// hidden.
		assertFalse(home.isShown());
		assertTrue(main.findViewById(R.id.activity_message_linear_ignition).isShown());
		// A tab tap right after the previous switch is undone: the group still checks the message
		// tab, and the title stays.
		tab(R.id.tab_setting_bt);
		assertEquals(R.id.tab_message_bt, ((RadioGroup) main.findViewById(R.id.main_tab_rg)).getCheckedRadioButtonId());
		assertEquals("消息", title());
		// After 850 ms the same tap is accepted, so the guard against quick taps lasts less than
		// that.
		Thread.sleep(850);
		tab(R.id.tab_setting_bt);
		assertEquals("账户", title());
		assertFalse(main.findViewById(R.id.activity_message_linear_ignition).isShown());
		Thread.sleep(850);
		tab(R.id.tab_homepage_bt);
		assertEquals("车辆监控", title());
		assertTrue(home.isShown());
	}

	@Test
	public void monitorShowsTheVehicleAndOpensItsTools() throws Exception {
		// This simulated GPS fix at 22.5431, 114.0579 becomes the person marker position and the
		// navigation extra checked below.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.5431);
		here.setLongitude(114.0579);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		// Both services are attached before open, so the services the monitor uses are in place
		// when the activity starts.
		BoundServices.attach(HTdataService.class);
		BoundServices.attach(DataService.class);
		open();
		tab(R.id.tab_monitor_bt);
		assertEquals("监控中心", title());
		final MonitorFragment monitor = ReflectionHelpers.getField(main, "monitorFragment");
		// The vehicle marker exists only after vehicle data arrives, so the private field is
		// polled until it is set.
		Waits.until(() -> ReflectionHelpers.getField(monitor, "mkVehicle") != null);
		Marker vehicle = ReflectionHelpers.getField(monitor, "mkVehicle");
		// 297 is 360 − 63, using the heading named in the trailing note.
		assertEquals(297f, vehicle.getRotateAngle(), 0.01f);// 航向 63
		final View info = monitor.getInfoWindow(vehicle);
		final TextView address = (TextView) info.findViewById(R.id.marker_infowindow_addess);
		// The address is looked up asynchronously and replaces the placeholder when it returns.
		// The expected value breaks its line after 60.
		Waits.until(() -> !address.getText().toString().equals("地址:正在加载中..."));
		String text = ((TextView) info.findViewById(R.id.marker_infowindow_info)).getText().toString();
		assertTrue(text, text.startsWith("车牌:粤B12345\n时间:") && text.endsWith("速度:36km/h\n方向:东北\n行驶:8分钟"));
		assertEquals("地址:深圳市福田区深南大道60\n08号", address.getText().toString());

		AMap map = ReflectionHelpers.getField(monitor, "aMap");
		// Each map button answers with a toast, and the satellite button also switches the AMap
		// type.
		Clicks.click(main.findViewById(R.id.activity_monitor_img_satellite));
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertEquals("正在切换为卫星地图", ShadowToast.getTextOfLatestToast());
		Clicks.click(main.findViewById(R.id.activity_monitor_img_traffic));
		assertEquals("正在打开路况", ShadowToast.getTextOfLatestToast());
		View personOrVehicle = main.findViewById(R.id.activity_monitor_img_vp);
		// The toggle's tag names the position now in view. The first tap moves to the person
		// marker at the simulated fix, and the second goes back to the vehicle.
		Clicks.click(personOrVehicle);
		assertEquals("人的位置", personOrVehicle.getTag());
		assertEquals(new LatLng(22.5431, 114.0579), ((Marker) ReflectionHelpers.getField(monitor, "mkPeople")).getPosition());
		Clicks.click(personOrVehicle);
		assertEquals("车的位置", personOrVehicle.getTag());

		// Each tool button starts its screen with the data that screen reads: the person position
		// for navigation, vehicle id 10001 for history, the marker position for street view and a
		// JSON vehicleInfo for the fence. The control screen is then built from its Intent so that
		// its video button can be tapped.
		Intent navi = tap(null, R.id.activity_monitor_linear_navigation);
		assertEquals(NaviOverviewActivity.class.getName(), screen(navi));
		assertEquals(new LatLng(22.5431, 114.0579), navi.getParcelableExtra("peoLatLng"));
		Intent path = tap(null, R.id.activity_monitor_linear_history);
		assertEquals(PathActivity.class.getName(), screen(path));
		assertEquals("10001", path.getStringExtra("vehicleid"));
		Intent street = tap(null, R.id.activity_monitor_linear_street);
		assertEquals(StreetActivity.class.getName(), screen(street));
		assertEquals(vehicle.getPosition(), street.getParcelableExtra("latLng"));
		Intent fence = tap(null, R.id.activity_monitor_ivsetfence);
		assertEquals(EnclosureActivity.class.getName(), screen(fence));
		assertEquals("粤B12345", new JSONObject(fence.getStringExtra("vehicleInfo")).getString("vehName"));
		Intent control = tap(null, R.id.activity_monitor_setting_linear);
		assertEquals(ControlActivity.class.getName(), screen(control));
		Intent video = tap(Robolectric.buildActivity(ControlActivity.class, control).setup().get(),
				R.id.activity_control_play_video_ll);
		assertEquals(VideosActivity.class.getName(), screen(video));
		assertEquals("013800010001", video.getStringExtra("SIM"));
		assertEquals("粤B12345", video.getStringExtra("CarPlate"));

		// 回到前台时重新定位，之前的定位已停止
		AMapLocationClient located = ReflectionHelpers.getField(monitor, "locationClient");
		// A one-element array lets the lambda count fixes, because a captured local variable must
		// be effectively final.
		final int[] fixes = { 0 };
		// The listener goes on the client taken before the pause. No fix arriving within 5 s after
		// resume shows that this client no longer delivers fixes.
		located.setLocationListener(location -> fixes[0]++);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, fixes[0]);
	}

	@Test
	public void messageRowsOpenTheirAlertLists() {
		open();
		tab(R.id.tab_message_bt);
		// The five rows and the five titles are paired by index.
		int[] rows = { R.id.activity_message_linear_ignition, R.id.activity_message_linear_lowvoltage,
				R.id.activity_message_linear_speeding, R.id.activity_message_linear_antidemolition,
				R.id.activity_message_linear_offline };
		String[] titles = { "点火提醒", "低电压提醒", "超速提醒", "防拆除提醒", "离线提醒" };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(titles[i], tap(null, rows[i]).getStringExtra("title"));
		}
	}

	@Test
	public void accountShowsDetailChangesPasswordAndExits() throws Exception {
		open();
		tab(R.id.tab_setting_bt);
		assertEquals("粤B12345", ((TextView) main.findViewById(R.id.activity_setting_text_vehicle)).getText().toString());
		Intent detail = tap(null, R.id.activity_setting_linear_account);
		assertEquals(DetailInfoActivity.class.getName(), screen(detail));
		// loginTcp holds 2 and the vehicle id 10001, joined by a comma.
		assertEquals("2,10001", detail.getStringExtra("loginTcp"));

		Activity about = Robolectric.buildActivity(AboutActivity.class, tap(null, R.id.activity_setting_linear_obout)).setup().get();
		// The about screen's button opens WelcomeActivity and finishes the about screen.
		assertEquals(WelcomeActivity.class.getName(), screen(tap(about, R.style.MediaButtonCompat_Previous)));
		assertTrue(about.isFinishing());

		Activity password = Robolectric
				.buildActivity(ChangePassowordActivity.class, tap(null, R.id.activity_setting_linear_modifypwd)).setup().get();
		((EditText) password.findViewById(R.id.change_password_old_password_et)).setText("111111");
		((EditText) password.findViewById(R.id.change_password_new_password_et)).setText("222222");
		((EditText) password.findViewById(R.id.change_password_repeat_new_password_et)).setText("222222");
		// A wrong old password gets the error toast and leaves the server record at 123456.
		Clicks.click(password.findViewById(R.id.change_password_sumbit_btn));
		Waits.until(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject account = server.data().find("vehicles", "VehID", "10001");
		assertEquals("123456", account.getString("password"));
		((EditText) password.findViewById(R.id.change_password_old_password_et)).setText("123456");
		// With the right old password the screen finishes, the stored password becomes 222222, the
		// login screen is started and the main screen finishes too. account is looked up once and
		// read again afterwards.
		Clicks.click(password.findViewById(R.id.change_password_sumbit_btn));
		Waits.until(password::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("222222", account.getString("password"));
		assertEquals(LoginActivity.class.getName(), screen(shadowOf(password).getNextStartedActivity()));
		assertTrue(main.isFinishing());

		// The exit row starts the login screen.
		assertEquals(LoginActivity.class.getName(), screen(tap(null, R.id.activity_setting_exit_ll)));
	}
}
