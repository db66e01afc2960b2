/*
 * Walks the personal side of the cloud app against a local TrackingServer, from the login screen's
 * update popup through the tabs of CloudMainActivity to the control screen. Most tests skip the
 * login screen: session() logs in directly through CloudRequest and sets by hand the Resource
 * statics the login would leave, and main() builds CloudMainActivity on top of that. Helpers read
 * the latest popup window, the latest toast and the next started Intent from Robolectric shadows.
 * Many checks read or set private fields through ReflectionHelpers, so renaming those fields in
 * the app breaks these tests. Background work is awaited with Waits.until or by idling the main
 * looper.
 */
package com.aldetia.personal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Clicks.click;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;
import com.aldetia.personal.fragment.CloudMonitorFragment;
import com.aldetia.personal.monitor.CloudControlActivity;
import com.aldetia.personal.setting.CloudChangePassowordActivity;
import com.amap.api.maps.model.Marker;
import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingConfig;
import com.galravio.company.data.QueryData;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import stubserver.TrackingServer;
import testsupport.Waits;

/** The cloud app's personal side from its start: update offer, login, the four tabs, password, SOS, control. */
@RunWith(RobolectricTestRunner.class)
public class CloudPersonalTest {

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
	 * Only the most recent popup is returned, so tests read it right after the click that shows
	 * it, before another popup takes its place.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Waits instead of asserting at once, because a toast that follows a server answer arrives
	 * after the click has returned.
	 */
	private static void toast(String text) {
		Waits.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Each call takes the Intent off the shadow's queue, so two calls after two clicks read the
	 * two launches in order.
	 */
	private static Intent next(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Only fills the two fields of the personal page and clicks nothing, so callers choose which
	 * boxes to tick before logging in.
	 */
	private static CloudLoginActivity typed(String account, String password) {
		CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.cloudlogin_personal_acount_et)).setText(account);
		((EditText) login.findViewById(R.id.cloudlogin_personal_password_et)).setText(password);
		return login;
	}

	/** The personal session and statics the login leaves (粤B54321, VehID 30001). */
	private static void session() {
		// The login request goes straight to the endpoint with the same plate and password the
		// login screen would send.
		Map<String, String> params = new HashMap<>();
		params.put("plate", "粤B54321");
		params.put("psw", "654321");
		// The one-element array lets the lambda flag the answer; the listener ignores the answer's
		// content, so a refused login would not fail here.
		final boolean[] done = new boolean[1];
		CloudRequest.sendRecordRequest(null, "login/AppSingleLogin/login.json", params, r -> done[0] = true, null);
		Waits.until(() -> done[0]);
		// The statics are set by hand because this path bypasses the login screen that would
		// otherwise set them.
		Resource.cloudVehID = 30001;
		Resource.cloudCph = "粤B54321";
		Resource.cloudPassword = "654321";
	}

	private static ActivityController<CloudMainActivity> main() {
		session();
		// pCloudAutoLogin false matches what a manual login passes to this screen, as the login
		// test asserts.
		return Robolectric.buildActivity(CloudMainActivity.class, new Intent().putExtra("pCloudAutoLogin", false)).setup();
	}

