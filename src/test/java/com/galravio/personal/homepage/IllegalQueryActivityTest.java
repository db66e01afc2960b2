/*
 * Exercises the traffic-violation query screen against a local TrackingServer. setUp seeds the
 * vehicle id, token and HomePageFragment's static city name, and each test then builds the screen
 * itself. query fills plate, engine and frame numbers, clears recorded toasts, taps the query
 * button and waits until the title progress indicator is gone, which marks the answer as handled.
 * The tests then read list rows, the no-result view and the latest toast.
 */
package com.galravio.personal.homepage;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.personal.main.fragment.HomePageFragment;
import com.galravio.vm_xlyk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.TrackingServer;
import testsupport.Clicks;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class IllegalQueryActivityTest {

	private TrackingServer server;
	private IllegalQueryActivity screen;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		Resource.VehID = 10001;
		Resource.Token = "SEEDTOKEN10001";
		// A static the screen can read while it is built, so it is set before either test builds
		// the activity.
		HomePageFragment.cityname = "深圳市";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types plate, engine and frame number, taps 查询 and waits for the answer. */
	private void query(String plate, String engine, String frame) {
		((EditText) screen.findViewById(R.id.activity_illegalquery_car_head)).setText(plate);
		((EditText) screen.findViewById(R.id.activity_illegalquery_enginenumber)).setText(engine);
		((EditText) screen.findViewById(R.id.activity_illegalquery_framenumber)).setText(frame);
		// Cleared first so a toast left by an earlier query cannot satisfy the next assertion.
		ShadowToast.reset();
		Clicks.click(screen.findViewById(R.id.illegal_query_btn));
		// The progress view going back to GONE is the sign that the request finished, so the
		// helper needs no fixed sleep.
		Waits.until(() -> screen.findViewById(R.id.title_progress_iv).getVisibility() == View.GONE);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void queriesTheViolationsOfAPlateInTheCity() {
		screen = Robolectric.buildActivity(IllegalQueryActivity.class).setup().get();
		// This toast appears once the screen opens, before any query is made.
		assertEquals("数据来源免费接口,仅作参考!", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) screen.findViewById(R.id.activity_illegal_query_ll);
		View none = screen.findViewById(R.id.activity_illegal_query_no_result_ll);
		query("粤B12345", "123456", "123456");
		assertEquals(3, list.getAdapter().getCount());
		// getView with a null convertView builds a fresh row, so the row's texts can be read
		// without the ListView being laid out.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("2024-05-11 12:30:00", text(newest, R.id.item_illegal_query_time_tv));
		assertEquals("2分", text(newest, R.id.item_illegal_query_value_tv));
		assertEquals("福华三路会展中心北", text(newest, R.id.item_illegal_query_address_tv));
		// A plate with no violations shows the no-result view and hides the list.
		query("湘A0T888", "0888", "888888");
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// A wrong engine number answers with an error toast and hides both the list and the
		// no-result view.
		query("粤B12345", "999999", "123456");
		assertEquals("发动机号错误", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, none.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void cityTextMatchingSeveralCitiesIsNotQueried() {
		screen = Robolectric.buildActivity(IllegalQueryActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.activity_illegalquery_city)).setText("州");
		query("粤B12345", "123456", "123456");
		assertEquals("请输入城市", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.activity_illegal_query_ll).getVisibility());
	}
}
