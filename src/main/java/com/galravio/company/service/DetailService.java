/*
 * Bound service that makes one VehicleDetail request per setDetailListener call and reports to the
 * caller's DetailResult. It keeps no state between calls, so each caller passes its own callback.
 */
package com.galravio.company.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.company.interfas.DetailResult;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;

/**
 * 车辆详情服务：取一辆车的详情，回调 DetailResult。
 * <p>
 * 成功为 state 0，result 为 4 个 "名称=值" 数组组成的 JSON 数组：车辆信息[5]（车辆编号、车辆类型、终端类型、车主名称、终端号码）、
 * 位置信息[8]（时间、经度、纬度、速度、方向、里程、海拔、行驶状态）、车辆状态[9]（ACC、定位状态、终端功能、车辆状态、定位方式、载重、油路、电路、电量）、
 * 报警[n]；没有值的项为 "名称="。失败为 state 1，result 为原因。
 */
public class DetailService extends Service {
	private final IBinder binder = new DetailBinder();

	public class DetailBinder extends Binder {
		public DetailService getService() {
			return DetailService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 请求车辆详情
	 * 
	 * @param vehicleid 车辆ID
	 * @param loginTcp "1,企业用户ID"（企业版）或 "2,车辆ID"（个人版）
	 */
	public void setDetailListener(final DetailResult detailResult, String vehicleid, String loginTcp) {
		// loginTcp must contain a comma; without one, login[1] throws. For "1,123" the type is 1
		// and the uid is 123, and the enterprise token is used; any other type uses the personal
		// token.
		String[] login = loginTcp.split(",");
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", login[0]);
		map.put("uid", login[1]);
		map.put("token", "1".equals(login[0]) ? Resource.EVToken : Resource.Token);
		map.put("ID", vehicleid);
		TrackingRequest.sendRequest(this, "VehicleDetail", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				// Success is judged by shape: a body that starts with "[" after trimming is passed
				// on as data, and anything else, such as an error message, becomes state 1.
				if (response.trim().startsWith("[")) {
					detailResult.content(0, response);
				} else {
					LogUtil.i("----详情获取失败:" + response);
					detailResult.content(1, response);
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String errorMsg) {
				detailResult.content(1, errorMsg);
			}
		});
	}
}
