/*
 * Shows the introduction screen: the app icon and a fixed description text. The text begins with
 * the quoted string resource, set in onCreate after the immersive status bar and the ActionBar
 * title from the "title" extra.
 */
package com.galravio.personal.setting;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

// 公司简介
@ContentView(R.layout.activity_aboutbsj)
public class AboutBsjActivity extends BaseActivity {

	@ViewInject(R.style.MediaButtonCompat_Ffwd)
	TextView about_content;//公司简介TextView，用LinearLayout包裹
	@ViewInject(R.style.MediaButtonCompat_Next)
	LinearLayout linear;//Activity根部局，控制沉浸式
	@ViewInject(R.style.MediaButtonCompat_Play)
	ImageView mIvLogo;//显示APP图标的iv

	private String title;
	private String app_name;//APP名称

	String content="是我司将车辆终端定位监控技术拓展至手机平台的高端产品,该系统利用车辆终端定位系统测定车辆地理位置及行驶轨迹,手机端通过GPRS网络获取到终端车辆位置等数据,从而实现了在手机上对全国范围的车辆进行远程监控的各项功能.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(AboutBsjActivity.this, linear);
		}
		mIvLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_xbtvps));//设置版本图片为APP图标 
		title = this.getIntent().getStringExtra("title");
		super.init(true, title, "");
		// The result is two tabs followed by the resource string in double quotes; the content
		// text is appended directly after it with no space.
		app_name="\t\t\""+getString(R.menu.main)+"\"";
		about_content.setText(app_name+content);
	}
}
