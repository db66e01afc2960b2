/*
 * Binds a JSONArray of vehicles in a compact key format to rows. Each row shows a status icon, the
 * c field as plate text and a status line chosen by the p field. Views are recycled through a
 * ViewHolder kept as the row's tag, and the adapter sets no click handling.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择车辆自定义适配器
 */
public class SelectVehicleAdapter extends BaseAdapter {

	private Context context;
	private ViewHolder holder;
	private JSONArray array;
	/**
	 * These scratch fields are reused by every getView call. They hold the last bound item and the
	 * last offline duration, not per-row state.
	 */
	private JSONObject object;
	private long breakOffTime;

	public SelectVehicleAdapter() {
	}

	public SelectVehicleAdapter(Context context, JSONArray array) {
		super();
		this.context = context;
		this.array = array;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return array.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_select_vehicle_sub, parent, false);
			holder.mIvType = (ImageView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.item_select_vehicle_state_iv);
			holder.mTvPlate = (TextView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.item_select_vehicle_plate_tv);
			holder.mTvState = (TextView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.item_select_vehicle_state_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		object = getItem(position);
		try {
			// p is read with optInt, so a missing value counts as 0 and shows the fixed
			// never-online text rather than g.
			if(object.optInt("p") == 0){
				holder.mIvType.setImageResource(R.drawable.ic_car_offline);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText("从未上线");
			}else if (object.optInt("p") == 1) {
				holder.mIvType.setImageResource(R.drawable.ic_car_online);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText(object.optString("g"));
			} else if (object.optInt("p") == 2) {
				holder.mIvType.setImageResource(R.drawable.ic_car_parking);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText(object.optString("g"));
			} else if (object.optInt("p") == 4) {
				holder.mIvType.setImageResource(R.drawable.ic_car_alarm);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText(object.optString("g"));
			} else if(object.optInt("p") ==5){
				holder.mIvType.setImageResource(R.drawable.ic_car_expired);
				holder.mTvPlate.setText(object.optString("c"));
				holder.mTvState.setText("过期：" + object.optString("EP"));
			} else{
				holder.mIvType.setImageResource(R.drawable.ic_car_offline);
				holder.mTvPlate.setText(object.optString("c"));
				// Offline time is the time passed since Resource.LOGIN_SYSTEM_TIME plus the item's
				// g value, or 0 when g is absent. With 60000 elapsed and a g of 5000,
				// getBreakOffTime receives 65000.
				breakOffTime = System.currentTimeMillis()
						- Resource.LOGIN_SYSTEM_TIME;
				holder.mTvState.setText("离线："
						+ CommonUtil.getBreakOffTime(breakOffTime
								+ object.optLong("g", 0)));
			}
		} catch (Exception e) {
			// Any failure while binding shows as a long toast, and the row is returned with
			// whatever fields were filled before the failure.
			ToastUtil.showLong(e.toString());
		}

		return convertView;
	}

	public static class ViewHolder {
		private ImageView mIvType;
		private TextView mTvPlate;
		private TextView mTvState;
	}
}
