/*
 * Runs a parking countdown as a service and broadcasts the remaining seconds to the app. Each
 * start command cancels any running timer and builds a new MCountDownTimer from the "time" extra.
 * Each tick broadcasts the remaining time unless the static isClickPause flag is true; the pause
 * receiver registered in onCreate sets that flag. When the count reaches 0, the tick plays the
 * ringtone and vibrates if ParkingTimeActivity's flags allow, then shows a dialog whose button
 * stops the alerts and the service. onDestroy cancels the timer, unregisters the receiver and
 * stops sound and vibration.
 */
package com.galravio.personal.service;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;

import com.galravio.application.TrackingApplication;
import com.galravio.personal.homepage.ParkingTimeActivity;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import java.io.IOException;

import org.xutils.common.util.LogUtil;

public class ParkingTimeService extends Service {
	/**
	 * Bound clients reach this service instance through the binder's getService.
	 */
	private final IBinder mBinder = new ParkingTimeBinder();
	public static final String PARKING_SERVICE_ACTION="com.galravio.service.ParkingTimeService";//服务的标示
	private MCountDownTimer timer;
	/**
	 * Being static, the flag is shared by every instance of the service. In this class only the
	 * pause receiver writes it, setting it to true, and while it is true each tick does nothing.
	 */
	public static boolean isClickPause=false;
	public static final String UPDATE_TIME_BROADCAST_ACTION="com.galravio.update_time_broadcast_action";
	/**
	 * One Intent is reused for every tick, so each putExtra replaces the previous leftTime.
	 */
	private Intent intent=new Intent(UPDATE_TIME_BROADCAST_ACTION);//更新剩余时长广播的Intent
	private Dialog dialog;//时间结束后的对话框
	private MediaPlayer mMediaPlayer;//播放系统提示音的播放器
	private Vibrator mVibrator;// 手机震动器对象
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		registerPauseReceiver();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling first keeps a repeated start from leaving two timers ticking at once.
		if(timer!=null){
			timer.cancel();
		}
		// A null intent arrives when the system recreates the service after killing it; no
		// duration is known then, so only the failure flag is stored.
		if(intent!=null){
			CommonUtil.setPreferences("serviceHasException", false);//服务正常
			// For a time extra of 60 the timer runs 61000 ms at a 1000 ms interval; a missing
			// extra gives 0 and a one-second timer.
			timer=new MCountDownTimer((intent.getExtras().getInt("time",0)+1)*1000,1000l);//传入倒计时时长，并加1，这是因为倒计时时有一秒的延迟；
			timer.start();
		}else{
			CommonUtil.setPreferences("serviceHasException", true);//服务异常
		}
		return super.onStartCommand(intent, flags, startId);
	}

	class MCountDownTimer extends CountDownTimer{
		public MCountDownTimer(long duration,long interval) {
			super(duration,interval);
		}
		@Override
		public void onTick(long time) {
			time=time-1;//从修改时长到本页面开启后，有一秒的时间差
			if(!isClickPause){//只有暂停倒计时按钮没有被点击才能进
				LogUtil.i("倒计时："+(Math.round(time/1000))+"---"+time);
				// Example: about 61000 ms left becomes 60999 after the decrement, long division
				// gives 60, so 59 is broadcast.
				intent.putExtra("leftTime", ((Math.round(time/1000)-1)));//将剩余时间放入intent
				TrackingApplication.getApplication().sendBroadcast(intent);//发送剩余时间的广播
				// This holds only while 1000 to 1999 ms remain after the decrement, which is the
				// last tick before the timer finishes.
				if((Math.round(time/1000)-1)==0){//剩余时间
					if(ParkingTimeActivity.isPlaySound){
						playSound();
					}
					if(ParkingTimeActivity.isPlayVibrator){
						playVibrator();
					}
					dialog=CommonUtil.showDialog(ParkingTimeService.this,R.menu.main, "停车倒计时结束", new View.OnClickListener() {//倒计时结束，弹出对话框
						@Override
						public void onClick(View v) {
							// The dialog button ends everything: the dialog, the timer, the
							// service, the ringtone and the vibration.
							dialog.cancel();
							if(timer!=null){
								timer.cancel();//关闭计时任务
							}
							// Ends the service: onDestroy unregisters the pause receiver, and the
							// next countdown starts a new service whose pause works.
							try{
								stopSelf();
							}catch (Exception e) {
							}
							if(mMediaPlayer!=null){
								mMediaPlayer.stop();
							}
							if(mVibrator!=null){
								mVibrator.cancel();
							}
						}
					});//showDialog
				}
			}
		}
		@Override
		public void onFinish() {
			
		}
	}


	public class ParkingTimeBinder extends Binder {
		public ParkingTimeService getService() {
			return ParkingTimeService.this;
		}
	}
	
	//广播接收者：接收暂停倒计时的广播
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent arg1) {
			if(arg1.getAction().equals(ParkingTimeActivity.PAUSE_BROADCAST_ACTION)){
				isClickPause=true;
			}
		}
	};
	//注册暂停倒计时的广播接收者
	private void registerPauseReceiver(){
		// Registered in onCreate; unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();  
		filter.addAction(ParkingTimeActivity.PAUSE_BROADCAST_ACTION);  
		registerReceiver(receiver,filter);
	}
	

	private void playSound() {
		mMediaPlayer = MediaPlayer.create(ParkingTimeService.this, RingtoneManager.getActualDefaultRingtoneUri(ParkingTimeService.this,RingtoneManager.TYPE_RINGTONE));
		// create() gives null when no ringtone is set or it cannot be played; then no sound plays.
		if(mMediaPlayer==null){
			return;
		}
		// The ringtone plays once; exceptions from prepare are only printed, and start is still
		// called afterwards.
		mMediaPlayer.setLooping(false);
		try{
			mMediaPlayer.prepare();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		mMediaPlayer.start();
	}
	private void playVibrator() {
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		// The values are in milliseconds: wait 100, vibrate 400, wait 100, vibrate 400, one second
		// in total.
		long[] pattern = { 100, 400, 100, 400 };// 停止 开启 停止 开启
		// A repeat index of -1 plays the pattern once without looping.
		mVibrator.vibrate(pattern, -1);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(timer!=null){
			timer.cancel();
		}
		// The try lets the rest of the cleanup run even if unregistering throws.
		try{
			unregisterReceiver(receiver);
		}catch (Exception e) {
		}
		if(mMediaPlayer!=null){
			mMediaPlayer.stop();
		}
		if(mVibrator!=null){
			mVibrator.cancel();
		}
		stopSelf();
	}
}
