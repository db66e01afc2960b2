/*
 * Binds a mixed JSONArray of search hits to rows: elements with a vehGroupName key are treated as
 * vehicle groups, and all others as vehicles. Group rows take their count text from mapVehOnLine,
 * keyed by vehGroupID. Vehicle rows show a status icon, the plate and a type label. A tap on a
 * group that has a map entry sends code 1 with the group name and ID to the SearchClick callback,
 * and a tap on a vehicle sends code 2 with its status and ID. Views are recycled through a
 * ViewHolder kept as the row's tag.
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

import com.galravio.company.interfas.SearchClick;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchListAdapter extends BaseAdapter {

	private ViewHolder holder;
	private final JSONArray array;

	private final Context context;

	public PopupWindow window;

	private SearchClick seachClick;
	/**
	 * Maps vehGroupID to the text appended after a group's name. It may be null, and then every
	 * group shows (0/0) and refuses taps.
	 */
	private Map<String,String> mapVehOnLine;
	private final int[] displayPx;
	
	public SearchListAdapter(Context context, JSONArray array,Map<String,String> mapVehOnLine ,SearchClick seachClick) {
		super();
		this.array = array;
		this.context = context;
		this.mapVehOnLine = mapVehOnLine;
		this.seachClick = seachClick;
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
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, displayPx[1]/15);
			convertView.setLayoutParams(layoutParams);
			holder.ivState = (ImageView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.layout_cloud_search_state);
			holder.tvName = (TextView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.layout_cloud_search_plate);
			// Text height is a third of the row height in integer steps: a displayPx[1] of 2000
			// gives 133 px rows and 44 px text.
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15/3);
			holder.tvType = (TextView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.layout_cloud_search_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group check comes first, so an element carrying both vehGroupName and
				// vehicleId is handled as a group. An element with neither key ignores the tap.
				if(array.optJSONObject(position).has("vehGroupName")){
					if(mapVehOnLine!=null && mapVehOnLine.get(array.optJSONObject(position).optString("vehGroupID")) != null ){
						seachClick.content(1,
								array.optJSONObject(position).optString(
										"vehGroupName"), array
										.optJSONObject(position).optString(
												"vehGroupID"));
					}else{
						// A group without a map entry gets a toast instead of a callback, which
						// matches the (0/0) text its row shows.
						ToastUtil.showShort("该车组下没有车辆");
					}
						
				}else if(array.optJSONObject(position).has("vehicleId")){
					if(seachClick!=null){
						seachClick.content(2, array.optJSONObject(position).optString("vehicleStatus"),
								array.optJSONObject(position).optString("vehicleId"));	
					}
				}
			}
		});
		
		if(object.has("vehGroupName")){
			// Group rows hide the type label. The vehicle branch makes it visible again, which a
			// recycled group row needs.
			holder.tvType.setVisibility(View.INVISIBLE);
			holder.ivState.setImageResource(R.drawable.ic_emu);
			
			if(mapVehOnLine!=null && mapVehOnLine.get(object.optString("vehGroupID")) != null ){
				holder.tvName.setText(object.optString("vehGroupName")+mapVehOnLine.get(object.optString("vehGroupID")));
			}else{
				holder.tvName.setText(object.optString("vehGroupName")
								+ "(0/0)");
			}
			
		}else{
		    holder.tvType.setVisibility(View.VISIBLE);
		    // Status 1, 2 and 4 have their own icons. Any other value, or no status key at all,
		    // shows the offline icon.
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
			String type = "";
			// Types other than 1 to 3, or a missing type read as 0, leave the label empty.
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
		  
		}
		return convertView;
	}

	final class ViewHolder {
		private ImageView ivState;
		private TextView tvName;
		private TextView tvType;
	}
}
