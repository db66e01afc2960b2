/*
 * Filters a vehicle array into one page according to pageType and shows the result through
 * ListAdapter, with an empty label when nothing matches. refresh runs from both onViewCreated and
 * setList and returns early until both the view and the data exist, so whichever of the two comes
 * second builds the list.
 */
package com.galravio.company.group;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.company.adapter.ListAdapter;
import com.galravio.company.net.SelectReslut;
import com.galravio.main.BaseFragment;
import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 车辆选择弹窗的一页：按 pageType（1 在线，2 离线，3 报警）筛出的车辆。车辆的 "Status" 为
 * "报警,在线,行驶"（CompanyMonitorActivity 加上），没有 Status 的算离线。点一辆车以车辆 ID（A）和本页车辆数
 * 回调 SelectReslut。setList 可在页面建好之前调用。
 */
@ContentView(R.layout.fragment_group)
public class GroupFragment extends BaseFragment {

	public int pageType;
	private Context context;
	private JSONArray vehicles;
	private SelectReslut selectReslut;

	@ViewInject(R.id.fragment_group_listview)
	private ListView listView;
	@ViewInject(R.id.fragment_group_empty_tv)
	private TextView tvEmpty;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refresh();
	}

	public void setList(Context context, JSONArray vehicles, SelectReslut selectReslut) {
		this.context = context;
		this.vehicles = vehicles;
		this.selectReslut = selectReslut;
		refresh();
	}

	private void refresh() {
		if (listView == null || vehicles == null) {
			return;
		}
		JSONArray group = new JSONArray();
		for (int i = 0; i < vehicles.length(); i++) {
			JSONObject o = vehicles.optJSONObject(i);
			String[] status = o.has("Status") ? o.optString("Status").split(",") : null;
			// Example: Status "1,0,0" is an offline vehicle with an alarm, so it appears on pages
			// 2 and 3 but not on page 1. A vehicle without Status appears only on page 2.
			boolean online = status != null && status[1].equals("1");
			if ((pageType == 1 && online) || (pageType == 2 && !online)
					|| (pageType == 3 && status != null && status[0].equals("1"))) {
				group.put(o);
			}
		}
		// A new adapter is built on every refresh. The count passed is this page's size, so the
		// callback reports how many vehicles the page holds.
		listView.setAdapter(new ListAdapter(context, group, selectReslut, group.length()));
		tvEmpty.setVisibility(group.length() == 0 ? View.VISIBLE : View.GONE);
	}
}
