/*
 * Builds this device's push alias from the login type, an underscore and the device ID, such as
 * "1_" followed by the ID, and binds it with JPush or clears it by setting an empty alias.
 */
package com.galravio.util;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送别名工具：type "1" 为个人版，"2" 为企业版
 */
public class JpushUtil {

	/**
	 * 本机在某一登录类型下的推送别名
	 */
	public static String getAlias(Context context, String type) {
		return type + "_" + CommonUtil.getDeviceID(context);
	}

	/**
	 * 把本机绑定到该类型的别名
	 */
	public static void setAlias(Context context, String type) {
		JPushInterface.setAlias(context, getAlias(context, type));
	}

	/**
	 * 取消别名，本机不再收到推送
	 */
	public static void getCancelAlias(Context context) {
		JPushInterface.setAlias(context, "");
	}
}
