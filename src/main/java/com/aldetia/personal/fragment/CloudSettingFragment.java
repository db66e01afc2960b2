/*
 * Settings page shown after a personal cloud login: each row opens its own screen and the exit row
 * goes back to the login screen. One click handler serves every row. It builds an Intent, picks
 * the target class by view id, adds title or account extras, then starts it with the forward
 * transition. onResume refreshes the shown account from Resource.cloudCph, and onDestroy hides the
 * shared progress bar.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.personal.setting.AboutActivity;
import com.galravio.personal.setting.AccountActivity;
import com.galravio.personal.setting.FeedbackActivity;
import com.galravio.personal.setting.WriteCarInfoActivity;
import com.galravio.vm_xlyk.R;
import com.aldetia.company.main.CloudDetailInfoActivity;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.personal.setting.CloudChangePassowordActivity;
import com.aldetia.personal.setting.CloudPushSettingActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_setting_cloud)
public class CloudSettingFragment extends BaseFragment {

	/**
	 * Shows the account that login stored in Resource.cloudCph.
	 */
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_setting_text_vehicle_cloud)
	TextView username;
	
	/**
	 * Hidden as soon as the view is created.
	 */
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_setting_linear_push_cloud)
	LinearLayout linear_push;
	
	@Event({com.galravio.vm_xbtvps.R.id.activity_setting_linear_write_car_info_cloud,com.galravio.vm_xbtvps.R.id.activity_setting_linear_account_cloud,com.galravio.vm_xbtvps.R.id.activity_setting_linear_modifypwd_cloud,
		com.galravio.vm_xbtvps.R.id.activity_setting_linear_edition_cloud,com.galravio.vm_xbtvps.R.id.activity_setting_linear_feedback_cloud,
		com.galravio.vm_xbtvps.R.id.activity_setting_linear_push_cloud,
		com.galravio.vm_xbtvps.R.id.activity_setting_linear_obout_cloud,com.galravio.vm_xbtvps.R.id.activity_setting_exit_ll_cloud})
	private void touchSetting(View v){
		// After the switch, every id in the list reaches startActivity with this intent and the
		// forward transition.
		Intent intent = new Intent();
		switch (v.getId()) {
		case com.galravio.vm_xbtvps.R.id.activity_setting_linear_write_car_info_cloud:
		{
			intent.setClass(getActivity(),WriteCarInfoActivity.class);
		}
			break;
			case com.galravio.vm_xbtvps.R.id.activity_setting_linear_account_cloud:// 跳转至账户中心
				intent.setClass(getActivity(), CloudDetailInfoActivity.class);
				// The vehicle id is passed as a string, e.g. 0 becomes "0"; both extras come from
				// the last successful login.
				intent.putExtra("vehicleid", ""+Resource.cloudVehID);
				intent.putExtra("plate", Resource.cloudCph);
				break;
			case com.galravio.vm_xbtvps.R.id.activity_setting_linear_modifypwd_cloud:
				intent.setClass(getActivity(), CloudChangePassowordActivity.class);
				// Each remaining row passes a title extra naming its page.
				intent.putExtra("title", "修改密码");
				break;
			case com.galravio.vm_xbtvps.R.id.activity_setting_linear_edition_cloud:
				intent.setClass(getActivity(), AccountActivity.class);
				intent.putExtra("title", "版本信息");
				break;
			case com.galravio.vm_xbtvps.R.id.activity_setting_linear_feedback_cloud:
				intent.setClass(getActivity(), FeedbackActivity.class);
				intent.putExtra("title", "用户反馈");
				break;
			case com.galravio.vm_xbtvps.R.id.activity_setting_linear_push_cloud:
				intent.setClass(getActivity(), CloudPushSettingActivity.class);
				intent.putExtra("title", "消息中心");
				break;
			case com.galravio.vm_xbtvps.R.id.activity_setting_linear_obout_cloud:
				intent.setClass(getActivity(), AboutActivity.class);
				intent.putExtra("title", "关于");
				break;
			case com.galravio.vm_xbtvps.R.id.activity_setting_exit_ll_cloud:
				// Exit plays the backward transition and finishes the host activity, then still
				// reaches startActivity with the login screen.
				intent.setClass(getActivity(), CloudLoginActivity.class);
				showBackwardAnim();
				// getActivity can return null once the fragment is detached, so finish is only
				// called while it is attached.
				if(getActivity()!=null){
					getActivity().finish();
				}
				break;
			default:
				break;
		}
		startActivity(intent);
		showForwardAnim();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		linear_push.setVisibility(View.GONE);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume, so a value changed elsewhere shows when the user returns.
		username.setText(Resource.cloudCph);
	}
	
	@Override
	public void onDestroy() {
		// Called before super.onDestroy, so a progress bar left by BaseActivity does not outlive
		// this page.
		BaseActivity.disMissProgressBar();
		super.onDestroy();
	}
}
