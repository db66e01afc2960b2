/*
 * Registers this device for push messages. One request carries the alias, a caller-chosen id
 * parameter, the device id, the platform and a 32-digit hex mask of the alarm switches. On success
 * it records that push is on and sets the push alias from the last login type. getMask turns the
 * stored JSON list of alarm switches into that mask.
 */
package com.galravio.personal.setting;

import android.content.Context;
import android.text.TextUtils;

import com.galravio.api.TrackingRequest;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.JpushUtil;
import com.galravio.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录后注册推送（与 PushSettingActivity 的注册相同的请求）
 */
public class PushRegister {

	/**
	 * 注册推送。type 为 typeid 的参数名，如 vehicleId 或 userId
	 */
	public static void getRegister(final Context context, String alias, String type, String typeid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", alias);
		// The parameter name changes with the caller, so the server gets either a vehicle id or a
		// user id.
		map.put(type, typeid);
		map.put("imei", CommonUtil.getDeviceID(context));
		map.put("mask", getMask());
		map.put("platform", "android");
		TrackingRequest.sendRequest(context, "AppRegister.json", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.optString("ret").equals("OK")) {
						CommonUtil.setPreferences("isPushState", true);
						// lastLoginTypeIsPersonal reads as false when absent, so the alias is "2"
						// unless a personal login was recorded.
						if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
							JpushUtil.setAlias(context, "1");
						} else {
							JpushUtil.setAlias(context, "2");
						}
					} else if (json.optString("ret").equals("FAIL")) {
						// FAIL shows the server's msg or a default text. Any other ret value does
						// nothing.
						ToastUtil.showShort(TextUtils.isEmpty(json.optString("msg")) ? "开启推送功能失败" : json.optString("msg"));
					}
				} catch (JSONException e) {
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
	 * 报警开关掩码：128 个位置（报警 id），每 8 位倒序成一个字节，共 32 位十六进制
	 */
	private static String getMask() {
		String alarmStr = (String) CommonUtil.getPreference("pushalarmState", String.class);
		if (TextUtils.isEmpty(alarmStr)) {
			// With no stored switches, the default list is saved first so later reads find the
			// same list.
			alarmStr = IllegalQueryInfo.BYCLALARM;
			CommonUtil.setPreferences("pushalarmState", alarmStr);
		}
		int[] alarmid = new int[128];
		try {
			JSONArray jsonarray = new JSONArray(alarmStr);
			for (int i = 0; i < jsonarray.length(); i++) {
				// Each id must lie from 0 to 127 and each state be 0 or 1. Ids missing from the
				// list stay 0, that is off.
				alarmid[jsonarray.optJSONObject(i).optInt("id")] = jsonarray.optJSONObject(i).optInt("state");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringBuilder mask = new StringBuilder();
		for (int start = 0; start < alarmid.length; start += 8) {
			int value = 0;
			// Reading from the highest id of each group down makes the lowest id the lowest bit.
			// With ids 0 and 3 on, the first group gives binary 00001001, which is 9, or "09". 16
			// groups give 32 hex digits.
			for (int i = start + 7; i >= start; i--) {
				value = value * 2 + alarmid[i];
			}
			mask.append(String.format("%02x", value));
		}
		return mask.toString();
	}
}
