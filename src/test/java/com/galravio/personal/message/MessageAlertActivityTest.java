/*
 * Tests the alarm-message list against a local TrackingServer. open builds MessageAlertActivity
 * with a "title" extra that selects the alarm type, then waits until the no-alert view is either
 * hidden or shows its empty-type text, either of which means the answer arrived. setUp seeds the
 * vehicle id and token before any screen is built. One test counts each type's rows and checks the
 * newest overspeed row; the other uses a token the server refuses.
 */
package com.galravio.personal.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.vm_xlyk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.TrackingServer;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class MessageAlertActivityTest {

	private TrackingServer server;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		Resource.VehID = 10001;
		Resource.Token = "SEEDTOKEN10001";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the screen as MessageFragment does and waits for the answer. */
	private MessageAlertActivity open(String title) {
		MessageAlertActivity activity = Robolectric
				.buildActivity(MessageAlertActivity.class, new Intent().putExtra("title", title)).setup().get();
		final TextView none = (TextView) activity.findViewById(R.id.activity_message_no_alert_tv);
		// Either outcome ends the wait, so the same helper serves alarm types that have rows and
		// types that have none.
		Waits.until(() -> none.getVisibility() == View.GONE || none.getText().toString().equals("暂无当前类型报警"));
		return activity;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachTypeNewestFirst() {
		String[] titles = { "点火提醒", "低电压提醒", "超速提醒", "防拆除提醒", "离线提醒" };
		// Expected row counts, paired by index with the titles above.
		int[] counts = { 3, 2, 3, 2, 2 };
		for (int i = 0; i < titles.length; i++) {
			ListView list = (ListView) open(titles[i]).findViewById(R.id.activity_message_alert_lv);
			// The title is the assertion message, so a failure names the alarm type.
			assertEquals(titles[i], counts[i], list.getAdapter().getCount());
		}
		ListView speeding = (ListView) open("超速提醒").findViewById(R.id.activity_message_alert_lv);
		// Row 0 holds the latest record, so the list runs newest first.
		View newest = speeding.getAdapter().getView(0, null, speeding);
		assertEquals("2024-05-13 17:48:09", text(newest, R.id.personal_alert_item_time_tv));
		assertEquals("105公里/小时", text(newest, R.id.personal_alert_item_speed_tv));
		assertEquals("深圳市福田区滨河大道5022号", text(newest, R.id.personal_alert_item_address_tv));
	}

	@Test
	public void refusedTokenShowsNoAlert() {
		// With a refused token, the screen keeps the no-alert view visible instead of showing a
		// list.
		Resource.Token = "EXPIRED";
		TextView none = (TextView) open("超速提醒").findViewById(R.id.activity_message_no_alert_tv);
		assertEquals(View.VISIBLE, none.getVisibility());
	}
}
