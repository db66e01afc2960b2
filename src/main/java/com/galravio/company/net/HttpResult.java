package com.galravio.company.net;

/**
 * HttpRequest 的结果回调：type 16 为成功，content 为响应正文；其他 type 为失败。
 */
public interface HttpResult {
	void result(int type, String content);
}
