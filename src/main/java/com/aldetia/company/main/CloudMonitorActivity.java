/*
 * Runs the fleet monitoring map screen. It binds a background data service, receives vehicle
 * groups, per-vehicle position maps, online counts and alarm lists through callback objects, and
 * draws the selected vehicle as a single rotated marker with a custom info window. Vehicle records
 * are JSON objects held in static fields (mapVehicle, arrayVehicle, arrayFragments); DataRefresh
 * splits them into all, online, offline and expired lists that the arrow buttons step through. The
 * flag isRealTimeData picks the source: true reads the service's map, false reads dynamicData,
 * which is fetched per vehicle over HTTP and refreshed by a scheduled poll. Popups for search,
 * alarms, reports and control commands are built once in initPopuWidget and closed together by
 * popuDismiss.
 */
package com.aldetia.company.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.company.interfas.AlarmClick;
import com.galravio.company.interfas.AlarmResult;
import com.galravio.company.interfas.CloudEmuResult;
import com.galravio.company.interfas.CloudSearchResult;
import com.galravio.company.interfas.OnLineResult;
import com.galravio.company.interfas.SearchClick;
import com.galravio.company.interfas.VehCloudResult;
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.company.service.DataService;
import com.galravio.company.service.VehicleService;
import com.galravio.main.BaseActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.adapter.AlarmAdapter;
import com.aldetia.adapter.CEListAdapter;
import com.aldetia.adapter.SearchListAdapter;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.monitor.CloudA5SettingActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;
import com.aldetia.company.main.monitor.CloudLowpowerActivity;
import com.aldetia.company.main.monitor.CloudSelectVehicleActivity;
import com.aldetia.company.service.EmuVehCloudService;
import com.aldetia.personal.setting.CloudJpushUtil;
import com.aldetia.personal.setting.CloudPushRegister;
import com.aldetia.personal.setting.CloudPushSettingActivity;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * Acts as the click listener for every toolbar and popup view, the device-location listener, and
 * the marker-click, info-window and map-click handler of the map. onClick dispatches on the view
 * id.
 */
public class CloudMonitorActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnMapClickListener {
    /**
     * Static handle to the running instance. It is set in the constructor and cleared in
     * onDestroy, and dialogs and anonymous callbacks cast it to Activity to finish the screen.
     */
    public static Context context;
    private LinearLayout linearLayout;
    private TextView tvtitle, tvpush;
    private TextView tvWholeNum, tvOnlineNum, tvOfflineNum, tvAlarmnum, tvCloudEmuback;
    private TextView tabAll, tabOnline, tabOffline;
    private TextView[] tvTabs;
    private LinearLayout topLinear;
    private ImageView ivSwitchLeft, ivSwitchRight, ivStreet, ivTraffic;
    private ImageView ivalarmprompt, ivMapType;
    private LinearLayout linear_control, linear_lowpower, linear_alarmrecord, buttom_linear;
    private ListView lvSelect, lvCloudEmu, lvCloudAlarm;
    private TextView tvSelect;
    private TextView tvInfoTitle, tvInfoLocation;
    private TextView tvLead, tvPath, tvDetail;
    private MapView mapView;
    private ImageView ivLocation, ivClose;
    private LinearLayout layoutLeft, layoutSearch, layoutRight;
    private EditText etSearch, etPwd, etTime;
    private TextView tvContent, tvCancle, tvConfirm;
    private int[] displayPx;
    /**
     * Vehicle-group list delivered by emuResult. The search callback scans it by group name, and
     * onDestroy resets it to null.
     */
    public static JSONArray arrayEmu;
    public boolean isShowing = false;
    /**
     * Values of mapVehicle in map order, rebuilt after every state 1 or 2 vehicle callback.
     * DataRefresh reads it to build the per-status lists.
     */
    public static JSONArray arrayVehicle = new JSONArray();
    /**
     * The currently selected vehicle. An empty cloudPlate means nothing is chosen yet, which stops
     * updataInfoWindowRunnable from redrawing.
     */
    private String cloudPlate = "", vehID;
    private AMap aMap;
    private BitmapDescriptor carOnline, carOffline, carParking, carAlarm, peoplePostion;
    MarkerOptions options = null;
    boolean isVehicleMarker = false;
    boolean isShowInfoWindow = false;
    private UiSettings uiSettings;
    JSONArray newData;
    /**
     * Only one vehicle marker exists at a time: each switchMarker or switchAlarmMarker call
     * removes the previous marker before adding a new one.
     */
    Marker marker = null, people = null;
    private Marker mkPeople;
    /**
     * vehlatlng holds the vehicle position already converted to map coordinates. peolatLng holds
     * the raw device position from onLocationChanged and stays null until the first valid fix.
     */
    private LatLng vehlatlng, peolatLng;

    /**
     * isForeground suppresses the "no position" toasts while the screen is paused. emuData turns
     * true once the group list has arrived and gates the vehicle-selection screen.
     */
    private boolean isForeground = true, emuData = false;
    private SearchListAdapter selectAdapter;
    private PopupWindow selectwindow, emuwindow, alarmwindow, datareport, controlcenter, VerifyPwd;
    private View views;

    private JSONArray alarmArr;
    private AlarmAdapter alarmAdapter;
    private CEListAdapter ceAdapter;
    /**
     * First visible row of the alarm list, saved on scroll and restored whenever the list adapter
     * is rebuilt.
     */
    private int alarmListSelection = 0;
    /**
     * Vehicle records keyed by vehicle id string. Insertion order is kept, so arrayVehicle and the
     * arrow order follow the order in which the service delivered the vehicles.
     */
    public static LinkedHashMap<String, JSONObject> mapVehicle;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Group id passed to CEListAdapter. It stays "0" until a group is picked from the search
     * results.
     */
    private String groupId = "0";
    /**
     * isLoad becomes true after a group is picked from search, so the next full reload jumps to
     * its first vehicle instead of filling the list. isFrist records that the list was filled on
     * the first load, which allows later live updates to refresh it.
     */
    private boolean isLoad = false, isFrist = false;
    Float distance = 0f;
    /**
     * Set once the online/offline counts arrive. Until then the group button reports that the
     * account has no vehicles.
     */
    private boolean countsLoaded = false;
    /**
     * Broadcasts that tell other screens about the vehicle position: distanceIntent is sent only
     * after a move of more than 1000 m, and carinfoIntent on every redraw.
     */
    private Intent distanceIntent = new Intent("com.galravio.update_diatance_broadcast_action");
    private Intent carinfoIntent = new Intent("com.galravio.update_carinfo_broadcast_action");
    private Map<String, String> mapOnline;
    public static String vehGroupID;
    CoordinateConverter addressConverter;
    /**
     * Converts GPS coordinates to the map's coordinate system. Callers set the input with coord
     * and then read the result with convert.
     */
    private static CoordinateConverter converter;
    /**
     * Selects which arrayFragments list the arrows walk: 0 all, 1 online, 2 offline, 3 expired,
     * matching the order built in DataRefresh.
     */
    public int pagerIndex = 0;
    private static JSONArray[] arrayFragments; // 四个，分别是全部，在线，离线，超期的车辆
    private final int low_power = 0;
    /**
     * Vehicle position at the last navigation start or the last large-move broadcast. switchMarker
     * measures new positions against it.
     */
    public static LatLng naviVehLatLng;
    /**
     * True while the selected vehicle comes from mapVehicle. False after a single vehicle is
     * chosen from alarms, search or the low-power report, in which case dynamicData is shown
     * instead.
     */
    private boolean isRealTimeData = true;
    /**
     * One cursor per arrayFragments list, so each tab remembers its own position.
     */
    private int[] switchIndex;
    /**
     * Poll delay in seconds between the end of one single-vehicle fetch and the start of the next.
     */
    private long CycleSend = 10;
    private ScheduledExecutorService scheduledThreadPool;
    /**
     * singleVehId is the target of the poll. OEVehId is the target of the fuel and power cut or
     * restore command, and kmVehId the target of the report-interval command.
     */
    private String singleVehId, OEVehId, kmVehId;
    /**
     * Latest single-vehicle record from getVehDetail. It is read everywhere isRealTimeData is
     * false.
     */
    private JSONObject dynamicData;
    private TextView tva5return, tvkmreturn, tvbreak_off, tvrecovery, tvchange_info; // 控制中心各项
    public static boolean isChangeInfo = false;// 车辆信息发生改变
    public static boolean isClickSearchGroup = false;// 根据车组搜索查找车辆,然后点击车辆查看详情

    private TextView tvlowpower, tvhistoryalarm; // 低电量，历史报警

    /**
     * Exit confirmation shown by the back key. It is kept so a second back press can dismiss it.
     */
    PopupWindow popupWindow;