	/** The phone stands in Shenzhen Futian, next to the vehicle. */
	private static void locateInShenzhen() {
		// The shadowed LocationManager hands this fix out as its last known GPS location, stamped
		// with the current time.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(114.05);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** A tab change; the screen undoes one within 800 ms of the last, so that guard is cleared first. */
	private static void tab(CloudMainActivity main, int id) {
		// Setting the field to 0 makes the time since the last click far larger than 800 ms,
		// whatever the clock reads.
		ReflectionHelpers.setField(main, "lastClickTime", 0L);
		((RadioButton) main.findViewById(id)).setChecked(true);
		// Idling runs whatever the check change posted to the main looper before the caller looks
		// at the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateOfferDownloadsTheApkWhichFailsThePackageCheck() throws Exception {
		CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
		Waits.until(() -> popup() != null);
		View dialog = popup().getContentView();
		assertEquals("检测到新版本，是否更新？", text(dialog.findViewById(R.id.dialog_common_content_tv)));
		// The dialog dims the screen behind it; a delta of 0 demands exactly 0.2 as the window
		// alpha.
		assertEquals(0.2f, login.getWindow().getAttributes().alpha, 0);
		// Confirming starts the download; the same dialog then switches its button text to retry.
		dialog.findViewById(R.id.dialog_common_certain_tv).performClick();
		Waits.until(() -> text(dialog.findViewById(R.id.dialog_common_certain_tv)).equals("重试"));
		assertEquals("下载失败，请重试", text(dialog.findViewById(R.id.dialog_common_content_tv)));
		// A non-empty file shows that the download itself ran, so the failure message comes from a
		// step after it.
		assertTrue(new File(TrackingConfig.DOCUMENT_FILE_PATH + "/vehicle-monitor-1.0.1.apk").length() > 0);
		// opening the login screen also mails a usage record
		Waits.until(() -> server.mail.messages.size() == 1);
		// The stored text is parsed as a MIME message, so the check compares the decoded subject
		// rather than raw header bytes.
		assertEquals("车辆监控 使用记录",
				new MimeMessage(null, new ByteArrayInputStream(server.mail.messages.get(0).getBytes("UTF-8"))).getSubject());
	}

	@Test
	public void noOfferWhenTheServerVersionIsNotNewer() throws Exception {
		// The server's data is edited in place, so every later update request in this test sees
		// version 1.0.0.
		server.data().root.getJSONObject("cloudAppUpdate").put("version", "1.0.0");
		Robolectric.buildActivity(CloudLoginActivity.class).setup();
		// A second request to the same update URL is sent and awaited, giving the screen's own
		// request time to be answered as well.
		final boolean[] answered = new boolean[1];
		TrackingRequest.sendRecordRequest(null, TrackingApiConfig.CHEYIAN_UPDATE_URL, "", null, r -> answered[0] = true, null);
		Waits.until(() -> answered[0]);
		// The sleep and the idle give the screen's callback time to post and run any popup, so a
		// null here means none was shown, not none yet.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(popup());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPasswordThenOpensTheMainScreen() {
		CloudLoginActivity login = typed("", "");
		View button = login.findViewById(R.id.cloudlogin_personal_rl);
		// Both empty-field refusals come before any request: the toast is already there when the
		// click returns, so no wait is used.
		click(button);
		assertEquals("请输入账户名", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.cloudlogin_personal_acount_et)).setText("粤B54321");
		click(button);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		EditText password = login.findViewById(R.id.cloudlogin_personal_password_et);
		password.setText("111111");
		// A wrong password needs a server round trip, hence the wait; the button must then be
		// enabled again so the user can retry.
		click(button);
		toast("账号或密码错误");
		assertTrue(button.isEnabled());
		password.setText("654321");
		click(button);
		Waits.until(login::isFinishing);
		Intent main = next(login);
		assertEquals(CloudMainActivity.class.getName(), main.getComponent().getClassName());
		// The default of true makes a missing extra fail as well as an extra that is true.
		assertFalse(main.getBooleanExtra("pCloudAutoLogin", true));
		assertEquals(30001, Resource.cloudVehID);
		// without 记住密码 or 自动登录 the password stays off the device
		assertEquals("", CommonUtil.getPreference("pCloudPassword", String.class));
		// select returns the stored JSON strings, so the list's toString is compared; the account
		// row is kept even though its pwd is empty.
		assertEquals("[{\"account\":\"粤B54321\",\"pwd\":\"\"}]", new QueryData(login).select("CloudPersonalUser").toString());
	}

	@Test
	public void autoLoginChoiceKeepsTheAccountAndASavedAccountLogsIn() {
		CloudLoginActivity first = typed("粤B54321", "654321");
		// Ticking auto-login also ticks remember password, which the next line checks.
		click(first.findViewById(R.id.cloudlogin_parsonal_auto_login_cb));
		assertTrue(((CheckBox) first.findViewById(R.id.cloudlogin_personal_rember_pass_cb)).isChecked());
		click(first.findViewById(R.id.cloudlogin_personal_rl));
		Waits.until(first::isFinishing);

		// A fresh login screen reads the saved account back, with the password field and the
		// auto-login box filled in.
		CloudLoginActivity again = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
		assertEquals("654321", text(again.findViewById(R.id.cloudlogin_personal_password_et)));
		assertTrue(((CheckBox) again.findViewById(R.id.cloudlogin_parsonal_auto_login_cb)).isChecked());
		// The account row opens a popup listing the saved accounts; one login so far gives one
		// entry.
		click(again.findViewById(R.id.activity_cloudlogin_personal_acount_ll));
		ListView saved = popup().getContentView().findViewById(R.id.list);
		assertEquals(1, saved.getAdapter().getCount());
		// getView with no view to reuse builds a new row from the adapter, and clicking it fires
		// the row's click listener.
		click(saved.getAdapter().getView(0, null, saved)); // the pick then clicks login itself
		Waits.until(again::isFinishing);
		assertEquals(CloudMainActivity.class.getName(), next(again).getComponent().getClassName());
	}

