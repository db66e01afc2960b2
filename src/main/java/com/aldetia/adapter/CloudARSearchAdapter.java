/*
 * Binds a JSONArray of search results to list rows, one row per element, each showing a status
 * icon, the plate text and a label chosen from the element's type. Row sizes come from screen
 * metrics read once in the constructor. Views are recycled through a ViewHolder kept as the row's
 * tag. A tap passes code 0 and the tapped element to the ARClick callback.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.company.interfas.ARClick;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CloudARSearchAdapter extends BaseAdapter {

	private ViewHolder holder;
	private final JSONArray array;

	private final Context context;

	public PopupWindow window;
	private ARClick alarmClick;
	private final int[] displayPx;

	public CloudARSearchAdapter(Context context, JSONArray array, ARClick alarmClick) {
		super();
		this.array = array;
		this.context = context;
		this.alarmClick = alarmClick;
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
	}

	@Override
	public int getCount() {
		return array.length();

	}

	@Override
	public Object getItem(int position) {
		return array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JSONObject object = array.optJSONObject(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_cloud_search, parent, false);
			// Row height is one fifteenth of displayPx[1], so 1920 gives 128 px rows. It is set
			// only when a row is inflated, because recycled rows keep their layout params.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, displayPx[1]/15);
			convertView.setLayoutParams(layoutParams);
			holder.ivState = (ImageView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.layout_cloud_search_state);
			holder.tvName = (TextView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.layout_cloud_search_plate);
			// The text is a third of the row height in integer division, so a 128 px row gives 42 px
			// text.
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15/3);
			holder.tvType = (TextView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.layout_cloud_search_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The listener is replaced on every bind because a recycled row may now stand for another
		// position. It looks the element up again when the tap happens, so it sees the array as it
		// is at that moment.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmClick.content(0, array.optJSONObject(position));
			}
		});

		// Only status values 1, 2 and 4 get their own icons. A missing key or any other value
		// falls back to the offline icon, which also replaces an icon left over from a recycled
		// row.
		if(object.has("vehicleStatus")){
			if(object.optString("vehicleStatus").equals("1"))
			{
				//在线
				holder.ivState.setImageResource(R.drawable.ic_car_online);
			}else if(object.optString("vehicleStatus").equals("2")){
				//停车GPS
				holder.ivState.setImageResource(R.drawable.ic_car_parking);
			}else if(object.optString("vehicleStatus").equals("4")){
				//报警
				holder.ivState.setImageResource(R.drawable.ic_car_alarm);
			}else{
				//离线
				holder.ivState.setImageResource(R.drawable.ic_car_offline);
			}
		}else{
			//离线
			holder.ivState.setImageResource(R.drawable.ic_car_offline);
		}
		
		holder.tvName.setText(object.optString("plate"));
		
		// Types 1, 2 and 3 map to fixed labels. Any other value, including a missing key that
		// optInt reads as 0, leaves the label empty.
		String type = "";
		if(object.optInt("type") ==1)
		{
			type = "车牌号";
		}
		else if(object.optInt("type") == 2)
		{
			type = "终端号";
		}
		else if(object.optInt("type") == 3)
		{
			type = "SIM号";
		}
		holder.tvType.setText(type);
		return convertView;
	}

	final class ViewHolder {
		private ImageView ivState;
		private TextView tvName;
		private TextView tvType;
	}
}
