/*
 * Picks the next screen from stored preferences and finishes at once, so this screen does not stay
 * on the back stack.
 */
package com.aldetia.company.main;

import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.InstrumentedActivity;

import com.aldetia.personal.main.CloudMainActivity;
import com.galravio.util.CommonUtil;

/**
 * 云平台启动界面：按上次的登录方式和自动登录选择进入个人主页、企业监控或登录界面
 */
public class CloudStartActivity extends InstrumentedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		// Order matters: personal auto-login wins only when the last login was personal, company
		// auto-login is tried next, and with neither the login screen opens. The boolean extra
		// tells the target screen to log in by itself.
		if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)
				&& (Boolean) CommonUtil.getPreference("pCloudAutoLogin", Boolean.class)) {
			intent.setClass(this, CloudMainActivity.class);
			intent.putExtra("pCloudAutoLogin", true);
		} else if ((Boolean) CommonUtil.getPreference("cloudAutoLogin", Boolean.class)) {
			intent.setClass(this, CloudMonitorActivity.class);
			intent.putExtra("cloudAutoLogin", true);
		} else {
			intent.setClass(this, CloudLoginActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
