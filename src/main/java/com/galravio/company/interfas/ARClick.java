package com.galravio.company.interfas;

import org.json.JSONObject;

/**
 * 搜索结果/报警条目点击回调：code 0 为选中一条搜索结果，item 为该条 JSON。
 */
public interface ARClick {
	void content(int state, JSONObject item);
}
