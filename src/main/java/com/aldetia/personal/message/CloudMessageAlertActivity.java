/*
 * Shows the alarm or ignition records of the vehicle in Resource.cloudVehID as a list, with the
 * kind of record chosen by the "title" intent extra. onCreate stores that title and calls
 * requestMessage. requestMessage picks the endpoint and type parameter from the title, posts
 * through CloudRequest, and on success parses each record into a string map in the shared list.
 * AlertAdapter then binds those maps to rows, using the same title to decide whether the alarm,
 * speed and direction rows are shown. An empty result, a non-1 flag, a JSON error or a request
 * failure all end in showNoResult, which hides the list and shows the empty-state text.
 */
package com.aldetia.personal.message;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_msgalert)
public class CloudMessageAlertActivity extends BaseActivity{
	
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_alert_lv)
	ListView mLvAlert;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_no_alert_tv)
	TextView mTvNoAlert;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_msgalert_linear)
	LinearLayout linear;
	
	/**
	 * Rows parsed from the last response; AlertAdapter reads them by position.
	 */
	private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	/**
	 * Holder for the row being bound; getView reassigns it on every call.
	 */
	private ViewHolder viewHolder;
	/**
	 * Title extra from the launching intent. It sets the screen title and also selects the query
	 * and the row layout, so it must be non-null before requestMessage calls equals on it.
	 */
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(CloudMessageAlertActivity.this, linear);
		}
		// Read before init and requestMessage, since both use it.
		title = getIntent().getStringExtra("title");
		super.init(true, title, "");
		requestMessage();
	}
	
	private void requestMessage() {
		showProgressBar();
		mTvNoAlert.setText("数据加载中...");
		Map<String, String> params = new HashMap<>();
		params.put("vid", String.valueOf(Resource.cloudVehID));
		// Default alarm endpoint. Only the "点火提醒" title switches to the ignition endpoint, which
		// gets no type parameter.
		String method = "app/AppSingle/alarmQuery.json";
		if (title.equals("点火提醒")) {
			method = "app/AppSingle/accQuery.json";
		}
		// Alarm titles map to a type; for example, "超速提醒" sends type=overSpeed. A title that
		// matches none leaves type unset.
		if (!title.equals("点火提醒")) {
			if (title.equals("低电压提醒")) {
				params.put("type", "lowVoltage");
			}else if (title.equals("超速提醒")) {
				params.put("type", "overSpeed");
			}
			if (title.equals("防拆除提醒")) {
				params.put("type", "isIllegalRemove");
			}
		}
		CloudRequest.sendRecordRequest(this, method, params, new TrackingRequest.SuccessResponseListener() {
			
			@Override
			public void onResponse(String response) {
				disMissProgressBar();
				// An empty response is ignored, so the loading text and the list stay as they
				// were.
				if (!TextUtils.isEmpty(response)) {
					try {
						// Cleared before parsing so that a repeat request replaces the rows
						// instead of appending to them.
						list.clear();
						Map<String, String> obj = null;
						JSONObject ob = new JSONObject(response);
						// Only flag 1 counts as success; any other flag shows the server msg and
						// the empty state.
						if (ob.optInt("flag") == 1) {
							JSONArray records = ob.optJSONArray("obj");
							if (records.length() == 0) {
								showNoResult();
							}
							for (int i = 0; i < records.length(); i++) {
								obj = new HashMap<>();
								JSONObject record = records.getJSONObject(i);
								// getString throws JSONException when a field is missing, which
								// jumps to the catch and shows the empty state for the whole list.
								obj.put("Time", record.getString("time"));
								obj.put("addr", record.getString("address"));
								// Ignition records keep only time and address. Other kinds also
								// store the alarm name, speed and direction; for example, "低电压提醒"
								// has 5 characters, so it yields "低电压" plus "报警".
								if (!title.equals("点火提醒")) {
									// Alarm name: title without its last two characters plus the alarm suffix
									obj.put("Alarm",title.substring(0,title.length() - 2)+"报警");
									obj.put("Velocity", record.getString("speed"));
									obj.put("Angle", record.getString("direct"));
								}
								list.add(obj);
							}
							if (list.size() > 0) {
								mTvNoAlert.setVisibility(View.GONE);
								mLvAlert.setVisibility(View.VISIBLE);
								// A new adapter is set on each successful parse, so the list shows
								// the fresh rows.
								mLvAlert.setAdapter(new AlertAdapter());
							}else {
								mTvNoAlert.setVisibility(View.VISIBLE);
								mTvNoAlert.setText("暂无当前类型报警");
								mLvAlert.setVisibility(View.GONE);
							}
						} else {
							ToastUtil.showShort(ob.optString("msg"));
							showNoResult();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showNoResult();
					}
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			
			@Override
			public void onErrorResponse(String failReason) {
				disMissProgressBar();
				ToastUtil.showShort(failReason);
				showNoResult();
			}
		});
	}
	
	/**
	 * Empty state shared by no rows, non-1 flags, parse errors and request failures.
	 */
	private void showNoResult() {
		mTvNoAlert.setVisibility(View.VISIBLE);
		mTvNoAlert.setText("暂无当前类型报警");
		mLvAlert.setVisibility(View.GONE);
	}
	
	/**
	 * Binds each map in list to one row; the count and items come straight from list.
	 */
	class AlertAdapter extends BaseAdapter {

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
		public View getView(int position, View convertView, ViewGroup parent) {
			viewHolder = new ViewHolder();
			// New rows inflate the item layout and store their holder in the tag; recycled rows
			// take the holder back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(CloudMessageAlertActivity.this).inflate(R.layout.layout_personal_alert_item, null);
				convertView.setTag(viewHolder);
				viewHolder.mTvTime = (TextView) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_time_tv);
				viewHolder.mTvAlarm = (TextView) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_alarm_tv);
				viewHolder.mTvVelocity = (TextView) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_speed_tv);
				viewHolder.mTvAngle = (TextView) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_angle_tv);
				viewHolder.mTvAddress = (TextView) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_address_tv);
				viewHolder.mLlStartType = (LinearLayout) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_start_type_ll);
				viewHolder.mLlTime = (LinearLayout) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_time_ll);
				viewHolder.mLlAlarm = (LinearLayout) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_alarm_ll);
				viewHolder.mLlVelocity = (LinearLayout) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_speed_ll);
				viewHolder.mLlAngle = (LinearLayout) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_angle_ll);
				viewHolder.mLlAddress = (LinearLayout) convertView.findViewById(com.galravio.vm_xbtvps.R.id.personal_alert_item_address_ll);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.mTvTime.setText(list.get(position).get("Time"));
			viewHolder.mTvAddress.setText(list.get(position).get("addr"));
			// Non-ignition rows hide the start-type block and fill the alarm, the speed with a
			// "公里/小时" suffix, and a direction text from CommonUtil.getAngleDecribe. Ignition rows
			// show the start-type block and hide the alarm, speed and direction blocks.
			if (!title.equals("点火提醒")) {
				viewHolder.mLlStartType.setVisibility(View.GONE);
				viewHolder.mTvAlarm.setText(list.get(position).get("Alarm"));
				viewHolder.mTvVelocity.setText(list.get(position).get("Velocity") + "公里/小时");
				viewHolder.mTvAngle.setText(CommonUtil.getAngleDecribe(list.get(position).get("Angle")));
			}else {
				viewHolder.mLlStartType.setVisibility(View.VISIBLE);
				viewHolder.mLlAlarm.setVisibility(View.GONE);
				viewHolder.mLlVelocity.setVisibility(View.GONE);
				viewHolder.mLlAngle.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Caches a row's child views so that findViewById runs only when the row is inflated.
	 */
	class ViewHolder {
		TextView mTvTime,mTvAlarm,mTvVelocity,mTvAngle,mTvAddress;
		LinearLayout mLlStartType,mLlTime,mLlAlarm,mLlVelocity,mLlAngle,mLlAddress;
	}

}
