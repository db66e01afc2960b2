package com.galravio.company.interfas;

import org.json.JSONArray;

/**
 * 车组加载回调：state 0 表示账号下没有车组，否则 result 为车组数组 {vehGroupName, vehGroupID, ...}。
 */
public interface CloudEmuResult {
	void content(int state, JSONArray result);
}
