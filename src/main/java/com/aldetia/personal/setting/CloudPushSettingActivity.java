/*
 * Shows the push notification settings: a master on/off switch and a list of alarm types, each
 * with its own state. Both are kept in preferences: "isPushState" holds the switch, and
 * "pushCloudalarmState" holds the alarm list as a JSON array. onCreate loads that array into
 * jsonarray, which the adapter, the switch handler and the pushid callback all share and edit in
 * place. Turning the switch on or changing an alarm sends a register request with a 24-character
 * mask built from the list. Turning it off only cancels the local alias.
 */
package com.aldetia.personal.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.company.adapter.PushSettingAdapter;
import com.galravio.company.interfas.PushAlarmID;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_push)
public class CloudPushSettingActivity extends BaseActivity {

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_push_list)
	ListView pushlist;

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_push_register_iv)
	ImageView register;

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_push_linear)
	LinearLayout linear;

	private PushSettingAdapter adapter;
	/**
	 * Shared alarm list, changed in place; the adapter shows changes after notifyDataSetChanged.
	 */
	private JSONArray jsonarray;
	private String alarmState;
	/**
	 * Mirrors the "isPushState" preference and decides which branch a tap on the switch takes.
	 */
	private boolean isPushState = false;

	@Event(R.id.activity_push_register_iv)
	private void touchRegister(View v) {
		switch (v.getId()) {
		case com.galravio.vm_xbtvps.R.id.activity_push_register_iv:
			// Switching off is local only: the alias is cancelled and the state saved, with no
			// server request.
			if (isPushState) {
				register.setImageResource(R.drawable.ic_close);
				isPushState = false;
				CloudJpushUtil.getCancelAlias(CloudPushSettingActivity.this);
				CommonUtil.setPreferences("isPushState", isPushState);
				pushlist.setVisibility(View.GONE);
			} else {
				// The mask is built from the in-memory list rather than from preferences. The slot
				// at index id - 1 holds each state, read from the highest id down.
				String mask = "";
				String[] state = new String[24];
				for (int i = 0; i < jsonarray.length(); i++) {
					state[jsonarray.optJSONObject(i).optInt("id") - 1] = jsonarray.optJSONObject(i).optString("state");
				}
				for (int k = state.length - 1; k >= 0; k--) {
					mask = mask + state[k];
				}

				// After a personal login it registers by vehicle id with alias type 1; otherwise
				// it registers by user id with alias type 2.
				if ((boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",
						Boolean.class)) {
					getRegister(CloudJpushUtil.getAlias(CloudPushSettingActivity.this,"1"), "vehicleId",
							String.valueOf(Resource.cloudVehID), mask);
				}else {
					getRegister(CloudJpushUtil.getAlias(CloudPushSettingActivity.this,"2"), "userId",
							String.valueOf(Resource.cloudEVUid), mask);
				}
				
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Sends the same request as CloudPushRegister.getRegister, but with a caller-supplied mask and
	 * updates to this screen. A failure leaves the switch and list as they were.
	 */
	private void getRegister(String alias,String type,String id, String mask) {
		Map<String, String> params = new HashMap<>();
		params.put("id", alias);
		params.put(type, id);
		String imei = CommonUtil.getDeviceID(this).substring(0, 3)+TrackingApiConfig.PUSH_AppKey;
		params.put("imei", imei);
		params.put("mask", mask);
		params.put("appkey", TrackingApiConfig.PUSH_AppKey);
		params.put("platform", "android");
		String url = "http/Push/AppRegister.json";
		CloudRequest.sendRecordRequest(this, url, params, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					if (obj != null && obj.has("ret")) {
						if (obj.optString("ret").equals("OK")) {
							// Only a successful reply shows the list, flips the icon and saves the
							// on state.
							pushlist.setVisibility(View.VISIBLE);
							register.setImageResource(R.drawable.ic_open);
							isPushState = true;
							CommonUtil.setPreferences("isPushState", isPushState);
							if((boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",
									Boolean.class)){
								CloudJpushUtil.setAlias(CloudPushSettingActivity.this,"1");
							}else{
								CloudJpushUtil.setAlias(CloudPushSettingActivity.this,"2");
							}
						} else if (obj.optString("ret").equals("FAIL")) {
							if (obj.has("msg") && !TextUtils.isEmpty(obj.optString("msg"))) {
								ToastUtil.showShort(obj.optString("msg"));
							} else
								ToastUtil.showShort("开启推送功能失败");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String errorMsg) {
				ToastUtil.showShort("开启推送功能失败");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "消息中心", "");
		// Restores the switch icon and list visibility from the stored state.
		isPushState = (boolean) CommonUtil.getPreference("isPushState", Boolean.class);
		if (isPushState) {
			register.setImageResource(R.drawable.ic_open);
			pushlist.setVisibility(View.VISIBLE);
		} else {
			register.setImageResource(R.drawable.ic_close);
			pushlist.setVisibility(View.GONE);
		}
		String offStr = "" + CommonUtil.getPreference("pushCloudalarmState", String.class);
		// When nothing is stored, the default alarm list is seeded and saved, as in
		// CloudPushRegister.
		if (TextUtils.isEmpty(offStr)) {
			alarmState = IllegalQueryInfo.CLOUDALARM;
			CommonUtil.setPreferences("pushCloudalarmState", alarmState);
		} else
			alarmState = (String) CommonUtil.getPreference("pushCloudalarmState", String.class);
		// If parsing fails, jsonarray and the adapter stay unset.
		try {
			jsonarray = new JSONArray(alarmState);
			adapter = new PushSettingAdapter(this, jsonarray, pushid);
			pushlist.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter calls this with the tapped alarm. The first entry with the same alarmType gets
	 * the opposite of the tapped object's state: "1" becomes "0", and anything else becomes "1".
	 * The whole mask is then rebuilt and re-registered.
	 */
	PushAlarmID pushid = new PushAlarmID() {
		@Override
		public void state(JSONObject object) {
			int i = 0;
			for (i = 0; i < jsonarray.length(); i++) {
				JSONObject jsonObj = jsonarray.optJSONObject(i);
				if (object.optString("alarmType").equals(jsonObj.optString("alarmType"))) {
					try {
						if (object.optString("state").equals("1")) {
							jsonObj.put("state", "0");
						} else {
							jsonObj.put("state", "1");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			String mask = "";
			String[] state = new String[24];
			for (i = 0; i < jsonarray.length(); i++) {
				state[jsonarray.optJSONObject(i).optInt("id") - 1] = jsonarray.optJSONObject(i).optString("state");
			}
			for (int k = state.length - 1; k >= 0; k--) {
				mask = mask + state[k];
			}
			if ((boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",
					Boolean.class)) {
					getRegister(CloudJpushUtil.getAlias(CloudPushSettingActivity.this,"1"), "vehicleId",
							String.valueOf(Resource.cloudVehID), mask);
			}
			else
				getRegister(CloudJpushUtil.getAlias(CloudPushSettingActivity.this,"2"), "userId",
						String.valueOf(Resource.cloudEVUid), mask);
			// The list is saved and redrawn right away, before the server replies, so a failed
			// registration still leaves the new state stored locally.
			CommonUtil.setPreferences("pushCloudalarmState", jsonarray.toString());
			adapter.notifyDataSetChanged();
		}
	};
}
