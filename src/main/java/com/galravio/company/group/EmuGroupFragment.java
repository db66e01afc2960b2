/*
 * Groups vehicles by fleet group for an expandable list. setList indexes the group array by ID,
 * files each vehicle under the group matching its E field, and collects unmatched vehicles in a
 * trailing extra group. It then appends online counts to the group names. The parallel lists
 * groupNames and groups back the adapter, which onViewCreated attaches; setList only refills the
 * lists and notifies the adapter.
 */
package com.galravio.company.group;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galravio.company.net.SelectReslut;
import com.galravio.main.BaseFragment;
import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车辆选择弹窗的“全部”页：按车组（VehicleService 的车组数组：A 车组 ID，B 车组名）列出全部车辆（E 所属车组
 * ID），不属于任何车组的车辆放在最后的“其他车辆”组。组名后为在线数/车辆数。点一辆车以车辆 ID（A）和全部
 * 车辆数回调 SelectReslut。setList 可在页面建好之前调用。
 */
@ContentView(R.layout.fragment_emu_group)
public class EmuGroupFragment extends BaseFragment {

	public int pageType;
	private SelectReslut selectReslut;
	/**
	 * Total vehicle count from setList, reported on every child tap whichever group the vehicle
	 * sits in.
	 */
	private int amount;
	/**
	 * Shares indexes with groups: groupNames.get(i) is the label for groups.get(i).
	 */
	private final List<String> groupNames = new ArrayList<String>();
	private final List<List<JSONObject>> groups = new ArrayList<List<JSONObject>>();

	@ViewInject(R.id.fragment_emu_group_listview)
	private ExpandableListView listView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				selectReslut.result(groups.get(groupPosition).get(childPosition).optString("A"), amount);
				return true;
			}
		});
	}

	public void setList(Context context, JSONArray emu, JSONArray vehicles, SelectReslut selectReslut) {
		this.selectReslut = selectReslut;
		amount = vehicles.length();
		// Cleared so that repeated setList calls replace the previous grouping instead of
		// appending to it.
		groupNames.clear();
		groups.clear();
		Map<String, List<JSONObject>> byGroup = new HashMap<String, List<JSONObject>>();
		for (int i = 0; i < emu.length(); i++) {
			List<JSONObject> group = new ArrayList<JSONObject>();
			// If two groups share an ID, the later one replaces the earlier one in byGroup, so the
			// earlier group is still listed but receives no vehicles.
			byGroup.put(emu.optJSONObject(i).optString("A"), group);
			groupNames.add(emu.optJSONObject(i).optString("B"));
			groups.add(group);
		}
		List<JSONObject> rest = new ArrayList<JSONObject>();
		for (int i = 0; i < vehicles.length(); i++) {
			// A vehicle whose E value matches no group ID goes to rest. Within each group,
			// vehicles keep their order from the vehicles array.
			List<JSONObject> group = byGroup.get(vehicles.optJSONObject(i).optString("E"));
			(group == null ? rest : group).add(vehicles.optJSONObject(i));
		}
		if (!rest.isEmpty()) {
			groupNames.add("其他车辆");
			groups.add(rest);
		}
		// 组名后加上在线数/车辆数
		for (int i = 0; i < groups.size(); i++) {
			int online = 0;
			for (JSONObject vehicle : groups.get(i)) {
				// The second comma-separated field is the online flag; a missing or one-field
				// Status counts as offline. Example: one vehicle with "0,1,1" and two offline
				// vehicles turn the group name into "Name (1/3)".
				String[] status = vehicle.optString("Status").split(",");
				if (status.length > 1 && status[1].equals("1")) {
					online++;
				}
			}
			groupNames.set(i, groupNames.get(i) + " (" + online + "/" + groups.get(i).size() + ")");
		}
		// The adapter is a field initializer, so it already exists before the view does. Notifying
		// it early shows nothing, and onViewCreated later attaches it with the lists already
		// filled.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads groupNames and groups directly, so every change to those lists must be followed by
	 * notifyDataSetChanged.
	 */
	private final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupNames.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
			}
			((TextView) convertView.findViewById(android.R.id.text1)).setText(groupNames.get(groupPosition));
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_select, parent, false);
			}
			JSONObject vehicle = groups.get(groupPosition).get(childPosition);
			((TextView) convertView.findViewById(R.id.item_list_select_plate_tv)).setText(vehicle.optString("C"));
			((TextView) convertView.findViewById(R.id.item_list_select_device_tv)).setText(vehicle.optString("F"));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	};
}
