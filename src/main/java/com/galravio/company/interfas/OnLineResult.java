package com.galravio.company.interfas;

import java.util.Map;

/**
 * 在线数回调：map 为车组 ID → 显示在组名后的 "(在线/总数)" 文本；online_off 为 "全部*在线*离线"。
 */
public interface OnLineResult {
	void content(int state, Map<String, String> map, String online_off);
}
