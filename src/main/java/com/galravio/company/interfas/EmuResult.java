package com.galravio.company.interfas;

import org.json.JSONArray;

/**
 * 终端/车组加载回调：state 0 表示账号没有车辆或权限，否则 result 为车组数组。
 */
public interface EmuResult {
	void content(int state, JSONArray result);
}
