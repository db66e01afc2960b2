/*
 * Reuses the parent adapter's row and adds a tap handler to the view that getView returns.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galravio.company.interfas.AlarmClick;

import org.json.JSONArray;

import java.util.Map;

/**
 * 车组弹窗（window_cloud_emu）里的车辆列表。行的显示与 SelectVehicleAdapter 相同（按 p 显示状态图标、
 * 车牌 c 和状态文字）；点击一行以 state 2 和车辆 ID（a）回调 AlarmClick（可为 null，此时点击无效）。
 * 调用方还传入 mapOnline（车组 ID → 在线数文本）和 groupId，行的显示用不到它们。
 */
public class CEListAdapter extends SelectVehicleAdapter {

	private final AlarmClick click;

	public CEListAdapter(Context context, JSONArray vehicles, Map<String, String> mapOnline,
			AlarmClick click, String groupId) {
		super(context, vehicles);
		this.click = click;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The listener is set again on every bind so it reads the item at the current position;
		// the parent's getItem yields a JSONObject, and its a value is passed on.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (click != null) {
					click.content(2, getItem(position).optString("a"));
				}
			}
		});
		return view;
	}
}
