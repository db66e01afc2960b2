/*
 * Shows the About screen with the app icon, the current version name and two clickable rows.
 * xUtils injects the layout and views and routes clicks on the two rows to onTouch. One row opens
 * the product introduction screen; the other opens the welcome screen and closes this one. Either
 * path then plays the forward transition animation.
 */
package com.galravio.personal.setting;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravio.main.BaseActivity;
import com.galravio.main.WelcomeActivity;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 *	About... 界面
 *
 */
@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

	@ViewInject(R.style.popwin_anim_style)
	RelativeLayout explain;// 产品介绍模块按钮
	@ViewInject(R.style.MediaButtonCompat_Previous)
	RelativeLayout welcome;// 欢迎界面按钮
	@ViewInject(R.style.car_record_radio_button_style)
	LinearLayout linear;// Activity根部局，控制沉浸式
	@ViewInject(R.style.radio_button_style)
	ImageView mIvVersonImg;//显示APP图标的iv
	@ViewInject(R.style.dialog)
	TextView mTvVersonName;//显示APP信息的tv

	private String title;// ActionBar标题

	
	/**
	 * Only the two ids listed in the annotation reach this handler, so the switch has no default
	 * case.
	 */
	@Event({ R.style.popwin_anim_style,R.style.MediaButtonCompat_Previous })
	private void onTouch(View v) {

		Intent intent = new Intent();
		switch (v.getId()) {

		case R.style.popwin_anim_style:
			intent.setClass(this, AboutBsjActivity.class);
			startActivity(intent);
			break;
		case R.style.MediaButtonCompat_Previous:
			intent.setClass(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		showForwardAnim();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The immersive status bar is set up against the root layout only from KitKat upward.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this,linear);
		}
		mIvVersonImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_xbtvps));//设置版本图片为APP图标 
		// The caller passes the ActionBar title as the "title" extra, and init shows it with an
		// empty right-hand text.
		title = this.getIntent().getStringExtra("title");
		super.init(true, title, "");
		mTvVersonName.setText(CommonUtil.getCurrentVersionName(AboutActivity.this));//获取当前版本号
	}
}
