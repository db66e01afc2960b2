/*
 * Robolectric tests for the track screen and its playback screen against a stub tracking server. A
 * test opens the track screen for a vehicle and uid, picks a range from the date popup, and waits
 * until the static PathActivity.listNotes holds the merged track record. Each record keeps the raw
 * point list under "path" and the mileage under "mile", and the list row shows both. Other tests
 * cover a query that fails partway through its pages, range checks made before any query, a
 * vehicle that belongs to another uid, and timed playback driven by Robolectric's main looper
 * clock.
 */
package com.galravio.company.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.galravio.application.TrackingApiConfig;

import stubserver.TrackingServer;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class TrackScreensTest {

	private TrackingServer server;
	private PathActivity path;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		// listNotes is static and outlives the activity, so it is cleared so rows from an earlier
		// test can't satisfy this test's waits.
		PathActivity.listNotes = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The track screen as the monitor opens it, with the seeded token of the login uid. */
	private void open(String vehicleid, String uid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PathActivity.class)
				.putExtra("vehicleid", vehicleid).putExtra("uid", uid).putExtra("plate", "京AD1001")
				.putExtra("token", "SEEDTOKEN" + uid);
		path = Robolectric.buildActivity(PathActivity.class, intent).setup().get();
	}

	/** Opens the date menu and taps one of its items; returns the popup that is open then. */
	private View menu(int item) {
		// Taps the date icon to open the menu, then the chosen item in the popup that just opened.
		path.findViewById(com.galravio.vm_xbtvps.R.id.activity_path_imageview_date).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		// Reads the latest popup again, because the item tap can open a new window, such as the
		// custom date window, in place of the menu.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private void range(View window, String startDate, String startTime, String endDate, String endTime) {
		((TextView) window.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_startdate)).setText(startDate);
		((TextView) window.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_starttime)).setText(startTime);
		((TextView) window.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_enddate)).setText(endDate);
		((TextView) window.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_endtime)).setText(endTime);
		// The range is only checked and queried when "sure" is clicked, after all four fields are
		// set.
		window.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_sure).performClick();
	}

	private String row(int position) {
		ListView list = path.findViewById(com.galravio.vm_xbtvps.R.id.activity_path_listview_notes);
		// Robolectric does not lay out list items by itself; populateItems creates the row views
		// so getChildAt can return them.
		shadowOf(list).populateItems();
		View row = list.getChildAt(position);
		return ((TextView) row.findViewById(com.galravio.vm_xlyk.R.id.item_path_note_time_tv)).getText() + " "
				+ ((TextView) row.findViewById(com.galravio.vm_xlyk.R.id.item_path_note_mile_tv)).getText();
	}

	@Test
	public void yesterdayMergesAllPagesIntoOneRowWithItsMileage() throws Exception {
		open("20001", "2001");
		menu(com.galravio.vm_xbtvps.R.id.layout_selectdate_yestoday);
		Waits.until(() -> PathActivity.listNotes.size() == 1);
		// 一分钟一个点，每页 200 个：一整天分 8 页，合成一条记录
		JSONArray points = new JSONArray(PathActivity.listNotes.get(0).get("path"));
		// A whole day is 24 × 60 = 1440 points.
		assertEquals(1440, points.length());
		// The mileage is the RunMile of the last point minus that of the first.
		int mile = points.getJSONObject(1439).getInt("RunMile") - points.getJSONObject(0).getInt("RunMile");
		assertTrue(mile > 100);
		// Yesterday is taken as now minus 86,400,000 ms, which is 24 hours, and formatted the way
		// the row shows it.
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 86400000L));
		assertEquals(day + " 00:00 至 " + day + " 23:59 里程：" + mile + "km", row(0));
	}

	@Test
	public void aQueryBrokenOffMidwayLeavesNoPagesToTheNextOne() throws Exception {
		open("20001", "2001");
		menu(com.galravio.vm_xbtvps.R.id.layout_selectdate_yestoday);
		// The base URL is changed while the first page is still loading, so a later page request
		// fails.
		TrackingApiConfig.TRACKING_COMMON_URL = server.baseUrl() + "moved/";// the first page is on its way, the second fails
		Waits.until(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
		// Pages fetched before the failure must not be kept as a record.
		assertEquals(0, PathActivity.listNotes.size());
		// Called again after the URL change above, before the second query.
		server.pointConfig();
		menu(com.galravio.vm_xbtvps.R.id.layout_selectdate_yestoday);
		Waits.until(() -> PathActivity.listNotes.size() == 1);
		// Exactly 1440 points, not more, shows that no pages from the failed query were carried
		// into this one.
		assertEquals(1440, new JSONArray(PathActivity.listNotes.get(0).get("path")).length());
	}

	@Test
	public void customRangeIsCheckedBeforeTheQuery() {
		open("20001", "2001");
		View window = menu(com.galravio.vm_xbtvps.R.id.layout_selectdate_custom);
		// A start after the end is rejected with a toast.
		range(window, "2024-03-06", "10:00", "2024-03-05", "23:59");
		assertEquals("开始时间不能大于或等于结束时间", ShadowToast.getTextOfLatestToast());
		range(window, "2024-03-01", "00:00", "2024-03-05", "23:59");
		// 1 March 00:00 to 5 March 23:59 spans nearly five days, over the three-day limit.
		assertEquals("时间跨度不能超过3天", ShadowToast.getTextOfLatestToast());
		// Neither rejected range starts a query, so the list stays empty.
		assertEquals(0, PathActivity.listNotes.size());
		range(window, "2024-03-05", "23:00", "2024-03-05", "23:59");
		Waits.until(() -> PathActivity.listNotes.size() == 1);
		// The row shows the stored "mile" value, whatever the server computed for this 59-minute
		// range.
		assertEquals("2024-03-05 23:00 至 2024-03-05 23:59 里程：" + PathActivity.listNotes.get(0).get("mile") + "km", row(0));
	}

	@Test
	public void aVehicleOfAnotherUserHasNoTrack() {
		// Uid 10001 with its own seeded token asks for vehicle 20001, which the server does not
		// return for that uid.
		open("20001", "10001");
		menu(com.galravio.vm_xbtvps.R.id.layout_selectdate_yestoday);
		Waits.until(() -> "没有获取到轨迹信息".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, PathActivity.listNotes.size());
	}

	@Test
	public void playbackPlaysPausesAndSpeedsUp() {
		open("10001", "10001");
		// The vehicle and uid are both 10001 here, and the range is 08:00 to 08:30.
		range(menu(com.galravio.vm_xbtvps.R.id.layout_selectdate_custom), "2024-03-05", "08:00", "2024-03-05", "08:30");
		Waits.until(() -> PathActivity.listNotes.size() == 1);
		ListView list = path.findViewById(com.galravio.vm_xbtvps.R.id.activity_path_listview_notes);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(com.galravio.vm_xlyk.R.id.item_path_note_play_tv).performClick();
		// Tapping play only starts an Intent; the test builds PlayActivity from that Intent by
		// hand.
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, shadowOf(path).getNextStartedActivity()).setup().get();
		TextView time = play.findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_info_time);
		TextView multiple = play.findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_seekbar_multiple);
		View button = play.findViewById(com.galravio.vm_xbtvps.R.id.activity_play_imageview_play);
		button.performClick();
		// idleFor moves the looper's clock; at the starting speed 2.5 s moves the shown time from
		// 08:00 to 08:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("时间:2024-03-05 08:02:00", time.getText().toString());
		play.findViewById(com.galravio.vm_xbtvps.R.id.activity_play_imageview_fast).performClick();
		assertEquals("播放倍数:4倍", multiple.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// After the speed-up, 1 s is enough to move the time two more minutes, to 08:04.
		assertEquals("时间:2024-03-05 08:04:00", time.getText().toString());
		// A second click on the same button pauses playback, so 5 s later the time is still 08:04.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("时间:2024-03-05 08:04:00", time.getText().toString());
		assertEquals("状态:ACC开\t行驶", ((TextView) play.findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_info_state)).getText().toString());
	}
}
