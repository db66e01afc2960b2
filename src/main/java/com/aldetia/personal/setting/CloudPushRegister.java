/*
 * Registers the device for push notifications with the cloud server, with no screen of its own. It
 * sends an alias, one caller-named id field, a device key, the alarm mask, the platform and the
 * app key to the push register endpoint. On an OK reply it stores isPushState and sets the push
 * alias, type 1 after a personal login and type 2 otherwise. On FAIL or a network error it shows a
 * toast. getMask builds the mask from the saved alarm list, first seeding preferences with the
 * default list when nothing is stored.
 */
package com.aldetia.personal.setting;

import android.content.Context;
import android.text.TextUtils;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.ToastUtil;
import com.aldetia.api.CloudRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudPushRegister {

	/**
	 * type becomes the parameter name and typeid its value, for example "vehicleId" with a vehicle
	 * id.
	 */
	public static void getRegister(final Context context,String alias,String type,String typeid) {
		Map<String, String> params = new HashMap<>();
		params.put("id", alias);
		params.put(type, typeid);
		// The first three characters of the device id are joined with the push app key, so the raw
		// device id is not sent.
		String imei = CommonUtil.getDeviceID(context).substring(0, 3)+TrackingApiConfig.PUSH_AppKey;
		params.put("imei", imei);
		params.put("mask", getMask());
		params.put("platform", "android");
		params.put("appkey", TrackingApiConfig.PUSH_AppKey);
		String url = "http/Push/AppRegister.json";
		CloudRequest.sendRecordRequest(context, url, params, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					// Only ret values OK and FAIL have an effect; a reply with no ret or any other
					// value is silently ignored.
					if (obj != null && obj.has("ret")) {
						if (obj.optString("ret").equals("OK")) {
							CommonUtil.setPreferences("isPushState", true);
							// The cast unboxes the stored Boolean preference to pick the alias
							// type.
							if((boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",
									Boolean.class)){
								CloudJpushUtil.setAlias(context,"1");
							}else{
								CloudJpushUtil.setAlias(context,"2");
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

	/**
	 * Each stored alarm's state is placed in a 24-slot array by its id, and the slots are joined
	 * from id 24 down to id 1. Example: with id 1 set to "1" and ids 2 to 24 set to "0", the mask
	 * is 23 zeros followed by 1. An unparseable list yields an empty mask.
	 */
	private static String getMask() {
		String mask = "";
		String offStr = "" + CommonUtil.getPreference("pushCloudalarmState", String.class);
		String alarmStr;
		// When nothing is stored, the default alarm list is used and saved, so later reads find
		// it.
		if (TextUtils.isEmpty(offStr)) {
			alarmStr = IllegalQueryInfo.CLOUDALARM;
			CommonUtil.setPreferences("pushCloudalarmState", alarmStr);
		} else
			alarmStr = (String) CommonUtil.getPreference("pushCloudalarmState", String.class);
		try {
			JSONArray jsonarray = new JSONArray(alarmStr);
			// Each alarm's state goes to slot (id - 1); the mask is read from the highest id down
			String[] state = new String[24];
			for (int i = 0; i < jsonarray.length(); i++) {
				state[jsonarray.optJSONObject(i).optInt("id") - 1] = jsonarray.optJSONObject(i).optString("state");
			}
			for (int k = state.length - 1; k >= 0; k--) {
				mask = mask + state[k];
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mask;
	}
}
