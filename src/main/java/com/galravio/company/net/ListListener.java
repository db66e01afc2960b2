package com.galravio.company.net;

/**
 * 列表条目按钮回调：flag 0 删除，1 回放；position 为条目位置。
 */
public interface ListListener {
	void result(int flag, int position);
}
