/*
 * Binds each alarm JSON object in the caller's array to a reusable item_cloud_alarm row and passes
 * a row tap to the AlarmClick callback. The adapter keeps a reference to the array it was given,
 * so each bind uses that array's current length and order.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.company.interfas.AlarmClick;
import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 监控页报警列表。条目为报警车辆的 JSON（a 车辆 ID，c 车牌，l 报警内容，h 时间）；
 * 点击一行以 state 2（监控页上的其他车辆）和车辆 ID 回调 AlarmClick。
 */
public class AlarmAdapter extends BaseAdapter {

	private final Context context;
	private final JSONArray alarms;
	private final AlarmClick alarmClick;

	public AlarmAdapter(Context context, JSONArray alarms, AlarmClick alarmClick) {
		this.context = context;
		this.alarms = alarms;
		this.alarmClick = alarmClick;
	}

	@Override
	public int getCount() {
		return alarms.length();
	}

	@Override
	public Object getItem(int position) {
		// opt returns the raw element, or null for a position outside the array, instead of
		// throwing.
		return alarms.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when the list offers no recycled view; a recycled row keeps
		// its views and just gets new text.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_cloud_alarm, parent, false);
		}
		final JSONObject object = alarms.optJSONObject(position);
		((TextView) convertView.findViewById(R.id.item_cloud_alarm_plate_tv)).setText(object.optString("c"));
		((TextView) convertView.findViewById(R.id.item_cloud_alarm_content_tv)).setText(object.optString("l"));
		((TextView) convertView.findViewById(R.id.item_cloud_alarm_time_tv)).setText(object.optString("h"));
		// The listener is replaced on every bind and captures this row's object, so a recycled row
		// never reports the vehicle it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmClick.content(2, object.optString("a"));
			}
		});
		return convertView;
	}
}
