/*
 * Adapts a JSONArray of vehicle objects to list rows, filling the plate and terminal texts of each
 * recycled row from one object. Row clicks are wired only when the hosting list has no item click
 * listener of its own, so a tap is handled either by that listener or by this adapter's
 * SelectReslut callback, never both.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.company.net.SelectReslut;
import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 监控页搜索结果列表。条目为车辆 JSON（A 车辆 ID，C 车牌，F 终端号），每行显示车牌和终端号；
 * 点击一行以车辆 ID 和构造时给定的 amount 回调 SelectReslut（列表没有自己的 OnItemClickListener 时）。
 */
public class ListAdapter extends BaseAdapter {

	private final Context context;
	private final JSONArray array;
	private final SelectReslut selectReslut;
	/** 回调给 SelectReslut 的车辆数，为 1 时调用方隐藏左右切换按钮 */
	private final int amount;

	public ListAdapter(Context context, JSONArray array, SelectReslut selectReslut, int amount) {
		this.context = context;
		this.array = array;
		this.selectReslut = selectReslut;
		this.amount = amount;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		// opt returns null for a position outside the array instead of throwing.
		return array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_select, parent, false);
		}
		// Final so the click listener created below captures this row's vehicle; a recycled row
		// gets a new listener on every bind, so it reports the vehicle it currently shows.
		final JSONObject object = array.optJSONObject(position);
		((TextView) convertView.findViewById(R.id.item_list_select_plate_tv)).setText(object.optString("C"));
		((TextView) convertView.findViewById(R.id.item_list_select_device_tv)).setText(object.optString("F"));
		// 列表自己有 OnItemClickListener 时（监控页的搜索结果）由它处理点击，否则由本适配器回调
		if (((AdapterView<?>) parent).getOnItemClickListener() == null) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectReslut.result(object.optString("A"), amount);
				}
			});
		}
		return convertView;
	}
}
