package com.galravio.company.interfas;

/**
 * 搜索列表点击回调：state 1 为车组（组名, 车组 ID），state 2 为车辆（vehicleStatus, vehicleId）。
 */
public interface SearchClick {
	void content(int state, String groupNameOrStatus, String id);
}