    /**
     * Static reference to the bound data service. It is null before binding and after
     * disconnection, and the search paths check for null before using it.
     */
    public static EmuVehCloudService evCloudService;
    private boolean isBindEmuVehService;
    /**
     * Binding is what connects the callbacks: data only reaches emuResult, online and alarm after
     * onServiceConnected registers them.
     */
    private ServiceConnection vehicleConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            evCloudService = null;
            LogUtil.v("----绑定服务已断开");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 设置车组数据回调
            evCloudService = ((EmuVehCloudService.EmuVehCloudBinder) service).getService();
            // Hands the three result callbacks to the service. Group list, online counts and alarm
            // updates all flow back through them.
            evCloudService.setRespondListener(emuResult, online, alarm);
            LogUtil.v("----服务已绑定");
        }
    };

    private boolean isAutoLogin;
    /**
     * Message 1003 closes the progress bar opened in initWidget. emuResult sends it once the group
     * list has loaded.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1003:// 关闭进度框
                    disMissProgressBar();
                    break;
            }
            return false;
        }
    });

    /**
     * Publishes the instance to the static context field before onCreate, because the converters
     * and popups created during onCreate use it.
     */
    public CloudMonitorActivity() {
        context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 19 and later, makes both the status bar and the navigation bar translucent so the
        // map can draw beneath them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// android版本是4.4以上
            int flagStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            getWindow().addFlags(flagStatus);
            int flagNavigation = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            getWindow().addFlags(flagNavigation);// 底部导航栏透明
        }
        setContentView(R.layout.activity_monitor_cloud);
        super.init(false, "监控中心", null);
        // Read before initData because initData skips the service binding when auto-login will
        // perform it.
        isAutoLogin = getIntent().getBooleanExtra("cloudAutoLogin", false);
        initWidget();
        initBitmap();
        initData(savedInstanceState);
        if (isAutoLogin) {
            autoLogin();
        }
    }

    @SuppressWarnings("deprecation")
    private void initWidget() {
        // The progress bar stays up until emuResult delivers the group list and posts message
        // 1003.
        showProgressBar();
        linearLayout = (LinearLayout) findViewById(R.id.activity_cloud_monitor_ll);
        tvtitle = (TextView) findViewById(R.id.activity_base_title1_tv);
        tvWholeNum = (TextView) findViewById(R.id.activity_cloudmonitor_tvwholenum);
        tvOnlineNum = (TextView) findViewById(R.id.activity_cloudmonitor_tvonlinenum);
        tvOfflineNum = (TextView) findViewById(R.id.activity_cloudmonitor_tvofflinenum);
        ivStreet = (ImageView) findViewById(R.id.activity_cloudmonitor_img_street);
        mapView = (MapView) findViewById(R.id.activity_cloudmonitor_mapview);
        layoutLeft = (LinearLayout) findViewById(R.id.activity_cloudmonitor_layout_left);
        ivLocation = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_location);
        layoutSearch = (LinearLayout) findViewById(R.id.activity_cloudmonitor_layout_search);
        etSearch = (EditText) findViewById(R.id.activity_cloudmonitor_edittext_search);
        ivClose = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_close);
        ivClose.setImageResource(R.drawable.ic_emuclick);
        layoutRight = (LinearLayout) findViewById(R.id.activity_cloudmonitor_layout_right);
        ivMapType = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_maptype);
        ivTraffic = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_traffic);
        ivSwitchLeft = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_left);
        ivSwitchRight = (ImageView) findViewById(R.id.activity_cloudmonitor_imageview_right);
        ivalarmprompt = (ImageView) findViewById(R.id.activity_cloudmonitor_ivalarmprompt);
        buttom_linear = (LinearLayout) findViewById(R.id.activity_cloudmonitor_linear);
        linear_control = (LinearLayout) findViewById(R.id.activity_cloudmonitor_linear_control);
        linear_lowpower = (LinearLayout) findViewById(R.id.activity_cloudmonitor_linear_lowpower);
        linear_alarmrecord = (LinearLayout) findViewById(R.id.activity_cloudmonitor_linear_alarmrecord);
        linear_control.setOnClickListener(this);
        linear_lowpower.setOnClickListener(this);
        linear_alarmrecord.setOnClickListener(this);

        // Two converters with the same GPS source are created: converter for markers and
        // addressConverter for street view, navigation and geocoding.
        converter = new CoordinateConverter(context);
        // 设置源坐标系
        converter.from(CoordinateConverter.CoordType.GPS);

        addressConverter = new CoordinateConverter(context);
        addressConverter.from(CoordinateConverter.CoordType.GPS);

        // Index 0 is used for widths and index 1 for heights when sizing views and popups below.
        displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);

        // Builds every popup and also starts the 10-second marker refresh loop.
        initPopuWidget();
    }

    @SuppressWarnings("deprecation")
    private void initData(Bundle savedInstanceState) {
        // One cursor for each of the four status lists built by DataRefresh.
        switchIndex = new int[4];
        // 此方法须覆写，虚拟机需要在很多情况下保存地图绘制的当前状态
        mapView.onCreate(savedInstanceState);
        // 获取地图控制器
        aMap = mapView.getMap();
        // 监听地图事件
        aMap.setOnMapClickListener(this);
        // 自定义info样式
        aMap.setInfoWindowAdapter(this);
        // 监听标注点击事件
        aMap.setOnMarkerClickListener(this);

        // 地图属性全局管理类
        uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(true);// 显示比例尺
        uiSettings.setTiltGesturesEnabled(true);// 允许倾斜手势
        uiSettings.setRotateGesturesEnabled(false);// 是否允许旋转手势
        uiSettings.setZoomControlsEnabled(false); // 不显示缩放控件

        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutLeft
                .getLayoutParams();
        // Sizes are fractions of the screen width. For a 1080 px width, the left panel is 216 px,
        // the location button 180 px, the search bar 130 px (1080 / 8.3) and the bottom bar 127 px
        // (1080 / 8.5).
        relativeParams.width = displayPx[0] / 5;
        relativeParams.height = LayoutParams.MATCH_PARENT;
        layoutLeft.setLayoutParams(relativeParams);

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ivLocation
                .getLayoutParams();
        linearParams.width = displayPx[0] / 6;
        linearParams.height = displayPx[0] / 6;
        ivLocation.setLayoutParams(linearParams);
        ivLocation.setOnClickListener(this);
        // The tag records what the next tap on the location button shows. "Veh" centers the
        // vehicle, and "Peo" shows the device position.
        ivLocation.setTag("Veh");

        RelativeLayout.LayoutParams relativeParams1 = (RelativeLayout.LayoutParams) layoutSearch
                .getLayoutParams();
        relativeParams1.width = displayPx[0];
        relativeParams1.height = (int) (displayPx[0] / 8.3);
        layoutSearch.setLayoutParams(relativeParams1);
        layoutSearch.setOnClickListener(this);

        RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams) buttom_linear
                .getLayoutParams();
        relativeParams2.width = displayPx[0];
        relativeParams2.height = (int) (displayPx[0] / 8.5);
        buttom_linear.setLayoutParams(relativeParams2);

        ivSwitchLeft.setOnClickListener(this);
        ivSwitchRight.setOnClickListener(this);

        etSearch.setOnClickListener(this);
        // Text size in pixels is an eighth of the height divided by six using integer math. For
        // example, a height of 1920 gives 240 and then 40 px.
        etSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((displayPx[1] / 8) / 6));// 防止布局小时字体过大

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String key = etSearch.getText().toString();
                    if (!TextUtils.isEmpty(key) && key.length() > 1) {
                        if (vSearchResult != null && evCloudService != null) {
                            evCloudService.setSearchListener(vSearchResult, key);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ivClose.setOnClickListener(this);

        RelativeLayout.LayoutParams relativeParams3 = (RelativeLayout.LayoutParams) layoutRight
                .getLayoutParams();
        relativeParams3.width = displayPx[0] / 5;
        relativeParams3.height = LayoutParams.WRAP_CONTENT;
        layoutRight.setLayoutParams(relativeParams3);

        LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) ivMapType
                .getLayoutParams();
        linearParams1.width = displayPx[0] / 7;
        linearParams1.height = displayPx[0] / 7;
        ivMapType.setLayoutParams(linearParams1);
        ivMapType.setOnClickListener(this);

        LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) ivTraffic
                .getLayoutParams();
        linearParams2.width = displayPx[0] / 7;
        linearParams2.height = displayPx[0] / 7;
        ivTraffic.setLayoutParams(linearParams2);
        ivTraffic.setOnClickListener(this);

        LinearLayout.LayoutParams linearParams3 = (LinearLayout.LayoutParams) ivStreet
                .getLayoutParams();
        linearParams3.width = displayPx[0] / 7;
        linearParams3.height = displayPx[0] / 7;
        ivStreet.setLayoutParams(linearParams3);
        ivStreet.setOnClickListener(this);

        // In the normal case the service is bound right away. With auto-login, autoLogin binds it
        // after the credentials are accepted.
        if (!isAutoLogin) {// 不是app自动登录
            // 启动数据服务
            Intent intentVehicle = new Intent(context,
                    EmuVehCloudService.class);
            isBindEmuVehService = context.bindService(intentVehicle,
                    vehicleConnection, BIND_AUTO_CREATE);
        }

    }

    /**
     * Registers the push alias for the current user id when the first push setup is done and push
     * is enabled. If the first-setup flag is still false, it registers unconditionally.
     */
    public void getRegisterJpush() {
        if ((Boolean) CommonUtil.getPreference("firstPushSetting", Boolean.class)) {
            if ((Boolean) CommonUtil.getPreference("isPushState", Boolean.class)) {
                // 注册或更新当前用户的信息
                CloudPushRegister.getRegister(
                        CloudMonitorActivity.this,
                        CloudJpushUtil.getAlias(CloudMonitorActivity.this, "2"),
                        "userId", String.valueOf(Resource.cloudEVUid));
            }
        } else {// 第一次登陆，注册极光账号
            CloudPushRegister.getRegister(
                    CloudMonitorActivity.this,
                    CloudJpushUtil.getAlias(CloudMonitorActivity.this, "2"),
                    "userId", String.valueOf(Resource.cloudEVUid));
        }
    }

    /**
     * The four car icons are scaled by fitMarker to a fixed fraction of the screen width. The
     * person icon is used at its resource size.
     */
    private void initBitmap() {
        @SuppressWarnings("deprecation")
        Bitmap bitmap = fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark));
        carParking = BitmapDescriptorFactory.fromBitmap(bitmap);
        carOnline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline)));
        carOffline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caroffline)));
        carAlarm = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caralarm)));
        peoplePostion = BitmapDescriptorFactory.fromResource(R.drawable.ic_lc_people);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        // 在activity执行onResume时执行mapView.onResume ()，实现地图生命周期管理
        mapView.onResume();
        initLocations();// 定位
    }

    /** 定位 */
    private void initLocations() {
        if (locationClient != null) {// 先销毁上次onResume启动的定位
            locationClient.onDestroy();
        }
        // 初始化定位
        locationClient = new AMapLocationClient(CloudMonitorActivity.this);
        // 初始化定位参数
        locationOption = new AMapLocationClientOption();
        // 设置定位 精度模式
        locationOption
                .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置定位参数
        locationClient.setLocationOption(locationOption);

        // 开始定位
        locationClient.startLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        // 在activity执行onPause时执行mapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_cloudmonitor_edittext_search:
                // Tapping the search field closes all popups, including the group and alarm lists,
                // focuses the field, and re-runs the search for text already entered if it is at
                // least two characters long.
                popuDismiss(true);
                etSearch.setFocusable(true);
                etSearch.setFocusableInTouchMode(true);
                etSearch.requestFocus();

                String key = etSearch.getText().toString();
                if (!TextUtils.isEmpty(key) && key.length() > 1 && evCloudService != null) {
                    evCloudService.setSearchListener(vSearchResult, key);
                }
                break;

            case R.id.activity_cloudmonitor_imageview_close:
                // Opens the vehicle selection screen only after the counts and the group list have
                // both arrived. The registered listener switches back to real-time mode, records
                // the chosen vehicle, moves the arrow cursor to it and redraws its marker after
                // closing popups.
                if (countsLoaded) {
                    if (emuData) {
                        Intent intentSelectActivity = new Intent(this, CloudSelectVehicleActivity.class);
                        startActivity(intentSelectActivity);

                        CloudSelectVehicleActivity selectVehicleActivity = new CloudSelectVehicleActivity();
                        selectVehicleActivity
                                .setOnClickVehicleListener(new CloudSelectVehicleActivity.ClickVehicleListener() {
                                    @Override
                                    public void onClick(String carGroup, String plate, String vehicleID) {
                                        isRealTimeData = true;
                                        cloudPlate = plate;
                                        vehID = vehicleID;
                                        tvtitle.setText(carGroup);
                                        switchSubscript(vehID);
                                        switchMarker(vehID, true);// 精确到vehid
                                    }
                                });
                        showForwardAnim();
                    } else {
                        ToastUtil.showShort("正在获取数据,请稍后");
                    }
                } else {
                    ToastUtil.showShort("该账号没有车辆");
                }
                break;

            case R.id.activity_cloudmonitor_imageview_maptype:
                // Toggles only between satellite and normal. Any other map type is left unchanged.
                if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {// 卫星图
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    ToastUtil.showShort("正在切换为普通地图");
                } else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {// 普通地图
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    ToastUtil.showShort("正在切换为卫星地图");
                }
                break;

            case R.id.activity_cloudmonitor_imageview_traffic:
                if (aMap.isTrafficEnabled()) {
                    aMap.setTrafficEnabled(false);// 关闭实时交通状况
                    ivTraffic.setImageResource(R.drawable.ic_traffic_0);
                    ToastUtil.showShort("正在关闭路况");
                } else {
                    aMap.setTrafficEnabled(true);// 显示实时交通状况
                    ivTraffic.setImageResource(R.drawable.ic_traffic_1);
                    ToastUtil.showShort("正在打开路况");
                }
                break;

            case R.id.activity_cloudmonitor_img_street:
                // Street view takes coordinates from mapVehicle or dynamicData depending on the
                // mode, converts them from GPS to map coordinates and passes them as strings along
                // with the plate.
                double lon;
                double lat;
                if (isRealTimeData) {
                    if (mapVehicle != null) {
                        if (mapVehicle.get(vehID) != null) {
                            lon = mapVehicle.get(vehID).optDouble("i");
                            lat = mapVehicle.get(vehID).optDouble("j");
                            // Both coordinates must be positive. optDouble yields NaN for a
                            // missing key, and NaN > 0 is false, so a missing value counts as no
                            // position as well.
                            if (lon > 0 && lat > 0) {
                                Intent street = new Intent(this, StreetActivity.class);
                                LatLng mLatLng = new LatLng(lat, lon);
                                addressConverter.coord(mLatLng);
                                mLatLng = addressConverter.convert();
                                street.putExtra("lon", mLatLng.longitude + "");
                                street.putExtra("lat", mLatLng.latitude + "");
                                street.putExtra("plate", cloudPlate);
                                startActivity(street);
                                showForwardAnim();
                            } else {
                                ToastUtil.showShort(cloudPlate + "\n无位置信息");
                            }
                        } else {
                            ToastUtil.showShort("请先选择车组获取车辆数据");
                        }

                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                    }

                } else {

                    if (dynamicData != null) {
                        lon = dynamicData.optDouble("i");
                        lat = dynamicData.optDouble("j");
                        if (lon > 0 && lat > 0) {
                            Intent street = new Intent(this, StreetActivity.class);
                            LatLng mLatLng = new LatLng(lat, lon);
                            addressConverter.coord(mLatLng);
                            mLatLng = addressConverter.convert();
                            street.putExtra("lon", mLatLng.longitude + "");
                            street.putExtra("lat", mLatLng.latitude + "");
                            street.putExtra("plate", cloudPlate);
                            startActivity(street);
                            showForwardAnim();
                        } else {
                            ToastUtil.showShort(cloudPlate + "\n无位置信息");
                        }
                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                    }

                }

                break;

            case R.id.activity_cloudmonitor_imageview_location:
                // In the vehicle branch, the camera is moved inside switchMarker or
                // switchAlarmMarker, so latLng stays null there. Only the person branch animates
                // the camera at the end of this case.
                LatLng latLng = null;
                if (ivLocation.getTag().equals("Veh")) {
                    if (isRealTimeData) {
                        if (!TextUtils.isEmpty(cloudPlate)) {
                            if (mapVehicle.get(vehID) != null) {
                                switchMarker(vehID, false);
                                ivLocation.setTag("Peo");
                            } else {
                                ToastUtil.showShort(cloudPlate + "\n无位置信息");
                            }

                        } else {
                            ToastUtil.showShort("请先选择车组获取车辆数据");
                        }
                    } else {
                        switchAlarmMarker(dynamicData);
                        ivLocation.setTag("Peo");
                    }
                } else if (ivLocation.getTag().equals("Peo")) {
                    if (peolatLng != null) {
                        // clear removes every overlay, including the vehicle marker, so only the
                        // person marker stays visible until the next vehicle redraw.
                        aMap.clear();
                        latLng = peolatLng;
                        ivLocation.setImageResource(R.drawable.lc_car);// 切换人的位置
                        ToastUtil.showShort("正在切换人的位置");
                        options = new MarkerOptions();
                        options.anchor(0.5f, 0.5f);// 设置标记点图标锚点在图标的地理位置
                        mkPeople = aMap.addMarker(options);
                        mkPeople.setIcon(peoplePostion);// 设置标记点图标
                        mkPeople.setPosition(latLng);// 设置位置
                        ivLocation.setTag("Veh");
                    } else {
                        ToastUtil.showShort("正在获取您的位置");
                    }
                }
                if (latLng != null) {
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng), 500, null);// 移动地图
                }

                break;

            case R.id.activity_cloudmonitor_imageview_left:// 点击左箭头，切换当前分类监控车辆
                // Both arrows stop the single-vehicle poll and null the pool so that a later
                // selection creates a new one. They then return to real-time mode and step the
                // cursor by -1 or +1.
                if (scheduledThreadPool != null) {
                    scheduledThreadPool.shutdown();
                    scheduledThreadPool = null;
                }
                if (!isRealTimeData) {
                    isRealTimeData = true;
                }
                switchMarker(-1);
                break;

            case R.id.activity_cloudmonitor_imageview_right:// 点击右箭头，切换当前分类监控车辆
                if (scheduledThreadPool != null) {
                    scheduledThreadPool.shutdown();
                    scheduledThreadPool = null;
                }
                if (!isRealTimeData) {
                    isRealTimeData = true;
                }
                switchMarker(1);
                break;

            case R.id.activity_cloudmonitor_linear_lowpower: {// 数据报表
                // Places the report popup above its button: y is the button's top edge minus 1.3
                // times the popup height measured in initPopuWidget. For example, a 200 px popup
                // opens 260 px above the button.
                if (!datareport.isShowing()) {
                    popuDismiss(true);
                    int[] location = new int[2];
                    linear_lowpower.getLocationOnScreen(location);
                    int reporth = datareport.getContentView().getMeasuredHeight();
                    datareport.showAtLocation(linear_lowpower, Gravity.NO_GRAVITY, 0, location[1] - (int) (reporth * 1.3));
                } else {
                    datareport.dismiss();
                }
                break;
            }

            case R.id.activity_cloudmonitor_linear_control: {// 控制中心
                if (!controlcenter.isShowing()) {
                    popuDismiss(true);
                    int[] location = new int[2];
                    linear_control.getLocationOnScreen(location);
                    // x is 60% of the screen width minus half the button width. For a 1080 px
                    // screen and a 360 px button, that is 648 - 180 = 468. y lifts the popup by
                    // 1.121 times its measured height.
                    int control = linear_control.getWidth() / 2;
                    int controlh = controlcenter.getContentView().getMeasuredHeight();
                    controlcenter.showAtLocation(linear_control, Gravity.NO_GRAVITY, (int) (displayPx[0] * 0.6) - control,
                            location[1] - (int) (controlh * 1.121));
                } else {
                    controlcenter.dismiss();
                }
                break;
            }

            case R.id.activity_cloudmonitor_linear_alarmrecord: {// 报警信息列表
                // Toggles the alarm list. When opening, it creates an empty array if no alarms
                // have arrived, rebuilds the adapter, restores the saved scroll row and places the
                // window 35% of the screen height above the bottom bar.
                if (alarmwindow.isShowing()) {
                    alarmwindow.dismiss();
                } else {
                    popuDismiss(true);
                    if (alarmArr == null) {
                        tvAlarmnum.setText("报警信息(0)条");
                    } else {
                        tvAlarmnum.setText("报警信息(" + alarmArr.length() + ")条");
                    }
                    if (alarmArr == null) {
                        alarmArr = new JSONArray();
                    }
                    alarmAdapter = new AlarmAdapter(context, alarmArr, alarmClick);
                    lvCloudAlarm.setAdapter(alarmAdapter);
                    lvCloudAlarm.setSelection(alarmListSelection);
                    int[] location = new int[2];
                    buttom_linear.getLocationOnScreen(location);
                    alarmwindow.showAtLocation(buttom_linear, Gravity.NO_GRAVITY, 0, (int) (location[1] - displayPx[1] * 0.35));
                }
                break;
            }

            case R.id.activity_monitor_imageview_setting:// 提示是否要退出登录
                // "切换账号" opens the login screen, clears the path notes and finishes this screen.
                // "确定" finishes the screen and stops the two data services.
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle("提示").setMessage("确定退出程序吗?")
                        .setPositiveButton("切换账号", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, CloudLoginActivity.class);
                                startActivity(intent);
                                showBackwardAnim();
                                if (CloudPathActivity.listNotes != null && CloudPathActivity.listNotes.size() > 0) {
                                    CloudPathActivity.listNotes.clear();
                                }
                                ((Activity) context).finish();
                            }
                        }).setNegativeButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) context).finish();
                                stopService(new Intent(context, DataService.class));
                                stopService(new Intent(context, VehicleService.class));
                            }
                        }).create();
                alertDialog.show();
                break;

            case R.id.control_tva5return:
                popuDismiss(true);// 消除popuwindow
                Intent intent = new Intent(this, CloudA5SettingActivity.class);
                if (isRealTimeData) {
                    if (mapVehicle != null) {
                        if (mapVehicle.get(vehID) != null) {
                            String type = mapVehicle.get(vehID).optString("d");
                            // A5 settings require a type containing "A5" but not "A5E", or a type
                            // containing "ACAR". For example, "A5-2" passes and "A5E-1" is
                            // rejected.
                            if ((type.contains("A5") && !type.contains("A5E")) || type.contains("ACAR")) {
                            } else {
                                ToastUtil.showShort("该终端类型不支持此功能");
                                return;
                            }
                            intent.putExtra("vehid", mapVehicle.get(vehID).optString("a"));
                            intent.putExtra("isRealTimeData", isRealTimeData);
                        } else {
                            ToastUtil.showShort("请先选择车组获取车辆数据");
                            return;
                        }
                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    }
                } else {
                    if (dynamicData != null) {
                        String type = dynamicData.optString("d");
                        if ((type.contains("A5") && !type.contains("A5E")) || type.contains("ACAR")) {
                        } else {
                            ToastUtil.showShort("该终端类型不支持此功能");
                            return;
                        }
                        intent.putExtra("vehid", dynamicData.optString("a"));
                        intent.putExtra("isRealTimeData", isRealTimeData);
                    } else {
                        return;
                    }
                }
                startActivity(intent);
                showForwardAnim();
                break;

            case R.id.control_tvkmreturn:
                // The report interval applies to types containing "A5E", "KM" or "GT02". The popup
                // is shown before requestKmTime so that etTime exists when the current value comes
                // back.
                popuDismiss(true);// 消除popuwindow
                if (isRealTimeData) {
                    if (mapVehicle != null) {
                        if (mapVehicle.get(vehID) != null) {
                            String type = mapVehicle.get(vehID).optString("d");
                            if (type.contains("A5E") || type.contains("KM") || type.contains("GT02")) {
                            } else {
                                ToastUtil.showShort("该终端类型不支持此功能");
                                return;
                            }
                            kmVehId = mapVehicle.get(vehID).optString("a");
                            showKmPopupWindow();
                            requestKmTime();
                        } else {
                            ToastUtil.showShort("请先选择车组获取车辆数据");
                            return;
                        }
                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    }
                } else {
                    if (dynamicData != null) {
                        String type = dynamicData.optString("d");
                        if (type.contains("A5E") || type.contains("KM") || type.contains("GT02")) {
                        } else {
                            ToastUtil.showShort("该终端类型不支持此功能");
                            return;
                        }
                        kmVehId = dynamicData.optString("a");
                        showKmPopupWindow();
                        requestKmTime();
                    } else {
                        return;
                    }
                }
                break;

            case R.id.control_tvbreak_off:// 点击断油断电
                popuDismiss(true);// 消除popuwindow
                if (isRealTimeData) {
                    if (mapVehicle != null) {
                        if (mapVehicle.get(vehID) != null) {
                            String type = mapVehicle.get(vehID).optString("d");
                            // Any type containing "A5", including "A5E", is rejected for fuel and
                            // power commands. Otherwise the vehicle id is stored for
                            // getOilElectricity, and the password prompt with false requests
                            // OFFOIL.
                            if (type.contains("A5")) {
                                ToastUtil.showShort("该终端类型不支持此功能");
                                return;
                            }
                            OEVehId = mapVehicle.get(vehID).optString("a");
                        } else {
                            ToastUtil.showShort("请先选择车组获取车辆数据");
                            return;
                        }
                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    }
                } else {
                    if (dynamicData != null) {
                        String type = dynamicData.optString("d");
                        if (type.contains("A5")) {
                            ToastUtil.showShort("该终端类型不支持此功能");
                            return;
                        }
                        OEVehId = dynamicData.optString("a");
                    }
                }
                showPopupWindow(false);
                break;

            case R.id.control_tvrecovery:// 点击恢复供油供电
                popuDismiss(true);// 消除popuwindow
                if (isRealTimeData) {
                    if (mapVehicle != null) {
                        if (mapVehicle.get(vehID) != null) {
                            String type = mapVehicle.get(vehID).optString("d");
                            // Same terminal check as the cut command. The password prompt with
                            // true requests ONOIL.
                            if (type.contains("A5")) {
                                ToastUtil.showShort("该终端类型不支持此功能");
                                return;
                            }
                            OEVehId = mapVehicle.get(vehID).optString("a");
                        } else {
                            ToastUtil.showShort("请先选择车组获取车辆数据");
                            return;
                        }
                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    }
                } else {
                    if (dynamicData != null) {
                        String type = dynamicData.optString("d");
                        if (type.contains("A5")) {
                            ToastUtil.showShort("该终端类型不支持此功能");
                            return;
                        }
                        OEVehId = dynamicData.optString("a");
                    }
                }
                showPopupWindow(true);
                break;

            case R.id.control_tvpush:// 跳转至推送设置
                popuDismiss(true);// 消除popuwindow
                startActivity(new Intent(this, CloudPushSettingActivity.class));
                showForwardAnim();
                break;

            case R.id.change_info:// 跳转至车辆信息修改
                // Needs a selected vehicle. Request code 1001 comes back to onActivityResult,
                // which reloads the group only when isChangeInfo is set.
                if (TextUtils.isEmpty(vehID)) {
                    ToastUtil.showShort("请先选择车组获取车辆数据");
                    return;
                }
                popuDismiss(true);// 消除popuwindow
                Intent changeInfoIntent = new Intent(this, CloudChangeInfoActivity.class);
                changeInfoIntent.putExtra("vehicleId", vehID);
                changeInfoIntent.putExtra("carPlate", cloudPlate);
                changeInfoIntent.putExtra("loginTypeIsCompany", true);
                startActivityForResult(changeInfoIntent, 1001);
                showForwardAnim();
                break;

            case R.id.datareport_lowpower:// 低电量提示报表
                popuDismiss(true);// 消除popuwindow
                // Request code low_power (0). The result may carry a "FromVehid" extra that
                // switches the map to that vehicle.
                Intent lp = new Intent(this, CloudLowpowerActivity.class);
                startActivityForResult(lp, low_power);
                showForwardAnim();
                break;

            case R.id.datareport_alarm:// 历史报警
                popuDismiss(true);// 消除popuwindow
                Intent ar = new Intent(this,
                        CloudARActivity.class);
                // In real-time mode, the lookup exception for a missing vehicle is caught, so the
                // history screen still opens, without extras. In the other mode, a null
                // dynamicData aborts the action.
                if (isRealTimeData) {
                    if (mapVehicle != null) {
                        if (mapVehicle != null) {
                            try {
                                ar.putExtra("vehicle", mapVehicle.get(vehID).optString("c"));
                                ar.putExtra("vehid", mapVehicle.get(vehID).optString("a"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    if (dynamicData != null) {
                        ar.putExtra("vehicle", dynamicData.optString("c"));
                        ar.putExtra("vehid", dynamicData.optString("a"));
                    } else {
                        return;
                    }
                }
                startActivity(ar);
                showForwardAnim();
                break;

            case R.id.layout_marker_textview_lead:// 点击人车位置信息弹出的popup上的导航
                // Navigation needs a device fix. The start is the raw device position, and the end
                // is the vehicle position converted to map coordinates. The vehicle position at
                // this moment becomes the baseline for the 1000 m move check in switchMarker.
                if (peolatLng == null) {
                    ToastUtil.showShort("未获取到当前位置信息");
                    return;
                }
                naviVehLatLng = vehlatlng;// 把最初的车辆位置传给改变变量，方便对比
                double latStart = peolatLng.latitude;
                double lonStart = peolatLng.longitude;
                LatLng naviStart = new LatLng(latStart, lonStart);
                Intent naviIntent = new Intent(this,
                        NaviOverviewActivity.class);
                double lonEnd;
                double latEnd;
                if (isRealTimeData) {
                    lonEnd = mapVehicle.get(vehID).optDouble("i");
                    latEnd = mapVehicle.get(vehID).optDouble("j");
                    naviIntent.putExtra("naviVehState", mapVehicle.get(vehID).optString("p"));
                } else {
                    lonEnd = dynamicData.optDouble("i");
                    latEnd = dynamicData.optDouble("j");
                    naviIntent.putExtra("naviVehState", dynamicData.optString("p"));
                }
                LatLng naviEnd = new LatLng(latEnd, lonEnd);
                addressConverter.coord(naviEnd);
                naviEnd = addressConverter.convert();
                naviIntent.putExtra("peoLatLng", naviStart);
                naviIntent.putExtra("vehLatlng", naviEnd);
                startActivity(naviIntent);
                showForwardAnim();
                break;

            case R.id.layout_marker_textview_path:// 查询该车近期运行轨迹
                // Opens the track screen with id, plate and terminal type from the current source.
                // In either mode it stops with a toast when no record is available.
                Intent intentPath = new Intent(context,
                        CloudPathActivity.class);
                if (isRealTimeData) {
                    if (mapVehicle != null && mapVehicle.get(vehID) != null) {
                        intentPath.putExtra("vehId", mapVehicle.get(vehID).optString("a"));
                        intentPath.putExtra("plate", mapVehicle.get(vehID).optString("c"));
                        intentPath.putExtra("vehtype", mapVehicle.get(vehID).optString("d"));
                        intentPath.putExtra("isCompany", true);
                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    }
                } else {
                    if (dynamicData != null) {
                        intentPath.putExtra("vehId", dynamicData.optString("a"));
                        intentPath.putExtra("plate", dynamicData.optString("c"));
                        intentPath.putExtra("vehtype", dynamicData.optString("d"));
                        intentPath.putExtra("isCompany", true);
                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    }

                }
                startActivity(intentPath);
                showForwardAnim();
                break;

            case R.id.layout_marker_textview_detail:
                // Opens the detail screen with the vehicle id and plate from the current source.
                // In either mode it stops with a toast when no record is available.
                Intent detail = new Intent(context, CloudDetailInfoActivity.class);
                if (isRealTimeData) {
                    if (mapVehicle != null && mapVehicle.get(vehID) != null) {
                        detail.putExtra("vehicleid", mapVehicle.get(vehID).optString("a"));
                        detail.putExtra("plate", mapVehicle.get(vehID).optString("c"));
                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    }
                } else {
                    if (dynamicData != null) {
                        detail.putExtra("vehicleid", dynamicData.optString("a"));
                        detail.putExtra("plate", dynamicData.optString("c"));
                    } else {
                        ToastUtil.showShort("请先选择车组获取车辆数据");
                        return;
                    }
                }
                startActivity(detail);
                showForwardAnim();
                break;

            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Keeps the last fix whose latitude and longitude are both positive. Zero or negative
        // values are ignored, so peolatLng keeps its previous value or stays null.
        if (aMapLocation != null) {
            double lat = aMapLocation.getLatitude();
            double lon = aMapLocation.getLongitude();

            if (!(lat <= 0 || lon <= 0)) {
                peolatLng = (new LatLng(lat, lon));
            }
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        ViewGroup root = new LinearLayout(context);
        return LayoutInflater.from(context).inflate(R.layout.layout_marker_ev, root, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getInfoWindow(Marker arg0) {
        // Builds a new view on each call and rebinds the three action buttons to onClick.
        // tvInfoTitle therefore always refers to the most recently built window, which the
        // geocoder callback later updates.
        ViewGroup root = new LinearLayout(context);
        View window = LayoutInflater.from(context).inflate(R.layout.layout_marker_ev, root, false);

        tvInfoTitle = (TextView) window
                .findViewById(R.id.layout_marker_textview_info);
        tvInfoLocation = (TextView) window.findViewById(R.id.layout_marker_textview_location);
        tvLead = (TextView) window.findViewById(R.id.layout_marker_textview_lead);
        tvLead.setOnClickListener(this);
        tvPath = (TextView) window.findViewById(R.id.layout_marker_textview_path);
        tvPath.setOnClickListener(this);
        tvDetail = (TextView) window.findViewById(R.id.layout_marker_textview_detail);
        tvDetail.setOnClickListener(this);

        JSONObject json;
        if (isRealTimeData) {
            String title = getVehicleInfo(vehID, true);
            tvInfoTitle.setText(title);
            json = mapVehicle.get(vehID);
        } else {
            String title = getVehicleInfo(vehID, false);
            tvInfoTitle.setText(title);
            json = dynamicData;
        }

        // Field "n" selects the location-source label for values "0" through "4". Any other value
        // hides the label. For "0", the label is hidden under two specific app names and shows
        // "不定位" under any other.
        String expand = json.optString("n");
        if (expand.equals("0")) {
            String appName = getString(R.string.app_name);
            if (appName.equals("智驾云") || appName.equals("智驾通17")) {
                tvInfoLocation.setVisibility(View.GONE);
            } else {
                tvInfoLocation.setVisibility(View.VISIBLE);
                tvInfoLocation.setText("不定位");
            }
        } else if (expand.equals("1")) {
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("卫星");
        } else if (expand.equals("2")) {
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("Wifi");
        } else if (expand.equals("3")) {
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("多基站");
        } else if (expand.equals("4")) {
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("单基站");
        } else {
            tvInfoLocation.setVisibility(View.GONE);
        }

        double lon = json.optDouble("i");
        double lat = json.optDouble("j");
        LatLng latLng = new LatLng(lat, lon);
        if (latLng != null) {
            // Converts the position and starts reverse geocoding. The title shows getVehicleInfo's
            // placeholder until the address arrives.
            addressConverter.coord(latLng);
            latLng = addressConverter.convert();
            new GeoCoder(context, latLng, new CoderResult() {

                @Override
                public void address(String content, String code) {
                    if (content != null) {
                        String title = tvInfoTitle.getText().toString();
                        // Keeps the text before the first "地址：" and appends the resolved address,
                        // passed through lengthDivision with 12. This depends on getVehicleInfo
                        // always ending with that label.
                        title = title.substring(0, title.indexOf("地址："));
                        tvInfoTitle.setText(title + "地址：" + new CommonUtil().lengthDivision(12, content));
                    }
                }
            });
        }

        return window;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            return true;
        } else {
            marker.showInfoWindow();
        }
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mapView.invalidate();
        popuDismiss(false);
        CommonUtil.hiddenKeyboard(context, false, etSearch);
        CommonUtil.hiddenKeyboard(context, false, etPwd);
    }

    /**
     * 图片缩放
     */
    private Bitmap fitMarker(BitmapDrawable bitmapDrawable) {
        // Scales the icon so its width is a twentieth of the screen width, keeping the aspect
        // ratio. For example, at 1080 px the target is 54 px, so a 108×80 icon is scaled by 0.5 to
        // 54×40.
        Bitmap bitmap = bitmapDrawable.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int scaleSize = displayPx[0] / 20;// 根据屏幕宽设置图标大小
        float scaleNumber = (float) scaleSize / width;
        // 缩放图片的画面大小以正确的比例缩放
        Matrix matrix = new Matrix();
        matrix.postScale(scaleNumber, scaleNumber);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }


    /**
     * Steps the cursor of the current tab. Adding the list length before the modulo keeps it
     * non-negative: with 5 entries, index 0 and step -1 gives (0 - 1 + 5) % 5 = 4, and index 4 and
     * step +1 gives 10 % 5 = 0. Expired records (status 5) are skipped by recursing while the
     * expired list is shorter than the current list. Otherwise a renewal toast is shown.
     */
    private void switchMarker(int step) {
        int type = pagerIndex;
        if (arrayFragments != null && arrayFragments[type] != null) {

            if (arrayFragments[type].length() == 0) {
                if (type == 0) {
                    ToastUtil.showShort("没有车辆");
                } else if (type == 1) {
                    ToastUtil.showShort("没有在线车辆");
                } else if (type == 2) {
                    ToastUtil.showShort("没有离线车辆");
                } else if (type == 3) {
                    ToastUtil.showLong("没有报警车辆");
                }
            } else {
                switchIndex[type] = switchIndex[type] + step + arrayFragments[type].length();
                switchIndex[type] = switchIndex[type] % arrayFragments[type].length();

                JSONObject object = arrayFragments[type].optJSONObject(switchIndex[type]);
                if (object.optInt("p") == 5) {
                    if (arrayFragments[3].length() < arrayFragments[type].length()) {// 跳过到期车辆
                        switchMarker(step);
                    } else {
                        ToastUtil.showShort("该车服务已到期，请您及时续费");
                    }
                } else {
                    cloudPlate = object.optString("c");
                    vehID = object.optString("a");

                    switchMarker(vehID, false);
                }
            }
        } else {
            ToastUtil.showShort("正在请求数据,请稍后");
        }

    }

    /**
     * Moves the current tab's cursor to the position of the given id so the arrows continue from
     * it. If the id is not in the list, the cursor is unchanged.
     */
    private void switchSubscript(String vehicleId) {
        int type = pagerIndex;
        ivSwitchLeft.setVisibility(View.VISIBLE);
        ivSwitchRight.setVisibility(View.VISIBLE);

        if (arrayFragments != null && arrayFragments[type] != null) {
            if (arrayFragments[type].length() == 0) {
                if (type == 0) {
                    ToastUtil.showShort("没有车辆");
                } else if (type == 1) {
                    ToastUtil.showShort("没有在线车辆");
                } else if (type == 2) {
                    ToastUtil.showShort("没有离线车辆");
                } else if (type == 3) {
                    ToastUtil.showShort("没有报警车辆");
                }
            } else {
                for (int i = 0; i < arrayFragments[type].length(); i++) {
                    if (arrayFragments[type].optJSONObject(i).optString("a").equals(vehicleId)) {
                        switchIndex[type] = i;
                        break;
                    }
                }
            }
        } else {
            ToastUtil.showShort("正在请求数据,请稍后");
        }
    }

    public VehCloudResult getVehCloudResult() {
        return vCloudResult;
    }

    /**
     * state 1 replaces all vehicle data. state 2 merges live updates into the existing map. state
     * 3 replaces the map after a vehicle edit and takes the plate from the edit screen's static
     * field.
     */
    VehCloudResult vCloudResult = new VehCloudResult() {

        @Override
        public void content(int state, LinkedHashMap<String, JSONObject> map, int[] TypeCount) {
            if (state == 1) {// 初始化,替换车辆数据
                // 车辆数据mapVehicle
                mapVehicle = map;

                // 车辆JsonArray arrayVehicle
                arrayVehicle = new JSONArray(mapVehicle.values());

                // Must run after arrayVehicle is rebuilt, because DataRefresh reads it to recreate
                // the four status lists.
                DataRefresh();

                newData = new JSONArray();

                // On the first load, the group list is filled with every vehicle. On a reload
                // after a search-picked group, the first vehicle is shown and the open lists are
                // closed.
                if (isLoad == false) {// 首次加载,填充车辆列表
                    isFrist = true;
                    for (int j = 0; j < arrayVehicle.length(); j++) {
                        JSONObject newVeh = arrayVehicle.optJSONObject(j);
                        newData.put(newVeh);
                    }
                    topLinear.setVisibility(View.VISIBLE);
                    if (pagerIndex == 0) {
                        setTabSelector(pagerIndex);
                    }

                    ceAdapter = new CEListAdapter(context, newData,
                            mapOnline, null, groupId);
                    lvCloudEmu.setAdapter(ceAdapter);

                } else {// 替换车辆数据
                    isFrist = false;
                    if (arrayVehicle != null && arrayVehicle.length() > 0) {
                        JSONObject object = arrayVehicle.optJSONObject(0);
                        switchMarker(object.optString("a"), false);// 精确到vehid
                    }

                    if (emuwindow != null && emuwindow.isShowing()) {
                        emuwindow.dismiss();
                    }

                    if (selectwindow != null && selectwindow.isShowing()) {
                        selectwindow.dismiss();
                        CommonUtil.hiddenKeyboard(context, false, etSearch);
                    }
                }

            } else if (state == 2) {// 替换车辆实时数据
                // putAll overwrites records with existing ids and appends new ids. A LinkedHashMap
                // keeps existing keys in their original position.
                mapVehicle.putAll(map);
                arrayVehicle = new JSONArray(mapVehicle.values());
                DataRefresh();

                if (isRealTimeData) {
                    switchMarker(vehID, false);
                }

                // Refreshes the open group list with the tab filter: tab 0 takes all records, tab
                // 1 takes status 1 or 2, and tab 2 takes status 0 or 3.
                if (isFrist) {
                    if (arrayEmu != null) {
                        if (emuwindow != null && emuwindow.isShowing()) {
                            topLinear.setVisibility(View.VISIBLE);

                            newData = new JSONArray();
                            for (int j = 0; j < arrayVehicle.length(); j++) {
                                JSONObject newVeh = arrayVehicle.optJSONObject(j);
                                if (pagerIndex == 0) {
                                    newData.put(newVeh);
                                } else if (pagerIndex == 1) {
                                    if (newVeh.optInt("p") == 1 || newVeh.optInt("p") == 2) {
                                        newData.put(newVeh);
                                    }
                                } else if (pagerIndex == 2) {
                                    if (newVeh.optInt("p") == 0 || newVeh.optInt("p") == 3) {
                                        newData.put(newVeh);
                                    }
                                }
                            }
                            tvCloudEmuback.setVisibility(View.VISIBLE);

                            ceAdapter = new CEListAdapter(context, newData,
                                    mapOnline, null, groupId);
                            lvCloudEmu.setAdapter(ceAdapter);
                        }
                    }
                }

            } else if (state == 3) {
                mapVehicle = map;
                cloudPlate = CloudChangeInfoActivity.carPlate;
            }

            // The arrows become visible once any vehicle is known. They are never hidden here.
            if (arrayVehicle != null && arrayVehicle.length() > 0) {
                ivSwitchLeft.setVisibility(View.VISIBLE);
                ivSwitchRight.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Status 1, 2 and 4 count as online, and 5 as expired. Everything else, including a missing
     * status (optInt returns 0), counts as offline. For example, statuses [1, 0, 5, 4] give all 4,
     * online 2, offline 1 and expired 1. The array order must match pagerIndex.
     */
    public static void DataRefresh() {

        JSONArray arrayAll = new JSONArray();
        JSONArray arrayOnline = new JSONArray();
        JSONArray arrayOffline = new JSONArray();
        JSONArray arrayExpired = new JSONArray();
        for (int i = 0; i < arrayVehicle.length(); i++) {
            JSONObject object = arrayVehicle.optJSONObject(i);
            arrayAll.put(object);
            if (object.optInt("p") == 1 || object.optInt("p") == 2 || object.optInt("p") == 4) {
                arrayOnline.put(object);
            } else if (object.optInt("p") == 5) {
                arrayExpired.put(object);
            } else {
                arrayOffline.put(object);
            }

        }

        arrayFragments = new JSONArray[]{arrayAll, arrayOnline, arrayOffline, arrayExpired};
    }

    // 切换标记物
    private void switchMarker(String vehid, boolean mdismiss) {
        if (mdismiss) {
            popuDismiss(true);
        }

        if (mapVehicle != null) {
            if (mapVehicle.get(vehid) != null) {
                // 切换标记物
                JSONObject vehData = mapVehicle.get(vehid);
                cloudPlate = vehData.optString("c");
                vehID = String.valueOf(vehData.optLong("a"));
                vehGroupID = String.valueOf(vehData.optInt("e"));
                double lon = vehData.optDouble("i");
                double lat = vehData.optDouble("j");
                // A zero in either coordinate means no fix. The old marker is removed, and a toast
                // appears only while the screen is in the foreground.
                if (lon != 0 && lat != 0) {
                    LatLng latLng = new LatLng(lat, lon);
                    // coord sets the input once. Each later convert call returns the converted
                    // point for that input.
                    converter.coord(latLng);
                    if (marker != null) {
                        marker.remove();
                    }
                    options = new MarkerOptions();
                    options.anchor(0.5f, 0.5f);// 设置标记点图标锚点在图标的地理位置
                    options.visible(true);
                    isShowInfoWindow = true;
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(converter.convert()));// 移动地图
                    marker = aMap.addMarker(options);
                    if (vehData.optInt("p") == 1) {
                        marker.setIcon(carOnline);// 设置标记点图标
                    } else if (vehData.optInt("p") == 2) {
                        marker.setIcon(carParking);// 设置标记点图标
                    } else if (vehData.optInt("p") == 4) {// 报警
                        marker.setIcon(carAlarm);// 设置标记点图标
                    } else {
                        marker.setIcon(carOffline);// 设置标记点图标
                    }
                    marker.setPosition(converter.convert());
                    marker.setTitle(vehData.optString("c"));// 设置标题

                    int angle = vehData.optInt("m");
                    // The map's rotation angle runs opposite to the heading in "m", so for example
                    // a heading of 90 becomes 270.
                    marker.setRotateAngle(360 - angle);// 设置标记点旋转角度
                    marker.showInfoWindow();
                    ivLocation.setImageResource(R.drawable.lc_people);
                    vehlatlng = converter.convert();

                    carinfoIntent.putExtra("naviVehLatLng", vehlatlng);// 之后地图导航方便获取车辆位置
                    carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
                    carinfoIntent.putExtra("naviVehState", vehData.optString("p"));
                    sendBroadcast(carinfoIntent);

                    if (naviVehLatLng != null) {
                        distance = AMapUtils.calculateLineDistance(naviVehLatLng, vehlatlng);
                        // Only after a move of more than 1000 m is the distance broadcast sent and
                        // the baseline moved to the new position. This limits how often the
                        // navigation route has to be refreshed.
                        if (distance > 1000) {
                            distanceIntent.putExtra("naviVehLatLng", vehlatlng);
                            distanceIntent.putExtra("naviPeoLatLng", peolatLng);
                            sendBroadcast(distanceIntent);
                            naviVehLatLng = vehlatlng;
                        }
                    }
                } else {
                    if (marker != null) {
                        marker.remove();
                    }
                    if (isForeground == true) {
                        ToastUtil.showShort(vehData.optString("c") + "\n无位置信息");
                    }
                }
            }

        }
    }

    // 根据单车动态数据切换标记物
    private void switchAlarmMarker(JSONObject alarmoObject) {
        // The single-vehicle counterpart of switchMarker for records from getVehDetail. Entering
        // it switches the screen to non-real-time mode, and the status is compared as the strings
        // "1", "2" and "4".
        isRealTimeData = false;
        // 切换标记物
        double lon = alarmoObject.optDouble("i");
        double lat = alarmoObject.optDouble("j");
        vehID = String.valueOf(alarmoObject.optLong("a"));
        vehGroupID = String.valueOf(alarmoObject.optInt("e"));
        cloudPlate = String.valueOf(alarmoObject.optString("c"));
        if (lon != 0 && lat != 0) {
            LatLng latLng = new LatLng(lat, lon);
            converter.coord(latLng);

            if (marker != null) {
                marker.remove();
            }

            options = new MarkerOptions();
            options.anchor(0.5f, 0.5f);// 设置标记点图标锚点在图标的地理位置
            isShowInfoWindow = true;
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(converter.convert()));// 移动地图
            marker = aMap.addMarker(options);
            if (alarmoObject.optString("p").equals("1")) {
                marker.setIcon(carOnline);// 设置标记点图标
            } else if (alarmoObject.optString("p").equals("2")) {
                marker.setIcon(carParking);// 设置标记点图标
            } else if (alarmoObject.optString("p").equals("4")) {
                marker.setIcon(carAlarm);// 设置标记点图标
            } else {
                marker.setIcon(carOffline);// 设置标记点图标
            }

            vehlatlng = converter.convert();

            marker.setPosition(vehlatlng);// 修改位置
            marker.setTitle(alarmoObject.optString("c"));// 设置标题
            int angle = alarmoObject.optInt("m");
            marker.setRotateAngle(360 - angle);// 设置标记点旋转角度
            marker.showInfoWindow();
            ivLocation.setImageResource(R.drawable.lc_people);

            carinfoIntent.putExtra("naviVehLatLng", vehlatlng);// 之后地图导航方便获取车辆位置
            carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
            carinfoIntent.putExtra("naviVehState", alarmoObject.optString("p"));
            sendBroadcast(carinfoIntent);

            if (naviVehLatLng != null) {
                distance = AMapUtils.calculateLineDistance(naviVehLatLng, vehlatlng);
                if (distance > 1000) {
                    distanceIntent.putExtra("naviVehLatLng", vehlatlng);
                    distanceIntent.putExtra("naviPeoLatLng", peolatLng);
                    sendBroadcast(distanceIntent);
                    naviVehLatLng = vehlatlng;
                }
            }
        } else {
            if (marker != null) {
                marker.remove();
            }
            if (isForeground == true) {
                ToastUtil.showShort(alarmoObject.optString("c") + "\n无位置信息");
            }
        }
    }

    /**
     * Builds the info-window text from the mapVehicle record or from dynamicData. Battery is added
     * when "o" is non-empty, and alarms are added when "l" is non-empty, with commas turned into
     * spaces and passed through lengthDivision with 14.
     */
    private String getVehicleInfo(String id, boolean isData) {
        JSONObject vehObject;
        if (isData) {
            vehObject = mapVehicle.get(id);
        } else {
            vehObject = dynamicData;
        }
        String result = "车牌：" + vehObject.optString("c");
        result += "\n" + "时间" + "：" + vehObject.optString("h");
        result += "\n" + "速度" + "：" + vehObject.optString("k") + "km/h";
        result += "\n" + "方向" + "：" + CommonUtil.getAngleDecribe(vehObject.optString("m"));
        if (vehObject.has("o")) {
            String ele = vehObject.optString("o");
            if (ele != null && ele.length() > 0) {
                ele += "%";
                result += "\n" + "电量" + "：" + ele;
            }
        }
        if (vehObject.has("l") && !TextUtils.isEmpty(vehObject.optString("l"))) {
            String alarm = vehObject.optString("l").replace(",", " ");
            result += "\n报警：" + new CommonUtil().lengthDivision(14, alarm);
        }
        // Status 1 or 2 shows "g" with its full-width colon turned into a comma, so "A：B" becomes
        // "A,B". Status 4 shows the text after the colon prefixed with "报警,".
        if (vehObject.optInt("p") == 1 || vehObject.optInt("p") == 2) {
            result += "\n状态：" + vehObject.optString("g").replace("：", ",");
        } else if (vehObject.optInt("p") == 4) {// 报警车辆
            String[] state = vehObject.optString("g").split("：");
            result += "\n状态：报警," + state[1];
        } else {
            // For any other status, "g" is read as a duration in milliseconds and the time since
            // login is added. For example, a "g" of 3,600,000 plus 60,000 elapsed gives 3,660,000.
            long time = System.currentTimeMillis() - Resource.LOGIN_SYSTEM_TIME;
            result += "\n状态：离线," + CommonUtil.getBreakOffTime(vehObject.optLong("g", 0) + time);
        }

        // The address line is a placeholder. The geocoder callback in getInfoWindow cuts the text
        // at "地址：" and replaces everything after it.
        result += "\n" + "地址" + "：" + "正在获取...";
        return result;
    }

    // 初始化Popuwindow
    private void initPopuWidget() {

        // 车辆信息查询窗口
        View selectView = LinearLayout.inflate(context,
                R.layout.window_select, null);
        selectwindow = new PopupWindow(selectView, displayPx[0],
                (displayPx[1] / 5) * 2);
        selectwindow.setOutsideTouchable(true);
        selectwindow.setFocusable(false);
        selectwindow.setContentView(selectView);
        selectwindow.setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.bg_trans));
        lvSelect = (ListView) selectView
                .findViewById(R.id.window_select_listview_select);
        tvSelect = (TextView) selectView
                .findViewById(R.id.window_select_textview_select_noresult);


        // 车组信息列表
        View emuView = LinearLayout.inflate(context,
                R.layout.window_cloud_emu, null);
        emuwindow = new PopupWindow(emuView, LayoutParams.MATCH_PARENT,
                (int) (displayPx[1] * 0.74));
        emuwindow.setOutsideTouchable(false);
        emuwindow.setFocusable(false);
        emuwindow.setContentView(emuView);
        emuwindow.setBackgroundDrawable(context.getResources().getDrawable(R.dimen.activity_horizontal_margin));
        emuwindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        emuwindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tvCloudEmuback = (TextView) emuView.findViewById(R.id.window_cloud_emuback);
        topLinear = (LinearLayout) emuView.findViewById(R.id.window_cloud_emutoplinear);
        tabAll = (TextView) emuView.findViewById(R.id.window_cloud_emutab_all);
        tabOnline = (TextView) emuView.findViewById(R.id.window_cloud_emutab_online);
        tabOffline = (TextView) emuView.findViewById(R.id.window_cloud_emutab_offline);

        lvCloudEmu = (ListView) emuView.findViewById(R.id.window_cloud_emulist);
        tvTabs = new TextView[]{tabAll, tabOnline, tabOffline};

        tabAll.setOnClickListener(this);
        tabOnline.setOnClickListener(this);
        tabOffline.setOnClickListener(this);

        // 报警信息列表

        View alarmView = LinearLayout.inflate(context, R.layout.window_cloud_alarm, null);
        // measure(0, 0) fills in the measured size before the window is ever shown.
        alarmView.measure(0, 0);
        alarmwindow = new PopupWindow(alarmView, displayPx[0], (int) (displayPx[1] * 0.35));
        alarmwindow.setOutsideTouchable(false);
        alarmwindow.setFocusable(false);
        alarmwindow.setContentView(alarmView);
        alarmwindow.setBackgroundDrawable(context.getResources().getDrawable(R.dimen.activity_horizontal_margin));
        lvCloudAlarm = (ListView) alarmView.findViewById(R.id.window_cloud_alarmlist);
        tvAlarmnum = (TextView) alarmView.findViewById(R.id.window_cloud_alarmnum);
        tvAlarmnum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (alarmwindow != null && alarmwindow.isShowing()) {
                    alarmwindow.dismiss();
                }

            }
        });

        // Stores the first visible row on every scroll so the list reopens at the same place after
        // its adapter is replaced.
        lvCloudAlarm.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                alarmListSelection = firstVisibleItem;
            }
        });

        // 历史报表
        View dataReport = LinearLayout.inflate(context, R.layout.layout_cloud_datareport, null);
        dataReport.measure(0, 0);
        datareport = new PopupWindow(dataReport, (int) (displayPx[0] * 0.4), LayoutParams.WRAP_CONTENT);
        datareport.setOutsideTouchable(false);
        datareport.setFocusable(false);
        datareport.setContentView(dataReport);
        datareport.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.datareport));

        tvlowpower = (TextView) dataReport.findViewById(R.id.datareport_lowpower);
        tvhistoryalarm = (TextView) dataReport.findViewById(R.id.datareport_alarm);
        tvlowpower.setOnClickListener(this);
        tvhistoryalarm.setOnClickListener(this);

        // 控制中心
        View controlc = LinearLayout.inflate(context, R.layout.layout_cloud_controlcenter, null);
        controlc.measure(0, 0);
        controlcenter = new PopupWindow(controlc, (int) (displayPx[0] * 0.4), LayoutParams.WRAP_CONTENT);
        controlcenter.setOutsideTouchable(false);
        controlcenter.setFocusable(false);
        controlcenter.setContentView(controlc);
        controlcenter.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.datareport));

        tva5return = (TextView) controlc.findViewById(R.id.control_tva5return);
        tvkmreturn = (TextView) controlc.findViewById(R.id.control_tvkmreturn);
        tvbreak_off = (TextView) controlc.findViewById(R.id.control_tvbreak_off);
        tvrecovery = (TextView) controlc.findViewById(R.id.control_tvrecovery);
        tvpush = (TextView) controlc.findViewById(R.id.control_tvpush);
        tvchange_info = (TextView) controlc.findViewById(R.id.change_info);

        tva5return.setOnClickListener(this);
        tvkmreturn.setOnClickListener(this);
        tvbreak_off.setOnClickListener(this);
        tvrecovery.setOnClickListener(this);
        tvpush.setOnClickListener(this);
        tvchange_info.setOnClickListener(this);

        // Starts the refresh loop, which reposts itself every 10 seconds until onDestroy removes
        // the handler callbacks.
        handler.post(updataInfoWindowRunnable);
    }

    /**
     * The selected tab gets one background and text color, and every other tab gets another. All
     * three branches for the selected tab set the same background.
     */
    private void setTabSelector(int index) {
        for (int i = 0; i < tvTabs.length; i++) {
            if (i == index) {

                if (i == 0) {
                    tvTabs[i].setBackgroundResource(R.dimen.px_147);
                } else if (i == tvTabs.length - 1) {
                    tvTabs[i].setBackgroundResource(R.dimen.px_147);
                } else {
                    tvTabs[i].setBackgroundResource(R.dimen.px_147);
                }

                tvTabs[i].setTextColor(context.getResources().getColor(R.dimen.activity_horizontal_margin));
            } else {
                tvTabs[i].setBackgroundResource(R.dimen.px_156);
                tvTabs[i].setTextColor(context.getResources().getColor(R.dimen.px_147));
            }
        }
    }

    // 车组信息回调
    CloudEmuResult emuResult = new CloudEmuResult() {

        @Override
        public void content(int state, JSONArray result) {
            if (state == 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle("提示").setMessage("该账号没有车辆")
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(context, CloudLoginActivity.class);
                                startActivity(intent);
                                showBackwardAnim();
                                ((Activity) context).finish();
                            }
                        }).create();
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                arrayEmu = result;
                emuData = true;
                handler.sendEmptyMessage(1003);
            }
        }
    };

    /**
     * online_off holds three counts separated by "*". For example, "12*7*5" shows 12 total, 7
     * online and 5 offline. The online map is replaced only when the new one is non-empty.
     */
    OnLineResult online = new OnLineResult() {

        @Override
        public void content(int state, Map<String, String> map, String online_off) {
            String[] vehNum = online_off.split("\\*");

            tvWholeNum.setText("全部:" + vehNum[0] + "辆");
            tvOnlineNum.setText("在线:" + vehNum[1] + "辆");
            tvOfflineNum.setText("离线:" + vehNum[2] + "辆");

            countsLoaded = true;
            if (map != null && map.size() > 0) {
                mapOnline = map;
            }
        }
    };

    /**
     * Results combine local groups whose name contains the search text, listed first, with the
     * vehicles returned by the service. A non-empty result shows a list 40% of the screen high,
     * and an empty one shows the no-result text. Either way the window drops below the search bar.
     */
    CloudSearchResult vSearchResult = new CloudSearchResult() {

        @Override
        public void Content(int state, JSONArray sarr) {
            JSONArray searchArr = new JSONArray();
            String key = etSearch.getText().toString();
            for (int i = 0; i < arrayEmu.length(); i++) {
                if (arrayEmu.optJSONObject(i).optString("vehGroupName").contains(key)) {
                    searchArr.put(arrayEmu.optJSONObject(i));
                }
            }

            if (sarr != null && sarr.length() > 0) {
                for (int j = 0; j < sarr.length(); j++) {
                    searchArr.put(sarr.optJSONObject(j));
                }
            }

            if (searchArr != null && searchArr.length() > 0) {
                selectwindow.setHeight((int) (displayPx[1] * 0.4));
                lvSelect.setVisibility(View.VISIBLE);
                tvSelect.setVisibility(View.GONE);
                selectAdapter = new SearchListAdapter(context, searchArr, mapOnline, seachClick);
                lvSelect.setAdapter(selectAdapter);

            } else {
                selectwindow.setHeight(LayoutParams.WRAP_CONTENT);
                tvSelect.setVisibility(View.VISIBLE);
                lvSelect.setVisibility(View.GONE);
            }
            selectwindow.showAsDropDown(layoutSearch);

        }
    };

    /**
     * state 0 replaces the alarm list, and any other state appends to it. The popup is refreshed
     * only while visible. The alarm indicator is shown once the list is non-empty and is not
     * hidden here.
     */
    AlarmResult alarm = new AlarmResult() {

        @Override
        public void content(int state, JSONArray result) {

            if (state == 0) {
                alarmArr = result;
            } else {
                if (alarmArr != null) {
                    for (int i = 0; i < result.length(); i++) {
                        alarmArr.put(result.optJSONObject(i));
                    }
                } else {
                    alarmArr = result;
                }
            }

            if (alarmArr != null && alarmwindow != null && alarmwindow.isShowing()) {
                tvAlarmnum.setText("报警信息(" + alarmArr.length() + ")条");
                alarmAdapter = new AlarmAdapter(context, alarmArr, alarmClick);
                lvCloudAlarm.setAdapter(alarmAdapter);
                lvCloudAlarm.setSelection(alarmListSelection);
            }

            if (alarmArr != null) {
                if (alarmArr.length() > 0) {
                    ivalarmprompt.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * Selecting an alarm fetches that vehicle in non-real-time mode and starts the poll if none is
     * running. state 2 also closes the popups and the keyboard.
     */
    AlarmClick alarmClick = new AlarmClick() {

        @Override
        public void content(int state, String VehId) {
            if (state == 2) {// 点击监控页面其他车辆
                CommonUtil.hiddenKeyboard(context,
                        false, etSearch);
                popuDismiss(true);
            }
            singleVehId = VehId;
            getVehDetail(VehId, false);

            if (scheduledThreadPool == null) {// 对选定车辆,注册轮询
                geTheartBeatState();
            }
        }
    };

    // 搜索后回调
    SearchClick seachClick = new SearchClick() {

        @Override
        public void content(int state, String groupNameOrStatue, String vehicleId) {
            if (state == 1) {
                isLoad = true;
                pagerIndex = 0;// 默认页面为展示全部
                groupId = vehicleId;
                tvtitle.setText(groupNameOrStatue);// 车组设置
                ToastUtil.showShort("请求车辆数据中...");

                isClickSearchGroup = true;
                evCloudService.setVehListener(vCloudResult, vehicleId);// 请求车辆数据
            } else if (state == 2) {// 直接选择车辆
                if (state == 2) {// 点击监控页面其他车辆
                    CommonUtil.hiddenKeyboard(context,
                            false, etSearch);
                    popuDismiss(true);
                }
                singleVehId = vehicleId;
                if (Integer.valueOf(groupNameOrStatue) == 5) {
                    ToastUtil.showShort("该车服务已到期，请您及时续费");
                } else {
                    getVehDetail(vehicleId, false);

                    if (scheduledThreadPool == null) {// 对选定车辆注册轮询
                        geTheartBeatState();
                    }
                }
            }
        }
    };

    /** 定时轮询选定车辆的动态数据 */
    private void geTheartBeatState() {

        if (scheduledThreadPool == null) {
            scheduledThreadPool = Executors.newScheduledThreadPool(5);
        } else {
            scheduledThreadPool.shutdown();
        }
        scheduledThreadPool.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                getVehDetail(singleVehId, isRealTimeData);
            }
        }, 1, CycleSend, TimeUnit.SECONDS);
    }

    /**
     * Every 10 s, redraws the selected vehicle from mapVehicle when a plate is set, keeping the
     * marker and its info window current.
     */
    Runnable updataInfoWindowRunnable = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(cloudPlate)) {
                switchMarker(vehID, false);
            }

            handler.postDelayed(updataInfoWindowRunnable, 10000L);
        }
    };

    /**
     * Passing false keeps the group and alarm lists open, while the search, report and control
     * popups are always closed.
     */
    private void popuDismiss(boolean isalarm) {
        if (selectwindow != null && selectwindow.isShowing()) {
            selectwindow.dismiss();
        }
        if (emuwindow != null && emuwindow.isShowing() && isalarm) {
            emuwindow.dismiss();
        }
        if (alarmwindow != null && alarmwindow.isShowing() && isalarm) {
            alarmwindow.dismiss();
        }
        if (datareport != null && datareport.isShowing()) {
            datareport.dismiss();
        }
        if (controlcenter != null && controlcenter.isShowing()) {
            controlcenter.dismiss();
        }
    }

    /**
     * 回传设置
     */
    private void requestKmTime() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("vehicleId", kmVehId);
        TrackingRequest.sendRecordRequest(this, TrackingApiConfig.TRACKING_HTTP_URL, "http/Monitor/QueryIntervalTime.json", map,
                new TrackingRequest.SuccessResponseListener() {

                    @Override
                    public void onResponse(String result) {
                        JSONObject object;
                        try {
                            object = new JSONObject(result);
                            if (etTime != null && object.optString("flag").equals("1")) {
                                etTime.setText(object.optString("obj"));
                                etTime.setSelection(etTime.getText().length());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, null);
    }

    /**
     * Rebuilds the input popup on every call, reusing the shared dialog layout with the password
     * field hidden. Confirm sends an INTERVAL command whose message is the entered value followed
     * by "|", so "30" becomes "30|". The popup closes only when the server reports success.
     */
    private void showKmPopupWindow() {
        views = LinearLayout.inflate(this, R.layout.dialog_common_edit, null);
        VerifyPwd = new PopupWindow(views, (int) (CommonUtil.getScreenWidth(this) * 0.8), LayoutParams.WRAP_CONTENT);
        etPwd = (EditText) views.findViewById(R.id.dialog_common_edit_pwd);
        etTime = (EditText) views.findViewById(R.id.dialog_common_edit_time);
        tvContent = (TextView) views.findViewById(R.id.dialog_common_edit_content_tv);
        tvCancle = (TextView) views.findViewById(R.id.dialog_common_edit_cancel_tv);
        tvConfirm = (TextView) views.findViewById(R.id.dialog_common_edit_certain_tv);
        VerifyPwd.setOutsideTouchable(true);
        VerifyPwd.setFocusable(true);
        VerifyPwd.setContentView(views);
        VerifyPwd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        VerifyPwd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        VerifyPwd.showAtLocation(views, Gravity.CENTER, 0, 0);
        tvContent.setText("请输入回传间隔(单位：s)");
        etPwd.setVisibility(View.GONE);

        etTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                etTime.setFocusable(true);
                etTime.setFocusableInTouchMode(true);
                etTime.requestFocus();
                CommonUtil.hiddenKeyboard(context, true, etTime);
            }
        });

        tvCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VerifyPwd.dismiss();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                        InputMethodManager.SHOW_FORCED, 0);// 切换软键盘
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(etTime.getText().toString())) {
                    ToastUtil.showShort("请输入回传时间");
                    return;
                }

                Map<String, String> map = new HashMap<String, String>();
                map.put("commandMsg", etTime.getText().toString() + "" + "|");
                map.put("commandType", "INTERVAL");
                map.put("vehicleId", kmVehId);

                TrackingRequest.sendRecordRequest(CloudMonitorActivity.this, TrackingApiConfig.TRACKING_HTTP_URL,
                        "app/App/CommandDown.json", map, new TrackingRequest.SuccessResponseListener() {
                            @Override
                            public void onResponse(String result) {
                                JSONObject object;
                                try {
                                    object = new JSONObject(result);
                                    if (object.optString("flag").equals("1")) {
                                        ToastUtil.showShort("命令下发成功");
                                        VerifyPwd.dismiss();
                                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);// 切换软键盘
                                    } else {
                                        ToastUtil.showShort(object.optString("msg"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new TrackingRequest.ErrorResponseListener() {

                            @Override
                            public void onErrorResponse(String reason) {
                                ToastUtil.showShort(reason);
                            }
                        });

            }
        });
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);// 切换软键盘
    }

    /**
     * The password prompt closes before the check. Only an exact match with the password stored at
     * login sends the command, with isoe choosing restore (true) or cut (false).
     */
    private void showPopupWindow(final boolean isoe) {
        views = LinearLayout.inflate(this, R.layout.dialog_common_edit, null);
        VerifyPwd = new PopupWindow(views, (int) (CommonUtil.getScreenWidth(this) * 0.8), LayoutParams.WRAP_CONTENT);
        etPwd = (EditText) views.findViewById(R.id.dialog_common_edit_pwd);
        etTime = (EditText) views.findViewById(R.id.dialog_common_edit_time);
        tvCancle = (TextView) views.findViewById(R.id.dialog_common_edit_cancel_tv);
        tvConfirm = (TextView) views.findViewById(R.id.dialog_common_edit_certain_tv);
        VerifyPwd.setOutsideTouchable(true);
        VerifyPwd.setFocusable(true);
        VerifyPwd.setContentView(views);
        VerifyPwd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        VerifyPwd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        VerifyPwd.showAtLocation(views, Gravity.CENTER, 0, 0);

        etTime.setVisibility(View.GONE);

        etPwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                etPwd.setFocusable(true);
                etPwd.setFocusableInTouchMode(true);
                etPwd.requestFocus();
                CommonUtil.hiddenKeyboard(context, true, etPwd);
            }
        });

        tvCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VerifyPwd.dismiss();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                        InputMethodManager.SHOW_FORCED, 0);// 切换软键盘
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String PWD = "";

                if (!TextUtils.isEmpty(etPwd.getText().toString().trim())) {
                    if (VerifyPwd.isShowing()) {
                        VerifyPwd.dismiss();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                                InputMethodManager.SHOW_FORCED, 0);// 切换软键盘
                    }

                    PWD = Resource.cloudPassword;// 本次登录的密码
                    if (!etPwd.getText().toString().trim().equals(PWD)) {
                        ToastUtil.showShort("密码错误！");
                    } else {
                        if (isoe) {
                            getOilElectricity(isoe);
                        } else {
                            getOilElectricity(isoe);
                        }
                    }

                } else {
                    ToastUtil.showShort("请输入密码");
                }
            }
        });
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);// 切换软键盘
    }

    /**
     * Sends ONOIL for true and OFFOIL for false, with an empty message, to the vehicle stored in
     * OEVehId. The server message is shown whatever the flag value.
     */
    private void getOilElectricity(boolean isRecovery) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("commandMsg", "");

        if (isRecovery) {
            map.put("commandType", "ONOIL");
        } else {
            map.put("commandType", "OFFOIL");
        }
        map.put("vehicleId", OEVehId);

        String method = "app/App/commandDown.json";
        CloudRequest.sendRecordRequest(this, method, map, new TrackingRequest.SuccessResponseListener() {

            @Override
            public void onResponse(String result) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    int i = json.optInt("flag");
                    if (i == 1) {
                        ToastUtil.showShort(json.optString("msg"));
                    } else {
                        ToastUtil.showShort(json.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {

            @Override
            public void onErrorResponse(String reason) {
                ToastUtil.showShort(reason);
            }
        });
    }

    /**
     * 获取单车
     */
    private void getVehDetail(String vehid, final boolean isRealData) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("vehicleId", vehid);
        String method = "app/App/QueryVehicleInfo.json";
        CloudRequest.sendRecordRequest(context, method, map, new TrackingRequest.SuccessResponseListener() {

            @Override
            public void onResponse(String result) {
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    if (object.optString("flag").equals("1")) {
                        dynamicData = object.optJSONObject("obj");
                        if (!isRealData) {
                            switchAlarmMarker(dynamicData);
                        }
                    } else if (object.optString("flag").equals("0")) {
                        ToastUtil.showShort(object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {

            @Override
            public void onErrorResponse(String reason) {
                LogUtil.e(reason);
                ToastUtil.showShort(reason);
            }
        });
    }


    /**
     * Logs in with the stored account. On success it saves the returned name and password, the
     * user id and the login time used for offline durations, then binds the data service. A
     * rejected login returns to the login screen.
     */
    private void autoLogin() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("user", (String) CommonUtil.getPreference("cloudAccount", String.class));
        map.put("psw", (String) CommonUtil.getPreference("cloudPassword", String.class));
        String method = "login/AppLogin/login.json";
        CloudRequest.sendRecordRequest(this, method, map, new TrackingRequest.SuccessResponseListener() {

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);

                    if (object.optString("flag").equals("1")) {
                        JSONObject dataoObject = object.optJSONObject("obj");
                        CommonUtil.setPreferences("cloudAccount", dataoObject.optString("name"));
                        CommonUtil.setPreferences("cloudPassword", dataoObject.optString("password"));
                        Resource.cloudPassword = dataoObject.optString("password");
                        Resource.cloudEVUid = dataoObject.optInt("userId");
                        Resource.LOGIN_SYSTEM_TIME = System.currentTimeMillis();

                        // 启动数据服务
                        Intent intentVehicle = new Intent(context,
                                EmuVehCloudService.class);
                        isBindEmuVehService = context.bindService(intentVehicle,
                                vehicleConnection, BIND_AUTO_CREATE);
                    } else {
                        ToastUtil.showShort(object.optString("msg"));
                        startActivity(new Intent(context, CloudLoginActivity.class));
                        showBackwardAnim();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {

            @Override
            public void onErrorResponse(String reason) {
                // The counter is incremented before the check, so errors one through five retry
                // immediately. The sixth consecutive failure gives up and returns to the login
                // screen.
                times++;
                if (times > 5) {
                    ToastUtil.showShort(reason);
                    startActivity(new Intent(context, CloudLoginActivity.class));
                    showBackwardAnim();
                    finish();
                } else {
                    autoLogin();
                }

            }
        });
    }

    /**
     * Counts failed auto-login requests across retries. Nothing shown here resets it.
     */
    int times = 0;// 超时重复连接

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case low_power:// 低电量报表跳转
                // A report result without extras is ignored. A vehicle id in the result switches
                // to that vehicle in non-real-time mode and starts the poll if none is running.
                if (data == null || data.getExtras() == null) {
                    break;
                }
                String fromVehId = data.getExtras().getString("FromVehid");
                if (!TextUtils.isEmpty(fromVehId)) {
                    singleVehId = fromVehId;
                    getVehDetail(fromVehId, false);
                    if (scheduledThreadPool == null) {
                        geTheartBeatState();
                    }
                }
                break;

            case 1001:// 车辆信息发生变化
                // Reloads the edited vehicle's group through the service only when the static
                // change flag is set, and the result arrives in vCloudResult.
                if (isChangeInfo) {
                    evCloudService.setVehListener(vCloudResult, vehGroupID);
                }
                break;

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow = CommonUtil.showDialogWithSure(this, "温馨提示", "确定退出程序吗?", "切换账号", "确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(context, CloudLoginActivity.class);
                            startActivity(intent);
                            showBackwardAnim();
                            if (CloudPathActivity.listNotes != null && CloudPathActivity.listNotes.size() > 0) {
                                CloudPathActivity.listNotes.clear();
                            }
                            ((Activity) context).finish();
                            if (CloudSelectVehicleActivity.activity != null) {
                                CloudSelectVehicleActivity.activity.finish();
                            }
                            popupWindow.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Activity) context).finish();
                            stopService(new Intent(context, DataService.class));
                            stopService(new Intent(context, VehicleService.class));
                            if (CloudSelectVehicleActivity.activity != null) {
                                CloudSelectVehicleActivity.activity.finish();
                            }
                            popupWindow.dismiss();
                            System.exit(0);//退出JVM,释放所占用的内存空间
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    popupWindow.showAtLocation(linearLayout, Gravity.CENTER, 0, 0);
                }
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        popuDismiss(true);
        handler.removeCallbacksAndMessages(null);

        if (scheduledThreadPool != null) {
            scheduledThreadPool.shutdown();
        }

        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }

        if (isBindEmuVehService) {
            context.unbindService(vehicleConnection);
        }
        stopService(new Intent(context, EmuVehCloudService.class));
        context = null;
        arrayEmu = null;
        arrayVehicle = new JSONArray();
        mapVehicle = null;
    }

    /**
     * Compares strings with a collator for the Chinese locale. If either argument is null, it
     * returns 1.
     */
    public class order implements Comparator<String> {
        Collator collator = Collator.getInstance(Locale.CHINESE);

        @Override
        public int compare(String A, String B) {
            int result;
            if (A == null || B == null) {
                result = 1;
            } else {
                CollationKey key_A = collator.getCollationKey(A);
                CollationKey key_B = collator.getCollationKey(B);
                result = key_A.compareTo(key_B);
            }
            return result;
        }
    }

}
