/*
 * Tests the parking countdown screen and the ParkingTimeService it starts. setUp clears the
 * service's static pause flag and builds the activity. pick drags a wheel picker with synthetic
 * touch events; startOneMinute sets 0:01, taps start and runs the recorded service by hand, since
 * Robolectric only records started services. pass moves the main looper's clock, so countdown
 * ticks and alarms run without real waiting. The tests cover start, pause, continue, the end alarm
 * with sound and vibration, cancelling, and a paused time that outlives the screen.
 */
package com.galravio.personal.homepage;

import static testsupport.Clicks.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galravio.personal.service.ParkingTimeService;
import com.galravio.vm_xlyk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ParkingTimeActivityTest {

	private ActivityController<ParkingTimeActivity> controller;
	private Activity activity;

	@Before
	public void setUp() {
		// A static flag keeps its value across tests, so it is reset before each activity is
		// built.
		ParkingTimeService.isClickPause = false;
		controller = Robolectric.buildActivity(ParkingTimeActivity.class).setup();
		activity = controller.get();
	}

	/** Drags the picker to its first entry, then rows entries down, and lets go. */
	private void pick(int picker, int rows) {
		View view = activity.findViewById(picker);
		// The row height assumes five visible entries. A first move 1000 rows down scrolls the
		// picker to its first entry, and the second move goes back up rows rows plus one pixel.
		// For example, with a 500 px view, row is 100 and y is 100000, and rows = 1 ends at 99899.
		float row = view.getHeight() / 5f, y = 1000 * row;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y - rows * row - 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y - rows * row - 1, 0));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String shown() {
		return text(R.id.activity_parkingtime_lefttime_tv) + " " + text(R.id.activity_parking_time_pause_continue_tv);
	}

	private static void pass(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** Sets 0:01 and starts; runs the service the screen started (Robolectric does not run it itself). */
	private ServiceController<ParkingTimeService> startOneMinute() {
		pick(R.id.activity_parkingtime_hour_pv, 0);
		pick(R.id.activity_parkingtime_minute_pv, 1);
		click(view(R.id.activity_parking_time_start_cancle_tv));
		Intent started = shadowOf(activity).getNextStartedService();
		// A choice of 0 hours and 1 minute reaches the service as 60 in the "time" extra.
		assertEquals(60, started.getIntExtra("time", 0));
		// The service is created from the recorded intent with start id 1, so its timer runs on
		// the same shadowed main looper that pass advances.
		return Robolectric.buildService(ParkingTimeService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void timerStartsPausesContinuesEndsWithAlarmAndCancels() {
		Context app = RuntimeEnvironment.getApplication();
		Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
		// A default ringtone with known media info (3000 ms) lets the alarm's player prepare it.
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, ringtone);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Sound and vibration are switched on before the countdown starts, so the alarm must use
		// both.
		click(view(R.id.activity_parking_time_play_sound_iv));
		click(view(R.id.activity_parking_time_play_vibrator_iv));

		pick(R.id.activity_parkingtime_hour_pv, 0);
		pick(R.id.activity_parkingtime_minute_pv, 0);
		click(view(R.id.activity_parking_time_start_cancle_tv));
		// A 0:00 choice starts no service.
		assertNull("0:00 is refused", shadowOf(activity).getNextStartedService());

		ServiceController<ParkingTimeService> service = startOneMinute();
		pass(10);
		// After 10 seconds the display shows 00:49, and the button offers pause.
		assertEquals("00:49 暂停", shown());
		click(view(R.id.activity_parking_time_pause_continue_tv));
		pass(10);
		// While paused, a further 10 seconds leave the time at 00:49, and the button now offers
		// continue.
		assertEquals("00:49 继续", shown());
		click(view(R.id.activity_parking_time_pause_continue_tv));
		Intent resumed = shadowOf(activity).getNextStartedService();
		// Continuing starts the service again with the 49 seconds left, not the original 60.
		assertEquals(49, resumed.getIntExtra("time", 0));
		// The same service gets the new intent as a second start with id 2, as the system would
		// deliver it.
		service.withIntent(resumed).startCommand(0, 2);
		// 60 seconds is more than the 49 left, so the alarm has fired by now.
		pass(60);

		Dialog alarm = ShadowDialog.getLatestDialog();
		assertEquals("停车倒计时结束", ((TextView) alarm.findViewById(R.id.dialog_common_content_tv)).getText().toString());
		assertArrayEquals(new long[] { 100, 400, 100, 400 },
				shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// When the time ends, the start button goes back to its start label.
		assertEquals("开始计时", text(R.id.activity_parking_time_start_cancle_tv));
		alarm.findViewById(R.id.dialog_common_certain_tv).performClick();
		// Confirming the alarm dialog makes the service stop itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		startOneMinute();
		// While running, the same button cancels: it stops the service by its action and shows the
		// pickers again.
		click(view(R.id.activity_parking_time_start_cancle_tv));
		assertEquals(ParkingTimeService.PARKING_SERVICE_ACTION, shadowOf(activity).getNextStoppedService().getAction());
		assertEquals(View.VISIBLE, view(R.id.activity_parkingtime_pickerview_rl).getVisibility());
	}

	@Test
	public void timerEndsWithSoundOnAndNoRingtoneSet() {
		click(view(R.id.activity_parking_time_play_sound_iv));
		// A static flag set by the sound toggle.
		assertTrue(ParkingTimeActivity.isPlaySound);
		startOneMinute();
		// No ringtone was set in this test, and 61 seconds cover the 60-second countdown, yet the
		// alarm dialog must still appear and the button must reset.
		pass(61);
		Dialog alarm = ShadowDialog.getLatestDialog();
		assertEquals("停车倒计时结束", ((TextView) alarm.findViewById(R.id.dialog_common_content_tv)).getText().toString());
		assertEquals("开始计时", text(R.id.activity_parking_time_start_cancle_tv));
	}

	@Test
	public void pausedTimeSurvivesReopeningUntilCancelled() {
		startOneMinute();
		pass(5);
		click(view(R.id.activity_parking_time_pause_continue_tv));
		// The screen is torn down while paused; the paused time must come back on a new instance.
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(ParkingTimeActivity.class).setup();
		activity = controller.get();
		// The new instance shows the paused time and the continue label, with no further tick.
		assertEquals("00:54 继续", shown());
		// Cancelling here clears the kept state, so the next instance shows the pickers and the
		// start label.
		click(view(R.id.activity_parking_time_start_cancle_tv));

		activity = Robolectric.buildActivity(ParkingTimeActivity.class).setup().get();
		assertEquals(View.VISIBLE, view(R.id.activity_parkingtime_pickerview_rl).getVisibility());
		assertEquals("开始计时", text(R.id.activity_parking_time_start_cancle_tv));
	}
}
