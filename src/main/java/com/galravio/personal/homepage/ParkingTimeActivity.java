/*
 * Runs the parking countdown screen. The user picks hours and minutes, and the start button sends
 * the total in seconds to ParkingTimeService. The service reports the remaining seconds back
 * through an update broadcast, which this activity's receiver formats and shows. Pause sends a
 * broadcast and saves the last remaining seconds in preferences, and continue restarts the service
 * with them. Preferences carry state between visits: IsPause and PauseTime restore a paused
 * countdown in init, isInTiming and serviceHasException decide whether the picker shows, and
 * isPlaySound and isPlayVibrator back the two static alert flags.
 */
package com.galravio.personal.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravio.application.TrackingApplication;
import com.galravio.main.BaseActivity;
import com.galravio.personal.service.ParkingTimeService;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.PickerView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_parkingmeter)
public class ParkingTimeActivity extends BaseActivity {
	
	public static final String PAUSE_BROADCAST_ACTION = "com.galravio.parking_pause_broadcast_action";
	/**
	 * Minus one means the picker has not reported a choice yet; startTime then falls back to 12
	 * hours or 30 minutes.
	 */
	private int hour = -1; 
	private int minute = -1;
	/**
	 * Remaining seconds, taken from the newest update broadcast or from PauseTime; pausing saves
	 * it and continuing sends it back to the service.
	 */
	private int leftTime = 0;
	/**
	 * Public and static, so they can be read without an instance; playSound and playVibrator keep
	 * them in step with the stored preferences.
	 */
	public static boolean isPlaySound = true;    //从设置中获取值，存到静态变量中供全局使用
	public static boolean isPlayVibrator = true;
	
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_parkingtime_lefttime_tv)
	TextView mTvLeftTime;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_parkingtime_pickerview_rl)
	RelativeLayout mRlPicker;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_parking_time_pause_continue_tv)
	TextView mTvPause;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_parking_time_start_cancle_tv)
	TextView mTvStart;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_parking_time_play_sound_iv)
	ImageView mIvPlaySound;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_parking_time_play_vibrator_iv)
	ImageView mIvPlayVibrator;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_parkingtime_hour_pv)
	PickerView mPvHour;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_parkingtime_minute_pv)
	PickerView mPvMinute;

	
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_parkingmeter_linear)
	LinearLayout linear;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Status bar immersion is applied only from KitKat up, after the content view has been
		// injected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){  
			ImmersedStatusbarUtils.initAfterSetContentView(this,linear);
		}
		
		super.init(true, "停车计时", "");
		init();
	}
	
	/**
	 * Rebuilds the screen from stored state, sets the alert icons, registers the update receiver
	 * and fills the pickers.
	 */
	private void init() {
		/**
		 * 如果处于暂停状态
		 */
		if ((Boolean) CommonUtil.getPreference("IsPause", Boolean.class)) {
			//暂停时保留的剩余时间
			leftTime = (Integer) CommonUtil.getPreference("PauseTime", Integer.class);
			mTvLeftTime.setVisibility(View.VISIBLE);
			mRlPicker.setVisibility(View.GONE);
			mTvStart.setText("取消");
			mTvPause.setText("继续");
			mTvPause.setEnabled(true);
			
			// Splits seconds into h:mm:ss and drops the hour part when it is zero; e.g. 3725 gives
			// 1, 2 and 5 and shows 1:02:05, while 125 shows 02:05.
			int hour = leftTime / 3600;
			int minute = (leftTime - hour * 3600) / 60;
			int second = leftTime - hour * 3600 - minute * 60;

			String hourTime = hour + ":";
			String minuteTime = minute + ":";
			String secondTime = second + "";

			if (hour == 0) {
				hourTime = "";
			}
			if (minute < 10) {
				minuteTime = "0" + minute + ":";
			}
			if (second < 10) {
				secondTime = "0" + second;
			}

			mTvLeftTime.setText(hourTime + minuteTime + secondTime);
			
		}
		
		/**
		 * 如果不处于计时状态，选择时间
		 */
		else {
			// When timing is on and the service has not failed, the views are left unchanged here,
			// and the next update broadcast switches them to the countdown.
			if (!(Boolean) CommonUtil.getPreference("isInTiming", Boolean.class)) {
				mRlPicker.setVisibility(View.VISIBLE);
				mTvLeftTime.setVisibility(View.GONE);
			}
			else {
				//在计时状态，如果服务出现了异常
				if ((Boolean) CommonUtil.getPreference("serviceHasException", Boolean.class)) {
					mRlPicker.setVisibility(View.VISIBLE);
					mTvLeftTime.setVisibility(View.GONE);
				}
			}
		}
		
		isPlaySound = (Boolean) CommonUtil.getPreference("isPlaySound", Boolean.class);
		
		isPlayVibrator = (Boolean) CommonUtil.getPreference("isPlayVibrator", Boolean.class);

		if (isPlaySound) {
			mIvPlaySound.setBackgroundResource(R.drawable.ic_choice);
		} else {
			mIvPlaySound.setBackgroundResource(R.drawable.cancel_img);
		}
		
		if (isPlayVibrator) {
			mIvPlayVibrator.setBackgroundResource(R.drawable.ic_choice);
		} else {
			mIvPlayVibrator.setBackgroundResource(R.drawable.cancel_img);
		}
		
		// Pause stays disabled while the start button still shows the start label; the paused
		// branch above has already replaced that label.
		if (mTvStart.getText().equals("开始计时")) {
			mTvPause.setEnabled(false);
		}
		else {
			mTvPause.setEnabled(true);
		}
		
		registerUpdateReceiver();
		
		List<String> hourData = new ArrayList<String>();
		List<String> minuteData = new ArrayList<String>();
		
		// Hours run from 00 to 24 and minutes from 00 to 59, zero-padded to two digits; onSelect
		// parses them back to ints.
		for (int i = 0; i < 25; i++) {
			hourData.add(i < 10 ? "0" + i : "" + i);
		}
		for (int i = 0; i < 60; i++) {
			minuteData.add(i < 10 ? "0" + i : "" + i);
		}
		
		mPvHour.setData(hourData);
		mPvHour.setOnSelectListener(new PickerView.onSelectListener() {
		
		@Override
		public void onSelect(String text) {
			hour = Integer.valueOf(text);
		}
	});
		mPvMinute.setData(minuteData);
		mPvMinute.setOnSelectListener(new PickerView.onSelectListener() {
			
			@Override
			public void onSelect(String text) {
				minute = Integer.valueOf(text);
			}
		});
	}
	

	/* 播放音效 */
	@Event(R.id.activity_parking_time_play_sound_iv)
	private void playSound(View v) {
		// Toggles the icon, the stored preference and the static flag together so all three agree.
		if (isPlaySound) {
			mIvPlaySound.setBackgroundResource(R.drawable.cancel_img);
			
			CommonUtil.setPreferences("isPlaySound", false);
			
			isPlaySound =false;
		} else {
			mIvPlaySound.setBackgroundResource(R.drawable.ic_choice);
			
			CommonUtil.setPreferences("isPlaySound", true);
			
			isPlaySound = true;
		}
	}

	/* 播放震动 */
	@Event(R.id.activity_parking_time_play_vibrator_iv)
	private void playVibrator(View v) {
		// Same three-way toggle as playSound, applied to vibration.
		if (isPlayVibrator) {
			mIvPlayVibrator.setBackgroundResource(R.drawable.cancel_img);
			
			CommonUtil.setPreferences("isPlayVibrator", false);
			
			isPlayVibrator = false;
		} else {
			mIvPlayVibrator.setBackgroundResource(R.drawable.ic_choice);
			
			CommonUtil.setPreferences("isPlayVibrator", true);
			
			isPlayVibrator = true;
		}
	}

	@Event(R.id.activity_parking_time_start_cancle_tv)
	private void startTime(View v) {
		// When both picks are zero nothing starts; this check runs before the -1 defaults are
		// filled in.
		if (hour == 0 && minute == 0) {
			return;
		}
		
		CommonUtil.setPreferences("isInTiming", true);

		Intent intent = new Intent();
		intent.setAction(ParkingTimeService.PARKING_SERVICE_ACTION);
		// The explicit package makes the service intent explicit, which Android requires for
		// startService from Lollipop on.
		intent.setPackage(this.getPackageName());
		
		if (mTvStart.getText().equals("开始计时")) {

			//并在此处注册监听停车计时时间的广播监听器
			mTvPause.setEnabled(true);
			
			//如果两者任一不进行选择，默认为12小时30分钟
			if (hour == -1) {
				hour = 12;
			}
			if (minute == -1) {
				minute = 30;
			}
			
			//重新设置两个按钮的名称
			mTvStart.setText("取消");
			mTvPause.setText("暂停");
			
			mRlPicker.setVisibility(View.GONE);
			mTvLeftTime.setVisibility(View.VISIBLE);
			
			//每次第一次开启计时服务，如果是暂停状态，重置一下暂停状态值
			//并清除服务中点了暂停的标志位
			//意味着这次是重新开始计时
			if ((Boolean) CommonUtil.getPreference("IsPause", Boolean.class)) {
				// Clears the service's static pause flag and the saved pause so the new countdown
				// starts fresh instead of resuming.
				ParkingTimeService.isClickPause = false;
				CommonUtil.setPreferences("IsPause", false);
			}
			
			// Duration in seconds; with the defaults of 12 h 30 min this is 45000.
			intent.putExtra("time", hour * 3600 + minute * 60);
			startService(intent);
			
			registerUpdateReceiver();
			
		} else {
			
			//不处于计时状态
			CommonUtil.setPreferences("isInTiming", false);
			// Cancel clears all timing state so init shows the picker on the next visit.
			CommonUtil.setPreferences("IsPause", false);
			ParkingTimeService.isClickPause = false;
			
			mTvPause.setEnabled(false);
			
			mTvStart.setText("开始计时");
			mRlPicker.setVisibility(View.VISIBLE);
			mTvLeftTime.setVisibility(View.GONE);
			
			// Stopping uses the same action and package as starting so it matches the running
			// service. The receiver is dropped right after, so onDestroy must cope with it being
			// gone.
			stopService(intent);
			
			//取消时解绑广播接收器
			unregisterReceiver(receiver);
		}

	}

	@Event(R.id.activity_parking_time_pause_continue_tv)
	private void pauseTime(View v) {
		// The pause button's label decides the action: the pause label pauses and the continue
		// label resumes.
		if (mTvPause.getText().equals("暂停")) {
			
			//发送暂停时间播出
			Intent intnet = new Intent(PAUSE_BROADCAST_ACTION);
			// The service is paused by broadcast rather than stopped. Cancel is disabled
			// meanwhile, so a paused count must be resumed before it can be cancelled.
			TrackingApplication.getApplication().sendBroadcast(intnet);
			
			mTvPause.setText("继续");
			//暂停状态下取消按钮不可用
			mTvStart.setEnabled(false);
			
			//加入暂停服务状态标记
			CommonUtil.setPreferences("IsPause", true);
			// Saves the last reported seconds so init can restore the paused display and continue
			// can resend them.
			CommonUtil.setPreferences("PauseTime", leftTime);
			
		} else if (mTvPause.getText().equals("继续")) {
			
			CommonUtil.setPreferences("IsPause", false);
			//给服务重新传入暂停时保存的剩余时间，以继续计时
			//发送继续服务命令
			Intent intent = new Intent();
			intent.setAction(ParkingTimeService.PARKING_SERVICE_ACTION);
			intent.setPackage(this.getPackageName());
			
			ParkingTimeService.isClickPause = false;
			// Resuming is a fresh start of the service, with the saved seconds as its duration.
			intent.putExtra("time",leftTime);
			startService(intent);
			
			mTvPause.setText("暂停");
			mTvStart.setEnabled(true);
		}
	}
	
	/**
	 * Receives the service's remaining seconds in the leftTime extra on each update and redraws
	 * the countdown with the same formatting as init.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(ParkingTimeService.UPDATE_TIME_BROADCAST_ACTION)) {
				leftTime = intent.getExtras().getInt("leftTime");
				
				mTvLeftTime.setVisibility(View.VISIBLE);
				mRlPicker.setVisibility(View.GONE);

				mTvStart.setText("取消");
				mTvPause.setEnabled(true);
				
				//倒计时效果，将剩余时间转换为对应的格式显示
				int hour = leftTime / 3600;
				int minute = (leftTime - hour * 3600) / 60;
				int second = leftTime - hour * 3600 - minute * 60;

				String hourTime = hour + ":";
				String minuteTime = minute + ":";
				String secondTime = second + "";

				if (hour == 0) {
					hourTime = "";
				}
				if (minute < 10) {
					minuteTime = "0" + minute + ":";
				}
				if (second < 10) {
					secondTime = "0" + second;
				}

				mTvLeftTime.setText(hourTime + minuteTime + secondTime);
				LogUtil.i("---->" + hourTime + minuteTime + secondTime);

				/* update view data */
				if (leftTime < 1) {
					// At zero the screen returns to the picker and the start label, ready for a
					// new countdown.
					mTvStart.setText("开始计时");
					mTvPause.setEnabled(false);
					mTvLeftTime.setVisibility(View.GONE);
					mRlPicker.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * Called from init and again from each start.
	 */
	private void registerUpdateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ParkingTimeService.UPDATE_TIME_BROADCAST_ACTION); 
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// as after a cancel; the empty catch lets destruction finish.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			
		}
	}
}
