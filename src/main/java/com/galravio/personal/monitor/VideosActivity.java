/*
 * Plays live camera streams of one vehicle in a 2x2 grid: each of eight channel toggles claims the
 * lowest free player slot, asks the server for a stream (cmdType 1) and plays the address it
 * returns. The list of {VideoView, CheckBox} pairs links active channels to slots, and urlList
 * holds each slot's address once a reply contains "open ok:". A 40 s TimeOutTimer, a 30 s
 * VideoTimer and a one-second lag check retry or close stalled slots, and a ten-second heartbeat
 * runs on the same handler. Company logins can search for and switch vehicles, which closes open
 * channels and changes the request parameters.
 */
package com.galravio.personal.monitor;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.IjkVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 查看实时视频的页面
 */
@ContentView(R.layout.activity_video)
public class VideosActivity extends BaseActivity {

    /****************************
     * 标题栏相关
     ****************************/
    @ViewInject(R.id.activity_base_title1_tv)
    TextView mTvTitle; //标题栏内容

    /**
     * Root layout handed to ImmersedStatusbarUtils in onCreate, only on API 19 and above.
     */
    @ViewInject(R.id.activity_video_linear)
    LinearLayout linear;

    /****************************
     * 布局栏相关
     ****************************/
    @ViewInject(R.id.activity_video_search_et)
    AutoCompleteTextView mActvSearch; //搜索框

    @ViewInject(R.id.activity_video_search_iv)
    ImageView mIvSearch; //搜索框中的搜索图标

    @ViewInject(R.id.activity_video_search_delete_iv)
    ImageView mIvSearchDel;//搜索框中的删除图标

    @ViewInject(R.id.activity_video_search_ll)
    LinearLayout mLlSearch; //搜索框的布局

    @ViewInject(R.id.activity_video_all_video_views_ll)
    LinearLayout mLlAllVideo; //四个视频视图布局和一个水平分割线布局的总布局

    /**
     * 四个视频布局相关
     */
    @ViewInject(R.id.first_video_view_rl)
    RelativeLayout mRlFirst;
    @ViewInject(R.id.second_video_view_rl)
    RelativeLayout mRlSecond;
    @ViewInject(R.id.third_video_view_rl)
    RelativeLayout mRlThird;
    @ViewInject(R.id.fourth_video_view_rl)
    RelativeLayout mRlFourth;


    /**
     * 四个视频播放视图
     */
    @ViewInject(R.id.first_video_view)
    IjkVideoView mVvFirst;
    @ViewInject(R.id.second_video_view)
    IjkVideoView mVvSecond;
    @ViewInject(R.id.third_video_view)
    IjkVideoView mVvThird;
    @ViewInject(R.id.fourth_video_view)
    IjkVideoView mVvFourth;

    /**
     * 四个视频加载时的进度条
     */
    @ViewInject(R.id.first_progressBar)
    ProgressBar mPbFirst;
    @ViewInject(R.id.second_progressBar)
    ProgressBar mPbSecond;
    @ViewInject(R.id.third_progressBar)
    ProgressBar mPbThird;
    @ViewInject(R.id.fourth_progressBar)
    ProgressBar mPbFourth;


    /**
     * 分割线
     */
    @ViewInject(R.id.vertical_first_border_view)
    View mVFirstBorder; //两个竖分割线其中的一条
    @ViewInject(R.id.vertical_second_border_view)
    View mVSecondBorder; //两个竖分割线其中的一条
    @ViewInject(R.id.horizontal_border_view)
    View mVHorBorder; //水平分割线

    /**
     * 视频线路选择布局
     */
    @ViewInject(R.id.activity_videos_first_line_ll)
    LinearLayout mLlFirst;
    @ViewInject(R.id.activity_videos_second_line_ll)
    LinearLayout mLlSecond;
    @ViewInject(R.id.activity_videos_third_line_ll)
    LinearLayout mLlThird;
    @ViewInject(R.id.activity_videos_fourth_line_ll)
    LinearLayout mLlFourth;
    @ViewInject(R.id.activity_videos_fifth_line_ll)
    LinearLayout mLlFifth;
    @ViewInject(R.id.activity_videos_sixth_line_ll)
    LinearLayout mLlSixth;
    @ViewInject(R.id.activity_videos_seventh_line_ll)
    LinearLayout mLlSeventh;
    @ViewInject(R.id.activity_videos_eighth_line_ll)
    LinearLayout mLlEighth;

    /**
     * CheckBox
     */
    @ViewInject(R.id.activity_videos_first_line_cb)
    CheckBox mCbFirst;
    @ViewInject(R.id.activity_videos_second_line_cb)
    CheckBox mCbSecond;
    @ViewInject(R.id.activity_videos_third_line_cb)
    CheckBox mCbThird;
    @ViewInject(R.id.activity_videos_fourth_line_cb)
    CheckBox mCbFouth;
    @ViewInject(R.id.activity_videos_fifth_line_cb)
    CheckBox mCbFifth;
    @ViewInject(R.id.activity_videos_sixth_line_cb)
    CheckBox mCbSixth;
    @ViewInject(R.id.activity_videos_seventh_line_cb)
    CheckBox mCbSeventh;
    @ViewInject(R.id.activity_videos_eighth_line_cb)
    CheckBox mCbEighth;

    /****************************
     * 必要数据
     ****************************/
    private int screenWidth; //屏幕宽度
    /**
     * Side length in px of each square video cell, half the screen width minus 8; a 1080 px wide
     * screen gives 540 - 8 = 532.
     */
    private int halfWidth; //每个视频布局的边长

