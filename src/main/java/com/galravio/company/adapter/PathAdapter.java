/*
 * Binds each path record map (plate, from, to and mile keys) to a row and forwards delete and
 * replay taps to a ListListener as result(action, position). setListener must be called before any
 * row can be tapped, because both click handlers call the listener directly.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.company.net.ListListener;
import com.galravio.vm_xlyk.R;

import java.util.List;
import java.util.Map;

/**
 * 轨迹查询记录列表：车牌、起止时间、里程，以及“删除”（ListListener 0）和“回放”（ListListener 1）。
 */
public class PathAdapter extends BaseAdapter {

	private final Context context;
	private final List<Map<String, String>> list;
	/**
	 * Not final because it is assigned after construction. Both click handlers read it at click
	 * time, so a later setListener call also applies to rows already on screen.
	 */
	private ListListener listener;

	public PathAdapter(Context context, List<Map<String, String>> list) {
		this.context = context;
		this.list = list;
	}

	public void setListener(ListListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_path_note, parent, false);
		}
		Map<String, String> item = list.get(position);
		((TextView) convertView.findViewById(R.id.item_path_note_plate_tv)).setText(item.get("plate"));
		// 起止时间在请求 URL 中用 "%20" 代替空格，显示时换回空格
		((TextView) convertView.findViewById(R.id.item_path_note_time_tv)).setText(
				item.get("from").replace("%20", " ") + " 至 " + item.get("to").replace("%20", " "));
		((TextView) convertView.findViewById(R.id.item_path_note_mile_tv)).setText("里程：" + item.get("mile") + "km");
		// Action codes: 0 asks the listener to delete the record at position, 1 asks it to replay
		// that record. The position is the index into the list given to the constructor.
		convertView.findViewById(R.id.item_path_note_delete_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.result(0, position);
			}
		});
		convertView.findViewById(R.id.item_path_note_play_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.result(1, position);
			}
		});
		return convertView;
	}
}
