/*
 * Shows a read-only list of alarm records, binding plate, content and time from each JSON object
 * into the same item_cloud_alarm row that the live alarm list uses.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 历史报警记录列表（getAlarmInfo.json 的 obj）。条目键与车辆 JSON 相同：c 车牌，l 报警内容，h 时间。
 * 只显示，不响应点击。
 */
public class CloudARAdapter extends BaseAdapter {

	private final Context context;
	private final JSONArray records;

	public CloudARAdapter(Context context, JSONArray records) {
		this.context = context;
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.length();
	}

	@Override
	public Object getItem(int position) {
		return records.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows only get new text; this adapter attaches no click listener.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_cloud_alarm, parent, false);
		}
		// optString yields an empty string for a missing key, so an absent field leaves its
		// TextView blank instead of showing null.
		JSONObject object = records.optJSONObject(position);
		((TextView) convertView.findViewById(R.id.item_cloud_alarm_plate_tv)).setText(object.optString("c"));
		((TextView) convertView.findViewById(R.id.item_cloud_alarm_content_tv)).setText(object.optString("l"));
		((TextView) convertView.findViewById(R.id.item_cloud_alarm_time_tv)).setText(object.optString("h"));
		return convertView;
	}
}