	@Test
	public void homeShowsNewsWeatherAndOpensTheTiles() {
		locateInShenzhen();
		CloudMainActivity main = main().get();
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS); // the news request starts after 100 ms
		ViewPager news = main.findViewById(R.id.homepage_news_fragment_vp_cloud);
		Waits.until(() -> news.getAdapter() != null);
		// Page 0 is the ad page, so index 1 is the first car news page.
		assertEquals(3, news.getAdapter().getCount()); // the ad page and page 2's two car news
		View page = ((FragmentPagerAdapter) news.getAdapter()).getItem(1).getView();
		assertEquals("汽车玻璃水冬季要换防冻型", text(page.findViewById(R.id.homepage_fragment_news_tv)));
		click(page.findViewById(R.id.homepage_fragment_news_iv));
		// The link is built from the server's base URL, so the expected value follows whatever
		// port the stub took.
		assertEquals(server.baseUrl() + "news/page?id=23", next(main).getStringExtra("link"));

		Waits.until(() -> text(main.findViewById(R.id.homepage_temperature_tv_cloud)).length() > 0);
		// The temperature and the travel advice are joined with a space, so one assertion covers
		// both views.
		assertEquals("31°/25° 不适宜出行", text(main.findViewById(R.id.homepage_temperature_tv_cloud)) + " " + text(main.findViewById(R.id.homepage_is_fit_drive_tv_cloud)));
		// The chosen weather icon is also cached in preferences under weatherDrawable.
		assertEquals(R.drawable.icon_storm_rain, CommonUtil.getPreference("weatherDrawable", Integer.class)); // 雷阵雨

