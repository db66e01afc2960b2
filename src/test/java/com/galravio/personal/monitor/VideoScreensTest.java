/*
 * Drives the live-video, one-window playback and four-window playback screens against a local
 * TrackingServer, whose data lists each gateway command under "videoCommands" and each open stream
 * under "videoStreams". setUp points the app at the server and installs a ShadowMediaPlayer
 * provider that gives media info only to URLs the server answers with 200, so a window plays only
 * while its stream is open. Tests click through the screens, then read commands with last and
 * count and check streams; advance moves the main looper's clock to reach timeouts, and step runs
 * it one task at a time. pick and day fill the date-time pickers with times relative to today, and
 * companyIntent seeds the company statics and extras for one vehicle.
 */
package com.galravio.personal.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.company.service.DataService;
import com.galravio.util.CommonUtil;
import com.galravio.util.UtilDate;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.IjkVideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import stubserver.TrackingServer;
import testsupport.BoundServices;
import testsupport.Clicks;
import testsupport.Waits;

/** Live video, one-window and four-window playback against the stand-in's video gateways. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

	private TrackingServer server;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		Resource.ScreenWidth = CommonUtil.getScreenWidth(RuntimeEnvironment.getApplication());
		// A static list, cleared so entries from one test cannot reach the next.
		ReviewVideoActivity.list.clear();
		// A player prepares only a URL that the stand-in serves, i.e. of an open stream.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				// The URL is read by reflection from the DataSource's dataSource field.
				URL url = new URL(ReflectionHelpers.<String>getField(source, "dataSource"));
				// A real HTTP request to the server: a 200 answer gives 60 s of media, and
				// anything else gives no media info for that source.
				return ((HttpURLConnection) url.openConnection()).getResponseCode() == 200 ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null;
			} catch (Exception e) {
				// A failed connection also counts as no stream.
				return null;
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void personalLiveVideoOpensStopsAndReusesWindows() throws Exception {
		// Personal login, so the control and video screens take the personal path.
		CommonUtil.setPreferences("isCompanyLogin", false);
		BoundServices.attach(DataService.class);
		JSONObject car = server.data().find("serviceVehicles", "ID", "10001");
		// ControlActivity with the extras MonitorFragment gives it, then its video row
		Intent control = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class).putExtra("type", car.getString("devType"))
				.putExtra("CarPlate", car.getString("plate")).putExtra("SIM", car.getString("deviceNo"))
				.putExtra("CameraNum", "" + car.getInt("cameras")).putExtra("title", "控制");
		ControlActivity controlActivity = Robolectric.buildActivity(ControlActivity.class, control).setup().get();
		Clicks.click(controlActivity.findViewById(com.galravio.vm_xbtvps.R.id.activity_control_play_video_ll));
		// VideosActivity is built from the Intent the video row started.
		VideosActivity a = Robolectric.buildActivity(VideosActivity.class, shadowOf(controlActivity).getNextStartedActivity()).setup().get();
		// The third line gets the no-video-resource toast, while lines one and two are requested.
		assertEquals("当前线路无视频资源", toastAfter(a.findViewById(R.id.activity_videos_third_line_ll)));
		assertEquals("请求视频成功 , 正在加载", toastAfter(a.findViewById(R.id.activity_videos_first_line_ll)));
		assertEquals("请求视频成功 , 正在加载", toastAfter(a.findViewById(R.id.activity_videos_second_line_ll)));
		// One second of looper time lets both players prepare and start.
		advance(1);
		assertTrue(video(a, R.id.first_video_view).isPlaying() && video(a, R.id.second_video_view).isPlaying());

		Clicks.click(a.findViewById(R.id.activity_videos_first_line_ll));
		// Type 2 is the command sent when a line is closed; the wait ends once the server has
		// logged one.
		Waits.until(() -> last("2") != null);
		assertEquals("1 stop ok", last("2").getString("devChn") + " " + last("2").getString("reply"));
		// After closing, the server no longer lists channel 0's live stream, and the first window
		// has stopped.
		assertFalse(streams().has("live/013800010001/0") || video(a, R.id.first_video_view).isPlaying());
		assertFalse(((CheckBox) a.findViewById(R.id.activity_videos_first_line_cb)).isChecked());
		// After ten more seconds the server logs a type 3 command naming channel 2.
		advance(10);
		Waits.until(() -> last("3") != null);
		assertEquals("2", last("3").getString("devChn"));
		// the line opens again in the freed first window
		assertEquals("请求视频成功 , 正在加载", toastAfter(a.findViewById(R.id.activity_videos_first_line_ll)));
		advance(1);
		assertTrue(video(a, R.id.first_video_view).isPlaying());
		// reopened once more while the gateway gives no stream, the line waits out its own 40 s, not the first opening's
		Clicks.click(a.findViewById(R.id.activity_videos_first_line_ll));
		// The video base URL is pointed at a path the server gives no stream for, so the next
		// opening never gets one.
		TrackingApiConfig.TRACKING_COMMON_VIDEO = server.baseUrl() + "down/";
		Clicks.click(a.findViewById(R.id.activity_videos_first_line_ll));
		CheckBox first = a.findViewById(R.id.activity_videos_first_line_cb);
		Thread.sleep(350); // the timers close a line by a click, which xUtils drops within 300 ms of real time of another
		advance(29);
		// At 29 s the line is still checked. The first opening's timer, started earlier, would
		// have run out by now, so only the reopening's timer is counting.
		assertTrue(first.isChecked());
		ShadowToast.reset();
		advance(12);
		// 29 + 12 = 41 s passes the 40 s limit, so the timeout toast appears and the line is
		// unchecked.
		assertEquals("请求超时 , 请稍后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(first.isChecked());
	}

	@Test
	public void companyLiveVideoClosesItsLinesOnAVehiclePick() throws Exception {
		// Built with vehicle 20001's extras and statics from companyIntent.
		VideosActivity a = Robolectric.buildActivity(VideosActivity.class, companyIntent(VideosActivity.class)).setup().get();
		assertEquals("请求视频成功 , 正在加载", toastAfter(a.findViewById(R.id.activity_videos_second_line_ll)));
		assertEquals("当前线路无视频资源", toastAfter(a.findViewById(R.id.activity_videos_fifth_line_ll)));
		// The session of the opening command, kept to compare with the stop sent on the vehicle
		// pick.
		String session = last("1").getString("sessionID");
		AutoCompleteTextView search = a.findViewById(R.id.activity_video_search_et);
		// The search field is given focus before text is set, as typing into it would.
		shadowOf(a).setCurrentFocus(search);
		search.setText("D100");
		ListView results = popup().findViewById(R.id.search_video_ll);
		TextView plate = results.getAdapter().getView(0, null, results).findViewById(R.id.video_list_car_plate_tv);
		assertEquals("京AD1001", plate.getText().toString());
		Clicks.click(plate);
		// Picking another vehicle sends a type 2 stop, and the open line's stream disappears.
		Waits.until(() -> last("2") != null && !streams().has("live/013800001001/1"));
		assertEquals("2", last("2").getString("devChn"));
		// The stop carries a new session id, not the one the opening used.
		assertNotEquals(session, last("2").getString("sessionID"));
		assertFalse(((CheckBox) a.findViewById(R.id.activity_videos_second_line_cb)).isChecked());
	}

	@Test
	public void playbackQueriesPicksPausesAndSeeks() throws Exception {
		ReviewVideosActivity a = Robolectric.buildActivity(ReviewVideosActivity.class, companyIntent(ReviewVideosActivity.class)).setup().get();
		TextView start = a.findViewById(R.id.review_videos_start_time_tv), stop = a.findViewById(R.id.review_videos_stop_time_tv);
		View query = a.findViewById(R.id.review_videos_select_time_sure_btn);
		pick(start, day(-1, "10:00"));
		pick(stop, day(-1, "07:00"));
		// A start time after the stop time is refused with a toast, and no query command is sent.
		assertEquals("开始时间不能大于结束时间", toastAfter(query));
		// no recordings at night: the list shows no file
		pick(start, day(-1, "02:00"));
		pick(stop, day(-1, "03:00"));
		// The toast carries the paging of the answer; for this night range the popup lists no
		// file.
		assertEquals("1('{1,1}:{}')", toastAfter(query));
		assertFalse(texts(popup()).contains("文件大小"));
		// a whole day: two pages, grouped by line
		pick(start, day(-1, "00:00"));
		pick(stop, day(0, "00:00"));
		Clicks.click(query);
		// a second tap once page 1 has answered starts no query while page 2 still loads
		step(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("{2,1}"));
		Clicks.click(query);
		Waits.until(() -> last("4").getString("page").equals("2") && popupShowing());
		// One night query plus the two pages of the whole day make 3 type 4 commands, so the
		// second tap sent none.
		assertEquals(3, count("4"));
		// Four files are listed before a line is chosen.
		assertEquals(4, ((ListView) popup().findViewById(R.id.popup_review_video_select_video_videos_lv)).getCount());
		Clicks.click(popup().findViewById(R.id.popup_review_video_select_video_line_second_tv));
		ListView files = popup().findViewById(R.id.popup_review_video_select_video_videos_lv);
		View row = files.getAdapter().getView(0, null, files);
		// The second line's first file starts at 07:30 yesterday and is 109.86M.
		assertTrue(texts(row).contains("文件大小：109.86M 开始时间：" + day(-1, "07:30:00")));
		Clicks.click(row.findViewById(R.id.item_video_list_ll));
		IjkVideoView player = a.findViewById(R.id.activity_reviews_kkvv);
		Waits.until(player::isPlaying);
		// The playback command names a channel 2 file, matching the chosen line.
		assertTrue(last("5").getString("fileName").startsWith("CH2_"));
		// The control bar shows elapsed time 00:00:00 and the file length 00:30:00.
		assertEquals("00:00:00 00:30:00 ", texts(a.findViewById(R.id.review_videos_control_ll)));

		Clicks.click(a.findViewById(R.id.review_videos_pause_iv));
		assertFalse(player.isPlaying());
		// drag to the middle of the file
		SeekBar bar = a.findViewById(R.id.review_videos_progress_sb);
		bar.setProgress(50);
		// setProgress does not call the tracking callbacks, so onStopTrackingTouch is called by
		// hand to act as the end of a drag.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		Waits.until(() -> last("7") != null && player.isPlaying());
		// 50% of the 30-minute file that starts at 07:30 is 07:45; curTime is that moment as
		// UtilDate converts it, divided by 1000.
		assertEquals(UtilDate.changeTimeToMsec(day(-1, "07:45")) / 1000 + "", last("7").getString("curTime"));
		assertEquals("drag ok", last("7").getString("reply"));
	}

	@Test
	public void aSingleRecordingIsListedUnderItsLine() throws Exception {
		ReviewVideosActivity a = Robolectric.buildActivity(ReviewVideosActivity.class, companyIntent(ReviewVideosActivity.class)).setup().get();
		pick((TextView) a.findViewById(R.id.review_videos_start_time_tv), day(-1, "09:00"));
		pick((TextView) a.findViewById(R.id.review_videos_stop_time_tv), day(-1, "09:30"));
		Clicks.click(a.findViewById(R.id.review_videos_select_time_sure_btn));
		Waits.until(VideoScreensTest::popupShowing);
		// the only line with files is shown at once
		assertEquals("已选择线路3", ((TextView) popup().findViewById(R.id.popup_review_videos_current_line_tv)).getText().toString());
		assertEquals(1, ((ListView) popup().findViewById(R.id.popup_review_video_select_video_videos_lv)).getCount());
		Clicks.click(popup().findViewById(R.id.popup_review_video_select_video_line_third_tv));
		ListView files = popup().findViewById(R.id.popup_review_video_select_video_videos_lv);
		assertEquals(1, files.getCount());
		assertTrue(texts(files.getAdapter().getView(0, null, files)).contains(day(-1, "09:10:00")));
	}

	@Test
	@Config(instrumentedPackages = "com.galravio.personal.monitor.ReviewVideosActivity") // its network check reads the looper's clock
	public void playbackKeepsAPausedFileStopsAStalledOneOnceAndStopsItsLoopsOnLeaving() throws Exception {
		ActivityController<ReviewVideosActivity> controller = Robolectric.buildActivity(ReviewVideosActivity.class,
				companyIntent(ReviewVideosActivity.class)).setup();
		ReviewVideosActivity a = controller.get();
		pick((TextView) a.findViewById(R.id.review_videos_start_time_tv), day(-1, "07:00"));
		pick((TextView) a.findViewById(R.id.review_videos_stop_time_tv), day(-1, "08:30"));
		Clicks.click(a.findViewById(R.id.review_videos_select_time_sure_btn));
		Waits.until(VideoScreensTest::popupShowing);
		// the 07:30 file fails 5 s into its playback
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
			if (ReflectionHelpers.<String>getField(source, "dataSource").contains("_073000")) info.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		ListView files = popup().findViewById(R.id.popup_review_video_select_video_videos_lv);
		// Row 0 is the 07:30 file, the one set to fail.
		Clicks.click(files.getAdapter().getView(0, null, files).findViewById(R.id.item_video_list_ll));
		IjkVideoView player = a.findViewById(R.id.activity_reviews_kkvv);
		Waits.until(player::isPlaying);
		View pause = a.findViewById(R.id.review_videos_pause_iv);
		Clicks.click(pause);
		ShadowToast.reset();
		advance(35);
		// A paused file brings no stall toast, even after 35 s.
		assertNull(ShadowToast.getTextOfLatestToast());
		Clicks.click(pause);
		assertTrue(player.isPlaying());
		advance(36);
		// Resumed, the file fails at 5 s, and within 36 s the signal-fluctuation toast appears.
		assertEquals("当前网络或设备信号波动,请重新打开", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		advance(3);
		// Three more seconds bring no further toast, so the stall is reported only once.
		assertEquals(0, ShadowToast.shownToastCount());

		Clicks.click(a.findViewById(R.id.activity_review_videos_select_layout_rl));
		files = popup().findViewById(R.id.popup_review_video_select_video_videos_lv);
		// Row 1 is a file the provider does not fail; it plays past the 40 s limit before the
		// screen is torn down.
		Clicks.click(files.getAdapter().getView(1, null, files).findViewById(R.id.item_video_list_ll));
		Waits.until(player::isPlaying);
		advance(41);
		controller.pause().stop().destroy();
		// A next-task time of zero means nothing is left scheduled on the main looper, so the
		// screen's loops and timers stopped on destroy.
		Waits.until(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
	}

	@Test
	public void fourWindowPlaybackPlaysTheChosenChannels() throws Exception {
		ReviewVideoActivity a = Robolectric.buildActivity(ReviewVideoActivity.class, companyIntent(ReviewVideoActivity.class)).setup().get();
		View first = a.findViewById(R.id.activity_review_videos_first_line_cb);
		// Before a time range is chosen, a line checkbox only asks for one.
		assertEquals("请选择播放时间段", toastAfter(first));
		Clicks.click(a.findViewById(R.id.activity_review_video_data_ib));
		View times = popup();
		pick((TextView) times.findViewById(R.id.review_video_start_time_tv), day(-1, "07:00"));
		pick((TextView) times.findViewById(R.id.review_video_stop_time_tv), day(-1, "10:00"));
		// Confirming the time popup sets the range that every window then uses.
		Clicks.click(times.findViewById(R.id.review_video_select_time_sure_btn));

		Clicks.click(first);
		Waits.until(() -> video(a, R.id.activity_review_first_kkvv).isPlaying());
		Clicks.click(a.findViewById(R.id.activity_review_videos_second_line_cb));
		Waits.until(() -> video(a, R.id.activity_review_second_kkvv).isPlaying());
		// The type 4 commands carry the company vehicle's SIM, and record streams for channels 0
		// and 1 are both open.
		assertEquals("013800001001", last("4").getString("simID"));
		assertTrue(streams().has("record/013800001001/0") && streams().has("record/013800001001/1"));
		// In this range the fourth line has no playback, and the fifth line has no video resource.
		assertEquals("当前时间段无回放视频", toastAfter(a.findViewById(R.id.activity_review_videos_fourth_line_cb)));
		assertEquals("当前线路无视频资源", toastAfter(a.findViewById(R.id.activity_review_videos_fifth_line_cb)));
		// the first window seeks in its own line's files: 40% of 07:00-10:00 is 08:12, 12 minutes into the 08:00 file
		SeekBar bar = a.findViewById(R.id.review_video_first_progress_sb);
		bar.setProgress(40);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		Waits.until(() -> !last("5").getString("curTime").equals("0"));
		assertTrue(last("5").getString("fileName").matches("CH1_.*_080000\\.mp4"));
		// 12 minutes is 720 seconds, and a jsoncallback of 0 names the first window.
		assertEquals("0 720", last("5").getString("jsoncallback") + " " + last("5").getString("curTime"));

		Clicks.click(first);
		// Unchecking the first line sends a type 8 command for channel 1 and closes that line's
		// record stream.
		Waits.until(() -> last("8") != null && !streams().has("record/013800001001/0"));
		assertEquals("1", last("8").getString("devChn"));
		assertFalse(video(a, R.id.activity_review_first_kkvv).isPlaying());
		// The second window keeps playing while the first is closed.
		assertTrue(video(a, R.id.activity_review_second_kkvv).isPlaying());
		// the second window's bar loads the files of the second window's line for the second window
		SeekBar second = a.findViewById(R.id.review_video_second_progress_sb);
		second.setProgress(10);
		shadowOf(second).getOnSeekBarChangeListener().onStopTrackingTouch(second);
		Waits.until(() -> last("5").getString("curTime").equals("0"));
		// The seek from the second window's bar carries jsoncallback 1, names a channel 2 file and
		// has curTime 0.
		assertEquals("1 CH2_", last("5").getString("jsoncallback") + " " + last("5").getString("fileName").substring(0, 4));
	}

	@Test
	public void fourWindowPlaybackKeepsAPausedWindowClosesOnAVehiclePickAndStopsOnLeaving() throws Exception {
		ActivityController<ReviewVideoActivity> controller = Robolectric.buildActivity(ReviewVideoActivity.class,
				companyIntent(ReviewVideoActivity.class)).setup();
		ReviewVideoActivity a = controller.get();
		Clicks.click(a.findViewById(R.id.activity_review_video_data_ib));
		View times = popup();
		pick((TextView) times.findViewById(R.id.review_video_start_time_tv), day(-1, "07:00"));
		pick((TextView) times.findViewById(R.id.review_video_stop_time_tv), day(-1, "10:00"));
		Clicks.click(times.findViewById(R.id.review_video_select_time_sure_btn));
		// two lines started together; the first, paused, outlasts the 40 s start timeout
		CheckBox first = a.findViewById(R.id.activity_review_videos_first_line_cb);
		Clicks.click(first);
		Clicks.click(a.findViewById(R.id.activity_review_videos_second_line_cb));
		Waits.until(() -> video(a, R.id.activity_review_first_kkvv).isPlaying() && video(a, R.id.activity_review_second_kkvv).isPlaying());
		Clicks.click(a.findViewById(R.id.review_video_first_pause_iv));
		advance(41);
		// 41 s passes the 40 s start timeout, yet the paused first line stays checked.
		assertTrue(first.isChecked());
		// picking another vehicle closes this vehicle's streams
		JSONObject other = server.data().find("serviceVehicles", "ID", "10001");
		Map<String, String> video = new HashMap<>();
		video.put("CarID", "10001");
		video.put("CarPlate", other.getString("plate"));
		video.put("DeviceNO", other.getString("deviceNo"));
		video.put("SimID", other.getString("deviceNo"));
		video.put("DeviceType", other.getString("devType"));
		video.put("CameraNum", "" + other.getInt("cameras"));
		// The vehicle is added to the static list so that searching for 粤B finds it.
		CompanyMonitorActivity.videosList.add(video);
		AutoCompleteTextView search = a.findViewById(R.id.activity_review_video_search_et);
		shadowOf(a).setCurrentFocus(search);
		search.setText("粤B");
		ListView results = popup().findViewById(R.id.search_video_ll);
		Clicks.click(results.getAdapter().getView(0, null, results).findViewById(R.id.video_list_car_plate_tv));
		// The wait ends once every stream is closed; the last type 8 command names the SIM of the
		// vehicle the screen had open.
		Waits.until(() -> streams().length() == 0);
		assertEquals("013800001001", last("8").getString("simID"));
		// leaving stops the progress loop and the timeout timers
		controller.pause().stop().destroy();
		// A next-task time of zero means no progress loop or timeout timer is left on the main
		// looper.
		Waits.until(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
	}

	/** The extras CompanyMonitorActivity's video popup gives, and the statics its vehicle list fills, for 京AD1001. */
	private Intent companyIntent(Class<? extends Activity> screen) throws Exception {
		// Company login, so each screen takes the company path.
		CommonUtil.setPreferences("isCompanyLogin", true);
		JSONObject car = server.data().find("serviceVehicles", "ID", "20001");
		Map<String, String> video = new HashMap<>();
		video.put("CarID", car.getString("ID"));
		video.put("CarPlate", car.getString("plate"));
		video.put("DeviceNO", car.getString("deviceNo"));
		video.put("SimID", car.getString("deviceNo"));
		video.put("DeviceType", car.getString("devType"));
		video.put("CameraNum", "" + car.getInt("cameras"));
		// Cleared so this vehicle is the only search entry at the start of a test.
		CompanyMonitorActivity.videosList.clear();
		CompanyMonitorActivity.videosList.add(video);
		CompanyMonitorActivity.mapStatus = new HashMap<>();
		CompanyMonitorActivity.mapStatus.put(car.getString("ID"), "0,1,1");
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("CarPlate", car.getString("plate"))
				.putExtra("SIM", car.getString("deviceNo")).putExtra("DevType", car.getString("devType"))
				.putExtra("CameraNum", "" + car.getInt("cameras"));
	}

	/** The last gateway command of this cmdType, or null. */
	private JSONObject last(String cmdType) throws Exception {
		JSONArray commands = server.data().root.getJSONArray("videoCommands");
		// Walks from the end, so the newest command of that type is returned.
		for (int i = commands.length() - 1; i >= 0; i--) {
			if (commands.getJSONObject(i).getString("cmdType").equals(cmdType)) return commands.getJSONObject(i);
		}
		return null;
	}

	private int count(String cmdType) throws Exception {
		int count = 0;
		JSONArray commands = server.data().root.getJSONArray("videoCommands");
		for (int i = 0; i < commands.length(); i++) {
			if (commands.getJSONObject(i).getString("cmdType").equals(cmdType)) count++;
		}
		return count;
	}

	private JSONObject streams() throws Exception {
		return server.data().root.getJSONObject("videoStreams");
	}

	private static IjkVideoView video(Activity a, int id) {
		return a.findViewById(id);
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static boolean popupShowing() {
		PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return latest != null && latest.isShowing();
	}

	/** Runs the main looper one task at a time until the condition holds, so answers that come later stay queued. */
	private static void step(Waits.Condition condition) throws Exception {
		// A 15-second real-time limit, so a condition that never holds fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			assertTrue(System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				// When the looper is idle, a short sleep lets request threads post their answers.
				Thread.sleep(10);
			} else {
				// runOneTask runs only the next task, so answers queued behind it stay unprocessed
				// until the condition is checked again.
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	private static void advance(int seconds) {
		// idleFor moves the clock and runs every task due within that span, which is how the
		// screen's timeouts are reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String toastAfter(View view) {
		// Cleared first, so the wait ends only on a toast raised after this click.
		ShadowToast.reset();
		Clicks.click(view);
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The shown texts under a view, each followed by a space. */
	private static String texts(View view) {
		// A view that is not visible adds nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder text = new StringBuilder();
		// Empty TextViews are skipped, so no double spaces appear.
		if (view instanceof TextView && ((TextView) view).length() > 0) text.append(((TextView) view).getText()).append(' ');
		// The ViewGroup check sits in the loop condition, so a view that is not a group runs zero
		// iterations.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}

	/** Picker text of a day offset from today at a time, e.g. day(-1, "07:30"). */
	private static String day(int offset, String time) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, offset);
		// For example, day(-1, "07:30") gives yesterday's date as yyyy-MM-dd, then a space and
		// 07:30.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime()) + " " + time;
	}

	/** Taps a time field and sets its date-time picker to this picker text. */
	private static void pick(TextView field, String text) throws Exception {
		Clicks.click(field);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Calendar at = Calendar.getInstance();
		// Parsed with the same pattern day produces, so day's output can be passed straight in.
		at.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(text));
		((DatePicker) dialog.findViewById(R.id.dialog_date_time_picker_date)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
				at.get(Calendar.DAY_OF_MONTH));
		// DatePicker months are zero-based like Calendar.MONTH, so the value above is passed
		// through unchanged.
		TimePicker time = dialog.findViewById(R.id.dialog_date_time_picker_time);
		time.setHour(at.get(Calendar.HOUR_OF_DAY));
		time.setMinute(at.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the positive button's handling, so the field already shows the picked time
		// when it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The field must show exactly the picker text, so later comparisons can use day() strings.
		assertEquals(text, field.getText().toString());
	}
}
