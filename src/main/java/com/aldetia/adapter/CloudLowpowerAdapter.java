/*
 * Binds a JSONArray of vehicle entries to rows showing a status icon, the plate and the lastPower
 * value as a percentage. Views are recycled through a ViewHolder kept as the row's tag. A tap
 * passes code 1 and the element's vehicleId to the AlarmClick callback when one was supplied.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.company.interfas.AlarmClick;
import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CloudLowpowerAdapter extends BaseAdapter {

	private ViewHolder holder;
	private JSONArray arr;

	private final Context context;

	public PopupWindow window;
	private com.galravio.company.interfas.AlarmClick listClick;

	public CloudLowpowerAdapter(Context context, JSONArray arr,
			AlarmClick listClick) {
		super();
		this.arr = arr;
		this.context = context;
		this.listClick = listClick;
	}

	@Override
	public int getCount() {
		return arr.length();

	}

	@Override
	public Object getItem(int position) {
		return arr.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final JSONObject object = arr.optJSONObject(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_lowpower_item, parent, false);
			holder.ivState = (ImageView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.list_lowpower_item_ivstate);
			holder.tvPlate = (TextView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.list_lowpower_item_tvplate);
			holder.tvele = (TextView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.list_lowpower_item_tvele);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The listener is set on each bind because a recycled row may stand for another position.
		// The null check lets the adapter run without a callback, and then taps do nothing.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listClick!=null){
					listClick.content(1, arr.optJSONObject(position).optString("vehicleId"));
				}
				
				
			}
		});
		holder.tvPlate.setText(object.optString("plate"));
		// With no lastPower key, optString yields an empty string, so the row shows only the
		// percent sign.
		holder.tvele.setText(object.optString("lastPower")+"%");
		
		// Status 1 and 2 get the online and parking icons. Status 3, any other value and a missing
		// key all show the offline icon.
		if(object.optString("vehicleStatus").equals("1"))
		{
			//在线
			holder.ivState.setImageResource(R.drawable.ic_car_online);
		}else if(object.optString("vehicleStatus").equals("2")){
			//停车GPS
			holder.ivState.setImageResource(R.drawable.ic_car_parking);
		}else if(object.optString("vehicleStatus").equals("3")){
			//离线
			holder.ivState.setImageResource(R.drawable.ic_car_offline);
		}else{
			//离线
			holder.ivState.setImageResource(R.drawable.ic_car_offline);
		}
		return convertView;
	}

	final class ViewHolder {
		private ImageView ivState;
		private TextView tvPlate;
		private TextView tvele;
	}
}
