/*
 * Plays back recorded video from one vehicle's cameras in up to four windows, each tied to one of
 * eight channel check boxes. The user first picks a time span in a popup. Checking a box claims
 * the first free window and starts a 40-second TimeOutTimer, whose constructor asks the video
 * gateway for that channel's file list; the reply then leads to a stream-URL request whose path is
 * set on the window's player. The static list holds one string map per active stream and is shared
 * by the heartbeat runnable, the once-a-second progress handler, the seek bars, the completion
 * listeners and the close path. For company logins a search popup switches vehicle by unchecking
 * every box and replacing the SIM.
 */
package com.galravio.personal.monitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.api.TrackingRequest.ErrorResponseListener;
import com.galravio.api.TrackingRequest.SuccessResponseListener;
import com.galravio.application.Resource;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.DateTimePickDialogUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_review_video)
public class ReviewVideoActivity extends BaseActivity
{
	/**
	 * One map per active stream, with string values only: "VideoView" is the window index 0–3 and
	 * "CheckBox" the channel index 0–7, parsed back with Integer.valueOf. Later steps add
	 * "CurrentUrlID", "AllUrl", "fileName" and the "RequestFile…" and "RequestUrl…" times. Because
	 * the list is static, onDestroy clears it.
	 */
	public static List<Map<String, String>> list = new ArrayList<>();
	/**
	 * Vehicles shown in the search popup, copied from CompanyMonitorActivity.videosList, either
	 * whole (search icon) or filtered by the typed text (TextWatcher).
	 */
	private List<Map<String, String>> carPlateList = new ArrayList<>();
	/**
	 * onCreate overwrites these three defaults from the intent extras, and picking a vehicle in
	 * the search popup overwrites them again.
	 */
	private String simID = "13800000000";
	private String plate = "粤A 00000";
	private String devType = "GPRS-evo";
	/**
	 * Camera count of the current vehicle. Channel boxes with index >= this are greyed in
	 * initWidget and refused in clickCheckBox; it stays 0, greying all eight, when the "CameraNum"
	 * extra is empty.
	 */
	private int videoNumbers = 0;
	/**
	 * These arrays are filled in initWidget and are index-aligned: checkBoxes and checkBoxLayouts
	 * by channel 0–7, the rest by window 0–3.
	 */
	private CheckBox[] checkBoxes;
	private LinearLayout[] checkBoxLayouts;
	private IjkVideoView[] videoViews;
	private LinearLayout[] loadingLayouts;
	private TextView[] loadingTextViews;
	private TextView[] allTimeTvs;
	private TextView[] currentTimeTvs;
	/**
	 * Each timer entry is {"VideoView": Integer window, "Timer": TimeOutTimer}. Entries are only
	 * ever added, so cancelling by window walks every timer started there; cancelling one that has
	 * already finished has no effect.
	 */
	private Map<String, Object> timeOutMap = new HashMap<>();
	private List<Map<String, Object>> timeOutTimers = new ArrayList<>();
	private String requestError = "请求失败 , 请稍后重试";
	private String timeoutError = "播放超时 , 请稍后重试";
	/**
	 * Page count from the latest file-list reply, held in one field for all windows.
	 */
	private int totalPage;
	/**
	 * The file list of each window (index 0–3), built page by page by requestVideoFile.
	 */
	private String[] file = new String[4];
	private BaseAdapter adapter;
	/**
	 * While true, gateway replies act on the windows. Each checkbox click sets it, and choosing
	 * another vehicle clears it, so replies for the old vehicle that arrive later are ignored.
	 */
	private boolean isCheckAndClick = true;

