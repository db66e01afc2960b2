/*
 * Robolectric tests that log in to a local TrackingServer and then drive the cloud screens for
 * track query and replay, alarm history, alerts by type, monthly expenses and push settings. Each
 * test asserts on views, toasts and the requests the server recorded. The login helpers send a
 * request through CloudRequest and block in Waits.until until its callback fires, so the session
 * exists before any screen that needs it is built. Popups are read from the application shadow's
 * latest popup window. Timed work on the main looper only runs when the test advances the clock
 * with tick.
 */
package com.aldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Clicks.click;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudARActivity;
import com.aldetia.company.main.CloudPathActivity;
import com.aldetia.company.main.CloudPlayActivity;
import com.aldetia.personal.homepage.CloudCarRecordActivity;
import com.aldetia.personal.message.CloudMessageAlertActivity;
import com.aldetia.personal.setting.CloudJpushUtil;
import com.aldetia.personal.setting.CloudPushSettingActivity;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xbtvps.R;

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

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import stubserver.TrackingServer;
import testsupport.Waits;

/** The cloud app's track, alarm history, alert, expense and push screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudRecordsTest {

	/**
	 * A fresh server per test, so sessions and recorded data from one test never reach the next.
	 */
	private TrackingServer server;

	@Before
	public void setUp() {
		// The server is started and configured before any test sends a request.
		server = TrackingServer.start();
		server.pointConfig();
		// listNotes is a static field and keeps its value between tests in the same JVM, so it is
		// cleared to keep an earlier test's track list out of this one.
		CloudPathActivity.listNotes = null;
		// Also static, so it is set to the same value before every test.
		Resource.cloudVehID = 30001;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The key names the account field, "user" for a company login or "plate" for a personal one.
	 * The one-element array lets the callback lambda set a flag that the enclosing method can
	 * read. The method returns only after the response callback has run.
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

	private static void personal() {
		login("login/AppSingleLogin/login.json", "plate", "粤B54321", "654321");
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the adapter for a new row view instead of reading a list child, so it works even when
	 * the list has not been laid out. Each call builds a new view.
	 */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Returns the most recent popup of the application, which may be an earlier, already dismissed
	 * one, or null if none was shown.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The hits of the fuzzy vehicle search, once its dropdown shows them. */
	private static ListView searchHits() {
		// popup() is called again on every check because typing can replace the dropdown with a
		// newer popup. The wait ends only once that popup is showing and its list has an adapter.
		Waits.until(() -> popup() != null && popup().isShowing() && hits() != null && hits().getAdapter() != null);
		return hits();
	}

	private static ListView hits() {
		return (ListView) popup().getContentView().findViewById(R.id.fragment_argroupcloud_listview);
	}

	/**
	 * Advances the main looper's clock by ms and runs every delayed task that falls due in that
	 * span. Playback progress and speed changes only move when this is called.
	 */
	private static void tick(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Formats today plus offset days as yyyy-MM-dd in the default locale. For example, -1 gives
	 * yesterday's date, which is the prefix the screens show on row times.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
	}

	@Test
	public void trackQueryOfSearchedVehicleThenPlayback() {
		company();
		final CloudPathActivity path = Robolectric.buildActivity(CloudPathActivity.class, new Intent().putExtra("vehId", "31002")
				.putExtra("plate", "粤B30102").putExtra("vehtype", "A5").putExtra("isCompany", true)).setup().get();
		// a custom range that ends before it starts is refused and the popup stays
		path.findViewById(R.id.activity_cloudpath_customday).performClick();
		// The date popup opened by the custom-day button.
		View range = popup().getContentView();
		((TextView) range.findViewById(R.id.window_date_textview_enddate)).setText(day(-5));
		// Only the end date is changed, to five days ago, so it now falls before the start date.
		// The toast says the start time may not be at or after the end time.
		range.findViewById(R.id.window_date_textview_sure).performClick();
		assertEquals("开始时间不能大于或等于结束时间", ShadowToast.getTextOfLatestToast());
		assertTrue(popup().isShowing());
		popup().dismiss();
		// search 粤B30101 and pick it
		EditText search = (EditText) path.findViewById(R.id.activity_pathcloud_etsearch);
		search.performClick();
		search.setText("B30101");
		// Picking the first hit writes the full plate into the search field. The query below then
		// uses that vehicle, not the one from the intent.
		row(searchHits(), 0).performClick();
		assertEquals("粤B30101", search.getText().toString());
		path.findViewById(R.id.activity_cloudpath_yestoday).performClick();
		final ListView notes = list(path, R.id.activity_cloudpath_listview_notes);
		// Yesterday's query for the picked vehicle returns exactly one track note.
		Waits.until(() -> notes.getAdapter().getCount() == 1);
		View note = row(notes, 0);
		assertEquals("粤B30101", text(note, R.id.item_path_note_plate_tv));
		assertTrue(text(note, R.id.item_path_note_time_tv).startsWith(day(-1) + " 00:00"));
		note.findViewById(R.id.item_path_note_play_tv).performClick();
		Intent play = shadowOf(path).getNextStartedActivity();
		// The intent was started with vehtype A5, but the play intent carries KM-02, the type of
		// the vehicle picked from the search.
		assertEquals("KM-02", play.getStringExtra("vehtype"));

		CloudPlayActivity replay = Robolectric.buildActivity(CloudPlayActivity.class, play).setup().get();
		final TextView progress = (TextView) replay.findViewById(R.id.activity_play_textview_seekbar_progress);
		// Replay is ready once progress reads 0%.
		Waits.until(() -> progress.getText().toString().equals("播放进度:0%"));
		View playButton = replay.findViewById(R.id.activity_play_imageview_play);
		playButton.performClick();
		tick(10);
		// A 10 ms tick after play already moves progress to 16%, and the info time shows 07:30 of
		// the track day.
		assertEquals("播放进度:16%", progress.getText().toString());
		View screen = replay.getWindow().getDecorView();
		assertEquals("时间:" + day(-1) + " 07:30:00", text(screen, R.id.activity_play_textview_info_time));
		// Fast and then slow change the multiplier between 4x and 2x, and progress keeps moving to
		// 50% in the meantime.
		replay.findViewById(R.id.activity_play_imageview_fast).performClick();
		tick(10);
		assertEquals("播放倍数:4倍", text(screen, R.id.activity_play_textview_seekbar_multiple));
		replay.findViewById(R.id.activity_play_imageview_slow).performClick();
		tick(10);
		assertEquals("播放倍数:2倍", text(screen, R.id.activity_play_textview_seekbar_multiple));
		assertEquals("播放进度:50%", progress.getText().toString());
		// A second click pauses: five more seconds leave progress at 50%.
		playButton.performClick();
		tick(5000);
		assertEquals("播放进度:50%", progress.getText().toString());
		// A third click resumes. Playback runs to 100% and the button's tag returns to "Stop".
		playButton.performClick();
		tick(5000);
		assertEquals("播放进度:100%", progress.getText().toString());
		assertEquals("Stop", playButton.getTag());
	}

	@Test
	public void replayWithoutATrackAndLeftWhileTheTrackIsDrawn() throws Exception {
		// the track list is gone (e.g. the process was restarted): play stays stopped
		CloudPathActivity.listNotes = null;
		// Only vehtype is passed. With listNotes null, the screen shows a "no track information"
		// toast.
		Intent intent = new Intent().putExtra("vehtype", "KM-02");
		CloudPlayActivity none = Robolectric.buildActivity(CloudPlayActivity.class, intent).setup().get();
		assertEquals("没有轨迹信息", ShadowToast.getTextOfLatestToast());
		View play = none.findViewById(R.id.activity_play_imageview_play);
		play.performClick();
		tick(3000);
		// Play does nothing without a track: after three seconds the tag is still "Stop".
		assertEquals("Stop", play.getTag());

		Map<String, String> note = new HashMap<>();
		note.put("plate", "粤B30101");
		note.put("path", "[{\"a\":22.54,\"o\":114.05},{\"a\":22.55,\"o\":114.06}]");
		CloudPathActivity.listNotes = new ArrayList<>(Collections.singletonList(note));
		// Unlike setup(), this stops after resume, so the track drawing can be interrupted
		// partway.
		ActivityController<CloudPlayActivity> drawing = Robolectric.buildActivity(CloudPlayActivity.class, intent).create().start()
				.resume();
		// Runs main-looper tasks one at a time and stops as soon as progressDialog is set, which
		// is the start of drawing, before it completes.
		while (ReflectionHelpers.getField(drawing.get(), "progressDialog") == null) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // up to the start of the drawing, not its end
		}
		Dialog progress = ReflectionHelpers.getField(drawing.get(), "progressDialog");
		// Finishing and destroying while drawing must dismiss the dialog the screen opened.
		drawing.get().finish();
		drawing.pause().stop().destroy();
		assertFalse(progress.isShowing());
		// The sleep and tick give any pending drawing work time to post and run. The info time
		// stays empty, so nothing is written to the destroyed screen.
		Thread.sleep(300);
		tick(10);
		assertEquals("", text(drawing.get().getWindow().getDecorView(), R.id.activity_play_textview_info_time));
	}

	@Test
	public void personalTrackMileageSkipsPointsWithoutReading() {
		personal();
		// as CloudMonitorFragment starts it: no vehId, the session names the vehicle
		CloudPathActivity path = Robolectric.buildActivity(CloudPathActivity.class, new Intent().putExtra("plate", "粤B54321")
				.putExtra("vehtype", "KM-02").putExtra("isCompany", false)).setup().get();
		// A personal login has no vehicle search, so that layout is hidden.
		assertEquals(View.GONE, path.findViewById(R.id.activity_cloudpath_layout_search).getVisibility());
		path.findViewById(R.id.activity_cloudpath_yestoday).performClick();
		final ListView notes = list(path, R.id.activity_cloudpath_listview_notes);
		Waits.until(() -> notes.getAdapter().getCount() == 1);
		// the first point has no fix (g 0): 1.37 km from the second to the last point
		assertEquals("里程：1.37km", text(row(notes, 0), R.id.item_path_note_mile_tv));
	}

	@Test
	public void alarmHistoryOfSearchedVehicle() {
		company();
		CloudARActivity ar = Robolectric.buildActivity(CloudARActivity.class).setup().get();
		click(ar.findViewById(R.id.activity_arcloud_today));
		// With no vehicle chosen, the today button only asks for vehicle data and sends no query.
		assertEquals("请输入车辆资料后查询", ShadowToast.getTextOfLatestToast());
		EditText search = (EditText) ar.findViewById(R.id.activity_arcloud_etsearch);
		click(search);
		// Searching by terminal number: the hit is labelled 终端号 ("terminal number"), and picking
		// it fills the field with that vehicle's plate.
		search.setText("860300000103");
		View hit = row(searchHits(), 0);
		assertEquals("终端号", text(hit, R.id.layout_cloud_search_type));
		hit.performClick();
		assertEquals("粤B30103", search.getText().toString());
		final ListView alarms = list(ar, R.id.activity_arcloud_listview);
		click(ar.findViewById(R.id.activity_arcloud_today));
		Waits.until(() -> alarms.getAdapter() != null);
		assertEquals("超速报警", text(row(alarms, 0), R.id.item_cloud_alarm_content_tv));
		click(ar.findViewById(R.id.activity_arcloud_yestoday));
		// Today's rows remain until yesterday's replace them, so the wait checks the first row's
		// date rather than the adapter.
		Waits.until(() -> text(row(alarms, 0), R.id.item_cloud_alarm_time_tv).startsWith(day(-1)));
		// The last row of yesterday's list is at 09:15:00.
		assertEquals(day(-1) + " 09:15:00", text(row(alarms, alarms.getAdapter().getCount() - 1), R.id.item_cloud_alarm_time_tv));
		// a custom range that ends before it starts is refused and the popup stays
		click(ar.findViewById(R.id.activity_arcloud_customday));
		((TextView) popup().getContentView().findViewById(R.id.window_date_textview_enddate)).setText(day(-5));
		popup().getContentView().findViewById(R.id.window_date_textview_sure).performClick();
		assertEquals("开始时间不能大于或等于结束时间", ShadowToast.getTextOfLatestToast());
		assertTrue(popup().isShowing());
		((TextView) popup().getContentView().findViewById(R.id.window_date_textview_startdate)).setText(day(-9));
		((TextView) popup().getContentView().findViewById(R.id.window_date_textview_enddate)).setText(day(-8));
		popup().getContentView().findViewById(R.id.window_date_textview_sure).performClick();
		final TextView prompt = (TextView) ar.findViewById(R.id.activity_arcloud_prompt);
		Waits.until(() -> prompt.getVisibility() == View.VISIBLE);
		assertEquals("没有报警信息!", prompt.getText().toString());
	}

	@Test
	public void alertsPerType() {
		personal();
		// Each alert title with the number of rows it should list. A count of 0 means the adapter
		// is never set and only the empty text shows.
		String[][] expected = { { "点火提醒", "3" }, { "超速提醒", "2" }, { "防拆除提醒", "0" } };
		for (String[] type : expected) {
			Activity a = Robolectric.buildActivity(CloudMessageAlertActivity.class, new Intent().putExtra("title", type[0])).setup().get();
			final TextView none = (TextView) a.findViewById(R.id.activity_message_no_alert_tv);
			final ListView alerts = list(a, R.id.activity_message_alert_lv);
			// The wait ends on either outcome, a filled list or the empty text.
			Waits.until(() -> alerts.getAdapter() != null || none.getText().toString().equals("暂无当前类型报警"));
			assertEquals(type[1], alerts.getAdapter() == null ? "0" : "" + alerts.getAdapter().getCount());
		}
		Activity speeding = Robolectric.buildActivity(CloudMessageAlertActivity.class, new Intent().putExtra("title", "超速提醒")).setup().get();
		final ListView alerts = list(speeding, R.id.activity_message_alert_lv);
		Waits.until(() -> alerts.getAdapter() != null);
		View first = row(alerts, 0);
		assertEquals("超速报警", text(first, R.id.personal_alert_item_alarm_tv));
		assertEquals("96公里/小时", text(first, R.id.personal_alert_item_speed_tv));
		assertEquals("深圳市福田区深南大道6008号", text(first, R.id.personal_alert_item_address_tv));
		// with no network the loading ends in the failure and the empty text
		TrackingApiConfig.TRACKING_HTTP_URL = "http://127.0.0.1:1/";
		Activity offline = Robolectric.buildActivity(CloudMessageAlertActivity.class, new Intent().putExtra("title", "超速提醒")).setup().get();
		Waits.until(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("暂无当前类型报警", text(offline.getWindow().getDecorView(), R.id.activity_message_no_alert_tv));
		assertEquals(View.GONE, offline.findViewById(R.id.title_progress_iv).getVisibility());
	}

	@Test
	public void expenseMonthsAndAdd() {
		personal();
		CloudCarRecordActivity records = Robolectric.buildActivity(CloudCarRecordActivity.class).setup().get();
		final TextView total = (TextView) records.findViewById(R.id.activity_car_record_total_charge_tv_cloud);
		// The current month loads with a total of 400 yuan and one row typed "其他".
		Waits.until(() -> total.getText().toString().equals("总支出：400元"));
		assertEquals("其他", text(row(list(records, R.id.activity_car_record_lv_cloud), 0), R.id.car_record_type_tv));
		// next month: nothing yet, and no adding there
		click(records.findViewById(R.id.activity_carrecord_img_plus_cloud));
		final View none = records.findViewById(R.id.activity_car_record_no_result_tv_cloud);
		Waits.until(() -> none.getVisibility() == View.VISIBLE);
		click(records.findViewById(R.id.activity_record_img_add_cloud));
		assertEquals("当前月份不能添加账单", ShadowToast.getTextOfLatestToast());
		// Moving back to the current month shows the total again, and adding is allowed.
		click(records.findViewById(R.id.activity_carrecord_img_reduce_cloud));
		Waits.until(() -> total.getVisibility() == View.VISIBLE);
		click(records.findViewById(R.id.activity_record_img_add_cloud));
		View dialog = popup().getContentView();
		dialog.findViewById(R.id.record_dialog_btn_determine).performClick();
		// Confirming without an amount is refused with a toast, and the dialog stays open for
		// input.
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.record_dialog_edit_money)).setText("50.5");
		dialog.findViewById(R.id.activity_car_record_oil_rb).performClick();
		((EditText) dialog.findViewById(R.id.record_dialog_edit_remarks)).setText("补油");
		dialog.findViewById(R.id.record_dialog_btn_determine).performClick();
		// An oil bill of 50.5 raises the total from 400 to 450.5 and the list to 3 rows.
		Waits.until(() -> total.getText().toString().equals("总支出：450.5元"));
		assertEquals(3, list(records, R.id.activity_car_record_lv_cloud).getAdapter().getCount());
		// the platform has dropped the session: the month before says so and keeps no stale rows
		server.data().sessions.clear();
		click(records.findViewById(R.id.activity_carrecord_img_reduce_cloud));
		Waits.until(() -> "未登录".equals(ShadowToast.getTextOfLatestToast()));
		// The tick lets the screen apply the failed response. The list must then show no rows from
		// the month it left.
		tick(100);
		assertEquals(0, list(records, R.id.activity_car_record_lv_cloud).getChildCount());
	}

	@Test
	public void pushSwitchAndAlarmToggleSendTwentyFourCharacterMask() throws Exception {
		personal();
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		// The alias under which the server files this device's push registration, read back below
		// to check what was sent.
		String alias = CloudJpushUtil.getAlias(RuntimeEnvironment.getApplication(), "1");
		CloudPushSettingActivity push = Robolectric.buildActivity(CloudPushSettingActivity.class).setup().get();
		final ListView alarms = list(push, R.id.activity_push_list);
		// The alarm-type list stays hidden until push is switched on.
		assertEquals(View.GONE, alarms.getVisibility());
		click(push.findViewById(R.id.activity_push_register_iv));
		Waits.until(() -> alarms.getVisibility() == View.VISIBLE);
		// Registering enables every alarm type, which gives a mask of 24 ones. The request carries
		// exactly these six fields.
		assertEquals("111111111111111111111111", server.data().pushRegistration(alias).getString("mask"));
		assertEquals("[\"appkey\",\"id\",\"imei\",\"mask\",\"platform\",\"vehicleId\"]", server.data().pushRegistration(alias).getString("sent"));
		// 超速报警 is id 2: the 23rd character, counted from the highest id
		row(alarms, 1).performClick();
		Waits.until(() -> server.data().pushRegistration(alias).getString("mask").equals("111111111111111111111101"));
		// Switching push off stores false for isPushState and hides the alarm-type list again.
		click(push.findViewById(R.id.activity_push_register_iv));
		assertEquals(false, CommonUtil.getPreference("isPushState", Boolean.class));
		assertEquals(View.GONE, alarms.getVisibility());
	}
}
