/*
 * Drives the car-expense record screen under Robolectric against a local TrackingServer. setUp
 * starts the server, points the app's config at it and seeds the vehicle id and token statics, and
 * only then builds the activity, so the screen's first month request already goes to that server.
 * awaitMonth polls until the list adapter holds the expected number of rows and the list is
 * visible, then checks the total text. One test adds a record through the popup and then pages
 * back a month; the other pages the month header forward past December, back again, and down to
 * its lower bound.
 */
package com.galravio.personal.homepage;

import static testsupport.Clicks.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.vm_xlyk.R;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.TrackingServer;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class CarRecordActivityTest {

	private TrackingServer server;
	private Activity activity;
	private ListView list;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		// Written before setupActivity, because setup runs onCreate and anything the screen reads
		// there must already hold this vehicle and token.
		Resource.VehID = 10001;
		Resource.Token = "SEEDTOKEN10001";
		activity = Robolectric.setupActivity(CarRecordActivity.class);
		list = activity.findViewById(R.id.activity_car_record_lv);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for the month's records: count in the list, and the total. */
	private void awaitMonth(final int records, String total) {
		// All three conditions must hold together, so the total is never read while the list still
		// shows the previous state; after the add, for example, the wait ends only when the count
		// goes from 2 to 3.
		Waits.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == records
				&& list.getVisibility() == View.VISIBLE);
		assertEquals(total, text(R.id.activity_car_record_total_charge_tv));
	}

	@Test
	public void monthShowsChartAndTotalTakesANewRecordAndRefusesAddingInAPastMonth() {
		// The current month starts with two records that add up to 480.
		awaitMonth(2, "总支出：480元");
		assertTrue(((LinearLayout) activity.findViewById(R.id.activity_carrecord_chart)).getChildAt(0) instanceof GraphicalView);

		click(activity.findViewById(R.id.activity_record_img_add));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Confirming with the amount still empty is refused with a toast, and the popup stays open
		// for the next input.
		popup.findViewById(R.id.record_dialog_btn_determine).performClick();
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
		((TextView) popup.findViewById(R.id.record_dialog_edit_money)).setText("35.5");
		popup.findViewById(R.id.activity_car_record_repair_rb).performClick();
		popup.findViewById(R.id.record_dialog_btn_determine).performClick();
		// 480 + 35.5 = 515.5, and the list grows from 2 to 3 rows.
		awaitMonth(3, "总支出：515.5元");
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// The new record is the first row, so the list puts the latest entry on top.
		assertEquals("¥35.5", ((TextView) list.getChildAt(0).findViewById(R.id.car_record_money_tv)).getText().toString());

		click(activity.findViewById(R.id.activity_carrecord_img_reduce));
		// One month back holds four records totalling 4039.
		awaitMonth(4, "总支出：4039元");
		click(activity.findViewById(R.id.activity_record_img_add));
		// In the past month just shown, the add button gives a refusal toast instead of opening
		// the popup.
		assertEquals("当前月份不能添加账单", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void monthPagingWrapsTheYearAndStopsAtJanuary2016() {
		// The year header's number, with its 年 suffix stripped, so the wrap to the next year can
		// be checked.
		int year = Integer.parseInt(text(R.id.activity_carrecord_text_year).replace("年", ""));
		// A do-while clicks forward at least once, so the loop ends on January of the next year
		// even when the screen opens in January.
		do {
			click(activity.findViewById(R.id.activity_carrecord_img_plus));
		} while (!text(R.id.activity_carrecord_text_month).equals("1月"));
		assertEquals((year + 1) + "年", text(R.id.activity_carrecord_text_year));
		click(activity.findViewById(R.id.activity_carrecord_img_reduce));
		// One step back from January wraps to December of the year before.
		assertEquals(year + "年12月", text(R.id.activity_carrecord_text_year) + text(R.id.activity_carrecord_text_month));

		((TextView) activity.findViewById(R.id.activity_carrecord_text_year)).setText("2016年");
		((TextView) activity.findViewById(R.id.activity_carrecord_text_month)).setText("1月");
		// With both headers set by hand to 2016年1月, a step back leaves them unchanged, so that
		// month is the lowest one reachable.
		click(activity.findViewById(R.id.activity_carrecord_img_reduce));
		assertEquals("2016年1月", text(R.id.activity_carrecord_text_year) + text(R.id.activity_carrecord_text_month));
	}
}
