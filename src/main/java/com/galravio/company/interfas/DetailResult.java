package com.galravio.company.interfas;

/**
 * 车辆详情回调：state 0 为成功，result 为详情数据文本；state 1 为失败。
 */
public interface DetailResult {
	void content(int state, String result);
}
