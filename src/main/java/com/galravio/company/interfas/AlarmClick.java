package com.galravio.company.interfas;

/**
 * 车辆条目点击回调：state 1 来自低电量列表，2 来自监控页的报警/车辆列表；vehId 为车辆 ID。
 */
public interface AlarmClick {
	void content(int state, String vehId);
}
