/*
 * Bound service that polls real-time data for the enterprise account and sends vehicle commands.
 * setRespondListener stores the callback, sets running and posts the request Runnable. Each
 * response, good or bad, schedules the next poll through next(), so polling repeats every INTERVAL
 * until onUnbind or onDestroy clears running and removes pending posts. The running flag also
 * drops responses that arrive after unbinding. Commands go through sendCommand, which picks
 * enterprise or personal credentials from the stored login type.
 */
package com.galravio.company.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.company.interfas.DataResult;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 实时数据服务。
 * <p>
 * 企业版：setRespondListener 后定时取企业账号（Resource.EVUid/EVToken）下有位置的车辆的实时数据，每次先以 state 0 回调
 * 实时记录 [{A 时间, B 经度, C 纬度, D 速度, E 方向, F 车辆ID, G 状态位（8-11 位报警、4-7 位在线、0-3 位行驶）,
 * H 报警 "[a,b]", I 状态 "名称[秒数,开始时间]", J 定位方式, K 电量 "NN%"（电池终端）, L 油量}]，再以 state 1 通知刷新界面。
 * <p>
 * 指令（断油电、组装电量、A5回传间隔）发给当前车辆：企业版为监控页选中的车辆（CompanyMonitorActivity.CarID），
 * 个人版为登录车辆（Resource.VehID）；结果以提示显示。
 */
public class DataService extends Service {
	/** 实时数据的刷新间隔 */
	private static final long INTERVAL = 10000;
	private final IBinder binder = new DataBinder();
	/**
	 * Bound to the looper of the thread that constructs the service, which for a service is the
	 * main thread, so request and its callbacks run there.
	 */
	private final Handler handler = new Handler();
	private DataResult dataResult;
	private boolean running;

	public class DataBinder extends Binder {
		public DataService getService() {
			return DataService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 设置回调并开始定时请求实时数据
	 */
	public void setRespondListener(DataResult dataResult) {
		this.dataResult = dataResult;
		running = true;
		// Removing first keeps a repeated setRespondListener from leaving two polling chains
		// running.
		handler.removeCallbacks(request);
		handler.post(request);
	}

	private final Runnable request = new Runnable() {
		@Override
		public void run() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", Resource.EVUid);
			map.put("token", Resource.EVToken);
			TrackingRequest.sendRequest(DataService.this, "RealData", map, new TrackingRequest.SuccessResponseListener() {
				@Override
				public void onResponse(String response) {
					// A response that returns after unbinding is ignored and does not reschedule,
					// which ends the loop.
					if (!running) {
						return;
					}
					try {
						JSONArray records = new JSONArray(response);
						// Both calls get the same array: state 0 comes first so the data is built
						// before state 1 triggers the refresh.
						dataResult.content(0, records);// 构造数据
						dataResult.content(1, records);// 刷新界面
					} catch (JSONException e) {
						LogUtil.i("----实时数据获取失败:" + response);
					}
					next();
				}
			}, new TrackingRequest.ErrorResponseListener() {
				@Override
				public void onErrorResponse(String errorMsg) {
					if (running) {
						next();
					}
				}
			});
		}
	};

	/** 隔 INTERVAL 再请求一次（只保留一个待执行的请求） */
	private void next() {
		handler.removeCallbacks(request);
		handler.postDelayed(request, INTERVAL);
	}

	/**
	 * 断油电
	 * 
	 * @param type 1 断开油电，2 恢复油电
	 */
	public void sendOilPower(int type) {
		sendCommand("oil", "" + type);
	}

	/**
	 * 组装电量设置
	 * 
	 * @param cmd "23*" + 电量档位 + 状态
	 */
	public void sendElectricSetting(String cmd) {
		sendCommand("electric", cmd);
	}

	/**
	 * A5 回传间隔
	 * 
	 * @param minutes 间隔（分钟）
	 */
	public void sendA5Setting(String minutes) {
		sendCommand("interval", minutes);
	}

	private void sendCommand(String cmd, String value) {
		Map<String, String> map = new HashMap<String, String>();
		// The cast unboxes the stored preference. The enterprise branch targets the vehicle
		// selected in the monitor screen. The personal branch sends the logged-in vehicle ID as
		// both uid and ID.
		if ((Boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class)) {
			map.put("type", "1");
			map.put("uid", Resource.EVUid);
			map.put("token", Resource.EVToken);
			map.put("ID", CompanyMonitorActivity.CarID);
		} else {
			map.put("type", "2");
			map.put("uid", Resource.VehID + "");
			map.put("token", Resource.Token);
			map.put("ID", Resource.VehID + "");
		}
		map.put("cmd", cmd);
		map.put("value", value);
		TrackingRequest.sendRequest(this, "SendCommand", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				try {
					// The server's Detail text is shown as is; a body that is not JSON shows the
					// generic failure message.
					ToastUtil.showShort(new JSONObject(response).optString("Detail"));
				} catch (JSONException e) {
					ToastUtil.showShort("指令发送失败");
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String errorMsg) {
				ToastUtil.showShort(errorMsg);
			}
		});
	}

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
