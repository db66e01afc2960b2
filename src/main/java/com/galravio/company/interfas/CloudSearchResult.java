/*
 * Single-method callback that delivers search matches with a state code.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

/**
 * 车辆/车组搜索回调，result 为匹配条目数组。方法名首字母大写，与调用方一致。
 */
public interface CloudSearchResult {
	void Content(int state, JSONArray result);
}
