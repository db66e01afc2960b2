/*
 * Renders alarm push switches from a JSONArray, choosing the icon by comparing state with the
 * string "1", so any other value, or a missing field, shows as closed. The adapter never changes
 * state itself: it passes the tapped object to PushAlarmID, and the icon changes only after the
 * caller updates the data and the list redraws.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.company.interfas.PushAlarmID;
import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报警推送开关列表。条目 {id, alarmType, state}：显示报警名称 alarmType 和开关（state "1" 为开）；
 * 点击一行把该条目交给 PushAlarmID，由调用方切换并刷新。
 */
public class PushSettingAdapter extends BaseAdapter {

	private final Context context;
	private final JSONArray alarms;
	private final PushAlarmID pushAlarmID;

	public PushSettingAdapter(Context context, JSONArray alarms, PushAlarmID pushAlarmID) {
		this.context = context;
		this.alarms = alarms;
		this.pushAlarmID = pushAlarmID;
	}

	@Override
	public int getCount() {
		return alarms.length();
	}

	@Override
	public Object getItem(int position) {
		return alarms.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_push_setting, parent, false);
		}
		// optJSONObject returns the element stored in the array, so changes the caller makes to
		// the object passed to state(...) appear on the next redraw.
		final JSONObject object = alarms.optJSONObject(position);
		((TextView) convertView.findViewById(R.id.item_push_setting_name_tv)).setText(object.optString("alarmType"));
		((ImageView) convertView.findViewById(R.id.item_push_setting_state_iv)).setImageResource(
				"1".equals(object.optString("state")) ? R.drawable.ic_open : R.drawable.ic_close);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushAlarmID.state(object);
			}
		});
		return convertView;
	}
}
