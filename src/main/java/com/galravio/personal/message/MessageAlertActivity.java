/*
 * Shows the current vehicle's alert records as a list, or its ignition reminders when the screen
 * title is "点火提醒". The list is fetched once, when the screen is created. requestMessage builds the
 * request from the global session values and the title, and its success callback parses the JSON
 * array into the shared list of string maps, which AlertAdapter then renders. The title is read
 * again by both the parser and the adapter, so every row uses the same field layout. Failed
 * requests, malformed JSON and empty arrays all fall back to showNoResult.
 */
package com.galravio.personal.message;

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
import com.galravio.application.TrackingApiConfig;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Description: 个人用户报警信息页面
 */
@ContentView(R.layout.activity_msgalert)
public class MessageAlertActivity extends BaseActivity {

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_no_alert_tv)
	TextView mTvNoAlert;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_alert_lv)
	ListView mLvAlert;

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_msgalert_linear)
	LinearLayout linear;

	/**
	 * A shared slot that is reassigned on every getView call; each row keeps its own holder in its
	 * view tag, so this field only carries the row being bound.
	 */
	private ViewHolder viewHolder;
	/**
	 * Set once from the "title" intent extra. It must be non-null, and unless it equals "点火提醒" it
	 * must have at least two characters, because requestMessage strips its last two.
	 */
	private String title;

	/**
	 * Filled only by the success callback and read by AlertAdapter by index; it is cleared before
	 * each parse, so a later response replaces the records instead of appending to them.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs the injected linear layout, so it runs after super.onCreate; systems older than
		// KitKat skip the immersive status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(MessageAlertActivity.this, linear);
		}

		title = getIntent().getStringExtra("title");

		super.init(true, title, "");

		requestMessage();
	}

	private void requestMessage() {
		showProgressBar();
		// The no-alert text doubles as a loading label until the callback replaces or hides it.
		mTvNoAlert.setText("数据加载中...");
		String url = TrackingApiConfig.TRACKING_COMMON_URL;
		Map<String, String> params = new HashMap<String, String>();
		// uid and token come from the global Resource session values, so the request is for
		// whichever vehicle is currently stored there.
		params.put("uid", String.valueOf(Resource.VehID));
		params.put("token", Resource.Token);

		// Ignition mode sends a "getacc" key with an empty value. Any other title sends its text
		// minus the last two characters as "alarm", so a six-character title sends its first four.
		if (title.equals("点火提醒")) {
			params.put("getacc", "");
		} else {
			params.put("alarm", title.subSequence(0, title.length() - 2).toString());
		}

		TrackingRequest.sendRecordRequest(this, url, "remind", params, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				disMissProgressBar();
				// An empty body skips parsing, which leaves the list and both views as they were.
				if (!TextUtils.isEmpty(response)) {
					try {
						list.clear();
						JSONArray array = new JSONArray(response);
						// An empty array shows the no-result state here; the loop then runs zero
						// times and the size check below reaches the same state again.
						if (array.length() == 0) {
							showNoResult();
						}
						for (int i = 0; i < array.length(); i++) {
							Map<String, String> maps = new HashMap<String, String>();
							JSONObject object = array.getJSONObject(i);
							// getString throws JSONException for any missing key, which jumps to
							// the catch and shows the no-result state even when earlier records
							// were parsed.
							maps.put("Time", object.getString("Time"));
							maps.put("Lat", object.getString("Lat"));
							maps.put("Lng", object.getString("Lng"));
							maps.put("addr", object.getString("addr"));
							// Ignition records carry only time, position and address; alarm, speed
							// and angle are read only in alert mode, which matches what getView
							// displays.
							if (!title.equals("点火提醒")) {
								maps.put("Alarm", object.getString("Alarm"));
								maps.put("Velocity", object.getString("Velocity"));
								maps.put("Angle", object.getString("Angle"));
							}
							list.add(maps);
						}
						LogUtil.i(list.toString());
						if (list.size() > 0) {
							mTvNoAlert.setVisibility(View.GONE);
							mLvAlert.setVisibility(View.VISIBLE);
							// A new adapter is set on each successful response instead of
							// notifying an existing one.
							mLvAlert.setAdapter(new AlertAdapter());
						} else {
							mTvNoAlert.setVisibility(View.VISIBLE);
							mTvNoAlert.setText("暂无当前类型报警");
							mLvAlert.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showNoResult();
					}
				}

			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String message) {
				disMissProgressBar();
				ToastUtil.showShort(message);
				showNoResult();
			}
		});
	}

	private void showNoResult() {
		mTvNoAlert.setVisibility(View.VISIBLE);
		mTvNoAlert.setText("暂无当前类型报警");
		mLvAlert.setVisibility(View.GONE);
	}

	/**
	 * Reads the activity's list directly by index rather than holding its own copy.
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
			// Items are shown in reverse order of the list
			int keyPos = list.size() - 1 - position;
			// A fresh holder is made on every call but is kept only when a row is inflated; for a
			// recycled row it is replaced by the tagged holder below.
			viewHolder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(MessageAlertActivity.this).inflate(R.layout.layout_personal_alert_item, null);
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
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// With three records, position 0 shows list entry 2 and position 2 shows entry 0, so
			// the last record received appears at the top.
			viewHolder.mTvTime.setText(list.get(keyPos).get("Time"));
			viewHolder.mTvAddress.setText(list.get(keyPos).get("addr"));
			
			// Each branch sets visibility in one direction only. Because the title is fixed for
			// the activity, every row, recycled or not, takes the same branch and never needs its
			// visibility reset.
			if(!title.equals("点火提醒")){
				viewHolder.mLlStartType.setVisibility(View.GONE);
				viewHolder.mTvAlarm.setText(list.get(keyPos).get("Alarm"));
				// Speed is shown as the raw string with the kilometres-per-hour unit "公里/小时"
				// appended.
				viewHolder.mTvVelocity.setText(list.get(keyPos).get("Velocity") + "公里/小时");
				viewHolder.mTvAngle.setText(CommonUtil.getAngleDecribe(list.get(keyPos).get("Angle")));
			}else{
				viewHolder.mLlStartType.setVisibility(View.VISIBLE);
				viewHolder.mLlAlarm.setVisibility(View.GONE);
				viewHolder.mLlVelocity.setVisibility(View.GONE);
				viewHolder.mLlAngle.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}

	/**
	 * Caches a row's views so a recycled row skips findViewById; its fields are filled only when
	 * the row is first inflated.
	 */
	class ViewHolder {
		TextView mTvTime;
		TextView mTvAddress;
		TextView mTvAlarm;
		TextView mTvVelocity;
		TextView mTvAngle;

		LinearLayout mLlStartType;
		LinearLayout mLlTime;
		LinearLayout mLlAlarm;
		LinearLayout mLlVelocity;
		LinearLayout mLlAngle;
		LinearLayout mLlAddress;
	}
}
