package com.galravio.personal.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.company.net.DataResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 个人版车辆数据服务：定时取登录车辆（Resource.VehID/Token）的实时数据，回调 DataResult。
 * <p>
 * state 0：车辆数据 {A 时间, B 经度, C 纬度, D 速度, E 方向, F 车辆ID, G 状态位, H 报警, I 状态[秒数,开始时间], J 定位方式,
 * K 电量, L 油量, type 终端类型, vehName 车牌, DeviceNo 终端号, CameraNo 摄像头数}；
 * state 1：车辆没有位置，jsonObject 为车辆信息 {A 车辆ID, C 车牌, D 终端类型, …}，不再请求；
 * state 3：本次请求失败，只结束进度条，下个周期再请求。
 */
public class HTdataService extends Service {
	/** 实时数据的刷新间隔 */
	private static final long INTERVAL = 10000;
	private final IBinder binder = new HTDataBinder();
	private final Handler handler = new Handler();
	private DataResult dataResult;
	/** 有客户端绑定时才继续定时请求 */
	private boolean running;

	public class HTDataBinder extends Binder {
		public HTdataService getService() {
			return HTdataService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 设置回调并开始定时请求
	 */
	public void setRespondListener(DataResult dataResult) {
		this.dataResult = dataResult;
		running = true;
		handler.removeCallbacks(request);
		handler.post(request);
	}

	/** 隔 INTERVAL 再请求一次（只保留一个待执行的请求） */
	private void next() {
		handler.removeCallbacks(request);
		if (running) {
			handler.postDelayed(request, INTERVAL);
		}
	}

	private final Runnable request = new Runnable() {
		@Override
		public void run() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", Resource.VehID + "");
			map.put("token", Resource.Token);
			TrackingRequest.sendRequest(HTdataService.this, "VehicleData", map, new TrackingRequest.SuccessResponseListener() {
				@Override
				public void onResponse(String response) {
					if (!running) {// 已解绑
						return;
					}
					try {
						JSONObject object = new JSONObject(response);
						if (object.has("Data")) {
							dataResult.content(0, object.getJSONObject("Data"));
						} else if (object.has("Vehicle")) {// 无位置信息
							dataResult.content(1, object.getJSONObject("Vehicle"));
							return;
						} else {
							LogUtil.i("----车辆数据获取失败:" + object.optString("Detail"));
							dataResult.content(3, object);
						}
					} catch (JSONException e) {
						LogUtil.e("VehicleData", e);
						dataResult.content(3, new JSONObject());
					}
					next();
				}
			}, new TrackingRequest.ErrorResponseListener() {
				@Override
				public void onErrorResponse(String errorMsg) {
					if (!running) {
						return;
					}
					dataResult.content(3, new JSONObject());
					next();
				}
			});
		}
	};

	@Override
	public boolean onUnbind(Intent intent) {
		running = false;
		handler.removeCallbacks(request);
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		running = false;
		handler.removeCallbacks(request);
		super.onDestroy();
	}
}
