/*
 * Callback that delivers alarm arrays, which either replace the list or are appended to it.
 */
package com.galravio.company.interfas;

import org.json.JSONArray;

/**
 * 报警推送回调：state 0 替换整个报警列表，其他值追加到列表末尾。
 */
public interface AlarmResult {
	void content(int state, JSONArray result);
}
