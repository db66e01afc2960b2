package com.galravio.company.interfas;

/**
 * 历史账号选择回调，content 为保存的登录 JSON {account, pwd[, invite]}。
 */
public interface LoginResult {
	void result(String content);
}
