/*
 * Builds an EmuGroupFragment inside a bare FragmentActivity, gives it one group and two vehicles,
 * and reads the group headers of its list. Vehicle 20001 names group 101 in its E field and counts
 * under 北京车队. Vehicle 20009 names 999, which is not in the group list, so it lands in a last group
 * of its own.
 */
package com.galravio.company.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupFragmentTest {

	@Test
	public void vehiclesOfNoListedGroupGoLastAsOtherVehicles() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		EmuGroupFragment all = new EmuGroupFragment();
		all.setList(host, new JSONArray("[{A:'101',B:'北京车队',C:'100'}]"),
				new JSONArray("[{A:'20001',C:'京AD1001',E:'101',Status:'0,1,1'},{A:'20009',C:'湘AD3009',E:'999'}]"), null);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, all).commit();
		// Idling runs the committed transaction, so getView below is no longer null.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView groups = all.getView().findViewById(com.galravio.vm_xbtvps.R.id.fragment_emu_group_listview);
		// populateItems lays out the rows, so getChildAt can reach the headers.
		shadowOf(groups).populateItems();
		assertEquals("北京车队 (1/1)", ((TextView) groups.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("其他车辆 (0/1)", ((TextView) groups.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
	}
}
