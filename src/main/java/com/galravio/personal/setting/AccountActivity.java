/*
 * Shows the app's version number under the title passed in the "title" extra.
 */
package com.galravio.personal.setting;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 版本信息界面：APP 图标、名称和当前版本号
 */
@ContentView(R.layout.activity_account)
public class AccountActivity extends BaseActivity {

	@ViewInject(R.id.activity_account_linear)
	LinearLayout linear;// Activity根部局，控制沉浸式
	@ViewInject(R.id.activity_account_version_tv)
	TextView mTvVersonName;// 当前版本号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, getIntent().getStringExtra("title"), "");
		// The account_version string is used as a format, with its placeholder filled by the
		// manifest versionName. That name is empty when the package lookup fails, so the text then
		// shows the format with no version in it.
		mTvVersonName.setText(getString(R.string.account_version, CommonUtil.getCurrentVersionName(this)));
	}
}