		// The more tile reveals a second row of service tiles, which must be visible before its
		// car wash tile is clicked.
		click(main.findViewById(R.id.homepage_more_ll_cloud));
		assertEquals(View.VISIBLE, main.findViewById(R.id.homepage_fragment_poi_service_second_ll_cloud).getVisibility());
		click(main.findViewById(R.id.homepage_carwash_ll_cloud));
		assertEquals("洗车服务", next(main).getStringExtra("type"));
		click(main.findViewById(R.id.homepage_record_iv_cloud));
		assertEquals("com.aldetia.personal.homepage.CloudCarRecordActivity", next(main).getComponent().getClassName());
		click(main.findViewById(R.id.activity_homepage_linear_accident_cloud));
		Intent knowledge = next(main);
		// Title and index are joined into one string; the default of -1 makes a missing index
		// fail.
		assertEquals("省油宝典 1", knowledge.getStringExtra("title") + " " + knowledge.getIntExtra("index", -1));
	}

	@Test
	public void newsCarouselTurnsOnePageAtATimeAndStopsWithItsScreen() {
		ActivityController<CloudMainActivity> controller = main();
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		ViewPager news = controller.get().findViewById(R.id.homepage_news_fragment_vp_cloud);
		Waits.until(() -> news.getAdapter() != null);
		// the next news answer (every 25 minutes) keeps the one carousel
		Fragment home = controller.get().homepageFragment;
		// The first adapter is kept so the wait below can tell when the repeated request has
		// installed a new one.
		Object first = news.getAdapter();
		((Runnable) ReflectionHelpers.getField(home, "requestNewsRunnable")).run();
		Waits.until(() -> news.getAdapter() != first);
		int page = news.getCurrentItem();
		// Each 3000 ms of looper time must turn exactly one page, wrapping after the third:
		// starting on page 2 the loop expects 0, 1, 2. A second timer left by the new answer would
		// move the pager further and fail here.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
			page = (page + 1) % 3;
			assertEquals(page, news.getCurrentItem());
		}
		// the screen is turned while news is on its way: the old page and its carousel stop, the
		// news pages come back whole
		Handler handler = ReflectionHelpers.getField(home, "handler");
		// Clearing newsResult lets the wait below see when the answer in flight has landed.
		ReflectionHelpers.setField(home, "newsResult", null);
		synchronized (server.data()) { // the platform answers once the screen is made anew
			((Runnable) ReflectionHelpers.getField(home, "requestNewsRunnable")).run();
			controller.recreate();
		}
		Waits.until(() -> ReflectionHelpers.getField(home, "newsResult") != null);
		// No message with what 1 may remain queued on the old fragment's handler once its screen
		// is gone.
		assertFalse(handler.hasMessages(1));
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so page 1
		// is looked up by that tag in the recreated activity's fragment manager.
		Fragment restored = controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.homepage_news_fragment_vp_cloud + ":1");
		assertEquals("汽车玻璃水冬季要换防冻型", text(restored.getView().findViewById(R.id.homepage_fragment_news_tv)));
	}

	@Test
	public void monitorDrawsTheVehicleAndOpensItsScreens() {
		locateInShenzhen();
		ActivityController<CloudMainActivity> controller = main();
		CloudMainActivity main = controller.get();
		tab(main, R.id.tab_monitor_bt_cloud);
		CloudMonitorFragment monitor = (CloudMonitorFragment) main.monitorFragment;
		Waits.until(() -> ReflectionHelpers.getField(monitor, "mkVehicle") != null); // first poll after 1 s
		Marker vehicle = ReflectionHelpers.getField(monitor, "mkVehicle");
		assertEquals("粤B54321", vehicle.getTitle());
		assertEquals(225f, vehicle.getRotateAngle(), 0); // heading 135°
		// The info window fills in the address later; until the lookup answers, the address text
		// ends in "...".
		View window = monitor.getInfoWindow(vehicle);
		Waits.until(() -> !text(window.findViewById(R.id.marker_infowindow_addess)).endsWith("..."));
		// Only the tail of the info text is compared, so the lines before speed are not pinned.
		assertTrue(text(window.findViewById(R.id.marker_infowindow_info)).endsWith("速度:0km/h\n方向:东南\n状态:停车,42分钟"));
		assertEquals("卫星", text(window.findViewById(R.id.marker_infowindow_location)));
		assertEquals("地址:深圳市福田区福华一路88\n号", text(window.findViewById(R.id.marker_infowindow_addess)));

		View toggle = main.findViewById(R.id.activity_monitor_img_vp_cloud);
		// The wait makes sure the phone's position is known before the toggle is clicked.
		Waits.until(() -> ReflectionHelpers.getField(monitor, "peolatLng") != null);
		click(toggle);
		// The toggle's tag tells which position the map now follows.
		assertEquals("人的位置", toggle.getTag());
		click(main.findViewById(R.id.activity_monitor_img_satellite_cloud));
		assertEquals("正在切换为卫星地图", ShadowToast.getTextOfLatestToast());
		click(main.findViewById(R.id.activity_monitor_img_traffic_cloud));
		assertEquals("正在打开路况", ShadowToast.getTextOfLatestToast());
		click(main.findViewById(R.id.activity_monitor_setting_linear_cloud));
		Intent control = next(main);
		// Vehicle type and id travel as strings and are joined to one assertion.
		assertEquals("KM-02 30001", control.getStringExtra("carType") + " " + control.getStringExtra("vehid"));
		click(main.findViewById(R.id.activity_monitor_ivsetfence_cloud));
		assertTrue(next(main).getStringExtra("vehicleInfo").contains("\"c\":\"粤B54321\""));
		click(main.findViewById(R.id.activity_monitor_linear_navigation_cloud));
		assertEquals("2", next(main).getStringExtra("naviVehState"));
		click(main.findViewById(R.id.activity_monitor_linear_history_cloud));
		assertEquals("粤B54321", next(main).getStringExtra("plate"));
		click(main.findViewById(R.id.activity_monitor_linear_street_cloud));
		// Only the start of the latitude is compared, since the street-view Intent carries it as a
		// longer decimal string.
		assertTrue(next(main).getStringExtra("lat").startsWith("22.53"));
		controller.pause().stop().destroy(); // stops the 10 s poll
	}

	@Test
	public void monitorKeepsOneLocationClientAndThePersonViewAcrossPolls() {
		locateInShenzhen();
		ActivityController<CloudMainActivity> controller = main();
		CloudMainActivity main = controller.get();
		CloudMonitorFragment monitor = (CloudMonitorFragment) main.monitorFragment;
		ReflectionHelpers.setField(monitor, "CycleSend", 1); // a poll each second instead of ten
		tab(main, R.id.tab_monitor_bt_cloud);
		Waits.until(() -> ReflectionHelpers.getField(monitor, "mkVehicle") != null && ReflectionHelpers.getField(monitor, "peolatLng") != null);
		// The location client is captured before the pause, so the check below is on the client
		// that existed before the app went to the background.
		Object client = ReflectionHelpers.getField(monitor, "locationClient");
		controller.pause().resume(); // e.g. back from another app
		Handler locating = ReflectionHelpers.getField(client, "mHandler");
		// After pause and resume, the client's handler must hold no pending mLocate callback.
		assertFalse(locating.hasCallbacks(ReflectionHelpers.getField(client, "mLocate")));

		View toggle = main.findViewById(R.id.activity_monitor_img_vp_cloud);
		click(toggle);
		// Blanking cloudCph and waiting for it to come back proves that a full poll ran after the
		// toggle was clicked.
		Resource.cloudCph = "";
		Waits.until(() -> "粤B54321".equals(Resource.cloudCph)); // the next poll
		// The person view survives the poll: the tag is unchanged and the vehicle marker stays
		// hidden.
		assertEquals("人的位置", toggle.getTag());
		assertFalse(((Marker) ReflectionHelpers.getField(monitor, "mkVehicle")).isVisible());
		click(toggle);
		assertEquals("车的位置", toggle.getTag());
		assertTrue(((Marker) ReflectionHelpers.getField(monitor, "mkVehicle")).isVisible());
		controller.pause().stop().destroy(); // stops the poll
	}

	@Test
	public void messageAndAccountTabsOpenTheirScreensAndExitGoesToLogin() {
		CommonUtil.setPreferences("newsList", "[{\"title\":\"t\",\"link\":\"l\",\"imageUrl\":\"i\"}]"); // cached by an earlier run
		CloudMainActivity main = main().get();
		View home = main.findViewById(R.id.homepage_news_fragment_vp_cloud);
		tab(main, R.id.tab_message_bt_cloud);
		// isShown is false while the home fragment is hidden behind the message tab, and true
		// again once the home tab is back.
		assertFalse(home.isShown());
		click(main.findViewById(R.id.activity_message_linear_lowvoltage_cloud));
		assertEquals("低电压提醒", next(main).getStringExtra("title"));
		tab(main, R.id.tab_setting_bt_cloud);
		// The title and the vehicle text are joined with a space into one assertion.
		assertEquals("账户 粤B54321", text(main.findViewById(R.id.activity_base_title1_tv)) + " " + text(main.findViewById(R.id.activity_setting_text_vehicle_cloud)));
		click(main.findViewById(R.id.activity_setting_linear_account_cloud));
		assertEquals("30001", next(main).getStringExtra("vehicleid"));
		click(main.findViewById(R.id.activity_setting_linear_edition_cloud));
		assertEquals("版本信息", next(main).getStringExtra("title"));
		tab(main, R.id.tab_homepage_bt_cloud);
		assertTrue(home.isShown());
		tab(main, R.id.tab_setting_bt_cloud);
		click(main.findViewById(R.id.activity_setting_exit_ll_cloud));
		// Exit finishes the screen before the click returns, so no wait is needed.
		assertTrue(main.isFinishing());
		assertEquals(CloudLoginActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void changePasswordRefusesAWrongOldPasswordThenLogsOut() {
		CloudMainActivity main = main().get();
		tab(main, R.id.tab_setting_bt_cloud);
		click(main.findViewById(R.id.activity_setting_linear_modifypwd_cloud));
		CloudChangePassowordActivity change = Robolectric.buildActivity(CloudChangePassowordActivity.class, next(main)).setup().get();
		EditText old = change.findViewById(R.id.change_password_old_password_et_cloud);
		EditText repeat = change.findViewById(R.id.change_password_repeat_new_password_et_cloud);
		// New and repeated passwords differ, so the submit is refused before the old password is
		// checked.
		old.setText("000000");
		((EditText) change.findViewById(R.id.change_password_new_password_et_cloud)).setText("777777");
		repeat.setText("777778");
		click(change.findViewById(R.id.change_password_sumbit_btn_cloud));
		assertEquals("新密码与确认密码不相同", ShadowToast.getTextOfLatestToast());
		repeat.setText("777777");
		click(change.findViewById(R.id.change_password_sumbit_btn_cloud));
		// Unlike the mismatch above, this toast is awaited rather than read at once.
		toast("原密码错误");
		old.setText("654321");
		click(change.findViewById(R.id.change_password_sumbit_btn_cloud));
		Waits.until(change::isFinishing);
		assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
		// Success closes both the change screen and the main screen under it, and the change
		// screen starts the login screen.
		assertTrue(main.isFinishing());
		assertEquals(CloudLoginActivity.class.getName(), next(change).getComponent().getClassName());
		// The stub's record for the plate holds the new password, so the change reached the
		// server.
		assertEquals("777777", server.data().find("cloudVehicles", "plate", "粤B54321").optString("password"));
	}

	@Test
	public void sosOffersTheGroupPhoneAndCallsIt() {
		CloudMainActivity main = main().get();
		// The wait holds the click until sosPhoneNumber has been filled.
		Waits.until(() -> ReflectionHelpers.getField(main, "sosPhoneNumber") != null);
		click(main.findViewById(R.id.title_right_tv));
		View dialog = popup().getContentView();
		assertEquals("联系车组：运维车组 联系电话：075586001234",
				text(dialog.findViewById(R.id.dialog_common_title_tv)) + " " + text(dialog.findViewById(R.id.dialog_common_content_tv)));
		dialog.findViewById(R.id.dialog_common_certain_tv).performClick();
		Intent call = next(main);
		// ACTION_CALL with a tel: URI places the call directly instead of opening the dialler.
		assertEquals(Intent.ACTION_CALL + " tel:075586001234", call.getAction() + " " + call.getDataString());
	}

	/**
	 * Opens the oil cut popup, types the password and confirms; the caller reads the toast that
	 * follows.
	 */
	private static void cutOil(CloudControlActivity control, String password) {
		click(control.findViewById(R.id.activity_control_linear_break_off_cloud));
		((EditText) popup().getContentView().findViewById(R.id.dialog_common_edit_pwd)).setText(password);
		click(popup().getContentView().findViewById(R.id.dialog_common_edit_certain_tv));
	}

	@Test
	public void controlSendsIntervalAndOilCommandsAndEditsTheVehicle() {
		// The control screen is built straight from an Intent with the extras the monitor tab
		// passes, so only the session is needed.
		session();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudControlActivity.class).putExtra("carType", "KM-02")
				.putExtra("vehid", "30001").putExtra("title", "控制").putExtra("carPlate", "粤B54321");
		CloudControlActivity control = Robolectric.buildActivity(CloudControlActivity.class, intent).setup().get();
		click(control.findViewById(R.id.activity_control_linear_km_setting_cloud));
		View dialog = popup().getContentView();
		EditText time = dialog.findViewById(R.id.dialog_common_edit_time);
		// The interval field is filled asynchronously; 30 is the value before the edit.
		Waits.until(() -> time.getText().toString().equals("30"));
		time.setText("45");
		click(dialog.findViewById(R.id.dialog_common_edit_certain_tv));
		toast("命令下发成功");
		// The stub keeps 45 in the cloudFleet record whose a is 30001.
		assertEquals(45, server.data().find("cloudFleet", "a", "30001").optInt("interval"));

		cutOil(control, "111111");
		// The wrong password is refused without a wait, while session() has set cloudPassword to
		// 654321, the one accepted next.
		assertEquals("密码错误！", ShadowToast.getTextOfLatestToast());
		cutOil(control, "654321");
		toast("断油断电指令已下发");
		assertEquals("断开", server.data().find("cloudFleet", "a", "30001").optString("oil"));
		click(control.findViewById(R.id.activity_control_linear_a5reture_cloud));
		// This command is refused for the KM-02 type given in the Intent.
		assertEquals("该终端类型不支持此功能", ShadowToast.getTextOfLatestToast());

		click(control.findViewById(R.id.activity_control_linear_change_info_cloud));
		CloudChangeInfoActivity info = Robolectric.buildActivity(CloudChangeInfoActivity.class, next(control)).setup().get();
		EditText phone = info.findViewById(R.id.activity_cloud_change_info_phone_et);
		// The wait lets the loaded phone number arrive before the edit replaces it.
		Waits.until(() -> phone.getText().length() > 0);
		phone.setText("13900000001");
		info.findViewById(R.id.title_right_tv).performClick();
		Waits.until(info::isFinishing);
		assertEquals("13900000001", server.data().find("cloudFleet", "a", "30001").optString("phone"));
	}
}