    /**
     * Rows copied from CompanyMonitorActivity.videosList that back the search popup's adapter;
     * cleared and refilled on every text change or search-icon tap.
     */
    private List<Map<String, String>> carPlateList = new ArrayList<>(); //车牌结果集
    private PopupWindow mPwCarResult; //车牌搜索框的结果
    private BaseAdapter adapter;//车牌搜索的适配器
    private ListView listView; //结果列表

    /**
     * Slot-indexed like videoViews, progressBars, videoTimers, lastPosition and lastPasuseTime:
     * index 0 is the first cell, 3 the fourth.
     */
    private RelativeLayout[] videoLayouts; //四个视频的布局

    private IjkVideoView[] videoViews; //四个视频播放器视图

    private ProgressBar[] progressBars; //四个视频的进度条

    /**
     * init copies these still-null fields into videoTimers; afterwards only the array slots are
     * assigned, in the "open ok:" branch of onCheck.
     */
    private VideoTimer firstVideoTimer;
    private VideoTimer secondVideoTimer;
    private VideoTimer thirdVideoTimer;
    private VideoTimer fourthVideoTimer;

    private VideoTimer[] videoTimers; //播放视频的定时器，用于停滞不前时重新播放使用

    /**
     * onCheck refuses a fifth entry, so this holds at most four pairs; a slot is free exactly when
     * no entry names it under "VideoView".
     */
    private List<Map<String, Integer>> list = new ArrayList<>(); //CheckBox选择时的结果集，例如：选择了1,2 ,则list中显示[{"VideoView":0,"CheckBox":0},{"VideoView":1,"CheckBox":1}]
    private Map<String, Integer> map = new HashMap<>(); //list的元素

    /**
     * Each VideoTimer constructor adds one {index: slot, url: address} entry; the lag check walks
     * only this list, so a slot is watched for stalls only after its address has arrived.
     */
    private List<Map<String, String>> urlList = new ArrayList<>(); //存储视频请求结果成功的集合
    private Map<String, String> urlMap = new HashMap<>(); //urlList的元素

    private ViewHolder holder = new ViewHolder();

    /**
     * Playback position of each slot at the previous one-second lag check; an unchanged value on
     * the next check marks the slot as stalled.
     */
    private int[] lastPosition = new int[4]; //记录最后播放的位置

    private int[] checkBoxIDs; //线路布局的id

    private CheckBox[] checkBoxes; //线路checkbox

    private LinearLayout[] checkBoxLayouts; //线路布局

    /**
     * Rebuilt from list for every candidate slot in onCheck's free-slot search.
     */
    private List<Integer> checkVideoPath = new ArrayList<>(); //记录已占用的视频视图序号

    /**
     * Set to the slot found by the free-slot search, then overwritten in the "open ok:" branch
     * with the slot whose channel matches the reply; the new VideoTimer is bound to this value.
     */
    private int currentVideoIndex; //当前正在播放的视频视图

    private String requestError = "加载失败 , 请稍后重试"; //视频地址请求失败

    private String timeoutError = "请求超时 , 请稍后重试";//视频播放超时

    private long lastClickTime;

    /**
     * Holds a layout view id, not a time; while any slot is fullscreen, a second tap on this same
     * id is ignored at the top of onCheck.
     */
    private long lastClickCheckbox; //最后一个被点击的线路布局的id

    /**
     * While any of these four flags is true, both timers skip their close path and onCheck sends
     * taps on an open channel to the slot layout's click instead of closing it.
     */
    private boolean isFirstFullscreen = false; //记录当前是否全屏了

    private boolean isSecondFullscreen = false;

    private boolean isThirdFullscreen = false;

    private boolean isFourthFullsereen = false;

    /**
     * Per-slot mark: onCheck clears all four and sets only the slot it is about to click in
     * fullscreen mode.
     */
    private boolean[] isClickCheckBox = new boolean[4];

    /**
     * Every TimeOutTimer and VideoTimer started here is kept, so choosing another vehicle and
     * onDestroy can cancel all of them.
     */
    private List<CountDownTimer> requestTimers = new ArrayList<>(); //存放CountDownTimer对象

    /**
     * Each entry pairs a slot ("VideoView") with its TimeOutTimer ("Timer"); entries are read when
     * the slot is reopened and when its VideoTimer gives up, to cancel the timer.
     */
    private Map<String, Object> timeOutMap = new HashMap<>(); //用在请求开始时创建的定时器对象，判断服务器在40秒内是否响应

    private List<Map<String, Object>> timeOutTimers = new ArrayList<>(); //同上

    /**
     * Milliseconds between heartbeats: 10000 ms, one request every 10 s.
     */
    private long SEND_HEART_TIME = 10000; //向服务器发送视频心跳的间隔

    /**
     * Set true on every channel tap and false after another vehicle is picked, so a late reply to
     * a request for the previous vehicle is dropped.
     */
    private boolean isCheckAndClick = true; //为false时忽略视频请求的回调

    private String plate = "测A 00000" ; //标题

    private String simID = "10000000000"; //请求视频传递的参数

    private String devType = "GPRS-evo"; //请求视频传递的参数

    /**
     * Channels 1 to videoNumbers can be opened; channel layouts at indices videoNumbers..7 are
     * greyed and taps on them are rejected.
     */
    private int videoNumbers = 0 ; //所选车辆的视频路数