	private Handler handler = new Handler();
	/**
	 * Makes sure the heartbeat runnable is posted only once. Nothing resets it, so the loop runs
	 * until onDestroy removes it, even when no stream is left.
	 */
	private boolean isSendedHeart = false;
	private Runnable sendHeartRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Sends one heartbeat per active stream with the 1-based channel number, e.g. a
			// "CheckBox" of "2" is sent as "3".
			for (int i = 0; i < list.size(); i++)
			{
				sendHeart(String.valueOf(Integer.valueOf(list.get(i).get("CheckBox"))+1), list.get(i).get("fileName"));
			}
			// Reschedules itself, so while the activity lives a heartbeat round goes out every 10
			// 000 ms.
			handler.postDelayed(sendHeartRunnable, 10 * 1000);
		}
	};
	/**
	 * Shared by the heartbeat and close requests; both listeners only log, so those requests never
	 * change the UI.
	 */
	TrackingRequest.SuccessResponseListener successListener = new SuccessResponseListener()
	{
		@Override
		public void onResponse(String Response)
		{
			Log.i("TAG", Response);
		}
	};
	TrackingRequest.ErrorResponseListener errorListener = new ErrorResponseListener()
	{
		@Override
		public void onErrorResponse(String reason)
		{
			Log.i("TAG", reason);
		}
	};

	/**
	 * Time-span popup; a new one is built each time it is opened.
	 */
	private PopupWindow popupWindow;
	/**
	 * Replaced with a new timestamp by every requestVideoFile call, including follow-up pages.
	 * URL, heartbeat and close requests then reuse whichever value was set last, whatever window
	 * set it.
	 */
	private String sessionID;

	/**
	 * Toggles the time-span popup from the date button.
	 */
	@Event(R.id.activity_review_video_data_ib)
	private void clickData(View v)
	{
		showSelectTimePopupWindow();
	}

	// 标题分割线
	@ViewInject(R.id.review_video_title_devide_line_v)
	View mVDevideLine;

	// 布局
	@ViewInject(R.id.activity_review_video_ll)
	LinearLayout mLaoutLl;

	// 四个视频
	@ViewInject(R.id.activity_review_first_kkvv)
	IjkVideoView mVvFirst;
	@ViewInject(R.id.activity_review_second_kkvv)
	IjkVideoView mVvSecond;
	@ViewInject(R.id.activity_review_third_kkvv)
	IjkVideoView mVvThird;
	@ViewInject(R.id.activity_review_fourth_kkvv)
	IjkVideoView mVvFourth;

	// 四个视频布局
	@ViewInject(R.id.review_video_first_video_view_rl)
	RelativeLayout mRlFirst;
	@ViewInject(R.id.review_video_second_video_view_rl)
	RelativeLayout mRlSecond;
	@ViewInject(R.id.review_video_third_video_view_rl)
	RelativeLayout mRlThird;
	@ViewInject(R.id.review_video_fourth_video_view_rl)
	RelativeLayout mRlFourth;

	// 分割线
	@ViewInject(R.id.review_video_first_vertical_devide_line_v)
	View mVDevideFirst;
	@ViewInject(R.id.review_video_second_vertical_devide_line_v)
	View mVDevideSecond;
	@ViewInject(R.id.activity_review_video_horizontal_devide_line_v)
	View mVDevideHorizontal;

	// 播放选择按钮
	@ViewInject(R.id.activity_review_video_check_box_first_layout_ll)
	LinearLayout mLlFirstCheckBoxLayout;
	@ViewInject(R.id.activity_review_video_check_box_second_layout_ll)
	LinearLayout mLlSecondCheckBoxLayout;
	@ViewInject(R.id.activity_review_videos_first_line_ll)
	LinearLayout mLlCheckBoxFirst;
	@ViewInject(R.id.activity_review_videos_second_line_ll)
	LinearLayout mLlCheckBoxSecond;
	@ViewInject(R.id.activity_review_videos_third_line_ll)
	LinearLayout mLlCheckBoxThird;
	@ViewInject(R.id.activity_review_videos_fourth_line_ll)
	LinearLayout mLlCheckBoxFourth;
	@ViewInject(R.id.activity_review_videos_fifth_line_ll)
	LinearLayout mLlCheckBoxFifth;
	@ViewInject(R.id.activity_review_videos_sixth_line_ll)
	LinearLayout mLlCheckBoxSixth;
	@ViewInject(R.id.activity_review_videos_seventh_line_ll)
	LinearLayout mLlCheckBoxSeventh;
	@ViewInject(R.id.activity_review_videos_eighth_line_ll)
	LinearLayout mLlCheckBoxEighth;
	@ViewInject(R.id.activity_review_videos_first_line_cb)
	CheckBox mCbFirst;
	@ViewInject(R.id.activity_review_videos_second_line_cb)
	CheckBox mCbSecond;
	@ViewInject(R.id.activity_review_videos_third_line_cb)
	CheckBox mCbThird;
	@ViewInject(R.id.activity_review_videos_fourth_line_cb)
	CheckBox mCbFourth;
	@ViewInject(R.id.activity_review_videos_fifth_line_cb)
	CheckBox mCbFifth;
	@ViewInject(R.id.activity_review_videos_sixth_line_cb)
	CheckBox mCbSixth;
	@ViewInject(R.id.activity_review_videos_sevevth_line_cb)
	CheckBox mCbSeventh;
	@ViewInject(R.id.activity_review_videos_eighth_line_cb)
	CheckBox mCbEighth;

	// 播放加载
	// 第一个视频
	@ViewInject(R.id.review_video_first_loading_ll)
	LinearLayout mLlFirst;
	@ViewInject(R.id.review_video_first_loading_tv)
	TextView mTvFirst;
	// 第一个控制
	@ViewInject(R.id.review_video_first_control_ll)
	LinearLayout mLlControlFirst;
	@ViewInject(R.id.review_video_first_pause_iv)
	ImageView mIvFirstPause;
	@ViewInject(R.id.review_video_first_progress_sb)
	SeekBar mSbFirst;
	@ViewInject(R.id.review_video_first_time_current_tv)
	TextView mTvFirstCurrentTime;
	@ViewInject(R.id.review_video_first_all_tv)
	TextView mTvFirstAllTime;

	// 第二个视频
	@ViewInject(R.id.review_video_second_loading_ll)
	LinearLayout mLlSecond;
	@ViewInject(R.id.review_video_second_loading_tv)
	TextView mTvSecond;
	// 第二个控制
	@ViewInject(R.id.review_video_second_control_ll)
	LinearLayout mLlControlSenond;
	@ViewInject(R.id.review_video_second_pause_iv)
	ImageView mIvSecondPause;
	@ViewInject(R.id.review_video_second_progress_sb)
	SeekBar mSbSecond;
	@ViewInject(R.id.review_video_second_time_current_tv)
	TextView mTvSecondCurrentTime;
	@ViewInject(R.id.review_video_second_all_tv)
	TextView mTvSecondAllTime;

	// 第三个视频
	@ViewInject(R.id.review_video_third_loading_ll)
	LinearLayout mLlThird;
	@ViewInject(R.id.review_video_third_loading_tv)
	TextView mTvThird;
	// 第三个控制
	@ViewInject(R.id.review_video_third_control_ll)
	LinearLayout mLlControlThird;
	@ViewInject(R.id.review_video_third_pause_iv)
	ImageView mIvThirdPause;
	@ViewInject(R.id.review_video_third_progress_sb)
	SeekBar mSbThird;
	@ViewInject(R.id.review_video_third_time_current_tv)
	TextView mTvThirdCurrentTime;
	@ViewInject(R.id.review_video_third_all_tv)
	TextView mTvThirdAllTime;

	// 第四个视频
	@ViewInject(R.id.review_video_fourth_loading_ll)
	LinearLayout mLlFourth;
	@ViewInject(R.id.review_video_fourth_loading_tv)
	TextView mTvFourth;
	// 第四个控制
	@ViewInject(R.id.review_video_fourth_control_ll)
	LinearLayout mLlControlFourth;
	@ViewInject(R.id.review_video_fourth_pause_iv)
	ImageView mIvFourthPause;
	@ViewInject(R.id.review_video_fourth_progress_sb)
	SeekBar mSbFourth;
	@ViewInject(R.id.review_video_fourth_time_current_tv)
	TextView mTvFourthCurrentTime;
	@ViewInject(R.id.review_video_fourth_all_tv)
	TextView mTvFourthAllTime;
	
	//车辆显示
	@ViewInject(R.id.activity_base_title1_tv)
	TextView mTvTitle;
	//车辆搜索
	@ViewInject(R.id.activity_review_video_search_ll)
	LinearLayout mLlSearch;
	@ViewInject(R.id.activity_review_video_search_et)
	AutoCompleteTextView mActvSearch;
	@ViewInject(R.id.activity_review_video_search_iv)
	ImageView mIvSearch;
	@ViewInject(R.id.activity_review_video_search_delete_iv)
	ImageView mIvSearchDel;
	
	private ListView listView;
	private Activity activity;

	/**
	 * The search icon lists every vehicle in the popup. The delete icon clears the text, which
	 * triggers afterTextChanged; since any string contains "", that refilter keeps every vehicle.
	 */
	@Event({R.id.activity_review_video_search_iv,R.id.activity_review_video_search_delete_iv})
	private void search(View view)
	{
		switch (view.getId())
		{
			case R.id.activity_review_video_search_iv:
				carPlateList.clear();
				carPlateList.addAll(CompanyMonitorActivity.videosList);
				showPopupWindow();
				break;
				
			case R.id.activity_review_video_search_delete_iv:
				mActvSearch.setText("");
				mIvSearch.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * Check path: claims the first free window for channel i and starts its timeout timer, which
	 * also starts the file request. Uncheck path: sends the close request with the channel bitmask
	 * and tears down the window that showed the channel.
	 */
	@Event({ R.id.activity_review_videos_first_line_cb,
			R.id.activity_review_videos_second_line_cb,
			R.id.activity_review_videos_third_line_cb,
			R.id.activity_review_videos_fourth_line_cb,
			R.id.activity_review_videos_fifth_line_cb,
			R.id.activity_review_videos_sixth_line_cb,
			R.id.activity_review_videos_sevevth_line_cb,
			R.id.activity_review_videos_eighth_line_cb })
	private void clickCheckBox(View view)
	{
		// Re-enables reply handling after a vehicle switch had turned it off.
		isCheckAndClick = true;
		// Without a confirmed span nothing can be requested, so every box, not only the clicked
		// one, is unchecked.
		if (TextUtils.isEmpty(beginTime)||TextUtils.isEmpty(stopTime))
		{
			ToastUtil.showShort(activity, "请选择播放时间段");
			for (int i = 0; i < checkBoxes.length; i++)
			{
				checkBoxes[i].setChecked(false);
			}
			return;
		}
		for (int i = 0; i < checkBoxes.length; i++)
		{
			if (checkBoxes[i] == view)
			{
				if (((CheckBox) view).isChecked())
				{
					// i is 0-based, e.g. with videoNumbers 4 the fifth box (i = 4) gives 5 > 4 and
					// is refused and unchecked.
					if (i + 1 > videoNumbers)
					{
						ToastUtil.showShort("当前线路无视频资源");
						checkBoxes[i].setChecked(false);
						break;
					}
					// Counts entries already listed; the free-window search below is what binds a
					// stream to one of the four windows.
					if (list.size() > 4)
					{
						ToastUtil.showShort(activity, "超过最大播放上限");
						break;
					}
					// Windows currently in use, collected from the list.
					List<Integer> videoView = new ArrayList<>();
					for (int j = 0; j < list.size(); j++)
					{
						videoView.add(Integer.valueOf(list.get(j).get("VideoView")));
					}
					// 分配第一个空闲的播放窗口
					for (int k = 0; k < videoViews.length; k++)
					{
						CountDownTimer timer;
						// First index not in use wins, e.g. with windows 0 and 2 busy, k = 1 is
						// taken.
						if (!videoView.contains(k))
						{
							// The entry goes into the list before the timer is built, so the
							// file-list reply triggered by its constructor can find this window's
							// entry.
							Map<String, String> map = new HashMap<>();
							map.put("VideoView", String.valueOf(k));
							map.put("CheckBox", String.valueOf(i));
							list.add(map);
							// Cancels older timers of window k so a leftover timeout cannot tear
							// down the stream started now.
							for (int s = 0; s < timeOutTimers.size(); s++)
							{
								if (Integer.valueOf(timeOutTimers.get(s).get("VideoView").toString())==k)
								{
									timer = (CountDownTimer) timeOutTimers.get(s).get("Timer");
									timer.cancel();
								}
							}
							// Passes the 1-based channel number; requestVideoFile turns it into a
							// bitmask, e.g. i = 2 gives channel 3 and devChn "4".
							TimeOutTimer timeOutTimer = new TimeOutTimer(i+1, k);
							timeOutTimer.start();
							// Each timer keeps its own entry, so a later start in the same window
							// (or onPrepared there) still finds it and cancels it.
							timeOutMap = new HashMap<>();
							timeOutMap.put("VideoView", k);
							timeOutMap.put("Timer", timeOutTimer);
							timeOutTimers.add(timeOutMap);
							// The first stream starts the shared heartbeat loop; later streams
							// join it through the list.
							if (!isSendedHeart)
							{
								handler.post(sendHeartRunnable);
								isSendedHeart = true;
							}
							// Only one window is claimed per click.
							break;
						}
					}
					// The clicked box was found, so the remaining boxes are not scanned.
					break;
				}
				else
				{
					// Finds the stream that shows channel i.
					for (int j = 0; j < list.size(); j++)
					{
						if (Integer.valueOf(list.get(j).get("CheckBox"))==i)
						{
							// Channel bitmask 2^i, e.g. i = 0 sends "1" and i = 7 sends "128";
							// Math.pow returns a double, hence the int cast.
							sendCloseRequest(String.valueOf((int) Math.pow(2, i)));
							int videoViewID = Integer.valueOf(list.get(j).get("VideoView"));
							dismissLoadingProgressBar(videoViewID);
							IjkVideoView videoView = videoViews[videoViewID];
							// Stops and releases the player and blacks the surface, so the window
							// is free for the next check.
							videoView.stopPlayback();
							videoView.release(true);
							videoView.getRenderView().setBackgroundWithBlack();
							// Once the entry is removed, the heartbeat and progress loops no
							// longer touch this window.
							list.remove(j);
							currentTimeTvs[videoViewID].setText("00:00:00");
							allTimeTvs[videoViewID].setText("00:00:00");
						}
					}
				}
			}
		}
	}
	/**
	 * Each button toggles its own window between playing and paused, using its tag ("pause" or
	 * "play") as the state. The tag must already be set before the first click, because getTag()
	 * is compared directly.
	 */
	@Event({R.id.review_video_first_pause_iv,R.id.review_video_second_pause_iv,R.id.review_video_third_pause_iv,R.id.review_video_fourth_pause_iv})
	private void onPlayPauseClick(View view)
	{
		switch (view.getId())
		{
			case R.id.review_video_first_pause_iv:
				// Tag "pause" means the window is playing: show the play icon and pause; otherwise
				// show the pause icon and resume.
				if (mIvFirstPause.getTag().equals("pause"))
				{
					mIvFirstPause.setImageResource(R.drawable.vvc_ic_media_play);
					mIvFirstPause.setTag("play");
					mVvFirst.pause();
				}
				else
				{
					mIvFirstPause.setImageResource(R.drawable.vvc_ic_media_pause);
					mIvFirstPause.setTag("pause");
					mVvFirst.start();
				}
				break;
				
			case R.id.review_video_second_pause_iv:
				if (mIvSecondPause.getTag().equals("pause"))
				{
					mIvSecondPause.setImageResource(R.drawable.vvc_ic_media_play);
					mIvSecondPause.setTag("play");
					mVvSecond.pause();
				}
				else
				{
					mIvSecondPause.setImageResource(R.drawable.vvc_ic_media_pause);
					mIvSecondPause.setTag("pause");
					mVvSecond.start();
				}
				break;
				
			case R.id.review_video_third_pause_iv:
				if (mIvThirdPause.getTag().equals("pause"))
				{
					mIvThirdPause.setImageResource(R.drawable.vvc_ic_media_play);
					mIvThirdPause.setTag("play");
					mVvThird.pause();
				}
				else
				{
					mIvThirdPause.setImageResource(R.drawable.vvc_ic_media_pause);
					mIvThirdPause.setTag("pause");
					mVvThird.start();
				}
				break;
				
			case R.id.review_video_fourth_pause_iv:
				if (mIvFourthPause.getTag().equals("pause"))
				{
					mIvFourthPause.setImageResource(R.drawable.vvc_ic_media_play);
					mIvFourthPause.setTag("play");
					mVvFourth.pause();
				}
				else
				{
					mIvFourthPause.setImageResource(R.drawable.vvc_ic_media_pause);
					mIvFourthPause.setTag("pause");
					mVvFourth.start();
				}
				break;
		}
	}
	/**
	 * Each button switches its window between a full-width square and the 2×2 grid. The current
	 * state is read from the visibility of one other window, e.g. the first button checks the
	 * second window and the third button checks the fourth.
	 */
	@Event({R.id.review_video_first_full_screen_ib,R.id.review_video_second_full_screen_ib,R.id.review_video_third_full_screen_ib,R.id.review_video_fourth_full_screen_ib})
	private void onFullscreenClick(View view)
	{
		switch (view.getId())
		{
			case R.id.review_video_first_full_screen_ib:
				if (mRlSecond.getVisibility()==View.VISIBLE)
				{
					mRlSecond.setVisibility(View.GONE);
					mRlThird.setVisibility(View.GONE);
					mRlFourth.setVisibility(View.GONE);
					// The tapped window becomes screen-width square, e.g. 1080×1080 on a 1080-wide
					// screen. The other windows, the dividers, the channel rows and the search bar
					// are hidden, and the search bar stays INVISIBLE so the layout height is kept.
					setWidthHeight(mRlFirst, Resource.ScreenWidth, Resource.ScreenWidth);
					mLlSearch.setVisibility(View.INVISIBLE);
					mLaoutLl.setBackgroundColor(getResources().getColor(R.dimen.px_138));
					mVDevideFirst.setVisibility(View.GONE);
					mVDevideSecond.setVisibility(View.GONE);
					mVDevideHorizontal.setVisibility(View.GONE);
					mLlFirstCheckBoxLayout.setVisibility(View.GONE);
					mLlSecondCheckBoxLayout.setVisibility(View.GONE);
				}
				else
				{
					// Back to the grid: halfWidth square, e.g. 540×540, and every hidden view
					// shown again.
					setWidthHeight(mRlFirst, halfWidth, halfWidth);
					mRlSecond.setVisibility(View.VISIBLE);
					mRlThird.setVisibility(View.VISIBLE);
					mRlFourth.setVisibility(View.VISIBLE);
					mLlSearch.setVisibility(View.VISIBLE);
					mLaoutLl.setBackgroundColor(getResources().getColor(R.dimen.px_140));
					mVDevideFirst.setVisibility(View.VISIBLE);
					mVDevideSecond.setVisibility(View.VISIBLE);
					mVDevideHorizontal.setVisibility(View.VISIBLE);
					mLlFirstCheckBoxLayout.setVisibility(View.VISIBLE);
					mLlSecondCheckBoxLayout.setVisibility(View.VISIBLE);
				}
				break;
				
			case R.id.review_video_second_full_screen_ib:
				if (mRlFirst.getVisibility()==View.VISIBLE)
				{
					mRlFirst.setVisibility(View.GONE);
					mRlThird.setVisibility(View.GONE);
					mRlFourth.setVisibility(View.GONE);
					setWidthHeight(mRlSecond, Resource.ScreenWidth, Resource.ScreenWidth);
					mLlSearch.setVisibility(View.INVISIBLE);
					mLaoutLl.setBackgroundColor(getResources().getColor(R.dimen.px_138));
					mVDevideFirst.setVisibility(View.GONE);
					mVDevideSecond.setVisibility(View.GONE);
					mVDevideHorizontal.setVisibility(View.GONE);
					mLlFirstCheckBoxLayout.setVisibility(View.GONE);
					mLlSecondCheckBoxLayout.setVisibility(View.GONE);
				}
				else
				{
					setWidthHeight(mRlSecond, halfWidth, halfWidth);
					mRlFirst.setVisibility(View.VISIBLE);
					mRlThird.setVisibility(View.VISIBLE);
					mRlFourth.setVisibility(View.VISIBLE);
					mLlSearch.setVisibility(View.VISIBLE);
					mLaoutLl.setBackgroundColor(getResources().getColor(R.dimen.px_140));
					mVDevideFirst.setVisibility(View.VISIBLE);
					mVDevideSecond.setVisibility(View.VISIBLE);
					mVDevideHorizontal.setVisibility(View.VISIBLE);
					mLlFirstCheckBoxLayout.setVisibility(View.VISIBLE);
					mLlSecondCheckBoxLayout.setVisibility(View.VISIBLE);
				}
				break;
				
			case R.id.review_video_third_full_screen_ib:
				if (mRlFourth.getVisibility()==View.VISIBLE)
				{
					mRlFirst.setVisibility(View.GONE);
					mRlSecond.setVisibility(View.GONE);
					mRlFourth.setVisibility(View.GONE);
					setWidthHeight(mRlThird, Resource.ScreenWidth, Resource.ScreenWidth);
					mLlSearch.setVisibility(View.INVISIBLE);
					mLaoutLl.setBackgroundColor(getResources().getColor(R.dimen.px_138));
					mVDevideFirst.setVisibility(View.GONE);
					mVDevideSecond.setVisibility(View.GONE);
					mVDevideHorizontal.setVisibility(View.GONE);
					mLlFirstCheckBoxLayout.setVisibility(View.GONE);
					mLlSecondCheckBoxLayout.setVisibility(View.GONE);
				}
				else
				{
					setWidthHeight(mRlThird, halfWidth, halfWidth);
					mRlFirst.setVisibility(View.VISIBLE);
					mRlSecond.setVisibility(View.VISIBLE);
					mRlFourth.setVisibility(View.VISIBLE);
					mLlSearch.setVisibility(View.VISIBLE);
					mLaoutLl.setBackgroundColor(getResources().getColor(R.dimen.px_140));
					mVDevideFirst.setVisibility(View.VISIBLE);
					mVDevideSecond.setVisibility(View.VISIBLE);
					mVDevideHorizontal.setVisibility(View.VISIBLE);
					mLlFirstCheckBoxLayout.setVisibility(View.VISIBLE);
					mLlSecondCheckBoxLayout.setVisibility(View.VISIBLE);
				}
				break;
				
			case R.id.review_video_fourth_full_screen_ib:
				if (mRlThird.getVisibility()==View.VISIBLE)
				{
					mRlFirst.setVisibility(View.GONE);
					mRlSecond.setVisibility(View.GONE);
					mRlThird.setVisibility(View.GONE);
					setWidthHeight(mRlFourth, Resource.ScreenWidth, Resource.ScreenWidth);
					mLlSearch.setVisibility(View.INVISIBLE);
					mLaoutLl.setBackgroundColor(getResources().getColor(R.dimen.px_138));
					mVDevideFirst.setVisibility(View.GONE);
					mVDevideSecond.setVisibility(View.GONE);
					mVDevideHorizontal.setVisibility(View.GONE);
					mLlFirstCheckBoxLayout.setVisibility(View.GONE);
					mLlSecondCheckBoxLayout.setVisibility(View.GONE);
				}
				else
				{
					setWidthHeight(mRlFourth, halfWidth, halfWidth);
					mRlFirst.setVisibility(View.VISIBLE);
					mRlSecond.setVisibility(View.VISIBLE);
					mRlThird.setVisibility(View.VISIBLE);
					mLlSearch.setVisibility(View.VISIBLE);
					mLaoutLl.setBackgroundColor(getResources().getColor(R.dimen.px_140));
					mVDevideFirst.setVisibility(View.VISIBLE);
					mVDevideSecond.setVisibility(View.VISIBLE);
					mVDevideHorizontal.setVisibility(View.VISIBLE);
					mLlFirstCheckBoxLayout.setVisibility(View.VISIBLE);
					mLlSecondCheckBoxLayout.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * The intent must carry extras, since getExtras() is dereferenced directly. "CameraNum" is
	 * parsed only when non-empty and must then be numeric. initWidget runs after super.init
	 * because it reads the injected views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 获取车辆信息
		plate = getIntent().getExtras().getString("CarPlate");
		simID = getIntent().getExtras().getString("SIM");
		devType = getIntent().getExtras().getString("DevType");
		if (!TextUtils.isEmpty(getIntent().getExtras().getString("CameraNum")))
		{
			videoNumbers = Integer.valueOf(getIntent().getExtras().getString("CameraNum"));
		}
		super.init(true, plate, "日期");
		initWidget();
	}

	/**
	 * Wires the search box, the popups, the window sizes, the index arrays, the player listeners
	 * and the seek bars. It also starts the progress loop, so it must run once, after view
	 * injection.
	 */
	private void initWidget()
	{
		// Search is only offered for company logins. The preference is unboxed directly, so it
		// must be stored as a Boolean.
		if (!(boolean)CommonUtil.getPreference("isCompanyLogin", Boolean.class))
		{
			mLlSearch.setVisibility(View.GONE);
		}
		mActvSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}
			
			@Override
			public void afterTextChanged(Editable text)
			{
				carPlateList.clear();
				for (int i = 0; i < CompanyMonitorActivity.videosList.size(); i++)
				{
					Map<String, String> map = CompanyMonitorActivity.videosList.get(i);
					if (map.get("CarPlate").trim().contains(text) || map.get("SimID").trim().contains(text) || map.get("DeviceNO").trim().contains(text))
					{
						carPlateList.add(map);
					}
				}
				showPopupWindow();
				if (TextUtils.isEmpty(text))
				{
					mIvSearch.setVisibility(View.VISIBLE);
					mIvSearchDel.setVisibility(View.GONE);
				}
				else
				{
					mIvSearch.setVisibility(View.GONE);
					mIvSearchDel.setVisibility(View.VISIBLE);
				}
			}
		});
		// The result popup is created once here; showPopupWindow only shows it and swaps its
		// adapter.
		View view = LayoutInflater.from(this).inflate(R.layout.search_video_result, null);
		mPwCarResult = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPwCarResult.setOutsideTouchable(true);
		mPwCarResult.setBackgroundDrawable(new BitmapDrawable());
		mPwCarResult.setOutsideTouchable(true);
		mPwCarResult.setContentView(view);
		listView = (ListView) view.findViewById(R.id.search_video_ll);
		// Held for toasts inside request callbacks; onDestroy sets it to null.
		activity = this;
		// Four windows in a 2×2 grid, e.g. a 1080 px screen gives four 540×540 windows.
		halfWidth = Resource.ScreenWidth / 2;
		setWidthHeight(mRlFirst, halfWidth, halfWidth);
		setWidthHeight(mRlSecond, halfWidth, halfWidth);
		setWidthHeight(mRlThird, halfWidth, halfWidth);
		setWidthHeight(mRlFourth, halfWidth, halfWidth);
		checkBoxLayouts = new LinearLayout[] { mLlCheckBoxFirst, mLlCheckBoxSecond, mLlCheckBoxThird, mLlCheckBoxFourth,
				mLlCheckBoxFifth, mLlCheckBoxSixth, mLlCheckBoxSeventh, mLlCheckBoxEighth };
		videoViews = new IjkVideoView[] { mVvFirst, mVvSecond, mVvThird, mVvFourth };
		loadingLayouts = new LinearLayout[] { mLlFirst, mLlSecond, mLlThird, mLlFourth };
		loadingTextViews = new TextView[] { mTvFirst, mTvSecond, mTvThird, mTvFourth };
		currentTimeTvs = new TextView[] { mTvFirstCurrentTime, mTvSecondCurrentTime, mTvThirdCurrentTime, mTvFourthCurrentTime };
		allTimeTvs = new TextView[] { mTvFirstAllTime, mTvSecondAllTime, mTvThirdAllTime, mTvFourthAllTime };
		checkBoxes = new CheckBox[] { mCbFirst, mCbSecond, mCbThird, mCbFourth, mCbFifth, mCbSixth, mCbSeventh, mCbEighth };

		// Channels past the camera count get the checked shape as a greyed marker, e.g.
		// videoNumbers 4 marks indexes 4–7.
		for (int i = videoNumbers; i < 8; i++)
		{
			checkBoxLayouts[i].setBackgroundResource(R.drawable.bg_video_checked_shape);
		}

		// Each window has its own prepared and completion listener bound to its index, because the
		// callbacks receive only the player, not the window.
		mVvFirst.setOnPreparedListener(onPreparedListener0);
		mVvSecond.setOnPreparedListener(onPreparedListener1);
		mVvThird.setOnPreparedListener(onPreparedListener2);
		mVvFourth.setOnPreparedListener(onPreparedListener3);
		
		mVvFirst.setOnTouchListener(onTouchListener);
		mVvSecond.setOnTouchListener(onTouchListener);
		mVvThird.setOnTouchListener(onTouchListener);
		mVvFourth.setOnTouchListener(onTouchListener);
		mVvFirst.setOnCompletionListener(onCompletionListener1);
		mVvSecond.setOnCompletionListener(onCompletionListener2);
		mVvThird.setOnCompletionListener(onCompletionListener3);
		mVvFourth.setOnCompletionListener(onCompletionListener4);
		
		// Seek positions are percentages 0–100 of the chosen span.
		mSbFirst.setMax(100);
		mSbSecond.setMax(100);
		mSbThird.setMax(100);
		mSbFourth.setMax(100);
		
		// Starts the once-a-second progress loop, which reschedules itself until onDestroy.
		setProgressHandler.sendEmptyMessage(1001);
		
		// Window 0 seeks inside its known file list: it finds the file that covers the target time
		// and asks for its URL with an offset. The other three windows instead re-request the file
		// list from the target time.
		mSbFirst.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int progress = 0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// 跳转位置，单位为秒
				long seekBeginTime = ((UtilDate.changeTimeToMsec(stopTime) - UtilDate.changeTimeToMsec(beginTime))*progress/100+UtilDate.changeTimeToMsec(beginTime))/1000;
				for (int i = 0; i < list.size(); i++)
				{
					int videoViewID = Integer.valueOf(list.get(i).get("VideoView"));
					int checkID = Integer.valueOf(list.get(i).get("CheckBox"))+1;
					if (videoViewID == 0)
					{
						videoViews[videoViewID].pause();
						// Several files are joined with ";". A file matches only when its field 5
						// < target < field 6, both strictly, so a target equal to a file boundary
						// matches none. curTime is the distance from that file's start, e.g. 120
						// if the file began 120 units before the target.
						if(file[videoViewID].contains(";"))
						{
							String[] videos = file[videoViewID].split(";");
							for (int j = 0; j < videos.length; j++)
							{
								String[] currentVideo = videos[j].split(",");
								String tempBeginTime = currentVideo[5];
								String tempStopTime = currentVideo[6];
								if (Long.valueOf(tempBeginTime)<seekBeginTime&&Long.valueOf(tempStopTime)>seekBeginTime)
								{
									requestVideoUrl(checkID, videoViewID, checkID, currentVideo[0], String.valueOf(seekBeginTime), stopTime, String.valueOf(seekBeginTime-Long.valueOf(tempBeginTime)));
								}
							}
						}
						else
						{
							// With a single file there is no range check; the offset is measured
							// from its field 5.
							String[] firstVideo = file[videoViewID].split(",");
							requestVideoUrl(checkID, videoViewID, checkID, firstVideo[0], String.valueOf(seekBeginTime), stopTime, String.valueOf(seekBeginTime-Long.valueOf(firstVideo[5])));
						}
						// The overlay stays up until the window's onPrepared listener hides it.
						showLoadingProgressBar(videoViewID, "正在加载请稍候");
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Remembered for onStopTrackingTouch, which does not get the value. It also runs
				// for the progress loop's setProgress calls, so it follows playback when the user
				// is not dragging.
				this.progress = progress;
				Log.i("TAG", "progress:"+progress);
			}
		});
		mSbSecond.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int progress = 0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				Log.i("TAG", "stopProgress:"+progress);
				// Same target formula, turned back into a time string. It becomes the new begin of
				// a page-0 file request for this window, and the old player is stopped and
				// released first.
				String seekBeginTime = UtilDate.changeMsecToTime((UtilDate.changeTimeToMsec(stopTime) - UtilDate.changeTimeToMsec(beginTime))*progress/100+UtilDate.changeTimeToMsec(beginTime));
				for (int i1 = 0; i1 < list.size(); i1++)
				{
					int videoViewID = Integer.valueOf(list.get(i1).get("VideoView"));
					if (videoViewID == 1)
					{
						videoViews[videoViewID].stopPlayback();
						videoViews[videoViewID].release(true);
						requestVideoFile(videoViewID, Integer.valueOf(list.get(i1).get("CheckBox"))+1, seekBeginTime, stopTime, 0,videoViewID);
						showLoadingProgressBar(videoViewID, "正在加载请稍候");
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				this.progress = progress;
				Log.i("TAG", "progress:"+progress);
			}
		});
		// Third window: same re-request path as the second, bound to window 2.
		mSbThird.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int progress = 0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				Log.i("TAG", "stopProgress:"+progress);
				String seekBeginTime = UtilDate.changeMsecToTime((UtilDate.changeTimeToMsec(stopTime) - UtilDate.changeTimeToMsec(beginTime))*progress/100+UtilDate.changeTimeToMsec(beginTime));
				for (int i1 = 0; i1 < list.size(); i1++)
				{
					int videoViewID = Integer.valueOf(list.get(i1).get("VideoView"));
					if (videoViewID == 2)
					{
						videoViews[videoViewID].stopPlayback();
						videoViews[videoViewID].release(true);
						requestVideoFile(videoViewID, Integer.valueOf(list.get(i1).get("CheckBox"))+1, seekBeginTime, stopTime, 0, videoViewID);
						showLoadingProgressBar(videoViewID, "正在加载请稍候");
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				this.progress = progress;
				Log.i("TAG", "progress:"+progress);
			}
		});
		// Fourth window: same re-request path, bound to window 3.
		mSbFourth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int progress = 0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				Log.i("TAG", "stopProgress:"+progress);
				String seekBeginTime = UtilDate.changeMsecToTime((UtilDate.changeTimeToMsec(stopTime) - UtilDate.changeTimeToMsec(beginTime))*progress/100+UtilDate.changeTimeToMsec(beginTime));
				for (int i1 = 0; i1 < list.size(); i1++)
				{
					int videoViewID = Integer.valueOf(list.get(i1).get("VideoView"));
					if (videoViewID == 3)
					{
						videoViews[videoViewID].stopPlayback();
						videoViews[videoViewID].release(true);
						requestVideoFile(videoViewID, Integer.valueOf(list.get(i1).get("CheckBox"))+1, seekBeginTime, stopTime, 0, videoViewID);
						showLoadingProgressBar(videoViewID, "正在加载请稍候");
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				this.progress = progress;
				Log.i("TAG", "progress:"+progress);
			}
		});
	}
	/**
	 * Needs the view to already have LayoutParams from the layout, since they are changed in place
	 * and set back.
	 */
	private void setWidthHeight(View view, int width, int height)
	{
		LayoutParams lp = view.getLayoutParams();
		lp.height = height;
		lp.width = width;
		view.setLayoutParams(lp);
	}

	/**
	 * A second tap closes the popup. Otherwise a new popup below the title line shows the saved
	 * span, or the current time in both fields when no span is saved yet.
	 */
	private void showSelectTimePopupWindow()
	{
		if (popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		} else
		{
			// 当前的开始时间
			final String initStartDateTime = UtilDate.getDateFormatterNoSep();
			// 当前的结束时间
			final String initEndDateTime = UtilDate.getDateFormatterNoSep();
			View view = LayoutInflater.from(this).inflate(R.layout.popup_review_video_select_time, null);
			popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popupWindow.setContentView(view);
			popupWindow.showAsDropDown(mVDevideLine);
			final TextView mTvStartTime = (TextView) view.findViewById(R.id.review_video_start_time_tv);
			final TextView mTvStopTime = (TextView) view.findViewById(R.id.review_video_stop_time_tv);
			Button mBtSure = (Button) view.findViewById(R.id.review_video_select_time_sure_btn);
			if (TextUtils.isEmpty(beginTime)||TextUtils.isEmpty(stopTime))
			{
				mTvStartTime.setText(UtilDate.getDateFormatterNoSep());
				mTvStopTime.setText(UtilDate.getDateFormatterNoSep());
			}
			else
			{
				mTvStartTime.setText(beginTime);
				mTvStopTime.setText(stopTime);
			}

			mTvStartTime.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The picker starts from the time taken when the popup opened, not from the
					// text already shown in the field.
					DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(ReviewVideoActivity.this, initStartDateTime);
					dateTimePicKDialog.dateTimePicKDialog(mTvStartTime);
				}
			});

			mTvStopTime.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(ReviewVideoActivity.this, initEndDateTime);
					dateTimePicKDialog.dateTimePicKDialog(mTvStopTime);
				}
			});

			mBtSure.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						// calcTime is compared with 86 400, so its result is in seconds: over one
						// day is refused, zero is refused, and anything else saves the span.
						if (UtilDate.calcTime(mTvStopTime.getText().toString(), mTvStartTime.getText().toString()) > 60 * 60 * 24)
						{
							ToastUtil.showShort("回放时间跨度不能大于一天");
						} else if (UtilDate.calcTime(mTvStopTime.getText().toString(), mTvStartTime.getText().toString()) == 0)
						{
							ToastUtil.showShort("请选择回放时间段");
						} else
						{
							beginTime = mTvStartTime.getText().toString();
							stopTime = mTvStopTime.getText().toString();
							// The timestamps are stored into each stream's entry by
							// requestVideoFile and used as the base of the progress calculation.
							beginTimeStamp = UtilDate.getTimeStamp(UtilDate.changeToChineseTime(beginTime));
							endTimeStamp = UtilDate.getTimeStamp(UtilDate.changeToChineseTime(stopTime));
							popupWindow.dismiss();
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

		}
	}

	/**
	 * Sends a cmdType "4" request for one channel, with devChn as a bitmask, e.g. channel 3 gives
	 * 2^2 = "4". It gathers the file list page by page into file[videoViewID] and, after the last
	 * page, records the list in the stream's entry and asks for the first file's URL. An empty
	 * list or a failure tears the window down.
	 */
	private void requestVideoFile(final int videoViewID,final int devChn, final String beginTime, String endTime, final int page, final int jsonCallback)
	{
		sessionID = UtilDate.getCurrentTimeStamp();
		HashMap<String, String> map = new HashMap<>();
		map.put("jsoncallback", String.valueOf(jsonCallback));
		map.put("simID", simID);
		map.put("sessionID", sessionID);
		map.put("devType", "0");
		map.put("page", String.valueOf(page));
		// The span strings go through changeToChineseTime and then getTimeStamp before they are
		// sent.
		map.put("beginTime", UtilDate.getTimeStamp(UtilDate.changeToChineseTime(beginTime)));
		map.put("endTime", UtilDate.getTimeStamp(UtilDate.changeToChineseTime(endTime)));
		map.put("cmdType", "4");
		map.put("devChn", String.valueOf((int) Math.pow(2, devChn - 1)));
		TrackingRequest.sendRecordRequest(this, com.galravio.application.TrackingApiConfig.VIDEO_GATEWAY_URL, "", map, new SuccessResponseListener()
		{
			@Override
			public void onResponse(String Response)
			{
				Log.i("TAG", Response);
				// Reply parsing: split on "'". The part before the first quote, without its last
				// char, is the result id. The next part is split on ":"; its first piece, trimmed
				// of one char at each end, starts with the page count, and its second piece,
				// trimmed the same way, is the file list.
				if (isCheckAndClick)
				{
					String[] temp = Response.split("'");
					int currentResultID = Integer.valueOf(temp[0].substring(0, temp[0].length()-1));
					String[] files = temp[1].split(":");
					totalPage = Integer.valueOf(files[0].substring(1, files[0].length()-1).split(",")[0]);
					// 多页时逐页请求，并把各页的文件列表用 ";" 拼接
					if (totalPage > 1)
					{
						// Paging: page 0 stores its list and asks for page 2. Each later page
						// appends with ";" and asks for the next one until page equals totalPage,
						// e.g. with 3 pages: 0 → 2 → 3. Follow-ups pass the result id as
						// jsoncallback.
						if (page == 0)
						{
							int currentPage = 2;
							file[videoViewID] = files[1].substring(1, files[1].length()-1);
							requestVideoFile(videoViewID, devChn, beginTime, stopTime, currentPage, currentResultID);
						}
						else
						{
							int currentPage = page + 1;
							file[videoViewID] = file[videoViewID] + ";" + files[1].substring(1, files[1].length()-1);
							if (page != totalPage)
							{
								requestVideoFile(videoViewID, devChn, beginTime, stopTime, currentPage, currentResultID);
							}
						}

					} else
					{
						file[videoViewID] = files[1].substring(1, files[1].length()-1);
					}
					// The final block runs once per request chain: at page 0 when there is one
					// page, or on the last page.
					if ((page == 0 && totalPage ==1)|| page == totalPage)
					{
						Log.i("TAG", file[videoViewID]);
						// An empty list shows "no replay video in this period" and tears the
						// window down.
						if (!TextUtils.isEmpty(file[videoViewID]))
						{
							Map<String, String> map = new HashMap<>();
							// The entry records list position 0, the whole list and the span from
							// the popup rather than the begin passed in. If no entry holds this
							// window any more, map stays the fresh empty map and these values are
							// dropped.
							for (int i = 0; i < list.size(); i++)
							{
								if (Integer.valueOf(list.get(i).get("VideoView"))==videoViewID)
								{
									map = list.get(i);
									map.put("CurrentUrlID", "0");
									map.put("AllUrl", file[videoViewID]);
									map.put("RequestFileBeginTime", beginTimeStamp);
									map.put("RequestFileEndTime", endTimeStamp);
								}
							}
							// The first file's name and its fields 5 and 6 set the URL request
							// range, with curTime "0" to play from its start.
							if (file[videoViewID].contains(";"))
							{
								String[] firstVideo = file[videoViewID].split(";")[0].split(",");
								requestVideoUrl(devChn, videoViewID, devChn, firstVideo[0], firstVideo[5], firstVideo[6], "0");
								map.put("fileName", firstVideo[0]);
							}
							else
							{
								String[] firstVideos = file[videoViewID].split(",");
								requestVideoUrl(devChn, videoViewID, devChn, firstVideos[0], firstVideos[5], firstVideos[6], "0");
								map.put("fileName", firstVideos[0]);
							}
						} else
						{
							ToastUtil.showShort(activity, "当前时间段无回放视频");
							playFailOrComplete(videoViewID,devChn);
						}
					}
				}
			}
		}, new ErrorResponseListener()
		{
			@Override
			public void onErrorResponse(String reason)
			{
				// Failures tear the window down only while replies are still wanted.
				if (isCheckAndClick)
				{
					playFailOrComplete(videoViewID,devChn);
					ToastUtil.showShort(activity, requestError);
				}
			}
		});
	}

	/**
	 * Sends a cmdType "5" request for one file and plays the returned path in the window. The
	 * devChn field is the argument + 1, e.g. 3 is sent as "4". checkID is used only to uncheck the
	 * box on failure.
	 */
	private void requestVideoUrl(final int checkID,final int videoViewID, int devChn, String fileName, final String beginTime, final String endTime, String curTime)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("jsoncallback", String.valueOf(videoViewID));
		map.put("simID", simID);
		map.put("sessionID", sessionID);
		map.put("devType", "0");
		map.put("devChn", String.valueOf(devChn+1));
		map.put("fileName", fileName);
		map.put("beginTime", UtilDate.changeToChineseTime(beginTime));
		map.put("endTime", UtilDate.changeToChineseTime(endTime));
		map.put("curTime", curTime);
		map.put("cmdType", "5");
		TrackingRequest.sendRecordRequest(this, com.galravio.application.TrackingApiConfig.VIDEO_GATEWAY_URL, "", map, new SuccessResponseListener()
		{
			@Override
			public void onResponse(String Response)
			{
				ToastUtil.showShort(activity, Response);
				Log.i("TAG", Response);
				if (isCheckAndClick)
				{
					// The path is the reply minus its first 11 and last 2 chars, e.g. a 40-char
					// reply yields chars 11–37. Shorter than 13 chars makes substring throw.
					String path = Response.substring(11, Response.length()-2);
					videoViews[videoViewID].setVideoPath(path);
					videoViews[videoViewID].start();
					for (int i = 0; i < list.size(); i++)
					{
						if (Integer.valueOf(list.get(i).get("VideoView"))==videoViewID)
						{
							Map<String, String> map = list.get(i);
							// The URL begin is stored so the progress loop can add the player
							// position to it.
							map.put("RequestUrlBeginTime", beginTime);
							map.put("RequestUrlEndTime", endTime);
						}
					}
				}
			}
		}, new ErrorResponseListener()
		{
			@Override
			public void onErrorResponse(String reason)
			{
				if (isCheckAndClick)
				{
					playFailOrComplete(videoViewID,checkID);
					ToastUtil.showShort(activity, requestError);
				}
			}
		});
	}
	
	/**
	 * Moves the stream in list entry index on to the next file in its "AllUrl". After the last
	 * entry, or when there was only one, the stream is ended.
	 */
	private void playNextVideo(int index)
	{
		String file = list.get(index).get("AllUrl");
		int currentUrlID = Integer.valueOf(list.get(index).get("CurrentUrlID"));
		// Advances the position, e.g. "0" becomes 1, the second file of the ";"-joined list. The
		// entry must already hold "AllUrl" and "CurrentUrlID", which only requestVideoFile's final
		// block sets.
		currentUrlID = currentUrlID + 1;
		int checkID = Integer.valueOf(list.get(index).get("CheckBox"))+1;
		int videoViewID = Integer.valueOf(list.get(index).get("VideoView"));
		if (file.contains(";"))
		{
			String[] videos = file.split(";");
			// With 3 files the index runs 1 and 2; at 3 the stream is ended.
			if (currentUrlID < videos.length)
			{
				String[] currentVideo = videos[currentUrlID].split(",");
				requestVideoUrl(checkID , videoViewID, checkID, currentVideo[0], currentVideo[5], currentVideo[6], "0");
				Map<String, String> map = list.get(index);
				map.put("CurrentUrlID", String.valueOf(currentUrlID));
				map.put("fileName", currentVideo[0]);
			}
			else
			{
				playFailOrComplete(videoViewID,checkID);
			}
		}
		else
		{
			playFailOrComplete(videoViewID,checkID);
		}
	}

	/**
	 * Tears a window down only when its player is not playing, so a late timeout or failure leaves
	 * a running stream alone. checkID is 1-based, hence checkID−1. setChecked does not fire the
	 * click handler, so no close request is sent from here; exceptions are only logged.
	 */
	private void playFailOrComplete(int videoViewID,int checkID)
	{
		try
		{
			if (!videoViews[videoViewID].isPlaying())
			{
				for (int i = 0; i < list.size(); i++)
				{
					if (Integer.valueOf(list.get(i).get("VideoView"))== videoViewID)
					{
						checkBoxes[checkID-1].setChecked(false);
						dismissLoadingProgressBar(videoViewID);
						list.remove(i);
						IjkVideoView videoView = videoViews[videoViewID];
						videoView.stopPlayback();
						videoView.release(true);
						videoView.getRenderView().setBackgroundWithBlack();
						currentTimeTvs[videoViewID].setText("00:00:00");
						allTimeTvs[videoViewID].setText("00:00:00");
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Heartbeat for one channel with cmdType "9", using the latest sessionID.
	 */
	private void sendHeart(String devChn, String fileName)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("simID", simID);
		map.put("sessionID", sessionID);
		map.put("devType", "0");
		map.put("cmdType", "9");
		map.put("devChn", String.valueOf(devChn));
		TrackingRequest.sendRecordRequest(this, com.galravio.application.TrackingApiConfig.VIDEO_GATEWAY_URL, "", map, successListener, errorListener);
	}

	/**
	 * Close request with cmdType "8"; the caller passes the channel bitmask as a string.
	 */
	private void sendCloseRequest(String devChn)
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("simID", simID);
		map.put("sessionID", sessionID);
		map.put("devType", "0");
		map.put("cmdType", "8");
		map.put("devChn", String.valueOf(devChn));
		TrackingRequest.sendRecordRequest(this, com.galravio.application.TrackingApiConfig.VIDEO_GATEWAY_URL, "", map, successListener, errorListener);
	}

	/**
	 * Each timer watches one window for 40 s, ticking every second. A tick hides the overlay once
	 * the player plays; if it is still not playing at the end, the window is torn down with a
	 * timeout toast.
	 */
	class TimeOutTimer extends CountDownTimer
	{

		private int videoViewID;
		private int checkID;

		/**
		 * This plain constructor only sets the timing; it sends no request.
		 */
		public TimeOutTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		public TimeOutTimer(int checkID,int videoViewID)
		{
			// 40 000 ms total, 1 000 ms per tick.
			super(40 * 1000, 1000);
			this.checkID = checkID;
			this.videoViewID = videoViewID;
			// Starts the page-0 file request for the span chosen in the popup, so building the
			// timer also begins loading.
			requestVideoFile(videoViewID, checkID, beginTime, stopTime, 0, videoViewID);
			showLoadingProgressBar(videoViewID, "正在加载请稍候");
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			if (videoViews[videoViewID].isPlaying())
			{
				dismissLoadingProgressBar(videoViewID);
			}
		}

		@Override
		public void onFinish()
		{
			if (!videoViews[videoViewID].isPlaying())
			{
				playFailOrComplete(videoViewID,checkID);
				ToastUtil.showShort(activity, timeoutError);
			}
		}

	}

	/**
	 * Shows the window's loading overlay with the given text.
	 */
	private void showLoadingProgressBar(int videoViewID, String content)
	{
		loadingLayouts[videoViewID].setVisibility(View.VISIBLE);
		loadingTextViews[videoViewID].setText(content);
	}

	/**
	 * Hides the window's loading overlay.
	 */
	private void dismissLoadingProgressBar(int videoViewID)
	{
		loadingLayouts[videoViewID].setVisibility(View.GONE);
	}
	
	/**
	 * Vehicle search results, built once in initWidget.
	 */
	private PopupWindow mPwCarResult;
	
	/**
	 * When hidden, shows the popup offset by screen width − 20 px (e.g. 1060 on a 1080 screen) and
	 * attaches a new adapter over carPlateList. When already showing, only refreshes the rows
	 * after refiltering.
	 */
	private void showPopupWindow()
	{
		if (!mPwCarResult.isShowing())
		{
			mPwCarResult.showAsDropDown(mLlSearch,CommonUtil.getScreenWidth(this)-20, 0);
			adapter = new BaseAdapter()
			{

				@Override
				public View getView(final int position, View convertView, ViewGroup parent)
				{
					if (convertView == null)
					{
						convertView = LayoutInflater.from(ReviewVideoActivity.this).inflate(R.layout.video_list_view, null);
						// The single shared holder field is the tag of every row, and the row
						// views are looked up again on each call.
						convertView.setTag(holder);
					} else
					{
						holder = (ViewHolder) convertView.getTag();
					}
					holder.carPlate = (TextView) convertView.findViewById(R.id.video_list_car_plate_tv);
					holder.carOnLine = (ImageView) convertView.findViewById(R.id.video_list_car_state_online_iv);
					holder.carOffLine = (ImageView) convertView.findViewById(R.id.video_list_car_state_offline_iv);
					for (int i = 0; i < CompanyMonitorActivity.mapStatus.size(); i++)
					{
						// A vehicle counts as online when its mapStatus entry's second comma field
						// is "1"; a missing entry shows it as offline.
						if(CompanyMonitorActivity.mapStatus.containsKey(carPlateList.get(position).get("CarID")))
						{
							if(CompanyMonitorActivity.mapStatus.get(carPlateList.get(position).get("CarID")).split(",")[1].equals("1"))
							{
								holder.carOnLine.setVisibility(View.VISIBLE);
								holder.carOffLine.setVisibility(View.GONE);
							}
							else
							{
								holder.carOnLine.setVisibility(View.GONE);
								holder.carOffLine.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							holder.carOnLine.setVisibility(View.GONE);
							holder.carOffLine.setVisibility(View.VISIBLE);
						}
					}
					holder.carPlate.setText(carPlateList.get(position).get("CarPlate"));
					holder.carPlate.setOnClickListener(new OnClickListener()
					{
						
						@Override
						public void onClick(View view)
						{
							// The offline toast only warns; the switch below goes ahead either
							// way.
							if(CompanyMonitorActivity.mapStatus.containsKey(carPlateList.get(position).get("CarID")))
							{
								if(CompanyMonitorActivity.mapStatus.get(carPlateList.get(position).get("CarID")).split(",")[1].equals("0"))
								{
									ToastUtil.showShort("车辆离线，无法播放视频");
								}
							}
							else
							{
								ToastUtil.showShort("车辆离线，无法播放视频");
							}
							devType = carPlateList.get(position).get("DeviceType");
							plate = carPlateList.get(position).get("CarPlate");
							// "CameraNum" must be numeric for every listed vehicle.
							videoNumbers = Integer.valueOf(carPlateList.get(position).get("CameraNum"));
							mTvTitle.setText(plate);
							mPwCarResult.dismiss();
							// Every marker is cleared first, then channels past the new camera
							// count are greyed again.
							for (int i = 0; i < 8; i++)
							{
								checkBoxLayouts[i].setBackgroundResource(R.dimen.activity_horizontal_margin);
							}
							for (int i = videoNumbers; i < 8; i++)
							{
								checkBoxLayouts[i].setBackgroundResource(R.drawable.bg_video_checked_shape);
							}
							// performClick on a checked box unchecks it and runs clickCheckBox's
							// close path with the old SIM, waiting 300 ms between closes.
							for (int j = 0; j < 8; j++)
							{
								if(checkBoxes[j].isChecked())
								{
									checkBoxes[j].performClick();
									try
									{
										Thread.sleep(300);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
							}
							// The closes above still carry the old vehicle's SIM; the new one is
							// taken only now.
							simID = carPlateList.get(position).get("SimID");
							// Replies still in flight for the old vehicle are now ignored, and
							// every timeout timer is cancelled, so none tears down a window later.
							isCheckAndClick = false;
							for (int i = 0; i < timeOutTimers.size(); i++)
							{
								CountDownTimer timer = (CountDownTimer) timeOutTimers.get(i).get("Timer");
								if(timer != null)
								{
									timer.cancel();
								}
							}
							//隐藏输入法
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							// getCurrentFocus() must be non-null here, since its window token is
							// read directly.
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					});
					return convertView;
				}

				@Override
				public long getItemId(int position)
				{
					return position;
				}

				@Override
				public Object getItem(int position)
				{
					return carPlateList.get(position);
				}

				@Override
				public int getCount()
				{
					return carPlateList.size();
				}
			};
			listView.setAdapter(adapter);
		}
		else if(mPwCarResult.isShowing())
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * One holder instance shared by all rows.
	 */
	ViewHolder holder=new ViewHolder();

	class ViewHolder
	{
		private TextView carPlate;
		private ImageView carOnLine,carOffLine;
	}

	@Override
	protected void onDestroy()
	{
		// Stops the heartbeat and progress loops and the timeout timers, and empties the static
		// stream list, so a new instance starts with no streams.
		super.onDestroy();
		// From here on, toast calls in late callbacks receive null for the activity.
		activity = null;
		handler.removeCallbacks(sendHeartRunnable);
		setProgressHandler.removeCallbacksAndMessages(null);
		for (int i = 0; i < timeOutTimers.size(); i++)
		{
			((CountDownTimer) timeOutTimers.get(i).get("Timer")).cancel();
		}
		list.clear();
	}
	
	/**
	 * Every 1000 ms, updates the time labels and seek bar of each playing window from its entry.
	 * The scan stops at the first entry that has no "RequestFileEndTime" yet, so later entries
	 * wait for the next tick.
	 */
	private Handler setProgressHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1001:
					for (int i = 0; i < list.size(); i++)
					{
						if(list.get(i).containsKey("RequestFileEndTime"))
						{
							int currentVideoViewID = Integer.valueOf(list.get(i).get("VideoView"));
							// Total = end − begin stamps, e.g. 3600 for a one-hour span.
							long totalTime = Long.valueOf(list.get(i).get("RequestFileEndTime"))-Long.valueOf(list.get(i).get("RequestFileBeginTime")); 
							if (currentVideoViewID == 0)
							{
								if (videoViews[0].isPlaying())
								{
									// Elapsed = player position in s + URL begin − file begin. For
									// example, 30 000 ms played on a URL starting 600 after the
									// span begin gives 630, and the bar shows 630 × 100 / 3600 =
									// 17.
									long currentTime = mVvFirst.getCurrentPosition()/1000+Long.valueOf(list.get(i).get("RequestUrlBeginTime"))-Long.valueOf(list.get(i).get("RequestFileBeginTime")); 
									mTvFirstCurrentTime.setText(UtilDate.changeSecondsToString(currentTime));
									mTvFirstAllTime.setText(UtilDate.changeSecondsToString(totalTime));
									mSbFirst.setProgress((int)(currentTime*100/totalTime));
								}
							}
							else if (currentVideoViewID == 1)
							{
								if (videoViews[1].isPlaying())
								{
									long currentTime = mVvSecond.getCurrentPosition()/1000+Long.valueOf(list.get(i).get("RequestUrlBeginTime"))-Long.valueOf(list.get(i).get("RequestFileBeginTime")); 
									mTvSecondCurrentTime.setText(UtilDate.changeSecondsToString(currentTime));
									mTvSecondAllTime.setText(UtilDate.changeSecondsToString(totalTime));
									mSbSecond.setProgress((int)(currentTime*100/totalTime));
								}
							}
							else if (currentVideoViewID == 2)
							{
								if (videoViews[2].isPlaying())
								{
									long currentTime = mVvThird.getCurrentPosition()/1000+Long.valueOf(list.get(i).get("RequestUrlBeginTime"))-Long.valueOf(list.get(i).get("RequestFileBeginTime")); 
									mTvThirdCurrentTime.setText(UtilDate.changeSecondsToString(currentTime));
									mTvThirdAllTime.setText(UtilDate.changeSecondsToString(totalTime));
									mSbThird.setProgress((int)(currentTime*100/totalTime));
								}
							}
							else if (currentVideoViewID == 3)
							{
								if (videoViews[3].isPlaying())
								{
									long currentTime = mVvFourth.getCurrentPosition()/1000+Long.valueOf(list.get(i).get("RequestUrlBeginTime"))-Long.valueOf(list.get(i).get("RequestFileBeginTime")); 
									mTvFourthCurrentTime.setText(UtilDate.changeSecondsToString(currentTime));
									mTvFourthAllTime.setText(UtilDate.changeSecondsToString(totalTime));
									mSbFourth.setProgress((int)(currentTime*100/totalTime));
								}
							}
						}
						else
						{
							break;
						}
					}
					// Reschedules itself; onDestroy removes pending messages to end the loop.
					setProgressHandler.sendMessageDelayed(setProgressHandler.obtainMessage(1001),1000);
					break;
			}
			return false;
		}
	});
	
	/**
	 * Whether each window's control bar is shown, indexed 0–3.
	 */
	private boolean[] isControllerShowing = new boolean[4];
	/**
	 * Messages 2001–2004 hide the control bar of windows 0–3, sent 5 s after it was shown.
	 */
	private Handler controlHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 2001:
					mLlControlFirst.setVisibility(View.INVISIBLE);
					isControllerShowing[0] = false;
					break;
					
				case 2002:
					mLlControlSenond.setVisibility(View.INVISIBLE);
					isControllerShowing[1] = false;
					break;
					
				case 2003:
					mLlControlThird.setVisibility(View.INVISIBLE);
					isControllerShowing[2] = false;
					break;
					
				case 2004:
					mLlControlFourth.setVisibility(View.INVISIBLE);
					isControllerShowing[3] = false;
					break;
			}
			return false;
		}
	});
	/**
	 * Each touch on a window toggles its control bar. Showing it schedules an auto-hide in 5 s,
	 * and hiding it by hand removes that message so it cannot hide a later show early. Returning
	 * false lets the event continue to the view.
	 */
	private OnTouchListener onTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			switch (view.getId())
			{
				case R.id.activity_review_first_kkvv:
					if (isControllerShowing[0])
					{
						mLlControlFirst.setVisibility(View.INVISIBLE);
						mLlControlFirst.requestFocus();
						isControllerShowing[0] = false;
						controlHandler.removeMessages(2001);
					}
					else
					{
						mLlControlFirst.setVisibility(View.VISIBLE);
						isControllerShowing[0] = true;
						controlHandler.sendEmptyMessageDelayed(2001, 5*1000);
					}
					break;
					
				case R.id.activity_review_second_kkvv:
					if (isControllerShowing[1])
					{
						mLlControlSenond.setVisibility(View.INVISIBLE);
						isControllerShowing[1] = false;
						controlHandler.removeMessages(2002);
					}
					else
					{
						mLlControlSenond.setVisibility(View.VISIBLE);
						isControllerShowing[1] = true;
						controlHandler.sendEmptyMessageDelayed(2002, 5*1000);
					}
					break;
					
				case R.id.activity_review_third_kkvv:
					if (isControllerShowing[2])
					{
						mLlControlThird.setVisibility(View.INVISIBLE);
						isControllerShowing[2] = false;
						controlHandler.removeMessages(2003);
					}
					else
					{
						mLlControlThird.setVisibility(View.VISIBLE);
						isControllerShowing[2] = true;
						controlHandler.sendEmptyMessageDelayed(2003, 5*1000);
					}
					break;
					
				case R.id.activity_review_fourth_kkvv:
					if (isControllerShowing[3])
					{
						mLlControlFourth.setVisibility(View.INVISIBLE);
						isControllerShowing[3] = false;
						controlHandler.removeMessages(2004);
					}
					else
					{
						mLlControlFourth.setVisibility(View.VISIBLE);
						isControllerShowing[3] = true;
						controlHandler.sendEmptyMessageDelayed(2004, 5*1000);
					}
					break;
					
			}
			return false;
		}
	};
	/**
	 * When window 0's player is ready, hides the overlay and cancels every timer registered for
	 * window 0, so the timeout cannot tear down a stream that started.
	 */
	private OnPreparedListener onPreparedListener0 = new OnPreparedListener() {

		@Override
		public void onPrepared(IMediaPlayer mp) {
			dismissLoadingProgressBar(0);
			for (int s = 0; s < timeOutTimers.size(); s++)
			{
				if (Integer.valueOf(timeOutTimers.get(s).get("VideoView").toString())==0)
				{
					CountDownTimer timer = (CountDownTimer) timeOutTimers.get(s).get("Timer");
					timer.cancel();
				}
			}
		}
	};
	
	/**
	 * Window 1's version of the prepared handling.
	 */
	private OnPreparedListener onPreparedListener1 = new OnPreparedListener() {

		@Override
		public void onPrepared(IMediaPlayer mp) {
			dismissLoadingProgressBar(1);
			for (int s = 0; s < timeOutTimers.size(); s++)
			{
				if (Integer.valueOf(timeOutTimers.get(s).get("VideoView").toString())==1)
				{
					CountDownTimer timer = (CountDownTimer) timeOutTimers.get(s).get("Timer");
					timer.cancel();
				}
			}
		}
	};
	
	/**
	 * Window 2's version of the prepared handling.
	 */
	private OnPreparedListener onPreparedListener2 = new OnPreparedListener() {

		@Override
		public void onPrepared(IMediaPlayer mp) {
			dismissLoadingProgressBar(2);
			for (int s = 0; s < timeOutTimers.size(); s++)
			{
				if (Integer.valueOf(timeOutTimers.get(s).get("VideoView").toString())==2)
				{
					CountDownTimer timer = (CountDownTimer) timeOutTimers.get(s).get("Timer");
					timer.cancel();
				}
			}
		}
	};
	/**
	 * Window 3's version of the prepared handling.
	 */
	private OnPreparedListener onPreparedListener3 = new OnPreparedListener() {

		@Override
		public void onPrepared(IMediaPlayer mp) {
			dismissLoadingProgressBar(3);
			for (int s = 0; s < timeOutTimers.size(); s++)
			{
				if (Integer.valueOf(timeOutTimers.get(s).get("VideoView").toString())==3)
				{
					CountDownTimer timer = (CountDownTimer) timeOutTimers.get(s).get("Timer");
					timer.cancel();
				}
			}
		}
	};
	
	/**
	 * When window 0's file ends, playNextVideo moves the stream on to the next file of its list or
	 * ends it.
	 */
	private OnCompletionListener onCompletionListener1 = new OnCompletionListener()
	{
		@Override
		public void onCompletion(IMediaPlayer mp)
		{
			ToastUtil.showLong("执行到播放完成回调");
			for (int i = 0; i < list.size(); i++)
			{
				if (Integer.valueOf(list.get(i).get("VideoView"))==0)
				{
					playNextVideo(i);
				}
			}
		}
	};
	/**
	 * Window 1's version of the completion handling.
	 */
	private OnCompletionListener onCompletionListener2 = new OnCompletionListener()
	{
		@Override
		public void onCompletion(IMediaPlayer mp)
		{
			ToastUtil.showLong("执行到播放完成回调");
			for (int i = 0; i < list.size(); i++)
			{
				if (Integer.valueOf(list.get(i).get("VideoView"))==1)
				{
					playNextVideo(i);
				}
			}
		}
	};
	/**
	 * Window 2's version of the completion handling.
	 */
	private OnCompletionListener onCompletionListener3 = new OnCompletionListener()
	{
		@Override
		public void onCompletion(IMediaPlayer mp)
		{
			ToastUtil.showLong("执行到播放完成回调");
			for (int i = 0; i < list.size(); i++)
			{
				if (Integer.valueOf(list.get(i).get("VideoView"))==2)
				{
					playNextVideo(i);
				}
			}
		}
	};
	/**
	 * Window 3's version of the completion handling.
	 */
	private OnCompletionListener onCompletionListener4 = new OnCompletionListener()
	{
		@Override
		public void onCompletion(IMediaPlayer mp)
		{
			ToastUtil.showLong("执行到播放完成回调");
			for (int i = 0; i < list.size(); i++)
			{
				if (Integer.valueOf(list.get(i).get("VideoView"))==3)
				{
					playNextVideo(i);
				}
			}
		}
	};
	
	/**
	 * Set in initWidget to half the screen width.
	 */
	private int halfWidth;
	/**
	 * The span strings as shown by the picker, null until the first confirm, which clickCheckBox
	 * checks. The stamps are their getTimeStamp forms.
	 */
	private String beginTime;
	private String beginTimeStamp;
	private String stopTime;
	private String endTimeStamp;
}
