package com.galravio.company.net;

/**
 * 车辆选择回调。vehicleId 为车辆 ID（A），amount 为当前分组的车辆数（为 1 时隐藏左右切换）。
 */
public interface SelectReslut {
	void result(String vehicleId, int amount);

	void result(String plate, String vehicleID, int amount);
}
