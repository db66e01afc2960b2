/*
 * Callback that passes a vehicle data state code together with its JSON object.
 */
package com.galravio.company.net;

import org.json.JSONObject;

/**
 * 个人版车辆数据回调：state 3 仅结束进度条，state 1 表示没有位置信息，其他值为车辆数据。
 */
public interface DataResult {
	void content(int state, JSONObject jsonObject);
}
