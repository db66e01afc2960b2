package com.galravio.company.interfas;

import org.json.JSONArray;

/**
 * 企业版实时数据回调：state 1 仅通知刷新界面，其他值为待合并的实时记录（10 同时表示报警已读）。
 * result 不为 null。
 */
public interface DataResult {
	void content(int state, JSONArray result);
}
