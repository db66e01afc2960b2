package com.galravio.company.interfas;

import org.json.JSONObject;

/**
 * 推送设置开关回调，json 为被点击的报警条目 {id, alarmType, state}。
 */
public interface PushAlarmID {
	void state(JSONObject json);
}
