/*
 * Base for the app's screens. onCreate injects the xUtils layout and views, and init must then be
 * called to look up and fill the title bar; the progress and transition helpers act on the views
 * it found. The progress icon is kept in a static field so disMissProgressBar works without an
 * instance, and it points at the title bar of whichever activity called init last. requestInvite
 * stores the returned addresses both in preferences and in the live TrackingApiConfig fields.
 */
package com.galravio.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;
import com.galravio.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity 基类：注入 xUtils 视图，填写标题栏，提供进度图标和切换动画。
 */
public class BaseActivity extends FragmentActivity {

	/** 标题栏的返回图标 */
	protected ImageView mIvBack;
	/** 标题栏的标题 */
	protected TextView mTvTitle;
	/** 标题栏右侧的文字 */
	protected TextView mTvRight;
	/** 标题栏的进度图标，静态方法也要用到 */
	public static ImageView mIvProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injecting here is what lets subclasses use @ViewInject fields right after
		// super.onCreate.
		x.view().inject(this);
	}

	/**
	 * 填写标题栏
	 * 
	 * @param showBack 是否显示返回图标（点击关闭当前界面）
	 * @param title 标题
	 * @param rightText 右侧文字，为 null 时隐藏
	 */
	public void init(boolean showBack, String title, String rightText) {
		// These look-ups require the current layout to contain the title bar; without it, the
		// calls below fail on null.
		mIvBack = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_base_back1_iv);
		mTvTitle = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_base_title1_tv);
		mTvRight = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.title_right_tv);
		mIvProgress = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.title_progress_iv);
		mIvBack.setVisibility(showBack ? View.VISIBLE : View.GONE);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// The backward animation is applied right after finish so it replaces the default
				// exit transition.
				showBackwardAnim();
			}
		});
		mTvTitle.setText(title);
		// setText still runs when the value is null, which leaves the hidden view empty.
		mTvRight.setVisibility(rightText == null ? View.GONE : View.VISIBLE);
		mTvRight.setText(rightText);
	}

	/**
	 * 显示标题栏的旋转进度图标
	 */
	public void showProgressBar() {
		Animation animation = CommonUtil.getRotateAnimation(this);
		mIvProgress.setVisibility(View.VISIBLE);
		mIvProgress.startAnimation(animation);
	}

	/**
	 * 隐藏标题栏的进度图标
	 */
	public static void disMissProgressBar() {
		// The null check covers calls made before any init has run.
		if (mIvProgress != null) {
			mIvProgress.clearAnimation();
			mIvProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * 打开新界面的动画
	 */
	public void showForwardAnim() {
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}

	/**
	 * 返回的动画
	 */
	public void showBackwardAnim() {
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}

	/**
	 * 邀请码查询：保存平台、数据中心和视频地址以及图片地址
	 */
	public void requestInvite(String invite) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Invite", invite);
		TrackingRequest.sendInviteRequest(this, map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					CommonUtil.setPreferences("CommonUrl", object.getString("web"));
					CommonUtil.setPreferences("CenterAdress", object.getString("center"));
					// The image paths from the response are stored joined to IMAGE_HOST_URL, while
					// web and center are stored as returned.
					CommonUtil.setPreferences("AdUrl", TrackingApiConfig.IMAGE_HOST_URL + object.getString("login"));
					CommonUtil.setPreferences("StartUrl", TrackingApiConfig.IMAGE_HOST_URL + object.getString("load"));
					TrackingApiConfig.TRACKING_COMMON_URL = object.getString("web");
					TrackingApiConfig.TRACKING_COMMON_CENTER = object.getString("center");
					TrackingApiConfig.TRACKING_COMMON_VIDEO = object.getString("VideoPort");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null);
	}
}
