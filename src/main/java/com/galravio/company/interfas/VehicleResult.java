/*
 * Single-method callback that delivers a loaded vehicle array with a state code.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

/**
 * 车辆列表回调，result 为车辆数组（不为 null，空数组表示账号下没有车辆）。
 */
public interface VehicleResult {
	void content(int state, JSONArray result);
}
