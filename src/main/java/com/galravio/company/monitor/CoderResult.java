package com.galravio.company.monitor;

/**
 * 逆地理编码结果（GeoCoder在主线程回调）
 */
public interface CoderResult {

	/**
	 * @param address 地址；附近没有可解析的地点或解析失败时为null
	 * @param type    地址所在城市，失败时为null
	 */
	void address(String address, String type);
}
