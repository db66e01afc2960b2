package com.galravio.company.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.company.net.SelectReslut;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupFragmentTest {

	private String picked;
	private final SelectReslut select = new SelectReslut() {
		public void result(String vehicleId, int amount) {
			picked = vehicleId + "/" + amount;
		}

		public void result(String plate, String vehicleID, int amount) {
		}
	};

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesGroupAndFilterTheVehiclesAndReportThePick() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		JSONArray vehicles = new JSONArray("[{A:'20001',C:'京AD1001',E:'101',Status:'0,1,1'},{A:'20002',C:'京AD1002',E:'101',Status:'1,1,0'},"
				+ "{A:'20005',C:'粤BD2002',E:'102',Status:'0,0,0'},{A:'20009',C:'湘AD3009',E:'999'}]");
		// 如监控页那样，页面建好之前就给数据
		EmuGroupFragment all = new EmuGroupFragment();
		all.setList(host, new JSONArray("[{A:'101',B:'北京车队',C:'100'},{A:'102',B:'深圳车队',C:'100'}]"), vehicles, select);
		GroupFragment alarm = new GroupFragment();
		alarm.pageType = 3;
		alarm.setList(host, vehicles, select);
		GroupFragment offline = new GroupFragment();
		offline.pageType = 2;
		offline.setList(host, vehicles, select);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, all).add(android.R.id.content, alarm)
				.add(android.R.id.content, offline).commit();
		shadowOf(Looper.getMainLooper()).idle();

		ExpandableListView groups = all.getView().findViewById(com.galravio.vm_xbtvps.R.id.fragment_emu_group_listview);
		groups.expandGroup(1);
		shadowOf(groups).populateItems();
		assertEquals("北京车队 (2/2)", text(groups.getChildAt(0), android.R.id.text1));
		assertEquals("深圳车队 (0/1)", text(groups.getChildAt(1), android.R.id.text1));
		assertEquals("其他车辆 (0/1)", text(groups.getChildAt(3), android.R.id.text1));
		groups.performItemClick(groups.getChildAt(2), 2, 0);
		assertEquals("20005/4", picked);

		ListView list = offline.getView().findViewById(com.galravio.vm_xbtvps.R.id.fragment_group_listview);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		list.getChildAt(1).performClick();
		assertEquals("20009/2", picked);
		ListView alarms = alarm.getView().findViewById(com.galravio.vm_xbtvps.R.id.fragment_group_listview);
		shadowOf(alarms).populateItems();
		assertEquals("京AD1002", text(alarms.getChildAt(0), com.galravio.vm_xbtvps.R.id.item_list_select_plate_tv));
		assertEquals(1, alarms.getChildCount());
	}
}
