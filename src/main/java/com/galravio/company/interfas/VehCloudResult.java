package com.galravio.company.interfas;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 车组车辆回调：state 1 为首次加载，2 为实时数据更新，3 为修改车辆信息后替换；
 * map 为车辆 ID → 车辆 JSON，typeCount 为 {全部, 在线, 离线, 到期}。
 */
public interface VehCloudResult {
	void content(int state, LinkedHashMap<String, JSONObject> map, int[] typeCount);
}
