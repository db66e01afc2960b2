/*
 * Bound service that fetches the enterprise account's groups and vehicles in one Vehicles request
 * and hands them to two callbacks. setRespondListener stores both callbacks and then calls
 * requestVehicles. A network error schedules retry, which calls requestVehicles again after
 * RETRY_DELAY. This repeats until a response arrives or onDestroy removes the pending retry.
 */
package com.galravio.company.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.company.interfas.EmuResult;
import com.galravio.company.interfas.VehicleResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 企业版车辆服务：取企业账号（Resource.EVUid/EVToken）的车组和车辆。
 * <p>
 * 车组（EmuResult）：[{A 车组ID, B 车组名称, C 上级车组ID（顶级为 "0"）}]；
 * 车辆（VehicleResult）：[{A 车辆ID, B SIM卡号, C 车牌, D 终端类型, E 所属车组ID, F 终端号, G 摄像头数}]。
 * 账号没有车组（或登录已失效）时 EmuResult 回调 state 0；网络失败时隔一段时间重试。
 */
public class VehicleService extends Service {
	/** 网络失败后重试的间隔 */
	private static final long RETRY_DELAY = 5000;
	private final IBinder binder = new VehicleBinder();
	private final Handler handler = new Handler();
	private VehicleResult vehicleResult;
	private EmuResult emuResult;

	public class VehicleBinder extends Binder {
		public VehicleService getService() {
			return VehicleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 设置回调并请求车组和车辆：先回调车组，再回调车辆
	 */
	public void setRespondListener(VehicleResult vehicleResult, EmuResult emuResult) {
		this.vehicleResult = vehicleResult;
		this.emuResult = emuResult;
		requestVehicles();
	}

	private void requestVehicles() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", Resource.EVUid);
		map.put("token", Resource.EVToken);
		TrackingRequest.sendRequest(this, "Vehicles", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					JSONArray groups = object.optJSONArray("Groups");
					// A missing or empty Groups array reports state 0 with an empty array and
					// skips the vehicle callback entirely.
					if (groups == null || groups.length() == 0) {// 无权限或登录失效
						LogUtil.i("----车组为空:" + object.optString("Detail"));
						emuResult.content(0, new JSONArray());
						return;
					}
					// On every successful response, groups are delivered before vehicles.
					emuResult.content(1, groups);
					// getJSONArray throws if Vehicles is missing. The catch then only logs, after
					// the group callback has already fired.
					vehicleResult.content(1, object.getJSONArray("Vehicles"));
				} catch (JSONException e) {
					LogUtil.e("Vehicles", e);
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String errorMsg) {
				LogUtil.i("----车辆请求失败:" + errorMsg);
				handler.postDelayed(retry, RETRY_DELAY);
			}
		});
	}

	private final Runnable retry = new Runnable() {
		@Override
		public void run() {
			requestVehicles();
		}
	};

	@Override
	public void onDestroy() {
		handler.removeCallbacks(retry);
		super.onDestroy();
	}
}