    /**
     * Sent as sessionID with every request; renewed when another vehicle is picked from the search
     * results.
     */
    private String sessionID = UtilDate.getCurrentTimeStamp(); //视频请求的参数
    /**************************
     *用以渲染布局
     **************************/

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        plate = getIntent().getExtras().getString("CarPlate");
        simID = getIntent().getExtras().getString("SIM");
        devType = getIntent().getExtras().getString("DevType");
        // CameraNum is optional: when it is missing or empty, videoNumbers stays 0, so all eight
        // channels are greyed and every tap is rejected.
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("CameraNum")))
            videoNumbers = Integer.valueOf(getIntent().getExtras().getString("CameraNum"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        super.init(true, plate, null);
        init();
    }

    /**
     * Builds the slot- and channel-indexed arrays that every handler, runnable and timer indexes
     * into, so it has to run before any tap or timer callback can happen.
     */
    private void init() {
        screenWidth = CommonUtil.getScreenWidth(this); //获取屏幕宽度
        halfWidth = screenWidth / 2 - 8;

        // Only company logins may search other vehicles; every other login gets the search bar
        // hidden.
        if (!(Boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class))
            mLlSearch.setVisibility(View.GONE); //	标识是否公司账号登陆，不是则隐藏搜索框

        /**
         * 搜索框的监听
         */
        mActvSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Keeps each vehicle whose trimmed plate, SIM id or device number contains the
                // typed text; typing 123 keeps a row whose SimID contains 123. An empty text is
                // contained in every string, so clearing the box lists all vehicles.
                carPlateList.clear();
                Map<String, String> map;
                for(int i = 0 ; i < CompanyMonitorActivity.videosList.size() ; i++){
                    map = CompanyMonitorActivity.videosList.get(i);
                    if(map.get("CarPlate").trim().contains(text) || map.get("SimID").trim().contains(text) || map.get("DeviceNO").trim().contains(text)){
                        carPlateList.add(map);
                    }
                }
                // The first call shows the popup and builds its adapter; while the popup is
                // showing, later calls only refresh the rows.
                showPopupWindow();
                // The search icon shows for an empty box and the delete icon for any text, never
                // both.
                if (TextUtils.isEmpty(text)) {
                    mIvSearch.setVisibility(View.VISIBLE);
                    mIvSearchDel.setVisibility(View.GONE);
                } else {
                    mIvSearch.setVisibility(View.GONE);
                    mIvSearchDel.setVisibility(View.VISIBLE);
                }
            }
        });

        // The popup and its list are inflated once here and reused for every search;
        // showPopupWindow only sets or refreshes the adapter.
        View view = LayoutInflater.from(this).inflate(R.layout.search_video_result, null);
        mPwCarResult = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPwCarResult.setOutsideTouchable(true);
        // The empty BitmapDrawable background, together with outside touchable, lets a tap outside
        // the popup dismiss it.
        mPwCarResult.setBackgroundDrawable(new BitmapDrawable());
        mPwCarResult.setOutsideTouchable(true);
        mPwCarResult.setContentView(view);
        listView = (ListView) view.findViewById(R.id.search_video_ll);

        // Slot order 0..3 matches the first..fourth cells, and every other slot-indexed array
        // follows the same order.
        videoViews = new IjkVideoView[]{mVvFirst, mVvSecond, mVvThird, mVvFourth};
        //初始化四个视频播放视图
        for (int i = 0; i < videoViews.length; i++) {
            videoViews[i].requestFocus();
            videoViews[i].setClickable(true);
        }

        //四个视频布局
        videoLayouts = new RelativeLayout[]{mRlFirst, mRlSecond, mRlThird, mRlFourth};
        //checkboxes的布局
        checkBoxLayouts = new LinearLayout[]{mLlFirst,
                mLlSecond, mLlThird, mLlFourth, mLlFifth, mLlSixth, mLlSeventh, mLlEighth};

        //四个视频布局的加载进度条
        progressBars = new ProgressBar[]{mPbFirst, mPbSecond, mPbThird, mPbFourth};

        //线路布局的id
        checkBoxIDs = new int[]{R.id.activity_videos_first_line_ll, R.id.activity_videos_second_line_ll, R.id.activity_videos_third_line_ll
        , R.id.activity_videos_fourth_line_ll, R.id.activity_videos_fifth_line_ll, R.id.activity_videos_sixth_line_ll, R.id.activity_videos_seventh_line_ll
        , R.id.activity_videos_eighth_line_ll};

        //线路checkbox
        checkBoxes = new CheckBox[]{mCbFirst, mCbSecond, mCbThird, mCbFouth, mCbFifth, mCbSixth, mCbSeventh, mCbEighth};

        //四个播放视频的定时器
        videoTimers = new VideoTimer[]{firstVideoTimer, secondVideoTimer, thirdVideoTimer, fourthVideoTimer};

        //设置四个视频布局的宽高
        setWidthHeight(mRlFirst, halfWidth, halfWidth);
        setWidthHeight(mRlSecond, halfWidth, halfWidth);
        setWidthHeight(mRlThird, halfWidth, halfWidth);
        setWidthHeight(mRlFourth, halfWidth, halfWidth);

        //设置没有线路的选择框为灰色
        for (int i = videoNumbers; i < 8; i++) {
            checkBoxLayouts[i].setBackgroundResource(R.drawable.bg_video_checked_shape);
        }
    }

    /**
     * 搜索框的点击监听，查询,更新布局
     */
    @Event(value = {R.id.activity_video_search_iv, R.id.activity_video_search_delete_iv})
    private void search(View view) {
        // The search icon lists every vehicle whatever was typed; the delete icon clears the text,
        // which fires afterTextChanged and lists all vehicles again.
        switch (view.getId()) {
            case R.id.activity_video_search_iv: //查询图标点击
                carPlateList.clear();
                carPlateList.addAll(CompanyMonitorActivity.videosList);
                showPopupWindow();
                break;
            case R.id.activity_video_search_delete_iv://清空搜索框
                mActvSearch.setText("");
                mIvSearch.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 视频线路布局被点击时的监听
     */
    @Event(value = {R.id.activity_videos_first_line_ll, R.id.activity_videos_second_line_ll, R.id.activity_videos_third_line_ll
            , R.id.activity_videos_fourth_line_ll, R.id.activity_videos_fifth_line_ll, R.id.activity_videos_sixth_line_ll, R.id.activity_videos_seventh_line_ll
            , R.id.activity_videos_eighth_line_ll})
    private void onCheck(View view){
        //全屏时重复点击同一线路不做处理
        if(isFirstFullscreen || isSecondFullscreen || isThirdFullscreen || isFourthFullsereen){
            if(view.getId() == lastClickCheckbox ){
                return ;
            }
        }
        // Each channel tap toggles that channel. An unchecked channel claims the lowest free slot,
        // starts a 40 s timeout and sends cmdType 1. A checked channel either forwards the click
        // to its slot layout when fullscreen, or closes: spinner hidden, box unchecked, list and
        // urlList entries dropped, VideoTimer cancelled, player released and a stop queued.
        isCheckAndClick = true;
           for(int i = 0 ; i < checkBoxIDs.length ; i++){
               if(checkBoxIDs[i] == view.getId()){
                   if(!checkBoxes[i].isChecked()){
                       // i is zero-based, so i + 1 is the channel number; with 2 cameras the third
                       // layout (i = 2) gets the no-resource toast.
                       if((i + 1 ) > videoNumbers){ //判断当前线路号和线路总数
                           ToastUtil.showShort("当前线路无视频资源");
                           return ;
                       }
                       // Four slots exist, so a fifth open channel is refused before any slot
                       // search.
                       if(list.size() >= 4) { //当视频列表大于等于4 ， 返回
                           ToastUtil.showShort("超过最大播放上限");
                           return;
                       }
                       //查找第一个未被占用的视频视图
                       for(int j = 0 ;  j < videoViews.length ; j++){
                           // Because checkVideoPath is rebuilt from list for each j, the first j
                           // not in it is the lowest free slot; with slots 0 and 2 busy, j = 1 is
                           // taken.
                           checkVideoPath.clear(); //清空已添加的视频
                           //遍历视频列表，将其中的视频视图序号放到checkVideoPath
                           for(int k = 0 ; k < list.size() ; k++){
                               checkVideoPath.add(list.get(k).get("VideoView"));
                           }
                           //直到第一次出现未播放的视图
                           if(!checkVideoPath.contains(j)){
                               map = new HashMap<>();
                               currentVideoIndex = j ; //当前正在播放的视频路数序号
                               // The spinner is shown before the request because the timeout and
                               // failure checks below act only on a slot whose spinner is VISIBLE.
                               progressBars[j].setVisibility(View.VISIBLE); //显示视频播放进度条
                               checkBoxes[i].setChecked(true); //是视频布局的选择框为选择状态
                               map.put("VideoView" , j); //未播放的视图
                               map.put("CheckBox" , i); //线路选择框
                               list.add(map); //添加至视频集合

                               // Cancels any timeout timer still registered for this slot, so a
                               // slot closed and reopened within 40 s is not closed by the older
                               // timer.
                               for (int s = 0; s < timeOutTimers.size(); s++) {
                                   if(Integer.valueOf(timeOutTimers.get(s).get("VideoView").toString()) == j) {
                                       CountDownTimer timer = (CountDownTimer) timeOutTimers.get(s).get("Timer");
                                       timer.cancel();
                                   }
                               }
                               //40秒后判断服务器是否向客户端发送了数据
                               TimeOutTimer timer = new TimeOutTimer(j , i);
                               timer.start();
                               requestTimers.add(timer);

                               // Each timer keeps its own entry, so a later open of the same view
                               // slot still finds it and cancels it.
                               timeOutMap = new HashMap<>();
                               timeOutMap.put("VideoView" , j);
                               timeOutMap.put("Timer" , timer);
                               timeOutTimers.add(timeOutMap);

                               // Resets the stall clock so the lag check times this new stream
                               // from scratch.
                               lastPasuseTime[j] = 0 ;
                               /**
                                * 视频请求
                                */
                               requestVideo(i + 1 , 1 , new TrackingRequest.SuccessResponseListener() {

                                   @Override
                                   public void onResponse(String response) {
                                       try {
                                       // After another vehicle is picked this stays false until
                                       // the next tap, so replies to the earlier request are
                                       // ignored.
                                       if(isCheckAndClick){
                                           if(response.contains("open fail")){ //如果视频地址请求失败
                                               // Activity.isDestroyed exists only from API 17;
                                               // above that level the toast is skipped once the
                                               // activity is gone, while older versions always show
                                               // it.
                                               if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
                                                   if(!isDestroyed()) {
                                                       if (response.contains("device 3G not online"))
                                                           ToastUtil.showShort("正在打开3G链路，请稍后重试 ");
                                                       else
                                                           ToastUtil.showShort("加载视频地址失败 ");
                                                   }
                                               }else{
                                                   if(response.contains("device 3G not online"))
                                                       ToastUtil.showShort("正在打开3G链路，请稍后重试 ");
                                                   else
                                                       ToastUtil.showShort("加载视频地址失败 ");
                                               }
                                               // The reply's final character is read as a digit and
                                               // matched against the zero-based "CheckBox" index in
                                               // list; a reply ending in 2 selects the entry with
                                               // CheckBox 2. With no match both stay 0, so slot 0
                                               // and channel index 0 are used.
                                               int currentVideo = 0;
                                               int currentCheck = 0 ;
                                               for(int p = 0 ; p < list.size() ; p++){
                                                   if(list.get(p).get("CheckBox") == Integer.valueOf(response.substring(response.length() - 1 , response.length()))){
                                                       currentVideo = list.get(p).get("VideoView");
                                                       currentCheck = list.get(p).get("CheckBox");
                                                   }
                                               }
                                               // Only a slot still loading (not playing, spinner
                                               // and player visible) is closed: a stop for the
                                               // one-based channel is queued, the player stops, its
                                               // spinner hides and the box is unchecked.
                                               if(!videoViews[currentVideo].isPlaying() && progressBars[currentVideo].getVisibility() == View.VISIBLE && videoViews[currentVideo].getVisibility() == View.VISIBLE){
                                                   Message msg = new Message();
                                                   msg.what = 1;
                                                   msg.obj = currentCheck + 1;
                                                   handler.sendMessage(msg);
                                                   videoViews[currentVideo].stopPlayback();
                                                   progressBars[currentVideo].setVisibility(View.GONE);
                                                   checkBoxes[currentCheck].setChecked(false);

                                                   // Returns right after removing the entry, so the
                                                   // loop never continues over the shifted list.
                                                   for(int k = 0 ; k < list.size() ; k++){
                                                       if(list.get(k).get("VideoView") == currentVideo){
                                                           list.remove(k);
                                                           return ;
                                                       }
                                                   }
                                               }
                                           }else if(response.contains("open ok:")){ //视频地址请求成功
                                               // The text after "open ok:" is the stream address;
                                               // its final character, read as a digit, picks the
                                               // list entry whose CheckBox index matches, and that
                                               // entry's slot becomes currentVideoIndex.
                                               String url = response.replace("open ok:" , "");
                                               if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
                                                   if(!isDestroyed()) {
                                                       ToastUtil.showShort("请求视频成功 , 正在加载");
                                                   }
                                               }else
                                                   ToastUtil.showShort("请求视频成功 , 正在加载");

                                               for(int m = 0 ; m < list.size() ; m++){
                                                   if(list.get(m).get("CheckBox") == Integer.valueOf(url.subSequence(url.length() - 1 , url.length()).toString())){
                                                       currentVideoIndex = list.get(m).get("VideoView");
                                                   }
                                               }
                                               // The 30 s VideoTimer's constructor also adds
                                               // {index, url} to urlList, which puts the slot under
                                               // the lag check; playback starts in its first
                                               // onTick, when about 29 s remain.
                                               VideoTimer currentTimer = new VideoTimer(30*1000 , currentVideoIndex , response.replace("open ok:" , ""));
                                               currentTimer.start();
                                               requestTimers.add(currentTimer);
                                               videoTimers[currentVideoIndex] = currentTimer;
                                               // Removing before posting keeps one heartbeat loop
                                               // and one lag loop, however many streams succeed,
                                               // instead of stacking another pair per success.
                                               handler.removeCallbacks(videoHeartRunnable);
                                               handler.postDelayed(videoHeartRunnable , SEND_HEART_TIME);
                                               handler.removeCallbacks(videoLagRunnable);
                                               handler.postDelayed(videoLagRunnable , 1 * 1000);
                                           }
                                       }
                                       }catch (Exception e){
                                           e.printStackTrace();
                                       }
                                   }
                               }, errorListener);
                               // Only one slot is claimed per tap.
                               return; //没必要多次循环了
                           }
                       }
                   }else{
                       for(int j = 0 ; j < list.size() ; j++){
                           if(i == list.get(j).get("CheckBox")){
                               int checkedVideo = list.get(j).get("VideoView");
                               // While any slot is fullscreen, tapping an open channel does not
                               // close it: only its slot is marked, that slot's layout is clicked,
                               // and the layout id is kept so an identical next tap is ignored.
                               if(isFirstFullscreen || isSecondFullscreen || isThirdFullscreen || isFourthFullsereen){
                                   for(int k = 0 ; k < 4 ; k++){
                                       isClickCheckBox[k] = false;
                                   }
                                   isClickCheckBox[checkedVideo] = true;
                                       videoLayouts[checkedVideo].performClick();
                                   lastClickCheckbox = view.getId();
                                   return ;
                               }
                               /**
                                *执行关闭操作
                                * 1、更新进度条，和本身状态
                                * 2、更新checkBoxes
                                * 3、关闭此视频，并通知服务器终止此路视频
                                **/
                               progressBars[checkedVideo].setVisibility(View.GONE);
                               checkBoxes[i].setChecked(false);
                               list.remove(j); //如果有多路视频，移除使用
                               // videoTimers holds a timer only after an address arrived, so a
                               // slot closed while still loading has nothing to cancel here.
                               if(videoTimers[checkedVideo] != null){
                                   videoTimers[checkedVideo].cancel();
                               }
                               // Dropping the slot's address takes it out of the lag check.
                               for (int t = 0; t < urlList.size(); t++) {
                                   if(Integer.valueOf(urlList.get(t).get("index")) == checkedVideo)
                                       urlList.remove(t);
                               }
                               videoViews[checkedVideo].stopPlayback();
                               videoViews[checkedVideo].release(true);
                               videoViews[checkedVideo].getRenderView().setBackgroundWithBlack();

                               // The stop goes through the handler as message 1 carrying the
                               // one-based channel, which the handler sends as cmdType 2.
                               Message msg = new Message();
                               msg.what = 1;
                               msg.obj = i + 1;
                               handler.sendMessage(msg);
                               Log.i("TAG" , "关闭---"+ urlList.toString() +"-----list:" + list.toString());
                               return;
                           }
                       }

                   }
               }
           }

    }

    /***************************
     * 逻辑事件
     ***************************/

    /**
     * 每隔SEND_HEART_TIME(10秒)向服务器发送一次心跳包
     */
    private Runnable videoHeartRunnable = new Runnable() {
        // Heartbeats cover only the first channel in list, with cmdType 3; with no channel open
        // nothing is sent, but the loop reschedules every 10 s until onDestroy clears the handler.
        @Override
        public void run() {
            if(list.size() > 0 )
                requestVideo(list.get(0).get("CheckBox") + 1 , 3 , listener , errorListener);
            handler.postDelayed(videoHeartRunnable , SEND_HEART_TIME);
        }
    };

    /**
     * Per slot, the System.currentTimeMillis value at which the current stall was first seen, or 0
     * while the slot is not stalled.
     */
    private long[] lastPasuseTime = new long[4];
    /**
     * 每隔1秒判断视频卡顿
     */
    private Runnable videoLagRunnable = new Runnable() {
        // Runs about once a second over every slot in urlList, that is every slot whose stream
        // address has arrived.
        @Override
        public void run() {
            for(int i = 0 ; i < urlList.size() ; i++){
              int currentVideo = Integer.valueOf(urlList.get(i).get("index"));
                int position = videoViews[currentVideo].getCurrentPosition();
                // The same position as one second earlier counts as a stall: the spinner shows and
                // the stall is timed.
                if(lastPosition[currentVideo] == position){
                    progressBars[currentVideo].setVisibility(View.VISIBLE);
                    if (lastPasuseTime[currentVideo] == 0) {
                        lastPasuseTime[currentVideo] = System.currentTimeMillis();//第一次记录当前时间
                    }else{ //停留在10、20、30秒时重新播放，超过45秒关闭此路
                        // Stall age in whole seconds; because checks come about once a second, a
                        // retry fires only when the age is exactly 10, 20 or 30, and a check that
                        // skips one of those values skips that retry. Past 45 s the channel is
                        // closed and its stall clock reset.
                        long time = (System.currentTimeMillis() - lastPasuseTime[currentVideo]) / 1000;
                        if(time == 30 || time == 20 || time == 10){
                            playVideos(videoViews[currentVideo], urlList.get(i).get("url"));
                        }else if(time > 45){
                            for (int j = 0; j < list.size(); j++) {
                                if (list.get(j).get("VideoView") == currentVideo) {
                                    // Closing runs through onCheck's close branch via the layout
                                    // click, which also removes this slot from list and urlList.
                                    checkBoxLayouts[list.get(j).get("CheckBox")].performClick();
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        if (!isDestroyed())
                                            ToastUtil.showShort(timeoutError);
                                    } else
                                        ToastUtil.showShort(timeoutError);
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            lastPasuseTime[currentVideo] = 0;
                        }
                    }
                }else{
                    // A position that moved means playback is flowing, so the spinner hides and
                    // the stall clock resets.
                    progressBars[currentVideo].setVisibility(View.GONE);
                    lastPasuseTime[currentVideo] = 0;
                }
              lastPosition[currentVideo] = position;
            }

            handler.postDelayed(videoLagRunnable , 1*1000);
        }
    };

    /**
     * Message 1 carries a one-based channel in obj and sends cmdType 2 for it; the heartbeat and
     * lag runnables are posted to this same handler, created on the thread that builds the
     * activity.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case 1:
                    requestVideo(Integer.valueOf(message.obj+"") , 2 , listener , errorListener);
                    break;
            }
            // Returning false lets Handler.handleMessage run after this callback as well.
            return false;
        }
    });

    /**
     * 视频发送心跳包的回调函数
     */
    private TrackingRequest.SuccessResponseListener listener = new TrackingRequest.SuccessResponseListener() {
        @Override
        public void onResponse(String response) {
            System.out.println(response);
        }
    };
    private TrackingRequest.ErrorResponseListener errorListener = new TrackingRequest.ErrorResponseListener(){
        @Override
        public void onErrorResponse(String response) {
            System.out.println(response);
        }
    };





    /**
     * 显示车辆搜索结果
     */
    private void showPopupWindow() {
        //如果结果框没有显示在搜索框下方 ， 显示之
        if (!mPwCarResult.isShowing()) {
            // The popup opens under the search bar, shifted right by the screen width minus 20 px;
            // after it is dismissed, the next call builds a fresh adapter over carPlateList.
            mPwCarResult.showAsDropDown(mLlSearch, CommonUtil.getScreenWidth(this) - 20, 0);
            adapter = new BaseAdapter() {

                @Override
                public View getView(final int position, View contentView, ViewGroup parent) {

                    // One holder object is shared by every row; its views are looked up again on
                    // each bind, so during this call it always points at the current row.
                    if (contentView == null) {
                        contentView = LayoutInflater.from(VideosActivity.this).inflate(R.layout.video_list_view, null);
                        contentView.setTag(holder);
                    } else {
                        holder = (ViewHolder) contentView.getTag();
                    }

                    holder.carPlate = (TextView) contentView.findViewById(R.id.video_list_car_plate_tv);
                    holder.carOnLine = (ImageView) contentView.findViewById(R.id.video_list_car_state_online_iv);
                    holder.carOffLine = (ImageView) contentView.findViewById(R.id.video_list_car_state_offline_iv);
                    // mapStatus values are comma-separated; when the second field equals "1" the
                    // online icon shows, and any other value or a car missing from the map shows
                    // the offline icon.
                    if (CompanyMonitorActivity.mapStatus.containsKey(carPlateList.get(position).get("CarID"))) {
                        if (CompanyMonitorActivity.mapStatus.get(carPlateList.get(position).get("CarID")).split(",")[1].equals("1")) {
                            holder.carOnLine.setVisibility(View.VISIBLE);
                            holder.carOffLine.setVisibility(View.GONE);
                        } else {
                            holder.carOnLine.setVisibility(View.GONE);
                            holder.carOffLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.carOnLine.setVisibility(View.GONE);
                        holder.carOffLine.setVisibility(View.VISIBLE);
                    }
                    holder.carPlate.setText(carPlateList.get(position).get("CarPlate"));
                    holder.carPlate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An offline vehicle only gets a toast; the switch below runs either
                            // way.
                            if (CompanyMonitorActivity.mapStatus.containsKey(carPlateList.get(position).get("CarID"))
                                    && CompanyMonitorActivity.mapStatus.get(carPlateList.get(position).get("CarID")).split(",")[1].equals("0")) {
                                ToastUtil.showShort("车辆离线，无法播放视频");
                            } else if (!CompanyMonitorActivity.mapStatus.containsKey(carPlateList.get(position).get("CarID"))) {
                                ToastUtil.showShort("车辆离线，无法播放视频");
                            }
                            // Switching vehicle changes simID, devType and sessionID, so every
                            // later heartbeat and stop request uses the new values.
                            simID = carPlateList.get(position).get("SimID");
                            sessionID = UtilDate.getCurrentTimeStamp();
                            devType = carPlateList.get(position).get("DeviceType");
                            plate = carPlateList.get(position).get("CarPlate");

                            // CameraNum must parse as an integer here; it sets which channels can
                            // be opened from now on.
                            videoNumbers = Integer.valueOf(carPlateList.get(position).get("CameraNum")); //所选车辆的摄像头路数
                            mTvTitle.setText(plate); //修改标题
                            mPwCarResult.dismiss(); //关闭搜索框
                            //重置线路布局的背景
                            for(int i = 0  ; i < 8 ; i++){
                                checkBoxLayouts[i].setBackgroundResource(R.dimen.activity_horizontal_margin);
                            }
                            //设置没有线路的选择框为灰色
                            for (int i = videoNumbers; i < 8; i++) {
                                checkBoxLayouts[i].setBackgroundResource(R.drawable.bg_video_checked_shape);
                            }

                            //关闭所有已选中的线路
                            for(int i = 0 ; i < 8 ; i++){
                                if(checkBoxes[i].isChecked()){
                                    checkBoxLayouts[i].performClick();
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Cancels every timeout and video timer started so far, so none fires
                            // for the previous vehicle.
                            for(int i = 0 ; i < requestTimers.size() ; i++){
                                CountDownTimer timer = requestTimers.get(i);
                                if(timer != null){
                                    timer.cancel();
                                }
                            }

                            // Cleared last so replies still pending for the previous vehicle are
                            // ignored until the next channel tap.
                            isCheckAndClick = false ;
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    });

                    return contentView;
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
        } else if (mPwCarResult.isShowing()) {
            adapter.notifyDataSetChanged();
        }
    }




    /**
     * 请求超时定时器，40秒后仍未播放则关闭此路视频
     */
    class TimeOutTimer extends CountDownTimer{

        /**
         * The slot whose playback is watched and the zero-based channel whose stop is sent when
         * the timer expires.
         */
        private int currentVideo;
        private int currentCheck;

        public TimeOutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        /**
         * Runs 40 s with 1 s ticks; onTick does nothing, only onFinish matters.
         */
        public TimeOutTimer(int currentVideoIndex , int currentCheckIndex) {
            super(40 * 1000, 1 * 1000);
            currentVideo = currentVideoIndex;
            currentCheck = currentCheckIndex;
        }
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {

            try {
                // Closes the channel only when the slot never advanced (position 0), is still
                // loading and visible, and no slot is fullscreen; the stop is queued and the
                // layout click then runs onCheck's close branch.
                if (videoViews[currentVideo].getCurrentPosition() == 0 &&
                        progressBars[currentVideo].getVisibility() == View.VISIBLE &&
                        videoViews[currentVideo].getVisibility() == View.VISIBLE &&
                        !isFirstFullscreen && !isSecondFullscreen && !isThirdFullscreen && !isFourthFullsereen) {
                    // If the slot is no longer in list, for example because the user closed it,
                    // nothing happens.
                    for (int k = 0; k < list.size(); k++) {
                        if (list.get(k).get("VideoView") == currentVideo) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = currentCheck + 1;
                            handler.sendMessage(msg);
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
                                if(!isDestroyed())
                                    ToastUtil.showShort(timeoutError);
                            }else
                                ToastUtil.showShort(timeoutError);
                            checkBoxLayouts[list.get(k).get("CheckBox")].performClick();
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }
                    Log.i("TAG" , "超时---"+ urlList.toString() +"-----list:" + list.toString());
                }
            }catch (Exception e){
                  e.printStackTrace();
            }
        }
    }

    /**
     * 自定义CountDownTimer，倒计时期间视频未播放时重新播放
     */
    class VideoTimer extends CountDownTimer {

        private int index;
        private String url;

        public VideoTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Ticks every second; the constructor registers {index, url} in urlList, which starts lag
         * checks for this slot.
         */
        public VideoTimer(long millisInFuture, int videoViewIndex, String url) {
            super(millisInFuture, 1 * 1000);
            this.index = videoViewIndex;
            this.url = url;
            urlMap = new HashMap<>();
            urlMap.put("index", String.valueOf(videoViewIndex));
            urlMap.put("url", String.valueOf(url));
            urlList.add(urlMap);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // Integer division gives whole seconds left: 29999 ms gives 29, so the first tick
                // after start triggers the first playVideos; at 10 s left, a slot not playing is
                // retried.
                if (millisUntilFinished / 1000 == 29 || millisUntilFinished / 1000 == 10) {
                    if (videoViews[index].isPlaying())
                        return;
                    else
                        playVideos(videoViews[index], url);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish() {

            try {
                // At the end of 30 s, a slot still at position 0 with its spinner shown and no
                // slot fullscreen is given up: unchecked, removed from list and urlList, toasted,
                // stopped and released.
                if (videoViews[index].getCurrentPosition() == 0 && progressBars[index].getVisibility() == View.VISIBLE
                        && !isFirstFullscreen && !isSecondFullscreen && !isThirdFullscreen && !isFourthFullsereen){
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).get("VideoView") == index) {
                        /*当请求视频失败时
                        * 1、清空集合中的项目
                        * 2、Toast提示
                        * 3、集合中的进度条为Gone
                        * 4、集合中的视频停止
                        * 5、清空集合中的定时器*/
                            checkBoxes[list.get(i).get("CheckBox")].setChecked(false);
                            list.remove(i);
                            // Removing its address ends the lag check for this slot.
                            for (int l = 0; l < urlList.size(); l++) {
                                if (Integer.valueOf(urlList.get(l).get("index")) == index) {
                                    urlList.remove(l);
                                }
                            }
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
                                if (!isDestroyed())
                                    ToastUtil.showShort(requestError);
                            }else
                                ToastUtil.showShort(requestError);
                            progressBars[index].setVisibility(View.GONE);
                            videoViews[index].stopPlayback();
                            videoViews[index].release(true);
                            videoViews[index].getRenderView().setBackgroundWithBlack();

                            //取消超时定时器
                            for (int j = 0; j < timeOutTimers.size(); j++) {
                                if(Integer.valueOf(timeOutTimers.get(j).get("VideoView").toString()) == index) {
                                    CountDownTimer timer = (CountDownTimer) timeOutTimers.get(j).get("Timer");
                                    timer.cancel();
                                }
                            }
                        }
                    }
                    Log.i("TAG", "失败---" + urlList.toString() + "-----list:" + list.toString());
                }
            }catch (Exception e){
                  e.printStackTrace();
            }

        }
    }



    /**
     * 搜索结果列表项的ViewHolder
     */
    class ViewHolder {
        private ImageView carOnLine;
        private ImageView carOffLine;
        private TextView carPlate;
    }

    /**
     * 请求视频
     */
    private void requestVideo(int devChn , int cmdType , TrackingRequest.SuccessResponseListener listener , TrackingRequest.ErrorResponseListener errorListener){
        // Each request sends the current simID, sessionID and devType, plus the one-based channel
        // as devChn.
        String url =  TrackingApiConfig.TRACKING_COMMON_VIDEO;
        HashMap<String , String> map = new HashMap<>();
        map.put("simID" , simID);
        map.put("sessionID" , sessionID);
        map.put("devType" , devType);
        map.put("devChn" , String.valueOf(devChn));
        map.put("cmdType" , String.valueOf(cmdType)); //1代表请求，2代表终止，3代表心跳
        TrackingRequest.sendRecordRequest(this , url , "" , map , listener , errorListener) ;
    }
    /**
     * 设置控件的高度和宽度
     *
     * @param view
     * @param width
     * @param height
     */
    private void setWidthHeight(View view, int width, int height) {
        // Uses the view's existing LayoutParams from its parent layout and changes only width and
        // height, so other layout rules stay.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        lp.width = width;
        view.setLayoutParams(lp);
    }


    /**播放视频*/
    private void playVideos(IjkVideoView videoView , String url){
        try{
            // Used both for the first start and for every retry; setting the URI again restarts
            // the stream, and any exception is only printed.
            Uri uri = Uri.parse(url);
            videoView.setVideoURI(uri);
            videoView.start();
            videoView.requestFocus();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止心跳和卡顿检测
        handler.removeCallbacksAndMessages(null);
        // With the handler cleared above, cancelling every stored timer means no retry, timeout or
        // close callback runs after destruction.
        for(int i = 0 ; i < requestTimers.size() ; i++){
            CountDownTimer timer = requestTimers.get(i);
            if(timer != null){
                timer.cancel();
            }
        }
        // Stops and releases all four players, whether they were playing or idle.
        for(int i = 0 ; i < videoViews.length ; i++) {
            videoViews[i].stopPlayback();
            videoViews[i].release(true);
        }
    }
}
