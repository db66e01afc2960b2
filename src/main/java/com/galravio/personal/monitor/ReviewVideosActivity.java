/*
 * Lets the user pick a vehicle, a time range and a camera channel, lists the recorded files the
 * server reports for that range, and plays a chosen file in the embedded player. Confirming the
 * range calls requestVideoFile, which pages through the server's answer into file and then groups
 * the entries by channel in videoFiles. showVideoListPopupWindow shows one tab per channel and a
 * list built by VideoAdapter, and tapping a file asks requestVideoUrl for a stream address.
 * onPrepared starts the handler loops that refresh progress, send heartbeats and watch for stalls,
 * and stopPlay ends them. simID and sessionID go with every request, and a close request is sent
 * when a channel, vehicle or file is chosen and when the screen is destroyed.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The layout comes from the ContentView annotation, and the ViewInject and Event annotations bind
 * fields and click handlers by view id. init reads those fields, so it must run only after they
 * are bound.
 */
@ContentView(R.layout.activity_review_videos)
public class ReviewVideosActivity extends BaseActivity {

    /**
     * Rows shown in the vehicle search popup. The search icon fills it with a full copy of
     * CompanyMonitorActivity.videosList, and the text watcher refills it with only the matching
     * rows; the adapter in showPopupWindow reads it by position.
     */
    private List<Map<String, String>> carPlateList = new ArrayList();
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_review_videos_search_et)
    AutoCompleteTextView mActvSearch;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_review_videos_search_iv)
    ImageView mIvSearch;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_review_videos_search_delete_iv)
    ImageView mIvSearchDel;
    // 视频车牌，Sim卡号，终端型号，通道数量
    private String simID = "13900000000";
    private String plate = "测X 00000";
    private String devType = "GPRS-evo";
    private int videoNumbers = 0;
    /**
     * Zero-based index of the selected channel tab. Requests send it as devChn + 1, so tab 0 goes
     * out as channel 1.
     */
    private int devChn = 0;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_base_title1_tv)
    TextView mTvTitle;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_reviews_kkvv)
    IjkVideoView mVvPlayer;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_video_first_videos_view_rl)
    RelativeLayout mRlPlayer;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_pause_iv)
    ImageView mIvPause;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_progress_sb)
    SeekBar mSbVideo;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_start_time_tv)
    TextView mTvStartTime;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_stop_time_tv)
    TextView mTvStopTime;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_select_time_sure_btn)
    TextView mBtSure;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_loading_ll)
    LinearLayout mLlLoading;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_loading_tv)
    TextView mTvLoading;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_progressBar)
    ProgressBar mPbLoading;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_time_current_tv)
    TextView mTvCurrentTime;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_all_tv)
    TextView mTvTotalTime;
    private ListView listView;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_review_videos_search_ll)
    LinearLayout mLlSearch;

    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_control_ll)
    LinearLayout mLlControl;
    /**
     * Both views are found in showVideoListPopupWindow and stay null until that popup has been
     * built once; setTabColor writes to mLlLine.
     */
    TextView mTvCurrentLine;
    LinearLayout mLlLine;
    // 1001: 刷新播放进度, 1002: 心跳, 1003: 网络检测, 1004: 隐藏控制栏
    private Handler commonHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Every case runs on the looper of the thread that built the activity, so the UI can
            // be touched here. Cases 1001 to 1003 post themselves again to form repeating loops,
            // and stopPlay removes them.
            switch (msg.what) {

                case 1001: {
                    // getCurrentPosition is in milliseconds, and the division gives whole seconds
                    // to match the file's begin and end times.
                    long currentTime = mVvPlayer.getCurrentPosition() / 1000;
                    // Both bounds are the selected file's times in seconds, set when a file row is
                    // tapped.
                    long totalTime = Long.valueOf(videoStopTime) - Long.valueOf(videoBeginTime);
                    mTvCurrentTime.setText(UtilDate.changeSecondsToString(currentTime));
                    mTvTotalTime.setText(UtilDate.changeSecondsToString(totalTime));
                    // Percent of the file played, on the same 0 to 100 scale the seek bar uses.
                    // Example: 150 s into a file from 1000 to 1600 gives 100 * 150 / 600 = 25.
                    int progress = (int) (100L * currentTime / totalTime);
                    Log.i("TAG", "" + progress);
                    mSbVideo.setProgress(progress);
                    // Refreshes once a second until stopPlay or onDestroy removes the pending
                    // 1001.
                    commonHandler.sendMessageDelayed(commonHandler.obtainMessage(1001), 1000L);
                    break;
                }

                case 1002:
                    // onDestroy sets activity to null, so a heartbeat already in the queue runs no
                    // further and posts nothing more.
                    if (activity != null) {
                        sendHeart();
                        // One heartbeat every 10 seconds while playback is live.
                        commonHandler.sendMessageDelayed(commonHandler.obtainMessage(1002), 10000L);
                    }
                    break;

                case 1003: {
                    // 超过30秒未播放则认为网络中断
                    if (mVvPlayer.isPlaying() || "play".equals(mIvPause.getTag())) {
                        // While playing, or paused with the pause button, lastPauseTime keeps
                        // moving forward, so the 30 s limit counts from the last such tick.
                        lastPauseTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - lastPauseTime > 30000L) {
                        // This branch means nothing has played for over 30 seconds and the user
                        // has not paused.
                        ToastUtil.showShort(activity, "当前网络或设备信号波动,请重新打开");
                        stopPlay();
                        // stopPlay ends this check too; the next onPrepared starts it again.
                        break;
                    }
                    // Checked once a second, counting from lastPauseTime.
                    commonHandler.sendMessageDelayed(commonHandler.obtainMessage(1003), 1000L);
                    break;
                }

                case 1004:
                    // Posted 5 seconds after the controls are shown. Posting it again resets that
                    // delay.
                    mLlControl.setVisibility(View.INVISIBLE);
                    isControlShowing = false;
                    break;
            }
            // Returning false passes the message on to the Handler's own handleMessage, which does
            // nothing here.
            return false;
        }
    });
    /**
     * Set to this in init and cleared in onDestroy. The heartbeat loop checks it, and toasts use
     * it as their context.
     */
    private Activity activity;
    /**
     * Made once in init from the current timestamp and sent with every request. Heartbeats, close,
     * seek and URL requests therefore all belong to one session for the life of the screen.
     */
    private String sessionID;
    /**
     * Begin and end of the file being played, in seconds, kept as strings. They are "0" until a
     * row is tapped, and case 1001 and the seek bar parse them.
     */
    private String videoBeginTime = "0";
    private String videoStopTime = "0";
    // 请求超时
    private String timeoutError = "播放超时 , 请稍后重试";
    // 断网时判断时间
    private long lastPauseTime = System.currentTimeMillis();
    /**
     * All entries from the last query, joined with ';'. Empty means no query result yet or a
     * result cleared by a new query or vehicle. The touch listener, the seek bar and the tab click
     * treat empty as nothing to play.
     */
    private String file = "";
    /**
     * Channel index to the ';'-joined entries recorded on that channel, built once the last page
     * of a query has answered.
     */
    private Map<Integer, String> videoFiles = new HashMap<Integer, String>();
    // 是否已经播放成功的标志位,超时未播放成功需要终止操作
    private boolean isNotPlayed = true;
    /**
     * Tracks whether mLlControl is visible, so a tap on the player can toggle it.
     */
    private boolean isControlShowing = false;
    // 是否是重复请求
    private boolean isRequestFile = false;
    /**
     * Adapter of the vehicle search list, made each time showPopupWindow opens the popup.
     */
    private BaseAdapter adapter;
    /**
     * Single endpoint for every request. The cmdType parameter tells the operations apart.
     */
    private String url = com.galravio.application.TrackingApiConfig.VIDEO_REVIEW_URL;
    /**
     * The eight channel tabs of the most recently built video list popup, indexed by channel.
     */
    private TextView[] mTvLines = new TextView[8];
    /**
     * The latest video list popup. showVideoListPopupWindow replaces it with a new one on each
     * call, and clickData reuses it once it exists.
     */
    private PopupWindow popupWindow;
    /**
     * Shared by the heartbeat and close requests. It only logs, so those requests never change the
     * screen.
     */
    TrackingRequest.SuccessResponseListener successListener = new TrackingRequest.SuccessResponseListener() {

        @Override
        public void onResponse(String result) {
            Log.i("TAG", result);
        }
    };
    /**
     * The picker texts as they were when the query was confirmed. Each page request converts them
     * again, so later picker changes do not affect a query already running.
     */
    private String beginTime;
    private String stopTime;
    // 文件总页数
    private int totalPage;
    TrackingRequest.ErrorResponseListener errorListener = new TrackingRequest.ErrorResponseListener() {

        @Override
        public void onErrorResponse(String reason) {
            Log.i("TAG", reason);
        }
    };
    /**
     * Stream address from the last successful URL request. A seek reloads this same address after
     * the server accepts the new position.
     */
    private String currentVideoUrl;
    /**
     * List inside the video list popup. It is null until that popup has been built once.
     */
    private ListView mLvVideos;

    // 视频播放的触摸事件
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only touches on the player view are handled here.
            switch (v.getId()) {

                case com.galravio.vm_xbtvps.R.id.activity_reviews_kkvv:
                    if (isControlShowing) {
                        mLlControl.setVisibility(View.INVISIBLE);
                        isControlShowing = false;
                    } else {
                        // The controls appear only after a query has returned files, since seeking
                        // needs file to be non-empty.
                        if (!TextUtils.isEmpty(file)) {
                            mLlControl.setVisibility(View.VISIBLE);
                            isControlShowing = true;
                            // Removing any pending 1004 first makes the controls hide 5 seconds
                            // after this tap, not after an earlier one.
                            commonHandler.removeMessages(1004);
                            commonHandler.sendEmptyMessageDelayed(1004, 5000L);
                        }
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the player view still gets it.
            return false;
        }
    };

    /**
     * Tapping the select layout toggles the video list popup. The first tap builds it, and later
     * taps show or dismiss the same instance below the divider.
     */
    @Event(com.galravio.vm_xbtvps.R.id.activity_review_videos_select_layout_rl)
    private void clickData(View v) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else if (popupWindow != null) {
            popupWindow.showAsDropDown(mVDevideLine);
        } else {
            showVideoListPopupWindow();
        }
    }

    @Event({com.galravio.vm_xbtvps.R.id.activity_review_videos_search_iv, com.galravio.vm_xbtvps.R.id.activity_review_videos_search_delete_iv})
    private void search(View view) {
        switch (view.getId()) {

            // The search icon lists every vehicle, not only the ones matching the typed text.
            case com.galravio.vm_xbtvps.R.id.activity_review_videos_search_iv:
                carPlateList.clear();
                carPlateList.addAll(CompanyMonitorActivity.videosList);
                // showPopupWindow toggles, so a tap while the popup is open closes it.
                showPopupWindow();
                break;

            case com.galravio.vm_xbtvps.R.id.activity_review_videos_search_delete_iv:
                // Clearing the text fires afterTextChanged, which refills the list with every
                // vehicle, since an empty text is contained in all fields.
                mActvSearch.setText("");
                mIvSearch.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The tag on the pause button records the state. "pause" means playing with the pause icon
     * shown, and "play" means paused by the user. Case 1003 reads the tag to tell a user pause
     * from a stall.
     */
    @Event(com.galravio.vm_xbtvps.R.id.review_videos_pause_iv)
    private void pause(View v) {
        if (mIvPause.getTag().equals("pause")) {
            mIvPause.setImageResource(R.drawable.vvc_ic_media_play);
            mIvPause.setTag("play");
            mVvPlayer.pause();
        } else {
            mIvPause.setImageResource(R.drawable.vvc_ic_media_pause);
            mIvPause.setTag("pause");
            mVvPlayer.start();
        }

    }

    /**
     * Both pickers start at the current date and time and write the chosen value into the tapped
     * text view. The confirm button reads those texts.
     */
    @Event(com.galravio.vm_xbtvps.R.id.review_videos_start_time_tv)
    private void clickStartTime(View v) {
        String initStartDateTime = UtilDate.getDateFormatterNoSep();
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, initStartDateTime);
        dateTimePicKDialog.dateTimePicKDialog(mTvStartTime);
    }

    @Event(com.galravio.vm_xbtvps.R.id.review_videos_stop_time_tv)
    private void clickStopTime(View v) {
        String initEndDateTime = UtilDate.getDateFormatterNoSep();
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, initEndDateTime);
        dateTimePicKDialog.dateTimePicKDialog(mTvStopTime);
    }

    @Event(com.galravio.vm_xbtvps.R.id.review_videos_select_time_sure_btn)
    private void clickSureBtn(View v) {
        try {
            // isRequestFile blocks a second query while one is in flight. requestVideoFile sets it
            // for each page and the response or error listener clears it, so it stays set until the
            // last page has answered.
            if (!isRequestFile) {

                // The three checks run in this order and the first one that matches shows its
                // toast; the request is sent only when none match.
                if (UtilDate.calcTime(mTvStartTime.getText().toString(), mTvStopTime.getText().toString()) > 0) {
                    ToastUtil.showShort("开始时间不能大于结束时间");
                } else if (UtilDate.calcTime(mTvStopTime.getText().toString(), mTvStartTime.getText().toString()) > 24 * 60 * 60) {
                    ToastUtil.showShort("回放时间跨度不能大于一天");
                } else if (UtilDate.calcTime(mTvStopTime.getText().toString(), mTvStartTime.getText().toString()) == 0) {
                    ToastUtil.showShort("请选择回放时间段");
                } else {
                    beginTime = mTvStartTime.getText().toString();
                    stopTime = mTvStopTime.getText().toString();
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    // Old results are cleared before the first page, because later pages append to
                    // file and grouping adds to videoFiles.
                    file = "";
                    videoFiles.clear();
                    // Page 0 starts the chain, and each response asks for the next page itself.
                    requestVideoFile(0);
                    isRequestFile = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init(true, "视频回放", "查询视频");
        // Each extra overwrites the defaults above. A missing extra leaves the field null.
        plate = getIntent().getExtras().getString("CarPlate");
        simID = getIntent().getExtras().getString("SIM");
        devType = getIntent().getExtras().getString("DevType");
        // When CameraNum is absent or empty, videoNumbers stays 0 and the video list popup hides
        // all eight channel tabs.
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("CameraNum"))) {
            videoNumbers = Integer.valueOf(getIntent().getExtras().getString("CameraNum"));
        }
        init();
    }

    private void init() {
        // Only a company login may search other vehicles. Otherwise the screen stays on the
        // vehicle passed in the intent.
        if (!(boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class)) {
            mLlSearch.setVisibility(View.GONE);
        }
        mActvSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                //show popuWindows并使用carPlateList替换原始的数据源
                carPlateList.clear();
                // Matching is a plain substring test on the trimmed plate, SIM and device number,
                // so typing "12" matches any of them that contains "12".
                for (int i = 0; i < CompanyMonitorActivity.videosList.size(); i++) {
                    Map<String, String> map = CompanyMonitorActivity.videosList.get(i);
                    if (map.get("CarPlate").trim().contains(text) || map.get("SimID").trim().contains(text) || map.get("DeviceNO").trim()
                            .contains(text)) {
                        carPlateList.add(map);
                    }
                }
                // showPopupWindow opens the popup when it is closed and closes it when it is open.
                // Each text change therefore flips it.
                showPopupWindow();
                if (TextUtils.isEmpty(text)) {
                    mIvSearch.setVisibility(View.VISIBLE);
                    mIvSearchDel.setVisibility(View.GONE);
                } else {
                    mIvSearch.setVisibility(View.GONE);
                    mIvSearchDel.setVisibility(View.VISIBLE);
                }
            }
        });
        //初始化选择车辆的popupWindow
        View view = LayoutInflater.from(this).inflate(R.layout.search_video_result, null);
        // The vehicle popup is built only once here, while its adapter is made again each time it
        // opens.
        mPwCarResult = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPwCarResult.setOutsideTouchable(true);
        // The popup needs a background drawable for the outside touch to dismiss it.
        mPwCarResult.setBackgroundDrawable(new BitmapDrawable());
        mPwCarResult.setOutsideTouchable(true);
        mPwCarResult.setContentView(view);
        listView = (ListView) view.findViewById(com.galravio.vm_xbtvps.R.id.search_video_ll);

        // The session id stays the same for the life of the screen.
        sessionID = UtilDate.getCurrentTimeStamp();
        activity = this;
        // The default range runs from midnight today to the current time.
        mTvStartTime.setText(UtilDate.getDateFormatterOnlyDate() + " 00:00");
        mTvStopTime.setText(UtilDate.getDateFormatterNoSep());
        // 设置播放器大小
        setWidthHeight(mRlPlayer, Resource.ScreenWidth, Resource.ScreenWidth);
        // Fires when the stream is ready. Any pending 1001 to 1003 messages are removed before
        // each is sent again, so a new file never leaves two copies of one loop running.
        mVvPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                dismissLoadingProgressBar();
                commonHandler.removeMessages(1001);
                commonHandler.sendEmptyMessage(1001);
                commonHandler.removeMessages(1002);
                commonHandler.sendEmptyMessage(1002);
                commonHandler.removeMessages(1003);
                commonHandler.sendEmptyMessage(1003);
                mLlControl.setVisibility(View.VISIBLE);
                commonHandler.removeMessages(1004);
                commonHandler.sendEmptyMessageDelayed(1004, 5000L);
                // Marks that this file started, so the 40-second TimeOutTimer does not stop it.
                isNotPlayed = false;
            }
        });
        mVvPlayer.setOnTouchListener(onTouchListener);
        // On completion stopPlay ends the loops, but the control bar and seek bar keep their last
        // state.
        mVvPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {
                stopPlay();
                ToastUtil.showShort(activity, "当前视频播放完毕");
            }
        });
        // The bar is a percentage, matching the progress worked out in case 1001.
        mSbVideo.setMax(100);
        mSbVideo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last value reported by onProgressChanged. It is read when the finger lifts, so only
            // the final position causes a seek.
            int progress = 0;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (TextUtils.isEmpty(file)) {
                    ToastUtil.showShort(activity, "视频播放时才能进行当前操作");
                } else {
                    // Maps the bar's 0 to 100 percent onto the playing file's range, as the 1001
                    // refresh shows it, in seconds. Example: a file from 1000 to 1600 at 25 percent
                    // gives 1150.
                    long seekBeginTime = (Long.valueOf(videoStopTime) - Long.valueOf(videoBeginTime)) * progress / 100
                            + Long.valueOf(videoBeginTime);
                    // The server moves the stream, and sendDragRequest reloads currentVideoUrl if
                    // the server answers ok.
                    sendDragRequest(seekBeginTime);
                    showLoadingProgressBar("正在加载请稍候");
                    // The player pauses until the server answers the seek, and the loading view
                    // stays until sendDragRequest's response or error.
                    mVvPlayer.pause();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.progress = progress;
            }
        });
    }

    /**
     * Releases the player and ends the refresh, heartbeat and network loops. It sends no close
     * request; callers that switch channel, vehicle or file send that themselves.
     */
    private void stopPlay() {
        mVvPlayer.stopPlayback();
        mVvPlayer.release(true);
        // Blacks out the render view so the last frame of the old file does not stay on screen.
        mVvPlayer.getRenderView().setBackgroundWithBlack();
        dismissLoadingProgressBar();
        // Only 1001 to 1003 are removed; a pending 1004 still hides the controls.
        commonHandler.removeMessages(1001);
        commonHandler.removeMessages(1002);
        commonHandler.removeMessages(1003);
    }

    /*
    * 设置宽高
    */
    private void setWidthHeight(View view, int width, int height) {
        // The view must already have layout params, since they are changed in place and set back.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        lp.width = width;
        view.setLayoutParams(lp);
    }

    /*
    * 获取视频文件
    */
    private void requestVideoFile(final int page) {
        // The flag is set again for each page, so it stays set until the last page or an error
        // clears it.
        showProgressBar();
        isRequestFile = true;
        RequestParams params = new RequestParams(url);

        // The file query sends channel 255 in devChn, and the selected channel goes only in
        // jsoncallback.
        params.addQueryStringParameter("jsoncallback", String.valueOf((devChn + 1)));
        params.addQueryStringParameter("simID", simID);
        params.addQueryStringParameter("sessionID", sessionID);
        params.addQueryStringParameter("devType", "0");
        params.addQueryStringParameter("page", String.valueOf(page));
        // Times go through changeToChineseTime and then getTimeStamp, while requestVideoUrl sends
        // its times through changeToChineseTime only.
        params.addQueryStringParameter("beginTime", UtilDate.getTimeStamp(UtilDate.changeToChineseTime(beginTime)));
        params.addQueryStringParameter("endTime", UtilDate.getTimeStamp(UtilDate.changeToChineseTime(stopTime)));
        params.addQueryStringParameter("cmdType", "4");
        params.addQueryStringParameter("devChn", "255");
        TrackingRequest.coreRequest(params, new TrackingRequest.SuccessResponseListener() {

            @Override
            public void onResponse(String result) {
                Log.i("TAG", result);
                // isRequestFile is cleared on every page's response; the request for the next page
                // below sets it again, so the query button is free only after the last page.
                isRequestFile = false;
                ToastUtil.showShort(activity, result);
                disMissProgressBar();
                // 响应格式: 总页数,...:'文件1;文件2...'
                String[] temp = result.split("'");
                String[] files = temp[1].split(":");
                // The first comma-separated number inside the first bracketed part is the total
                // page count.
                totalPage = Integer.valueOf(files[0].substring(1, files[0].length() - 1).split(",")[0]);
                // With totalPage 3, page 0 asks for page 2, page 2 appends and asks for page 3,
                // and page 3 appends and stops. Grouping then runs once, after page 3.
                if (totalPage > 1) {
                    int currentPage = page + 1;
                    if (page == 0) {
                        file = files[1].substring(1, files[1].length() - 1);
                        requestVideoFile(currentPage + 1);
                    } else {
                        file += ";" + files[1].substring(1, files[1].length() - 1);
                        if (page != totalPage) {
                            requestVideoFile(currentPage);
                        }
                    }
                } else {
                    file = files[1].substring(1, files[1].length() - 1);
                }
                Log.i("TAG", file);
                // Grouping runs only after the final answer. For a single page that is page 0. A
                // totalPage of 0 also matches on page 0, since page equals totalPage.
                if ((page == 0 && totalPage == 1) || (page == totalPage)) {
                    // 按通道号分组视频文件
                    if (file.contains(";")) {
                        // Example: f1,x,0,...;f2,x,1,...;f3,x,0,... gives {0: f1...;f3..., 1:
                        // f2...}. The third field is the channel, and entries on one channel keep
                        // their order.
                        String[] videos = file.split(";");
                        for (int i = 0; i < videos.length; i++) {
                            String[] currentVideo = videos[i].split(",");
                            String lastFile = videoFiles.get(Integer.valueOf(currentVideo[2]));
                            if (TextUtils.isEmpty(lastFile)) {
                                videoFiles.put(Integer.valueOf(currentVideo[2]), videos[i]);
                            } else {
                                videoFiles.put(Integer.valueOf(currentVideo[2]), lastFile + ";" + videos[i]);
                            }
                        }
                    } else {
                        // Without a ';', the whole of file (one entry or none) is stored under its
                        // channel, or under key 0 when it is empty.
                        videoFiles.put(TextUtils.isEmpty(file) ? 0 : Integer.valueOf(file.split(",")[2]), file);
                    }
                    Log.i("TAG", "****" + videoFiles.toString());
                    showVideoListPopupWindow();
                }

            }
        }, new TrackingRequest.ErrorResponseListener() {

            @Override
            public void onErrorResponse(String reason) {
                // Clearing the flag frees the confirm button. file keeps whatever earlier pages
                // added.
                ToastUtil.showShort(reason);
                disMissProgressBar();
                isRequestFile = false;
            }
        });
    }

    /*
    * 获取视频播放地址
    */
    private void requestVideoUrl(String fileName, String beginTime, String endTime, String curTime) {

        // The loading view stays until onPrepared, a failure or the timeout calls stopPlay or
        // dismissLoadingProgressBar.
        showLoadingProgressBar("正在加载请稍候");
        RequestParams params = new RequestParams(url);

        params.addQueryStringParameter("jsoncallback", String.valueOf((devChn + 1)));
        params.addQueryStringParameter("simID", simID);
        params.addQueryStringParameter("sessionID", sessionID);
        params.addQueryStringParameter("devType", "0");
        // Unlike the file query, this request sends the selected channel in devChn.
        params.addQueryStringParameter("devChn", String.valueOf((devChn + 1)));
        params.addQueryStringParameter("fileName", fileName);
        params.addQueryStringParameter("beginTime", UtilDate.changeToChineseTime(beginTime));
        params.addQueryStringParameter("endTime", UtilDate.changeToChineseTime(endTime));
        // curTime is the start offset, and a tapped file row always passes "0".
        params.addQueryStringParameter("curTime", curTime);
        params.addQueryStringParameter("cmdType", "5");
        TrackingRequest.coreRequest(params, new TrackingRequest.SuccessResponseListener() {

            @Override
            public void onResponse(String result) {
                Log.i("TAG", result);
                // The order matters. The offline and other-viewer texts are tested before the bare
                // open fail text, which the first one also contains.
                if (result.contains("open fail,device 3G not online")) {
                    ToastUtil.showShort(activity, "正在打开3G链路，请稍等1分钟再试");
                    stopPlay();
                } else if (result.contains("other person is playing")) {
                    ToastUtil.showShort(activity, "已有人占线播放，请稍候再试");
                    stopPlay();
                } else if (result.contains("open fail")) {
                    ToastUtil.showShort(activity, "请求视频地址失败，请稍后重试");
                    stopPlay();
                } else {
                    ToastUtil.showShort(activity, result);
                    // The address is what remains after dropping the first 11 and the last 6
                    // characters of the answer.
                    currentVideoUrl = result.substring(11, result.length() - 6);
                    // The previous player is released before the new path is set, so only one
                    // stream is open.
                    mVvPlayer.release(true);
                    mVvPlayer.setVideoPath(currentVideoUrl);
                    mVvPlayer.start();
                    // Set before the timer starts, so the timer can tell whether onPrepared has
                    // cleared it within 40 seconds.
                    isNotPlayed = true;
                    new TimeOutTimer().start();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {

            @Override
            public void onErrorResponse(String reason) {
                // A failed URL request ends the attempt and hides the loading view through
                // stopPlay.
                ToastUtil.showShort(activity, reason);
                stopPlay();
            }
        });
    }

    /**
     * One-shot watchdog for starting a stream. The ticks do nothing, and only onFinish matters.
     */
    class TimeOutTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public TimeOutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public TimeOutTimer() {
            // Forty seconds in total, ticking every second.
            super(40000L, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Stops only when the stream never reached onPrepared. A stream that started and then
            // stalled is left to case 1003.
            if (!mVvPlayer.isPlaying() && isNotPlayed) {
                ToastUtil.showShort(activity, timeoutError);
                stopPlay();
            }
        }

    }

    /*
    * 发送心跳包
    */
    private void sendHeart() {
        // Heartbeat with cmdType 9 for the current session and channel, sent every 10 seconds by
        // case 1002.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("simID", simID);
        map.put("sessionID", sessionID);
        map.put("devType", "0");
        map.put("cmdType", "9");
        map.put("devChn", String.valueOf((devChn + 1)));
        TrackingRequest.sendRecordRequest(this, url, "", map, successListener, errorListener);
    }

    /*
   * 发送关闭指令
   */
    private void sendCloseRequest() {
        // Close request with cmdType 8 for the channel in devChn when it is called. Callers send
        // it before changing devChn or simID, so it names the old stream.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("simID", simID);
        map.put("sessionID", sessionID);
        map.put("devType", "0");
        map.put("cmdType", "8");
        map.put("devChn", String.valueOf((devChn + 1)));
        TrackingRequest.sendRecordRequest(this, url, "", map, successListener, errorListener);
    }

    /*
    * 视频拖动
    */
    private void sendDragRequest(long curTime) {
        // Seek request with cmdType 7. curTime is in the file's own seconds, as worked out by the
        // seek bar.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("simID", simID);
        map.put("sessionID", sessionID);
        map.put("devType", "0");
        map.put("cmdType", "7");
        map.put("devChn", String.valueOf((devChn + 1)));
        map.put("curTime", String.valueOf(curTime));
        TrackingRequest.sendRecordRequest(this, url, "", map, new TrackingRequest.SuccessResponseListener() {

            @Override
            public void onResponse(String result) {
                // On success the same address is loaded again and started, so the player picks up
                // the stream from the new position.
                if (result.contains("ok") && !TextUtils.isEmpty(currentVideoUrl)) {
                    mVvPlayer.setVideoPath(currentVideoUrl);
                    mVvPlayer.start();
                } else {
                    ToastUtil.showShort(activity, "视频拖动失败，请重试");
                }
                dismissLoadingProgressBar();
            }
        }, new TrackingRequest.ErrorResponseListener() {

            @Override
            public void onErrorResponse(String reason) {
                ToastUtil.showShort(activity, reason);
                dismissLoadingProgressBar();
            }
        });
    }

    /**
     * Holder written by VideoAdapter.getView for the row it is binding.
     */
    ViewHolder holder;
    @ViewInject(com.galravio.vm_xbtvps.R.id.review_videos_title_devide_line_v)
    View mVDevideLine;
    /**
     * Vehicle search popup, built once in init and toggled by showPopupWindow.
     */
    private PopupWindow mPwCarResult;
    /**
     * One holder object reused for every row of the vehicle list. Its views are looked up again on
     * each getView call.
     */
    SearchViewHolder searcholder = new SearchViewHolder();

    private void showVideoListPopupWindow() {

        LayoutInflater inflater = LayoutInflater.from(this);
        // A new popup is inflated on each call, so tabs and list reflect the current videoFiles
        // and videoNumbers.
        View view = inflater.inflate(R.layout.popup_review_video_select_video, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        popupWindow.showAsDropDown(mVDevideLine);
        mTvCurrentLine = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_videos_current_line_tv);
        mLlLine = (LinearLayout) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_line_ll);
        TextView mTvFirst = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_line_first_tv);
        TextView mTvSecond = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_line_second_tv);
        TextView mTvThird = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_line_third_tv);
        TextView mTvFourth = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_line_fourth_tv);
        TextView mTvFifth = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_line_fifth_tv);
        TextView mTvSixth = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_line_sixth_tv);
        TextView mTvSeventh = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_line_seventh_tv);
        TextView mTvEighth = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_line_eighth_tv);

        View mVFirst = view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_devide_line_first_v);
        View mVSecond = view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_devide_line_second_v);
        View mVThird = view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_devide_line_third_v);
        View mVFourth = view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_devide_line_fourth_v);
        View mVFifth = view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_devide_line_fifth_v);
        View mVSixth = view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_devide_line_sixth_v);
        View mVSeventh = view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_devide_line_seventh_v);
        View mVEighth = view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_devide_line_eighth_v);

        mLvVideos = (ListView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_videos_lv);
        TextView mTvNoVideo = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.popup_review_video_select_video_videos_no_video_tv);

        mTvLines[0] = mTvFirst;
        mTvLines[1] = mTvSecond;
        mTvLines[2] = mTvThird;
        mTvLines[3] = mTvFourth;
        mTvLines[4] = mTvFifth;
        mTvLines[5] = mTvSixth;
        mTvLines[6] = mTvSeventh;
        mTvLines[7] = mTvEighth;
        // List and empty view are both sized to the screen width, with a height of the screen
        // width minus the given dimension.
        int height = (int) (Resource.ScreenWidth - getResources().getDimension(R.id.activity_cloud_change_info_address_et));
        setWidthHeight(mLvVideos, Resource.ScreenWidth, height);
        setWidthHeight(mTvNoVideo, Resource.ScreenWidth, height);

        View[] mVDevide = new View[8];
        mVDevide[0] = mVFirst;
        mVDevide[1] = mVSecond;
        mVDevide[2] = mVThird;
        mVDevide[3] = mVFourth;
        mVDevide[4] = mVFifth;
        mVDevide[5] = mVSixth;
        mVDevide[6] = mVSeventh;
        mVDevide[7] = mVEighth;

        // Tabs at or past videoNumbers are hidden, so with videoNumbers 3 only tabs 0 to 2 and
        // their dividers show.
        for (int i = 0; i < 8; i++) {
            // 显示可用视频数目，更新右扩视频列表
            if (i >= videoNumbers) {
                mTvLines[i].setVisibility(View.GONE);
                mVDevide[i].setVisibility(View.GONE);
            }
            mTvLines[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The loop searches only the visible tabs for the one whose id matches the
                    // tapped view.
                    for (int i = 0; i < videoNumbers; i++) {
                        if (mTvLines[i].getId() == v.getId()) {
                            // The current stream is stopped and closed before devChn changes, so
                            // the close request names the old channel.
                            stopPlay();
                            sendCloseRequest();
                            setTabColor(i);
                            devChn = i;
                            mTvCurrentLine.setText("已选择线路" + (i + 1));
                            // A channel with no key shows the empty view. Its text depends on
                            // whether any query has filled file.
                            if (videoFiles.containsKey(i)) {
                                mLvVideos.setAdapter(new VideoAdapter(videoFiles.get(i).split(";")));
                                mLvVideos.setVisibility(View.VISIBLE);
                                mTvNoVideo.setVisibility(View.GONE);
                            } else {
                                mLvVideos.setAdapter(new VideoAdapter(new String[]{}));
                                mLvVideos.setVisibility(View.GONE);
                                mTvNoVideo.setVisibility(View.VISIBLE);
                                if (TextUtils.isEmpty(file)) {
                                    mTvNoVideo.setText("请选择日期查询视频文件");
                                } else {
                                    mTvNoVideo.setText("当前线路无可播放视频资源");
                                }
                            }
                        }
                    }
                }
            });
        }
        // 装载视频列表
        for (int i = 0; i < mTvLines.length; i++) {
            // Preloads the list with the lowest channel that has files and styles that tab. devChn
            // keeps its value. After an empty query, key 0 holds an empty string, so channel 0 is
            // picked and its single empty entry is skipped by VideoAdapter.
            if (videoFiles.containsKey(i)) {
                mLvVideos.setAdapter(new VideoAdapter(videoFiles.get(i).split(";")));
                setTabColor(i);
                mTvCurrentLine.setText("已选择线路" + (i + 1));
                break;
            }
        }

    }

    /**
     * Styles the tabs as one segmented bar. The first tab and the last visible tab get their own
     * drawables, and the selected tab is then restyled.
     */
    private void setTabColor(int id) {
        // 获取最后一个可见线路
        int largeLineID = 0;

        // largeLineID ends as the highest visible index, and 0 when only tab 0 shows.
        for (int i = 0; i < mTvLines.length; i++) {
            if (mTvLines[i].getVisibility() == View.VISIBLE) {
                largeLineID = i;
            }
        }
        // Every one of the eight tabs is reset, hidden ones included, before the selected one is
        // restyled.
        for (int j = 0; j < mTvLines.length; j++) {
            if (j == 0) {
                mTvLines[j].setBackgroundResource(R.drawable.cloud_company_all_car_unselected_shape);
            } else if (j == largeLineID) {
                mTvLines[j].setBackgroundResource(R.drawable.cloud_company_offline_unselected_shape);
            } else {
                mTvLines[j].setBackgroundColor(getResources().getColor(R.dimen.activity_horizontal_margin));
            }
            mTvLines[j].setTextColor(getResources().getColor(R.dimen.px_148));
        }
        mLlLine.setBackgroundResource(R.drawable.btn_round_gray_color);

        for (int i = 0; i < 8; i++) {
            if (id == i) {
                // When tab 0 is the only visible tab, it takes the drawable meant for a single
                // selected tab. Otherwise the first and last tabs keep their end drawables in
                // selected form.
                if (id == 0 && largeLineID == 0) {
                    mTvLines[i].setBackgroundResource(R.drawable.cloud_company_single_car_selected_shape);
                    mTvLines[i].setTextColor(getResources().getColor(R.dimen.activity_horizontal_margin));
                } else if (id == 0 && largeLineID != 0) {
                    mTvLines[i].setBackgroundResource(R.drawable.cloud_company_all_car_selected_shape);
                    mTvLines[i].setTextColor(getResources().getColor(R.dimen.activity_horizontal_margin));
                } else if (id == largeLineID && largeLineID != 0) {
                    mTvLines[i].setBackgroundResource(R.drawable.cloud_company_offline_selected_shape);
                    mTvLines[i].setTextColor(getResources().getColor(R.dimen.activity_horizontal_margin));
                } else {
                    mTvLines[i].setBackgroundColor(getResources().getColor(R.dimen.px_147));
                    mTvLines[i].setTextColor(getResources().getColor(R.dimen.activity_horizontal_margin));
                }
            }
        }
    }

    /**
     * Shows the loading overlay with the given text. Every path that shows it hides it again
     * through dismissLoadingProgressBar or stopPlay.
     */
    private void showLoadingProgressBar(String content) {
        mLlLoading.setVisibility(View.VISIBLE);
        mTvLoading.setText(content);

    }

    private void dismissLoadingProgressBar() {
        mLlLoading.setVisibility(View.GONE);

    }

    /**
     * Toggles the vehicle popup. Opening it builds a fresh adapter over carPlateList, and closing
     * it refreshes the adapter before dismissing.
     */
    private void showPopupWindow() {
        if (!mPwCarResult.isShowing()) {
            // The x offset places the popup near the right edge of the search bar's anchor.
            mPwCarResult.showAsDropDown(mLlSearch, CommonUtil.getScreenWidth(this) - 20, 0);
            adapter = new BaseAdapter() {
                @Override
                public View getView(final int position, View view, ViewGroup parent) {
                    // Rows are inflated only when no recycled view is given, and the shared holder
                    // is stored as the tag.
                    if (view == null) {
                        view = LayoutInflater.from(ReviewVideosActivity.this).inflate(R.layout.video_list_view, null);
                        view.setTag(searcholder);
                    } else {
                        searcholder = (SearchViewHolder) view.getTag();
                    }
                    // 拿到界面的控件
                    searcholder.carPlate = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.video_list_car_plate_tv);
                    searcholder.carOnLine = (ImageView) view.findViewById(com.galravio.vm_xbtvps.R.id.video_list_car_state_online_iv);
                    searcholder.carOffLine = (ImageView) view.findViewById(com.galravio.vm_xbtvps.R.id.video_list_car_state_offline_iv);
                    // The body does not use i, so it repeats one status lookup. With an empty
                    // mapStatus it never runs, and the icons keep their earlier visibility.
                    for (int i = 0; i < CompanyMonitorActivity.mapStatus.size(); i++) {
                        if (CompanyMonitorActivity.mapStatus.containsKey(carPlateList.get(position).get("CarID"))) {
                            // The second comma-separated field of a status is 1 for online. Any
                            // other value, or a missing key, shows the offline icon.
                            if (CompanyMonitorActivity.mapStatus.get(carPlateList.get(position).get("CarID")).split(",")[1].equals("1")) {
                                searcholder.carOnLine.setVisibility(View.VISIBLE);
                                searcholder.carOffLine.setVisibility(View.GONE);
                            } else {
                                searcholder.carOnLine.setVisibility(View.GONE);
                                searcholder.carOffLine.setVisibility(View.VISIBLE);
                            }
                        } else {
                            searcholder.carOnLine.setVisibility(View.GONE);
                            searcholder.carOffLine.setVisibility(View.VISIBLE);
                        }
                    }

                    searcholder.carPlate.setText(carPlateList.get(position).get("CarPlate"));
                    searcholder.carPlate.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Stop and close run before simID changes, so they address the
                            // previous vehicle's stream.
                            stopPlay();
                            sendCloseRequest();
                            file = "";
                            videoFiles.clear();
                            mLvVideos.setAdapter(new VideoAdapter(new String[]{}));
                            // An offline or unknown vehicle only gets a toast; the switch below
                            // still happens.
                            if (CompanyMonitorActivity.mapStatus.containsKey(carPlateList.get(position).get("CarID")) && CompanyMonitorActivity.mapStatus
                                    .get(carPlateList.get(position).get("CarID")).split(",")[1].equals("0")) {
                                ToastUtil.showShort("车辆离线，无法播放视频");
                            } else if (!CompanyMonitorActivity.mapStatus.containsKey(carPlateList.get(position).get("CarID"))) {
                                ToastUtil.showShort("车辆离线，无法播放视频");
                            }
                            simID = carPlateList.get(position).get("SimID");
                            devType = carPlateList.get(position).get("DeviceType");
                            plate = carPlateList.get(position).get("CarPlate");
                            // The new camera count decides how many tabs the next video list popup
                            // shows. A missing CameraNum makes Integer.valueOf throw.
                            videoNumbers = Integer.valueOf((carPlateList.get(position).get("CameraNum")));
                            mTvTitle.setText(plate);
                            // The keyboard is hidden through the focused view's window token, so a
                            // view must have focus here.
                            mPwCarResult.dismiss();//不管是播放还是视频，都要关闭掉popupWindow
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    });
                    return view;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public Object getItem(int position) {
                    return carPlateList.get(position);
                }

                @Override
                public int getCount() {
                    return carPlateList.size();
                }

            };
            listView.setAdapter(adapter);
        } else {
            // This branch runs only when the popup is open.
            if (mPwCarResult.isShowing()) {
                adapter.notifyDataSetChanged();
                mPwCarResult.dismiss();
            }
        }

    }

    /**
     * Row views of the vehicle list: plate text plus online and offline icons, one of which is
     * shown.
     */
    class SearchViewHolder {
        private ImageView carOffLine;
        private ImageView carOnLine;
        private TextView carPlate;
    }

    /**
     * Lists one channel's file entries, each a comma-separated record. The empty constructor
     * leaves the array null.
     */
    class VideoAdapter extends BaseAdapter {

        /**
         * Entries for one channel, split on ';' from videoFiles. An empty channel gives an array
         * with one empty string.
         */
        private String[] file;

        public VideoAdapter() {
        }

        public VideoAdapter(String[] file) {
            this.file = file;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return file[position];
        }

        @Override
        public int getCount() {
            return file.length;
        }

        /**
         * Binds one file entry to a row and sets its click to start playback of that file.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(ReviewVideosActivity.this).inflate(R.layout.item_video_list, null);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Views are looked up again on each call, so the holder only carries them within this
            // call.
            holder.mLlItem = (LinearLayout) view.findViewById(com.galravio.vm_xbtvps.R.id.item_video_list_ll);
            holder.mTvFileName = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.item_video_list_file_name_tv);
            holder.mTvStartTime = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.item_video_list_start_time_tv);
            holder.mTvStopTime = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.item_video_list_stop_time_tv);
            if (!TextUtils.isEmpty(file[position]) && !file[position].trim().equals("null")) {
                // 第0项为文件名，第2项为通道号，第5、6项为开始、结束时间，第7项为文件大小
                final String[] currentFile = file[position].split(",");
                // Bytes become kilobytes, and sizes over 1024 K are shown in megabytes. Example:
                // 512000 bytes gives 500.00k, and 3145728 bytes gives 3072 K, shown as 3.00M.
                Double sizeK = Double.valueOf(currentFile[7]) / 1024;
                if (sizeK <= 1024) {
                    holder.mTvFileName.setText("文件大小：" + String.format("%.2f", sizeK) + "k");
                } else {
                    holder.mTvFileName.setText("文件大小：" + String.format("%.2f", sizeK / 1024) + "M");
                }
                // The record's times are in seconds, and changeMsecToSimpleTime takes
                // milliseconds.
                holder.mTvStartTime.setText("开始时间：" + UtilDate.changeMsecToSimpleTime(Long.valueOf(currentFile[5]) * 1000));
                holder.mTvStopTime.setText("结束时间：" + UtilDate.changeMsecToSimpleTime(Long.valueOf(currentFile[6]) * 1000));
                // currentFile is final so this listener keeps the record of its own row.
                holder.mLlItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showLoadingProgressBar("正在加载请稍候");
                        mVvPlayer.stopPlayback();
                        mVvPlayer.release(true);
                        mVvPlayer.getRenderView().setBackgroundWithBlack();
                        sendCloseRequest();
                        // These times drive the progress display in case 1001 and the seek
                        // mapping, so they must be set before playback starts.
                        videoBeginTime = currentFile[5];
                        videoStopTime = currentFile[6];
                        // Playback starts at offset "0" of the chosen file.
                        requestVideoUrl(currentFile[0], videoBeginTime, videoStopTime, "0");
                        popupWindow.dismiss();
                    }
                });
            } else {
                // Empty and "null" entries leave the row's texts and click as they were.
                LogUtil.i("执行到内容为空了");
            }
            return view;
        }

    }

    /**
     * Row views of the file list: the clickable row, the size text and the start and end texts.
     */
    class ViewHolder {
        LinearLayout mLlItem;
        TextView mTvFileName;
        TextView mTvStartTime;
        TextView mTvStopTime;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing activity stops the heartbeat loop, and the refresh, network-check and hide
        // messages are dropped. The close request is still sent for the current channel.
        activity = null;
        commonHandler.removeCallbacksAndMessages(null);
        if (mVvPlayer != null) {
            mVvPlayer.stopPlayback();
            mVvPlayer.release(true);
        }
        sendCloseRequest();
    }
}
