/*
 * Shows a fleet on an AMap map. One vehicle at a time appears as a marker with an info window, and
 * popups list vehicles by status, search them, and open report, video, control and navigation
 * screens. Data comes from two bound services: the vehicle service hands the vehicle list and
 * terminal list to vehicleResult and emuResult. Only after the vehicle list arrives does
 * vehicleResult give dataResult to the data service, which then delivers real-time records.
 * dataResult fills maps keyed by vehicle ID, merges status into the vehicle objects, splits them
 * into four tab arrays and refreshes the list fragments. With auto-login on, the services are
 * bound only after the invite lookup and login succeed; otherwise initData binds them at once.
 */
package com.galravio.company.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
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
import com.galravio.company.adapter.FragmentAdapter;
import com.galravio.company.adapter.ListAdapter;
import com.galravio.company.group.EmuGroupFragment;
import com.galravio.company.group.GroupFragment;
import com.galravio.company.interfas.DataResult;
import com.galravio.company.interfas.EmuResult;
import com.galravio.company.interfas.VehicleResult;
import com.aldetia.company.main.CloudARActivity;
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.company.monitor.LowpowerActivity;
import com.galravio.company.monitor.MonitorSettingActivity;
import com.galravio.company.monitor.PathActivity;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.company.net.SelectReslut;
import com.galravio.company.service.DataService;
import com.galravio.company.service.VehicleService;
import com.galravio.main.BaseActivity;
import com.galravio.main.LoginActivity;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.personal.monitor.ReviewVideosActivity;
import com.galravio.personal.monitor.VideosActivity;
import com.galravio.personal.setting.PushRegister;
import com.galravio.util.CommonUtil;
import com.galravio.util.JpushUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class CompanyMonitorActivity extends BaseActivity implements
        View.OnClickListener, AMapLocationListener, AMap.OnMarkerClickListener,
        AMap.InfoWindowAdapter, AMap.OnMapClickListener {
    /**
     * Static copy of the vehicle ID passed to each switchMarker(String, boolean) call, set before
     * any check, so it holds the last requested vehicle even when that vehicle has no position.
     */
    public static String CarID;
    private ImageView ivStreet, ivExit, ivLocation, ivSearch, ivClose, ivMapType,
            ivTraffic, ivSwitchLeft, ivSwitchRight;
    private MapView mapView;
    private LinearLayout layoutSearch;
    private LinearLayout layoutTab, layoutLeft, layoutRight;
    private AMap aMap;
    private Marker mkPeople;
    /**
     * Last phone position from onLocationChanged; null until the first fix with positive
     * coordinates. The person marker, the navigation button and the vehicle info broadcast all
     * read it.
     */
    private LatLng peolatLng;
    /**
     * The four vehicle icons are built once in initBitmap, scaled by fitMarker, and chosen per
     * vehicle in switchMarker from the status bits of its real-time record.
     */
    private BitmapDescriptor carParking;
    private BitmapDescriptor carOnline;
    private BitmapDescriptor carOffline;
    private BitmapDescriptor carAlarm;
    private BitmapDescriptor peoplePostion;
    private TextView tvAll, tvOnline, tvOffline, tvAlarm, tvInfoTitle,
            tvInfoLocation, tvLead, tvPath, tvDetail, tvSelect;
    /**
     * Tab order matches the pager pages, the pageType of each fragment and the indexes of
     * arrayFragments: 0 all, 1 online, 2 offline, 3 alarm.
     */
    private TextView[] tvTabs;
    /**
     * Counts failed login attempts. Both the error-code path and the network-error path of login
     * increment it, and it is never reset in this class.
     */
    private int times = 0;
    private UiSettings uiSettings;
    private PopupWindow window;
    private ViewPager viewPager;
    private FragmentAdapter adapter;
    private EmuGroupFragment allFragment;// 所有终端（状态+车辆）
    private GroupFragment onlineFragment, offlineFragment, alarmFragment;// 状态，车辆
    private EditText etSearch;
    /**
     * Screen size in pixels from CommonUtil; index 0 is used for every width and index 1 for
     * heights and text sizes.
     */
    private int[] displayPx;
    private List<Fragment> listFragments;
    /**
     * Static list of the vehicles whose device type allows video. It is cleared and rebuilt on
     * each vehicle result, and each entry maps CarID, CarPlate, DeviceNO, DeviceType, SimID and
     * CameraNum.
     */
    public static List<Map<String, String>> videosList = new ArrayList<Map<String, String>>();// 视频
    /**
     * Static reference to the running activity, set in the constructor and again in onCreate, and
     * nulled in onDestroy. Callbacks use it for dialogs, intents, inflating and service binding.
     */
    public static Context context;
    public static JSONArray arrayEmu;// 终端实体
    private JSONArray arrayVehicle;// 车辆实体
    /**
     * After the first update with status data, this is the same array instance as arrayVehicle,
     * because addStatusAlarm edits the objects of its argument in place and returns it.
     */
    public static JSONArray arrayFragment;// 组合显示车辆实体
    /**
     * Rebuilt on every update (state 1) as {all, online, offline, alarm}. It is null until that
     * first update, which the arrow and tab handlers check for.
     */
    private JSONArray[] arrayFragments;// 状态筛选2
    /**
     * Holds the search hits in list order, so a row position in lvSelect maps directly to an entry
     * here.
     */
    private JSONArray arraySelect;// 查询数据
    private ListView lvSelect;
    private ListAdapter selectAdapter;
    /**
     * One cursor per tab into arrayFragments. It lets the left and right arrows step through the
     * list of the tab that is currently selected.
     */
    private int[] switchIndex;// 4-5位置
    /**
     * Set to true on the first update (state 1). Together with emuData it unlocks the search,
     * street, alarm, report and video actions.
     */
    private boolean dataReturn = false;// 终端数据
    /**
     * Static flag, true while this screen is resumed and false while it is paused, so other
     * classes can tell whether it is in front.
     */
    public static boolean isNoicePause = true;
    /**
     * Starts as true and turns false only when the vehicle service returns an empty list. The
     * search button then shows the no-vehicles toast instead of the waiting toast.
     */
    private boolean noData = true;// 无车辆

    /**
     * Turns true once initPopuWidget has built the group popup. show2 is only called after that,
     * because it fills the fragments created in initPopuData.
     */
    private boolean initial = false;
    /**
     * Set to true by show and show2, and to false when the group popup is dismissed. dataResult
     * refreshes the lists only while it is true.
     */
    public boolean isShowing = false;
    /**
     * Index of the selected tab, changed only by the pager's page listener. It picks which
     * arrayFragments entry the arrows and switchSubscript work on.
     */
    public int pagerIndex = 0;
    private PopupWindow selectwindow;
    /**
     * ID of the vehicle the info window, popups and detail actions act on. It is first set to the
     * first vehicle's A field when the vehicle list arrives.
     */
    private String currentVehicleId;

    boolean isVehicleMarker = false;
    boolean isShowInfoWindow = false;
    MarkerOptions options = null;
    Marker marker = null;
    Marker people = null;

    /**
     * Keeps the no-location toast in switchMarker from appearing while the screen is paused,
     * because data updates keep calling switchMarker in the background.
     */
    private boolean isForeground = true;
    /**
     * Set when the terminal list arrives. It is required, along with dataReturn, before most
     * buttons act.
     */
    private boolean emuData = false;
    String rootGroupsFid;
    private ImageView ivLoading;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    private boolean fromNotice = false;
    private int inviteRetries = 0;// 邀请码查询出错后已重试的次数，至多 3 次
    /**
     * Plate from the launching notification. getPushNotice uses it once, on the first update, when
     * fromNotice is set.
     */
    private String noticePlate = "";
    private VehicleService vehicleService;
    /**
     * Static, so other screens can reach the bound data service. It is null until dataConnection
     * connects and again after a disconnect.
     */
    public static DataService dataService;
    /**
     * isRequestData makes sure the data listener is attached to the data service only once, even
     * if several vehicle results arrive.
     */
    private boolean isBindVehicleService, isBindDataService, isRequestData;
    private boolean isBindLoginService;
    //组装电量控件
    private PopupWindow electricWindow, VerifyPwd;
    private LinearLayout linear_lowpower, linear_alarmrecord, linear_control,
            linear_video;
    private View views;
    private EditText etPwd;
    private TextView tvCancle, tvConfirm, mTvCurrentVideo;
    private TextView mTvReviewVideo, mTvLowPower, mTvHistoryAlarm, mTvA5Return;
    private TextView mTvBreakOff, mTvRecovery, mTvElectric;
    /**
     * mapType maps vehicle ID to the device type string (field D). The control buttons and the
     * low-power filter test this string for substrings.
     */
    public static Map<String, String> mapType;
    /**
     * Maps vehicle ID to a "plate*status*battery" string, for vehicles of the A5 and Acar type
     * families at 30% battery or less.
     */
    public static Map<String, String> mapLowpower;
    /**
     * Maps vehicle ID to a "warn,online,travel" string that the construct branch of dataResult
     * decodes from field G.
     */
    public static Map<String, String> mapStatus;
    /**
     * mapPlate maps vehicle ID to plate, and mapVehid is the reverse (plate to ID), used by
     * getPushNotice.
     */
    Map<String, String> mapPlate;
    Map<String, String> mapVehid;
    /**
     * Maps vehicle ID to the whole vehicle object, so the video actions can read plate, SIM, type
     * and camera count.
     */
    Map<String, JSONObject> VehInfo;
    /**
     * Maps vehicle ID to the raw alarm text (field H). Vehicles whose text is exactly "[]" get no
     * entry.
     */
    Map<String, String> mapAlarm;
    /**
     * Maps vehicle ID to the newest real-time record. In that record, B is longitude, C latitude,
     * D speed, E direction, G status bits and K battery.
     */
    Map<String, JSONObject> realData;
    Map<String, String> mapStateTime;//车辆最近一次状态+时间
    private PopupWindow mPpReport, mPpControl, mPpVideo;
    private View view_video_border;
    private ImageView ivpushspot;

    /**
     * State 0 shows a dialog that cannot be cancelled; its button returns to the login screen and
     * finishes this one. Any other state stores the terminal list and sets emuData.
     */
    EmuResult emuResult = new EmuResult() {

        @Override
        public void content(int state, JSONArray result) {

            if (state == 0) {// 无权限
                AlertDialog dialog = new AlertDialog.Builder(context).setTitle("提示").setMessage("该账号没有车辆").setNegativeButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent intent = new Intent();
                        intent.setClass(context,
                                LoginActivity.class);
                        startActivity(intent);
                        showBackwardAnim();
                        ((Activity) context).finish();
                    }
                }).create();
                dialog.setCancelable(false);
                dialog.show();
            } else {// 有终端
                arrayEmu = result;
                emuData = true;
            }
        }
    };
    /**
     * Receives the vehicle list from the vehicle service, records plate, type and object per
     * vehicle, and collects the video-capable vehicles.
     */
    VehicleResult vehicleResult = new VehicleResult() {
        @Override
        public void content(int state, JSONArray result) {
            LogUtil.i("TAG" + result.length());
            arrayVehicle = result;
            // An empty list stops both services, hides the spinner and sets noData to false, so
            // the search button reports that there are no vehicles instead of asking the user to
            // wait.
            if (arrayVehicle != null && arrayVehicle.length() <= 0) {
                stopService(new Intent(context, VehicleService.class));
                stopService(new Intent(context, DataService.class));
                ivLoading.clearAnimation();
                ivLoading.setVisibility(View.GONE);
                noData = false;
                ToastUtil.showShort("该账号没有车辆");
            } else {
                // The maps are created lazily and kept across results, so entries from an earlier
                // list stay unless a later list overwrites the same key.
                if (mapPlate == null) mapPlate = new HashMap<String, String>();
                if (mapVehid == null) mapVehid = new HashMap<String, String>();
                if (mapType == null) mapType = new HashMap<String, String>();
                if (VehInfo == null) VehInfo = new HashMap<String, JSONObject>();

                try {
                    // The first vehicle becomes the default selection. getString throws if field A
                    // is missing, and the catch below then skips the whole loop.
                    currentVehicleId = arrayVehicle.getJSONObject(0).getString("A");
                    videosList.clear();
                    for (int i = 0; i < arrayVehicle.length(); i++) {
                        JSONObject jsonObject = arrayVehicle.optJSONObject(i);
                        mapPlate.put(jsonObject.optString("A"),
                                jsonObject.optString("C"));
                        mapVehid.put(jsonObject.optString("C"), jsonObject.optString("A"));
                        mapType.put(jsonObject.optString("A"), jsonObject.optString("D"));
                        VehInfo.put(jsonObject.optString("A"), jsonObject);
                        // Only these device type strings, after trimming, count as video-capable.
                        // DeviceNO and SimID are both filled from field F.
                        String type = jsonObject.optString("D").trim();
                        if (type.equals("GPRS_EVDO") || type.equals("GPRS_EVDO1") || type.equals("GPRS_WIFI") ||
                                type.equals("GPRS_WIFI1") || type.equals("GPRS_DVR") || type.equals("GPRS_DVR1") ||
                                type.equals("GPRS_WCDMA") || type.equals("GPRS_WCDMA1")) {
                            Map<String, String> videosMap = new HashMap<String, String>();
                            videosMap.put("CarID", jsonObject.optString("A"));
                            videosMap.put("CarPlate", jsonObject.optString("C"));
                            videosMap.put("DeviceNO", jsonObject.optString("F"));
                            videosMap.put("DeviceType", jsonObject.optString("D"));
                            videosMap.put("SimID", jsonObject.optString("F"));
                            videosMap.put("CameraNum", jsonObject.optString("G"));
                            videosList.add(videosMap);
                        }
                    }
                    // The data listener is attached only here, after mapType and mapPlate are
                    // filled, because the construct branch of dataResult looks up mapType for
                    // every record.
                    if (dataService != null && !isRequestData) {
                        isRequestData = true;
                        dataService.setRespondListener(dataResult);// 拿到车辆实体后，开始请求数据
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Receives real-time data. State 1 merges the latest statuses into the vehicle list and
     * refreshes the map and lists; any other state rebuilds the per-vehicle maps from the records
     * it carries.
     */
    DataResult dataResult = new DataResult() {

        @Override
        public void content(int state, JSONArray result) {
            LogUtil.i("TAG" + result.length());
            // State 10 hides the push dot. Because 10 is not 1, the records are then still
            // processed by the construct branch below.
            if (state == 10) {
                ivpushspot.setVisibility(View.GONE);
            }
            // The update branch relies on mapStatus having been filled by an earlier construct
            // call; without it, the plain vehicle list is used.
            if (state == 1) {
                // 仅更新数据
                if (mapStatus != null && mapStatus.size() > 0) {
                    arrayFragment = addStatusAlarm(arrayVehicle);
                    // The location button tag marks the map mode. With no tag and no marker, this
                    // is the first draw, so the current vehicle is shown and the tag becomes
                    // "Peo". "Peo" redraws the vehicle with fresh data. "Veh" means the person
                    // view is showing, so only the person marker moves.
                    Object tag = ivLocation.getTag();
                    if (tag == null && marker == null) {
                        ivLocation.setTag("Peo");
                        switchMarker(currentVehicleId, false);
                    } else if (tag.equals("Peo")) {
                        ivLocation.setTag("Peo");
                        switchMarker(currentVehicleId, false);
                    } else if (tag.equals("Veh")
                            && mkPeople != null) {
                        ivLocation.setTag("Veh");
                        // 更新人的位置
                        mkPeople.setPosition(peolatLng);
                    }
                } else {
                    arrayFragment = arrayVehicle;
                }

                // Every vehicle goes into the "all" array. A vehicle without Status is counted
                // offline. For example, Status "1,0,0" puts the vehicle in both the offline and
                // the alarm array, because online and alarm are tested independently.
                JSONArray arrayAll = new JSONArray(), arrayOnline = new JSONArray(), arrayOffline = new JSONArray(), arrayAlarm = new JSONArray();
                JSONObject o;
                for (int i = 0; i < arrayFragment.length(); i++) {
                    o = arrayFragment.optJSONObject(i);
                    arrayAll.put(o);
                    if (o.has("Status")) {
                        // Index 1 of the "warn,online,travel" string is the online flag, and index
                        // 0 (checked below) is the warning flag.
                        if (o.optString("Status").split(",")[1]
                                .equals("1")) {
                            arrayOnline.put(o);
                        } else {
                            arrayOffline.put(o);
                        }
                        if (o.has("Status")
                                && o.optString("Status").split(",")[0].equals("1")) {
                            arrayAlarm.put(o);
                        }
                    } else {
                        arrayOffline.put(o);
                    }
                }

                arrayFragments = new JSONArray[]{arrayAll, arrayOnline,
                        arrayOffline, arrayAlarm};

                LogUtil.d("****" + arrayAll.length() + "--" + arrayOnline.length() + "--" + arrayOffline.length() + "--" + arrayAlarm.length());

                // The fragments are refreshed only when the group popup has been built and is
                // currently showing; otherwise they are refreshed the next time the search button
                // opens the popup.
                if (arrayFragment != null
                        && isShowing && initial) {
                    show2(arrayEmu, arrayFragment);
                }

                // Setting dataReturn here, after the arrays are rebuilt, makes sure every gated
                // button finds arrayFragments and realData filled.
                dataReturn = true;
                ivExit.setVisibility(View.VISIBLE);

                // 通知消息点击
                if (fromNotice) {
                    // A notification launch is handled on the first update only, because
                    // fromNotice is cleared right after the jump.
                    getPushNotice(noticePlate);
                    fromNotice = false;
                }
                ivLoading.clearAnimation();
                ivLoading.setVisibility(View.GONE);

            } else {
                // 仅构造数据
                if (mapStatus == null) mapStatus = new HashMap<String, String>();
                if (mapAlarm == null)
                    mapAlarm = new HashMap<String, String>();
                if (realData == null) realData = new HashMap<String, JSONObject>();
                if (mapStateTime == null) mapStateTime = new HashMap<String, String>();
                if (mapLowpower == null) {
                    mapLowpower = new HashMap<String, String>();
                }

                // Records are keyed by field F, which the rest of the class looks up with a
                // vehicle's A field, so F must carry the same vehicle ID.
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jsonObject = result.optJSONObject(i);
                    realData.put(jsonObject.optString("F"), jsonObject);
                    // G is a packed number with warning, online and travel flags. For example,
                    // 0x110 (272) gives isWarn 1, isOnline 1 and isTravel 0, stored as "1,1,0".
                    int statusBits = Integer.parseInt("" + jsonObject.opt("G"));
                    int isWarn = (statusBits & 0xf00) >> 8;
                    int isOnline = (statusBits & 0xf0) >> 4;// 1--在线
                    int isTravel = statusBits & 0xf;// 1---行驶
                    String status = isWarn + "," + isOnline + "," + isTravel;
                    mapStatus.put(jsonObject.optString("F"), status);

                    String alarm = jsonObject.optString("H");
                    // An alarm text of exactly "[]" is left out, so later lookups return null and
                    // getVehicleInfo shows no alarm line.
                    if (!alarm.equals("[]"))
                        mapAlarm.put("" + jsonObject.opt("F"), alarm);
                    if (jsonObject.has("I")) {// car running state
                        mapStateTime.put("" + jsonObject.opt("F"), "" + jsonObject.opt("I"));
                    }
                    //add  for  lowpower
                    if (jsonObject.has("K")
                            && !TextUtils.isEmpty(jsonObject.optString("K"))
                            && (mapType.get(jsonObject.optString("F")).contains("A5") || mapType.get(jsonObject.optString("F")).contains("Acar"))
                            && !mapType.get(jsonObject.optString("F")).contains("A5E")) {
                        // A value such as "25%" becomes 25 and is stored. "30%" is also stored,
                        // while "31%" is not. The check requires the type to contain A5 or Acar
                        // and not A5E, and mapType to already hold this vehicle.
                        int elec = Integer.parseInt(jsonObject.optString("K").replace("%", ""));
                        if (elec <= 30) {
                            // Example value: plate P, status "0,1,0" and K "25%" give
                            // "P*0,1,0*25%".
                            mapLowpower.put(jsonObject.opt("F") + "", mapPlate.get(jsonObject.optString("F")) + "*" + status + "*" + jsonObject.optString("K"));
                        }
                    }
                }
            }
        }
    };
    /**
     * A single intent is reused for each broadcast; switchMarker overwrites its three extras
     * before every send.
     */
    private Intent carinfoIntent = new Intent("com.galravio.update_carinfo_broadcast_action");
    // 所有
    private SelectReslut selectReslut = new SelectReslut() {

        @Override
        public void result(String vehicleId, int amount) {
            // Called when a row in a group list or a search row is chosen. An amount of 1 hides
            // the arrows, because there is nothing to step through.
            if (amount == 1) {
                ivSwitchLeft.setVisibility(View.INVISIBLE);
                ivSwitchRight.setVisibility(View.INVISIBLE);
            } else {
                ivSwitchLeft.setVisibility(View.VISIBLE);
                ivSwitchRight.setVisibility(View.VISIBLE);
            }

            // The selected vehicle becomes current, and switchSubscript moves the tab cursor to
            // it, so the arrows continue from this vehicle.
            currentVehicleId = vehicleId;
            // 切换
            switchSubscript(vehicleId);
            switchMarker(vehicleId, true);
            CommonUtil.hiddenKeyboard(context, false, etSearch);
        }

        @Override
        public void result(String plate, String vehicleID, int amount) {
        }
    };
    // 查询
    private SelectReslut selectPopu = new SelectReslut() {

        @Override
        public void result(String vehicleId, int amount) {
            // 切换4-5位置
            if (amount == 1) {
                ivSwitchLeft.setVisibility(View.INVISIBLE);
                ivSwitchRight.setVisibility(View.INVISIBLE);
            } else {
                ivSwitchLeft.setVisibility(View.VISIBLE);
                ivSwitchRight.setVisibility(View.VISIBLE);
            }

            // Unlike selectReslut, this handler does not set currentVehicleId or the tab cursor
            // itself. switchMarker sets currentVehicleId only when the vehicle has a real-time
            // record.
            popuDismiss();// 关闭popu
            switchMarker(vehicleId, true);// 地图显示
            CommonUtil.hiddenKeyboard(context, false, etSearch);
        }

        @Override
        public void result(String plate, String vehicleID, int amount) {
        }
    };
    /**
     * On connect, the vehicle service receives both result listeners, which starts the vehicle and
     * terminal deliveries handled above.
     */
    private ServiceConnection vehicleConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vehicleService = null;
            LogUtil.v("----绑定服务已断开");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vehicleService = ((VehicleService.VehicleBinder) service).getService();
            vehicleService.setRespondListener(vehicleResult, emuResult);
            LogUtil.v("----服务已绑定");
        }
    };
    /**
     * Stores the data service only; its listener is attached later by vehicleResult, once the
     * vehicle list is known.
     */
    private ServiceConnection dataConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
            LogUtil.v("----MonitorActivity绑定服务已断开");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataService = ((DataService.DataBinder) service).getService();
            LogUtil.v("----MonitorActivity服务已绑定");
        }
    };

    public CompanyMonitorActivity() {
        // Sets the static context as soon as the activity object exists, so callbacks created in
        // field initializers can use it.
        context = this;
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From KitKat on, the status and navigation bars are made translucent so the map can draw
        // behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 透明导航栏
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.activity_monitor_ev);
        context = this;
        initWidget();// 实例化控件
        // The launching intent must carry extras. isNoticeClick and plate decide whether the first
        // update jumps to a given vehicle.
        fromNotice = getIntent().getExtras().getBoolean("isNoticeClick");
        noticePlate = getIntent().getExtras().getString("plate");
        // initBitmap must run after initWidget, because fitMarker scales each icon by the
        // displayPx values that initWidget sets.
        initBitmap();

        // initData passes the saved state to the map view and binds the services when auto-login
        // is off.
        initData(savedInstanceState);

        // With auto-login on, this invite lookup leads to login and, on success, to binding the
        // services; with it off, the call does nothing.
        requestInvite((String) CommonUtil.getPreference("cInvite", String.class));
    }

    /**
     * 初始化控件
     */
    private void initWidget() {
        // Looks up the screen views, wires the bottom buttons, and builds the report, control and
        // video popups with their item handlers.
        ivStreet = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_img_street);
        ivExit = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_setting);
        ivLoading = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_loading);
        // The loading spinner starts visible with a rotation. The empty-vehicle path and the first
        // update (state 1) hide it.
        ivLoading.setVisibility(View.GONE);
        ivLoading.setAnimation(CommonUtil.getRotateAnimation(context));
        ivLoading.animate();
        ivLoading.setVisibility(View.VISIBLE);
        mapView = (MapView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_mapview);
        layoutLeft = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_layout_left);
        ivLocation = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_location);
        layoutSearch = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_layout_search);
        etSearch = (EditText) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_edittext_search);
        ivClose = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_close);
        layoutRight = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_layout_right);
        ivSearch = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_search);
        ivMapType = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_maptype);
        ivTraffic = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_traffic);
        ivSwitchLeft = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_left);
        ivSwitchRight = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_right);

        linear_control = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_control);
        linear_lowpower = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_lowpower);
        linear_alarmrecord = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_alarmrecord);
        view_video_border = findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_video_border_v);
        linear_video = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_video);
        ivpushspot = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_ivpushspot);
        linear_control.setOnClickListener(this);
        linear_lowpower.setOnClickListener(this);
        linear_alarmrecord.setOnClickListener(this);
        linear_video.setOnClickListener(this);
        // displayPx is read here, before the popups below are sized, and before initBitmap and
        // initData use it.
        displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);


        View reportLayout = LinearLayout.inflate(context, R.layout.layout_report_forms, null);
        // Measuring with unspecified size gives the popup content a measured height, which onClick
        // uses to place the popup above its button.
        reportLayout.measure(0, 0);
        // Each bottom popup is 40% of the screen width, for example 432 px on a 1080 px wide
        // screen.
        mPpReport = new PopupWindow(reportLayout, (int) (displayPx[0] * 0.4), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPpReport.setOutsideTouchable(false);
        mPpReport.setFocusable(false);
        mPpReport.setContentView(reportLayout);
        mPpReport.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.datareport));
        mTvLowPower = (TextView) reportLayout.findViewById(com.galravio.vm_xbtvps.R.id.layout_report_low_power_tv);
        mTvHistoryAlarm = (TextView) reportLayout.findViewById(com.galravio.vm_xbtvps.R.id.layout_report_data_report_tv);
        mTvLowPower.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both the real-time data and the terminal list must have arrived before the
                // low-power screen opens.
                if (dataReturn && emuData) {
                    startActivity(new Intent(CompanyMonitorActivity.this, LowpowerActivity.class));
                    showForwardAnim();
                    closeAllPop();
                } else {
                    ToastUtil.showShort("正在获取数据,请稍后");
                }
            }
        });
        mTvHistoryAlarm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dataReturn && emuData) {
                    ivpushspot.setVisibility(View.GONE);
                    Intent intent = new Intent(CompanyMonitorActivity.this, CloudARActivity.class);
                    // The alarm screen receives the plate and ID of the current vehicle.
                    intent.putExtra("vehicle", mapPlate.get(currentVehicleId));
                    intent.putExtra("vehid", currentVehicleId);
                    startActivity(intent);
                    showForwardAnim();
                    closeAllPop();
                } else {
                    ToastUtil.showShort("正在获取数据,请稍后");
                }
            }
        });

        View controlLayout = LinearLayout.inflate(context, R.layout.layout_control_center, null);
        controlLayout.measure(0, 0);
        mPpControl = new PopupWindow(controlLayout, (int) (displayPx[0] * 0.4), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPpControl.setOutsideTouchable(false);
        mPpControl.setFocusable(false);
        mPpControl.setContentView(controlLayout);
        mPpControl.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.datareport));
        mTvA5Return = (TextView) controlLayout.findViewById(com.galravio.vm_xbtvps.R.id.layout_control_a5_return_tv);
        mTvBreakOff = (TextView) controlLayout.findViewById(com.galravio.vm_xbtvps.R.id.layout_control_break_off_tv);
        mTvRecovery = (TextView) controlLayout.findViewById(com.galravio.vm_xbtvps.R.id.layout_control_recovery_tv);
        mTvElectric = (TextView) controlLayout.findViewById(com.galravio.vm_xbtvps.R.id.layout_control_electric_tv);
        mTvA5Return.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the return screen only for types containing A5 but not A5E. This relies on
                // mapType already holding the current vehicle.
                if (mapType.get(currentVehicleId).contains("A5") && !mapType.get(currentVehicleId).contains("A5E")) {
                    closeAllPop();
                    startActivity(new Intent(CompanyMonitorActivity.this, MonitorSettingActivity.class));
                    showForwardAnim();
                } else {
                    ToastUtil.showShort("该终端类型不支持此功能");
                }
            }
        });
        mTvBreakOff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any type containing A5, including A5E, is refused. Other types get the password
                // popup, with false meaning disconnect.
                if (mapType.get(currentVehicleId).contains("A5"))
                    ToastUtil.showShort("该终端类型不支持此功能");
                else {
                    closeAllPop();
                    showPopupWindow(false);
                }
            }
        });
        mTvRecovery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same type rule as the break-off button; true asks the password popup to restore.
                if (mapType.get(currentVehicleId).contains("A5"))
                    ToastUtil.showShort("该终端类型不支持此功能");
                else {
                    closeAllPop();
                    showPopupWindow(true);
                }
            }
        });

        mTvElectric.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Types containing A5 or KM are refused; the others get the electric setting
                // popup.
                if (mapType.get(currentVehicleId).contains("A5") || mapType.get(currentVehicleId).contains("KM"))
                    ToastUtil.showShort("该终端类型不支持此功能");
                else {
                    closeAllPop();
                    showElectricPopupWindow(true);
                }
            }
        });
        View videoLayout = LinearLayout.inflate(context, R.layout.layout_video, null);
        videoLayout.measure(0, 0);
        mPpVideo = new PopupWindow(videoLayout, (int) (displayPx[0] * 0.4), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPpVideo.setOutsideTouchable(false);
        mPpVideo.setFocusable(false);
        mPpVideo.setContentView(videoLayout);
        mPpVideo.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.datareport));
        mTvCurrentVideo = (TextView) videoLayout.findViewById(com.galravio.vm_xbtvps.R.id.layout_current_video_tv);
        mTvReviewVideo = (TextView) videoLayout.findViewById(com.galravio.vm_xbtvps.R.id.layout_review_video_tv);
        mTvCurrentVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dataReturn && emuData) {
                    // The video screens receive the plate (C), SIM (F), device type (D) and camera
                    // count (G) from the stored vehicle object.
                    JSONObject jsonObject = VehInfo.get(currentVehicleId);
                    Intent intent = new Intent(CompanyMonitorActivity.this, VideosActivity.class);
                    intent.putExtra("CarPlate", jsonObject.optString("C"));
                    intent.putExtra("SIM", jsonObject.optString("F"));
                    intent.putExtra("DevType", jsonObject.optString("D"));
                    intent.putExtra("CameraNum", jsonObject.optString("G"));
                    startActivity(intent);
                    showForwardAnim();
                    closeAllPop();
                } else {
                    ToastUtil.showShort("正在获取数据,请稍后");
                }
            }
        });
        mTvReviewVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dataReturn && emuData) {
                    JSONObject jsonObject = VehInfo.get(currentVehicleId);
                    Intent intent = new Intent(CompanyMonitorActivity.this, ReviewVideosActivity.class);
                    intent.putExtra("CarPlate", jsonObject.optString("C"));
                    intent.putExtra("SIM", jsonObject.optString("F"));
                    intent.putExtra("DevType", jsonObject.optString("D"));
                    intent.putExtra("CameraNum", jsonObject.optString("G"));
                    startActivity(intent);
                    showForwardAnim();
                    closeAllPop();
                } else {
                    ToastUtil.showShort("正在获取数据,请稍后");
                }
            }
        });
    }

    /**
     * 初始数据
     *
     * @param savedInstanceState
     */
    private void initData(Bundle savedInstanceState) {
        // One cursor for each of the four tabs, all starting at 0.
        switchIndex = new int[4];// 切换位置
        ivExit.setOnClickListener(this);
        // The map view has to get the lifecycle call before getMap returns a usable map.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // The activity itself handles map clicks, marker clicks and the info window content.
        aMap.setOnMapClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMarkerClickListener(this);

        uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        // Rotation is turned off, so the marker rotation set from the vehicle direction stays
        // relative to north.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        RelativeLayout.LayoutParams relativeParams;
        LinearLayout.LayoutParams linearParams;

        // 左
        relativeParams = (RelativeLayout.LayoutParams) layoutLeft
                .getLayoutParams();
        // The side panels take a fifth of the screen width, for example 216 px out of 1080.
        relativeParams.width = displayPx[0] / 5;
        relativeParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutLeft.setLayoutParams(relativeParams);

        // 位置
        linearParams = (LinearLayout.LayoutParams) ivLocation.getLayoutParams();
        linearParams.width = displayPx[0] / 6;
        linearParams.height = displayPx[0] / 6;
        ivLocation.setLayoutParams(linearParams);
        ivLocation.setOnClickListener(this);

        // 搜索
        relativeParams = (RelativeLayout.LayoutParams) layoutSearch
                .getLayoutParams();
        // Integer division runs first: 1080 / 10 * 8 gives 864 px for the search bar, and its
        // height is 1080 / 8 = 135 px.
        relativeParams.width = displayPx[0] / 10 * 8;
        relativeParams.height = displayPx[0] / 8;
        layoutSearch.setLayoutParams(relativeParams);
        layoutSearch.setOnClickListener(this);
        ivSwitchLeft.setOnClickListener(this);
        ivSwitchRight.setOnClickListener(this);

        etSearch.setOnClickListener(this);
        // Hint text size is height / 8 / 6, for example 1920 / 8 / 6 = 40 px; typed text uses / 5
        // instead, which gives 48 px.
        etSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 8 / 6);
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence c, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change filters arrayFragment again by plate (C), field F or field B
                // containing the key. For example, "12" matches any vehicle whose plate includes
                // "12".
                String key = etSearch.getText().toString();
                if (key.length() > 0) {
                    etSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            displayPx[1] / 8 / 5);

                    arraySelect = new JSONArray();
                    JSONObject object;

                    if (arrayFragment != null) {
                        for (int i = 0; i < arrayFragment.length(); i++) {
                            object = arrayFragment.optJSONObject(i);
                            String plate = object.optString("C");
                            String deviceID = object.optString("F");
                            String sim = object.optString("B");
                            if (plate.contains(key) || deviceID.contains(key) || sim.contains(key)) {
                                arraySelect.put(object);
                            }
                        }
                    }
                    // The first search builds the results popup without showing it; selectShow
                    // below fills it and shows it in either case.
                    popuDismiss();
                    if (selectwindow == null) {
                        initPopuSelct();
                    } else
                        selectwindow.showAsDropDown(layoutSearch);
                    selectShow(arraySelect);
                } else {
                    // Clearing the text restores the full group lists, closes whichever popup is
                    // open and hides the keyboard.
                    etSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            displayPx[1] / 8 / 6);
                    show(arrayEmu, arrayFragment);
                    popuDismiss();
                    CommonUtil.hiddenKeyboard(context, false, etSearch);
                }
            }
        });

        // 关闭
        ivClose.setOnClickListener(this);
        // 右
        relativeParams = (RelativeLayout.LayoutParams) layoutRight
                .getLayoutParams();
        relativeParams.width = displayPx[0] / 5;
        relativeParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutRight.setLayoutParams(relativeParams);

        ivSearch.setOnClickListener(this);

        // 卫星地图
        linearParams = (LinearLayout.LayoutParams) ivMapType.getLayoutParams();
        linearParams.width = displayPx[0] / 6;
        linearParams.height = displayPx[0] / 6;
        ivMapType.setLayoutParams(linearParams);
        ivMapType.setOnClickListener(this);

        // 路况
        linearParams = (LinearLayout.LayoutParams) ivTraffic.getLayoutParams();
        linearParams.width = displayPx[0] / 6;
        linearParams.height = displayPx[0] / 6;
        ivTraffic.setLayoutParams(linearParams);
        ivTraffic.setOnClickListener(this);
        linearParams = (LinearLayout.LayoutParams) ivStreet.getLayoutParams();
        linearParams.width = displayPx[0] / 6;
        linearParams.height = displayPx[0] / 6;
        ivStreet.setLayoutParams(linearParams);
        ivStreet.setOnClickListener(this);

        //非自动登录
        if (!(Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
            // Without auto-login, the session already exists, so both services are bound at once;
            // with auto-login, login binds them after it succeeds.
            Intent intentVehicle = new Intent(context, VehicleService.class);
            isBindVehicleService = context.bindService(intentVehicle, vehicleConnection, Context.BIND_AUTO_CREATE);
            Intent intentData = new Intent(context, DataService.class);
            isBindDataService = context.bindService(intentData, dataConnection, Context.BIND_AUTO_CREATE);
        }
        // The video button and its border are always shown on this screen.
        view_video_border.setVisibility(View.VISIBLE);
        linear_video.setVisibility(View.VISIBLE);
    }

    /**
     * Registers for push only when auto-login is off. Once the first push setting exists,
     * registration also needs the stored push state to be on.
     */
    private void getRegisterJpush() {
        // 注册推送及账号,自动登录情况下不需要注册
        if (!(Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
            if ((Boolean) CommonUtil.getPreference("firstPushSetting", Boolean.class)) {
                if ((Boolean) CommonUtil.getPreference("isPushState", Boolean.class))
                    PushRegister.getRegister(this, JpushUtil.getAlias(this, "2"), "userId", Resource.EVUid);
            } else
                PushRegister.getRegister(this, JpushUtil.getAlias(this, "2"), "userId", Resource.EVUid);// 注册推送
        }
    }

    /**
     * 初始化图标
     */
    private void initBitmap() {
        BitmapDrawable dwParking, dwOnline, dwOffline, dwAlarm;
        Bitmap bmParking, bmOnline, bmOffline, bmAlarm;

        // Compares a string resource with one fixed app name. For any other name there are four
        // icons; for that name, one icon is reused for all four states.
        if (!getResources().getString(R.menu.main).trim().equals("丰乾管家")) {
            dwParking = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark);
            bmParking = fitMarker(dwParking);
            carParking = BitmapDescriptorFactory.fromBitmap(bmParking);

            dwOnline = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline);
            bmOnline = fitMarker(dwOnline);
            carOnline = BitmapDescriptorFactory.fromBitmap(bmOnline);

            dwOffline = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caroffline);
            bmOffline = fitMarker(dwOffline);
            carOffline = BitmapDescriptorFactory.fromBitmap(bmOffline);

            dwAlarm = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caralarm);
            bmAlarm = fitMarker(dwAlarm);
            carAlarm = BitmapDescriptorFactory.fromBitmap(bmAlarm);
        } else {

            dwParking = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_fqw_car);
            bmParking = fitMarker(dwParking);
            carParking = BitmapDescriptorFactory.fromBitmap(bmParking);
            carOnline = BitmapDescriptorFactory.fromBitmap(bmParking);
            carOffline = BitmapDescriptorFactory.fromBitmap(bmParking);
            carAlarm = BitmapDescriptorFactory.fromBitmap(bmParking);
        }

        // The person icon is used at its resource size and is not passed through fitMarker.
        peoplePostion = BitmapDescriptorFactory.fromResource(R.drawable.ic_lc_people);
    }

    /**
     * 手机返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens an exit dialog. "Switch account" goes to login and clears the path
        // notes; "OK" finishes this screen and stops both services.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("确定退出程序吗?")
                        .setPositiveButton("切换账号",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        // 跳转切换账号界面
                                        Intent intent = new Intent();
                                        intent.setClass(context,
                                                LoginActivity.class);
                                        startActivity(intent);
                                        if (PathActivity.listNotes != null
                                                && PathActivity.listNotes.size() > 0) {
                                            PathActivity.listNotes.clear();
                                        }
                                        ((Activity) context).finish();
                                    }
                                })
                        .setNegativeButton("确定",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        ((Activity) context).finish();
                                        stopService(new Intent(context, DataService.class));
                                        stopService(new Intent(context,
                                                VehicleService.class));
                                    }
                                }).create().show();
                // Returns without calling super, so the back key is left to the dialog.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are raised on resume and lowered on pause, so toasts and the push jump only
        // act while this screen is in front.
        isNoicePause = true;
        isForeground = true;
        mapView.onResume();
        // A new location client is created on every resume, and initLocations destroys the
        // previous one first.
        initLocations();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isNoicePause = false;
        isForeground = false;
        mapView.onPause();
    }

    private void initLocations() {
        // 初始化定位（先销毁上次 onResume 建的定位）
        if (locationClient != null) {
            // Destroying the old client keeps repeated resumes from leaving several clients
            // reporting locations.
            locationClient.onDestroy();
        }
        locationClient = new AMapLocationClient(this);
        // 设置定位参数
        locationOption = new AMapLocationClientOption();

        // 设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 开始定位
        locationClient.startLocation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view keeps its own state in the same bundle.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view must get the destroy call, along with the location client, or it keeps
        // holding native map resources.
        mapView.onDestroy();// 销毁地图

        // 销毁定位
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        // Unbinds only the services that were bound, then stops both of them, because they were
        // started for this screen's session.
        if (isBindDataService)
            context.unbindService(dataConnection);
        if (isBindVehicleService)
            context.unbindService(vehicleConnection);
        stopService(new Intent(context, DataService.class));
        stopService(new Intent(context, VehicleService.class));
        LogUtil.i("-Monitor--onDestroy");
        // The static fields are cleared so that another screen, or a later instance, does not read
        // data from this session.
        context = null;
        mapLowpower = null;
        mapType = null;
        arrayEmu = null;// 终端实体
        mapStatus = null;
        arrayVehicle = null;// 车辆实体
        arrayFragment = null;// 组合显示车辆实体
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // One dispatcher for all buttons, including the tab titles of the group popup and the
        // three actions in the marker info window.
        int id = v.getId();
        switch (id) {
            case com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_setting:
                new AlertDialog.Builder(context).setTitle("提示").setMessage("确定退出程序吗?")
                        .setPositiveButton("切换账号", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // 跳转切换账号界面
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                                startActivity(intent);
                                if (PathActivity.listNotes != null && PathActivity.listNotes.size() > 0) {
                                    PathActivity.listNotes.clear();
                                }
                                ((Activity) context).finish();
                            }
                        })
                        .setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                ((Activity) context).finish();
                                stopService(new Intent(context, DataService.class));
                                stopService(new Intent(context, VehicleService.class));
                            }
                        }).create().show();
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_search:
                // When data is ready, the search bar replaces the search icon. An existing key
                // reopens its results; an empty key shows the group popup, which is built on first
                // use.
                if (dataReturn && emuData) {
                    layoutSearch.setVisibility(View.VISIBLE);
                    ivSearch.setVisibility(View.INVISIBLE);

                    String key = etSearch.getText().toString().trim();
                    if (key.length() > 0) {
                        popuDismiss();
                        if (selectwindow == null) {
                            initPopuSelct();
                        } else
                            selectwindow.showAsDropDown(layoutSearch);
                        // Reuses arraySelect from the last text change, because trimming the key
                        // does not rebuild the results.
                        selectShow(arraySelect);
                    } else {
                        popuDismiss();
                        if (window == null) {
                            initPopuWidget();
                            initPopuData();
                        } else
                            window.showAsDropDown(layoutSearch);
                        show(arrayEmu, arrayFragment);
                    }
                } else {
                    // noData is false only when the account has no vehicles, so this toast
                    // replaces the waiting message in that case.
                    if (!noData) {
                        ToastUtil.showShort("该账号没有车辆");
                        return;
                    }
                    ToastUtil.showShort("正在获取数据,请稍后");
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_maptype:
                // Switches only between normal and satellite; any other map type is left as it is.
                if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    ToastUtil.showShort("正在切换为普通地图");
                } else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    ToastUtil.showShort("正在切换为卫星地图");
                }
                break;

            case com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_traffic:
                // The traffic icon follows the layer state: ic_traffic_1 while traffic is shown
                // and ic_traffic_0 while it is hidden.
                if (aMap.isTrafficEnabled()) {
                    aMap.setTrafficEnabled(false);
                    ivTraffic.setImageResource(R.drawable.ic_traffic_0);
                    ToastUtil.showShort("正在关闭路况");
                } else {
                    aMap.setTrafficEnabled(true);
                    ivTraffic.setImageResource(R.drawable.ic_traffic_1);
                    ToastUtil.showShort("正在打开路况");
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_img_street:
                if (dataReturn && emuData) {
                    // 200 is outside the range of both latitude and longitude, so it marks a
                    // missing coordinate. If either one is missing, street view does not open and
                    // no message is shown.
                    JSONObject json = realData.get(currentVehicleId);
                    if (json != null && json.length() > 0) {
                        double lon = Double.parseDouble(json.optString("B", "200"));
                        double lat = Double.parseDouble(json.optString("C", "200"));
                        if (lon != 200. && lat != 200.) {
                            Intent street = new Intent(this, StreetActivity.class);
                            street.putExtra("lon", lon + "");
                            street.putExtra("lat", lat + "");
                            street.putExtra("plate", mapPlate.get(currentVehicleId));
                            startActivity(street);
                        }
                    } else {
                        ToastUtil.showShort("没有位置信息");
                        return;
                    }
                } else {
                    ToastUtil.showShort("正在获取数据,请稍后");
                    return;
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_location:
                // A "Veh" tag means the person is on screen, so the vehicle is redrawn. A "Peo"
                // tag means the vehicle is on screen, so the map is cleared and a person marker is
                // added. A null tag means no data has been drawn yet.
                final Object tag = ivLocation.getTag();
                LatLng latlng = null;
                if (tag == null) {
                    ToastUtil.showShort("正在获取数据,请稍后");
                } else if (tag.equals("Veh")) {// 车
                    if (realData.get(currentVehicleId) != null) {
                        switchMarker(currentVehicleId, false);
                        ivLocation.setTag("Peo");
                    } else {
                        ToastUtil.showShort(mapPlate.get(currentVehicleId)
                                + "\n无位置信息");
                    }
                } else if (tag.equals("Peo")) {// 本人
                    if (peolatLng != null) {
                        // Clearing removes the vehicle marker, so only the person marker remains.
                        // The button image and tag then switch so the next tap returns to the
                        // vehicle.
                        aMap.clear();
                        latlng = peolatLng;
                        ivLocation.setImageResource(R.drawable.lc_car);
                        ToastUtil.showShort("正在切换人的位置");
                        // 增加人marker
                        options = new MarkerOptions();
                        options.anchor(0.5f, 0.5f);
                        mkPeople = aMap.addMarker(options);
                        mkPeople.setIcon(peoplePostion);
                        mkPeople.setPosition(latlng);
                        ivLocation.setTag("Veh");
                    } else {
                        ToastUtil.showShort("正在获取您的位置");
                    }
                }
                // Only the person view sets latlng; in the vehicle view, switchMarker has already
                // moved the camera.
                if (latlng != null)
                    // 动画移动
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(latlng), 500, null);
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_edittext_search:
                window.dismiss();
                etSearch.setFocusable(true);
                etSearch.setFocusableInTouchMode(true);
                etSearch.requestFocus();
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_close:
                layoutSearch.setVisibility(View.GONE);
                ivSearch.setVisibility(View.VISIBLE);
                popuDismiss();
                break;

            case com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_left:
                switchMarker(-1);
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_imageview_right:
                switchMarker(1);
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_lowpower:
                // Toggles the report popup. Other popups close first, and this one opens above its
                // button at 1.3 times its own measured height, for example y 1700 - 260 = 1440 for
                // a 200 px tall popup.
                if (!mPpReport.isShowing()) {
                    closeAllPop();
                    int[] location = new int[2];
                    linear_lowpower.getLocationOnScreen(location);
                    int reporth = mPpReport.getContentView().getMeasuredHeight();
                    mPpReport.showAtLocation(linear_lowpower, Gravity.NO_GRAVITY, location[0], location[1] - (int) (reporth * 1.3));
                } else {
                    mPpReport.dismiss();
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_control:
                if (!mPpControl.isShowing()) {
                    closeAllPop();
                    int[] location = new int[2];
                    linear_control.getLocationOnScreen(location);
                    int reporth = mPpControl.getContentView().getMeasuredHeight();
                    // Same placement as the report popup, with a factor of 1.2 instead of 1.3.
                    mPpControl.showAtLocation(linear_control, Gravity.NO_GRAVITY, location[0], location[1] - (int) (reporth * 1.2));
                } else {
                    mPpControl.dismiss();
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_alarmrecord:
                // Opens the alarm records of the current vehicle and hides the push dot, because
                // the new alarms are now being viewed.
                if (dataReturn && emuData) {
                    closeAllPop();
                    ivpushspot.setVisibility(View.GONE);
                    Intent intent = new Intent(this, CloudARActivity.class);
                    intent.putExtra("vehicle", mapPlate.get(currentVehicleId));
                    intent.putExtra("vehid", currentVehicleId);
                    startActivity(intent);
                    showForwardAnim();
                } else {
                    ToastUtil.showShort("正在获取数据,请稍后");
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_video:
                if (!mPpVideo.isShowing()) {
                    closeAllPop();
                    int[] location = new int[2];
                    linear_video.getLocationOnScreen(location);
                    int reporth = mPpVideo.getContentView().getMeasuredHeight();
                    // Same placement as the report popup, with a factor of 1.6.
                    mPpVideo.showAtLocation(linear_video, Gravity.NO_GRAVITY, location[0], location[1] - (int) (reporth * 1.6));
                } else {
                    mPpVideo.dismiss();
                }
                break;
            case com.galravio.vm_xbtvps.R.id.layout_marker_textview_lead:// 导航
                // Navigation runs from the phone position to the current vehicle's record, where C
                // is latitude and B longitude. The status field G is passed along as well.
                if (peolatLng == null) {
                    ToastUtil.showShort("未获取到当前位置信息");
                    return;
                }

                double latS = peolatLng.latitude;
                double lonS = peolatLng.longitude;
                LatLng peoLatlng = new LatLng(latS, lonS);
                double latE = Double.parseDouble("" + realData.get(currentVehicleId).opt("C"));
                double lonE = Double.parseDouble("" + realData.get(currentVehicleId).opt("B"));
                LatLng vehLatlng = new LatLng(latE, lonE);
                Intent naviIntent = new Intent(this, NaviOverviewActivity.class);
                naviIntent.putExtra("peoLatLng", peoLatlng);
                naviIntent.putExtra("vehLatlng", vehLatlng);
                naviIntent.putExtra("naviVehState", realData.get(currentVehicleId).optString("G"));
                startActivity(naviIntent);
                showForwardAnim();
                break;
            case com.galravio.vm_xbtvps.R.id.layout_marker_textview_path:// 轨迹
                // The path screen gets the vehicle, its plate, and the uid and token from the
                // current session.
                Intent intentPath = new Intent(CompanyMonitorActivity.context, PathActivity.class);
                intentPath.putExtra("vehicleid", currentVehicleId);
                intentPath.putExtra("plate", mapPlate.get(currentVehicleId));
                intentPath.putExtra("uid", Resource.EVUid);
                intentPath.putExtra("token", Resource.EVToken);
                startActivity(intentPath);
                break;
            case com.galravio.vm_xbtvps.R.id.layout_marker_textview_detail:// 详情
                Intent detail = new Intent();
                detail.setClass(CompanyMonitorActivity.context, DetailInfoActivity.class);
                detail.putExtra("loginTcp", "1," + Resource.EVUid);
                detail.putExtra("vehicleid", currentVehicleId);
                detail.putExtra("plate", mapPlate.get(currentVehicleId));

                // The battery value K is passed only when its text is not empty.
                String ele = "" + realData.get(currentVehicleId).opt("K");
                if (ele != null && ele.length() > 0)
                    detail.putExtra("ele", ele);// 电量
                startActivity(detail);
                break;
            case com.galravio.vm_xbtvps.R.id.window_vehicle_textview_tab_all:// 所有
                // A tab title click selects that page and centers the map on the first vehicle of
                // the tab.
                setTabSelector(0);
                switchType(0);
                break;
            case com.galravio.vm_xbtvps.R.id.window_vehicle_textview_tab_online:// 在线
                setTabSelector(1);
                switchType(1);
                break;
            case com.galravio.vm_xbtvps.R.id.window_vehicle_textview_tab_offline:// 离线
                setTabSelector(2);
                switchType(2);
                break;
            case com.galravio.vm_xbtvps.R.id.window_vehicle_textview_tab_alarm:// 报警
                setTabSelector(3);
                switchType(3);
                break;
        }
    }

    /**
     * 定位回调
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            double lat = aMapLocation.getLatitude();
            double lon = aMapLocation.getLongitude();
            // A fix is used only when both coordinates are above zero; otherwise the previous
            // position, or null, stays.
            if (lat > 0 && lon > 0) {
                peolatLng = new LatLng(lat, lon);
            }
        }
    }

    /**
     * 标签
     */
    @Override
    public View getInfoContents(Marker marker) {
        // Returns an unfilled copy of the marker layout; getInfoWindow builds the filled version.
        ViewGroup root = new LinearLayout(context);
        return LayoutInflater.from(context).inflate(R.layout.layout_marker_ev, root, false);
    }

    /**
     * 悬浮窗显示
     */
    @Override
    public View getInfoWindow(Marker marker) {
        // Builds the info window for the current vehicle, whichever marker is asked for, and wires
        // its navigation, path and detail actions to onClick.
        ViewGroup root = new LinearLayout(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_marker_ev, root, false);

        tvInfoTitle = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.layout_marker_textview_info);
        tvInfoLocation = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.layout_marker_textview_location);
        tvLead = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.layout_marker_textview_lead);
        tvLead.setOnClickListener(this);
        tvPath = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.layout_marker_textview_path);
        tvPath.setOnClickListener(this);
        tvDetail = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.layout_marker_textview_detail);
        tvDetail.setOnClickListener(this);

        // The title ends with a placeholder address line, which the geocoder callback below
        // replaces.
        String title = getVehicleInfo(currentVehicleId, true);
        tvInfoTitle.setText(title);

        final JSONObject json = realData.get(currentVehicleId);
        String locationMode = json.optString("J");

        // Mode 1 shows GPS, 4 LBS and 5 Wifi. Modes 2 and 3 hide the label, and any other value
        // leaves the label as the layout defines it.
        if (locationMode.equals("1")) {
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("GPS");
        } else if (locationMode.equals("2")) {
            tvInfoLocation.setVisibility(View.GONE);
        } else if (locationMode.equals("3")) {
            tvInfoLocation.setVisibility(View.GONE);
        } else if (locationMode.equals("4")) {// LBS
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("LBS");
        } else if (locationMode.equals("5")) {// Wifi
            tvInfoLocation.setVisibility(View.VISIBLE);
            tvInfoLocation.setText("Wifi");
        }

        // A missing coordinate becomes 200, so the geocoder is still called even when the record
        // has no position.
        double lat = Double.parseDouble(json.optString("C", "200"));
        double lon = Double.parseDouble(json.optString("B", "200"));
        LatLng latLng = new LatLng(lat, lon);
        if (latLng != null) {
            new GeoCoder(context, latLng, new CoderResult() {

                @Override
                public void address(String address, String type) {
                    // The answer comes back later. It is applied only if this record still belongs
                    // to the current vehicle, so a late answer for a previously shown vehicle is
                    // dropped.
                    if (address != null && json.optString("F").equals(currentVehicleId)) {
                        String title = tvInfoTitle.getText().toString();
                        // Keeps everything before "地址：" and appends the new address, so repeated
                        // answers replace the address instead of stacking.
                        title = title.substring(0, title.indexOf("地址："));
                        tvInfoTitle.setText(title
                                + "地址："
                                + new CommonUtil().lengthDivision(12,
                                address));
                    }
                }
            });
        }
        return view;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Toggles the info window. The method returns true only when it hides the window, and
        // false after showing it.
        boolean isClickMarker = false;
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();// 隐藏Marker的信息窗口。
            isClickMarker = true;
        } else {
            marker.showInfoWindow();// 显示Marker的信息窗口。
            isClickMarker = false;
        }

        return isClickMarker;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mapView.invalidate();

        // A map tap closes the search bar and any list popup through the close button's handler,
        // then hides the keyboard.
        ivClose.performClick();// 关闭搜索框
        CommonUtil.hiddenKeyboard(context, false, etSearch);// 隐藏键盘
    }

    /**
     * 切换
     *
     * @param sign -1 上一辆，1 下一辆
     */
    private void switchMarker(int sign) {
        // Steps through the list of the current tab and wraps around at both ends.
        int type = pagerIndex;
        if (arrayFragments != null && arrayFragments[type] != null) {
            if (arrayFragments[type].length() != 0) {
                // Adding the length keeps the sum positive before the modulo. With 5 vehicles,
                // index 0 and sign -1 give (0 + 4) % 5 = 4; index 4 and sign +1 give (4 + 6) % 5 =
                // 0.
                switchIndex[type] += sign + arrayFragments[type].length();
                switchIndex[type] %= arrayFragments[type].length();
                JSONObject object = arrayFragments[type]
                        .optJSONObject(switchIndex[type]);
                currentVehicleId = object.optString("A");
                // currentVehicleId is set here from field A, because switchMarker changes it only
                // when the vehicle has a real-time record.
                switchMarker(object.optString("A"), false);
            } else {
                if (type == 0) {
                    ToastUtil.showShort("没有车辆");
                } else if (type == 1) {
                    ToastUtil.showShort("没有在线车辆");
                } else if (type == 2) {
                    ToastUtil.showShort("没有离线车辆");
                } else if (type == 3) {
                    ToastUtil.showLong("没有报警车辆");
                }

            }
        } else {
            ToastUtil.showShort("正在请求数据,请稍后");
        }
    }

    /**
     * Moves the cursor of the current tab to the given vehicle, so the arrows continue from the
     * one picked in a list. If the ID appears more than once, the last match wins.
     */
    private void switchSubscript(String vehicleId) {
        int type = pagerIndex;
        if (arrayFragments != null && arrayFragments[type] != null) {
            if (arrayFragments[type].length() != 0) {
                for (int i = 0; i < arrayFragments[type].length(); i++) {
                    if (arrayFragments[type].optJSONObject(i).optString(
                            "A").equals(vehicleId)) {
                        switchIndex[type] = i;
                    }
                }
            } else {
                if (type == 0) {
                    ToastUtil.showShort("没有车辆");
                } else if (type == 1) {
                    ToastUtil.showShort("没有在线车辆");
                } else if (type == 2) {
                    ToastUtil.showShort("没有离线车辆");
                } else if (type == 3) {
                    ToastUtil.showShort("没有报警车辆");
                }

            }
        } else {
            ToastUtil.showShort("正在请求数据,请稍后");
        }

    }

    /**
     * 添加状态报警标签
     *
     * @param arrayFragment
     * @return
     */
    private JSONArray addStatusAlarm(JSONArray arrayFragment) {
        // Edits each vehicle object in place. It removes any old Alarm, Status and Time, then
        // copies the current values from mapStatus, mapAlarm and mapStateTime, looked up by field
        // A.
        JSONObject o;
        String vehicleID;
        String status = null, alarm, carState = null;
        int count = 0;
        for (int i = 0; i < arrayFragment.length(); i++) {
            o = arrayFragment.optJSONObject(i);
            if (o.has("Alarm"))
                o.remove("Alarm");
            if (o.has("Status"))
                o.remove("Status");
            if (o.has("Time"))
                o.remove("Time");
            // Stops once as many vehicles have been given a status as mapStatus holds. Objects
            // after that point are not visited, so they keep the keys from the previous pass.
            if (count == mapStatus.size())
                break;
            if (mapStatus != null && mapStatus.size() > 0) {
                vehicleID = o.optString("A");
                status = mapStatus.get(vehicleID);
                alarm = null;
                if (mapAlarm != null)
                    alarm = mapAlarm.get(vehicleID);
                carState = null;
                if (mapStateTime != null)
                    carState = mapStateTime.get(vehicleID);
                // A vehicle without a status is left without Status, which makes dataResult count
                // it as offline.
                if (status != null && status.length() > 0) {
                    count++;
                    try {

                        o.put("Status", status);
                        if (alarm != null)
                            o.put("Alarm", alarm);
                        if (carState != null)
                            o.put("Time", carState);

                        // Writing the object back at the same index keeps the array order, which
                        // the tab arrays and the cursors depend on.
                        arrayFragment.put(i, o);
                    } catch (JSONException e) {
                        LogUtil.e("result", e);
                    }
                }
            }

        }
        return arrayFragment;
    }

    /**
     * 切换mark
     *
     * @param vehicleId 当前车辆
     * @param isSelect     是否关闭搜索框
     */
    private void switchMarker(String vehicleId, boolean isSelect) {
        // Clears the map and draws the given vehicle's marker with an icon for its status, centers
        // the camera on it, opens its info window and broadcasts its position.
        CarID = vehicleId;
        // Clearing removes every overlay, including the person marker, so only one vehicle or the
        // person is ever on the map.
        aMap.clear();
        if (realData != null && realData.size() > 0 && realData.get(vehicleId) != null) {
            marker = null;
            JSONObject o = realData.get(vehicleId);
            double centerLon = realData.get(vehicleId).optDouble("B");
            double centerLat = realData.get(vehicleId).optDouble("C");
            LatLng centerLatlng = new LatLng(centerLat, centerLon);
            options = new MarkerOptions();
            options.anchor(0.5f, 0.5f);
            // currentVehicleId is taken from the record's F field, which makes a vehicle chosen
            // from search the current one as well.
            currentVehicleId = realData.get(vehicleId).optString("F");
            options.visible(true);
            isShowInfoWindow = true;
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(centerLatlng));
            options.visible(true);

            marker = aMap.addMarker(options);

            // 发送车辆信息广播
            carinfoIntent.putExtra("naviVehLatLng", centerLatlng);
            // Other components receive the vehicle position, the phone position (which may be
            // null) and the status bits through this broadcast.
            carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
            carinfoIntent.putExtra("naviVehState", realData.get(vehicleId).optString("G"));
            sendBroadcast(carinfoIntent);

            // Decodes the same warning, online and travel flags as dataResult does.
            int statusBits = Integer.parseInt(realData.get(vehicleId).optString("G"));
            int isWarn = (statusBits & 0xf00) >> 8;
            int isOnline = (statusBits & 0xf0) >> 4;
            int isTravel = statusBits & 0xf;
            // Offline always uses the offline icon. Online with warning uses the alarm icon.
            // Otherwise, a moving vehicle gets the online icon and a stopped one gets the parking
            // icon.
            if (isOnline == 1) {
                if (isTravel == 1) {
                    if (isWarn == 1) {
                        marker.setIcon(carAlarm);
                    } else {
                        marker.setIcon(carOnline);
                    }
                } else {
                    if (isWarn == 1) {
                        marker.setIcon(carAlarm);
                    } else {
                        marker.setIcon(carParking);
                    }
                }
            } else {
                marker.setIcon(carOffline);
            }

            marker.setPosition(centerLatlng);
            // The whole real-time record is stored as the marker title text.
            marker.setTitle(o + "");

            // The direction E becomes a rotation of 360 - E, for example 90 gives 270.
            int angle = Integer.parseInt("" + realData.get(vehicleId).opt("E"));
            // 设置车辆方向
            marker.setRotateAngle(360 - angle);
            marker.showInfoWindow();
            // The button image now offers the person view, matching the "Peo" tag that the callers
            // set.
            ivLocation.setImageResource(R.drawable.lc_people);
        } else {
            // The no-location message is shown only in front, because data updates call this
            // method while the screen is paused.
            if (isForeground) {
                ToastUtil.showShort(mapPlate.get(vehicleId)
                        + "\n无位置信息");
            }
        }

        // A pick from a list or search closes the search bar and the open popup.
        if (isSelect) {
            // 关闭搜索框
            ivClose.performClick();
            popuDismiss();
        }
    }

    /**
     * 重绘图标大小
     *
     * @param bd
     * @return
     */
    private Bitmap fitMarker(BitmapDrawable bd) {
        // Scales a bitmap so its width becomes a twentieth of the screen width, keeping the aspect
        // ratio.
        Bitmap bm = bd.getBitmap();
        int width = bm.getWidth();
        int height = bm.getHeight();
        // For example, 1080 / 20 = 54; a 108 px wide icon then scales by 0.5 in both directions.
        int max = displayPx[0] / 20;
        float scaleWidth = 0;
        float scaleHeight;
        // 按宽度等比缩放
        scaleWidth = (float) (max) / width;
        scaleHeight = scaleWidth;
        // 得到新的图片
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * 分组切换地图显示车
     */
    private void switchType(int num) {
        // An empty tab shows a toast naming that group; otherwise the first vehicle of the tab is
        // shown on the map.
        if (arrayFragments[num].length() == 0) {
            String remind = null;
            if (num == 0) {
                remind = "车辆";
            } else if (num == 1) {
                remind = "在线车辆";
            } else if (num == 2) {
                remind = "离线车辆";
            } else if (num == 3) {
                remind = "报警车辆";
            }

            ToastUtil.showLong("没有" + remind);
        } else {
            JSONObject object = arrayFragments[num].optJSONObject(0);
            currentVehicleId = object.optString("A");
            switchMarker(currentVehicleId, false);
        }
    }

    /**
     * 获取车辆信息beforeString
     *
     * @param isFew 地址是否缩短
     */
    private String getVehicleInfo(String vehicleID, boolean isFew) {
        // Builds the multi-line info text: plate, time (A), speed (D) and direction (E), then
        // optional oil, battery, alarm and state lines, and finally the address placeholder.
        int statusBits = Integer.parseInt("" + realData.get(vehicleID).opt("G"));
        // 报警
        int isWarn = (statusBits & 0xf00) >> 8;// 0--无报警；1--有报警
        String result = "车牌：" + mapPlate.get(vehicleID);
        // 时间
        result += "\n" + "时间" + "：" + realData.get(vehicleID).opt("A");
        // 速度
        result += "\n" + "速度" + "：" + realData.get(vehicleID).opt("D");
        // 方向
        result += "\n" + "方向" + "："
                + CommonUtil.getAngleDecribe("" + realData.get(vehicleID).opt("E"));

        String packageName = getPackageName();
        System.out.println("包名:" + packageName);
        // 该包名下车辆信息显示油量：油量为0或无法解析时显示为：油量未接入
        if ("com.galravio.vm_hckj".equals(packageName)) {
            String oil = realData.get(vehicleID).optString("L");
            try {
                // "0" shows as not connected, "12.345" shows as "12.3L", and text that cannot be
                // parsed also shows as not connected.
                if (0 == Double.parseDouble(oil)) {
                    oil = "油量未接入";
                } else {
                    oil = (String.format("%.1f", Double.parseDouble(oil)) + "L");
                }
            } catch (NumberFormatException e) {
                oil = "油量未接入";
                e.printStackTrace();
            }

            result += "\n油量：" + oil;
        }
        // 是否有电量，电量
        if (realData.get(vehicleID).has("K")) {
            // Battery is shown as the raw K value, percent sign included.
            String ele = "" + realData.get(vehicleID).opt("K");
            if (ele != null && ele.length() > 0)
                result += "\n" + "电量" + "：" + realData.get(vehicleID).opt("K");// 电量
        }
        // An alarm text such as "[a,b]" becomes "a b" before CommonUtil.lengthDivision is applied
        // to it with 14.
        if (isWarn == 1 && mapAlarm.get(vehicleID) != null) {
            String alarm = mapAlarm.get(vehicleID);
            alarm = alarm.replace("[", "").replace(",", " ").replace("]", "");
            result += "\n报警：" + new CommonUtil()
                    .lengthDivision(14, alarm);
        }

        if (realData.get(vehicleID).has("I")) {
            String carState = realData.get(vehicleID).optString("I");
            // The label is the text before "[", and the part between "[" and the first "," goes
            // through CommonUtil.getTime. For example, "X[t,..." shows as "X：" followed by
            // getTime(t).
            if (!TextUtils.isEmpty(carState))
                result += "\n" + carState.substring(0, carState.indexOf("[")) + "：" + CommonUtil.getTime(carState.substring(carState.indexOf("[") + 1, carState.indexOf(",")));
        }

        // getInfoWindow's geocoder callback cuts the text at this marker, so it must stay the last
        // line.
        result += "\n地址：" + "正在获取...";
        return result;
    }

    /**
     * Builds the group popup, shows it under the search bar and sets up the tab titles and the
     * pager. Any failure is only printed, which leaves initial false.
     */
    private void initPopuWidget() {
        int popuWidth, popuHeight;
        View view;

        try {
            view = LinearLayout.inflate(context, R.layout.window_vehicle_ev, null);
            // Width is 80% of the screen and height two thirds of it, for example 864 by 1280 px
            // on a 1080 by 1920 px screen.
            popuWidth = displayPx[0] / 10 * 8;
            popuHeight = displayPx[1] / 3 * 2;
            window = new PopupWindow(view, popuWidth, popuHeight);
            window.setOutsideTouchable(true);
            window.setFocusable(false);
            window.setContentView(view);
            window.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Dismissing the popup clears isShowing, so data updates stop refreshing the
                    // hidden lists.
                    isShowing = false;
                }
            });
            window.showAsDropDown(layoutSearch);

            LinearLayout.LayoutParams layoutParams;
            layoutTab = (LinearLayout) view.findViewById(com.galravio.vm_xbtvps.R.id.window_vehicle_layout_tab);
            layoutParams = (LinearLayout.LayoutParams) layoutTab.getLayoutParams();
            // The tab row is 60% of the screen width, and its height is a twentieth of the screen
            // height.
            layoutParams.width = displayPx[0] / 10 * 6;
            layoutParams.height = displayPx[1] / 20;
            layoutTab.setLayoutParams(layoutParams);
            tvAll = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.window_vehicle_textview_tab_all);
            // Tab text is half the tab row height, for example 1920 / 20 / 2 = 48 px.
            tvAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);
            tvOnline = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.window_vehicle_textview_tab_online);
            tvOnline.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);
            tvOffline = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.window_vehicle_textview_tab_offline);
            tvOffline.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);
            tvAlarm = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.window_vehicle_textview_tab_alarm);
            tvAlarm.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);
            tvTabs = new TextView[]{tvAll, tvOnline, tvOffline, tvAlarm};
            viewPager = (ViewPager) view.findViewById(com.galravio.vm_xbtvps.R.id.window_vehicle_viewpager);
            // Swiping between pages updates the tab highlight and pagerIndex, which the arrows and
            // switchSubscript read.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    setTabSelector(position);
                    pagerIndex = position;
                }

                @Override
                public void onPageScrolled(int position,
                                           float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Set last, so show2 is called only after the whole popup has been built.
            initial = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPopuData() {
        // Creates the four list fragments in tab order, each with pageType equal to its index, and
        // attaches them to the pager.
        tvAll.setOnClickListener(this);
        tvOnline.setOnClickListener(this);
        tvOffline.setOnClickListener(this);
        tvAlarm.setOnClickListener(this);

        listFragments = new ArrayList<Fragment>();
        allFragment = new EmuGroupFragment();
        allFragment.pageType = 0;
        onlineFragment = new GroupFragment();
        onlineFragment.pageType = 1;
        offlineFragment = new GroupFragment();
        offlineFragment.pageType = 2;
        alarmFragment = new GroupFragment();
        alarmFragment.pageType = 3;
        listFragments.add(allFragment);
        listFragments.add(onlineFragment);
        listFragments.add(offlineFragment);
        listFragments.add(alarmFragment);

        FragmentManager fm = ((FragmentActivity) context)
                .getSupportFragmentManager();
        adapter = new FragmentAdapter(fm, listFragments);
        // A limit of 4 keeps all four pages alive, so each one can be refilled without being
        // recreated.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);

        // Restores the previously selected tab when the popup is first built.
        setTabSelector(pagerIndex);// 默认选中车辆
    }

    /**
     * Gives the lists to the four fragments. Only the "all" page also receives the terminal list,
     * and row picks go to selectReslut.
     */
    private void show(JSONArray arrayEmu, JSONArray array) {
        isShowing = true;
        if (array == null) {
            array = new JSONArray();
        }

        if (arrayEmu == null) {
            arrayEmu = new JSONArray();
        }
        // When the vehicle list is empty, the fragments keep whatever they showed before.
        if (array != null && array.length() > 0) {
            allFragment.setList(context, arrayEmu, array, selectReslut);
            onlineFragment.setList(context, array, selectReslut);
            offlineFragment.setList(context, array, selectReslut);
            alarmFragment.setList(context, array, selectReslut);
        }
    }

    /**
     * Does the same as show; dataResult calls it for refreshes while the popup is open.
     */
    private void show2(JSONArray arrayEmu, JSONArray array) {
        isShowing = true;
        if (array == null) {
            array = new JSONArray();
        }
        if (arrayEmu == null) {
            arrayEmu = new JSONArray();
        }
        if (array != null && array.length() > 0) {
            allFragment.setList(context, arrayEmu, array, selectReslut);
            onlineFragment.setList(context, array, selectReslut);
            offlineFragment.setList(context, array, selectReslut);
            alarmFragment.setList(context, array, selectReslut);
        }
    }

    private void setTabSelector(int position) {
        // Moves the pager too, so selecting a tab by code and by tapping its title behave the
        // same.
        viewPager.setCurrentItem(position);
        for (int i = 0; i < tvTabs.length; i++) {
            // The selected tab gets one background and text color pair, and every other tab gets
            // another.
            if (i == position) {
                if (i == 0) {
                    tvTabs[i]
                            .setBackgroundResource(R.dimen.px_147);
                } else if (i == tvTabs.length - 1) {
                    tvTabs[i]
                            .setBackgroundResource(R.dimen.px_147);
                } else {
                    tvTabs[i]
                            .setBackgroundResource(R.dimen.px_147);
                }
                tvTabs[i].setTextColor(context.getResources()
                        .getColor(R.dimen.activity_horizontal_margin));
            } else {
                tvTabs[i]
                        .setBackgroundResource(R.dimen.px_156);
                tvTabs[i].setTextColor(context.getResources()
                        .getColor(R.dimen.px_147));
            }
        }
    }

    /**
     * Builds the search results popup without showing it; selectShow fills it and shows it.
     */
    private void initPopuSelct() {
        int popuWidth, popuHeight;
        View view;

        view = LinearLayout.inflate(context, R.layout.window_select, null);
        popuWidth = displayPx[0] / 10 * 8;
        popuHeight = displayPx[1] / 3 * 2;
        selectwindow = new PopupWindow(view, popuWidth, popuHeight);
        selectwindow.setOutsideTouchable(true);
        selectwindow.setFocusable(false);
        selectwindow.setContentView(view);
        selectwindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_trans));
        lvSelect = (ListView) view.findViewById(com.galravio.vm_xbtvps.R.id.window_select_listview_select);
        lvSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A row pick reports amount 0, so selectReslut shows the arrows, and it also moves
                // the tab cursor to the chosen vehicle.
                if (selectReslut != null) {
                    selectReslut.result(
                            arraySelect.optJSONObject(position).optString("A"), 0);
                }
            }
        });
        tvSelect = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.window_select_textview_select_noresult);
    }

    /**
     * Fills the results list or shows the no-result text, sizes the popup and shows it under the
     * search bar.
     */
    private void selectShow(JSONArray array) {
        if (array == null) {
            array = new JSONArray();
        }

        if (array != null && array.length() > 0) {
            selectwindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            arraySelect = array;
            selectAdapter = new ListAdapter(context, arraySelect, selectPopu, 6);
            lvSelect.setAdapter(selectAdapter);
            // Up to 5 hits use their natural height. More are capped at height / 15 * 5 + 21, for
            // example 1920 / 15 * 5 + 21 = 661 px.
            if (arraySelect.length() <= 5) {
                selectwindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                selectwindow.setHeight(displayPx[1] / 15 * 5 + 21);
            }
            lvSelect.setVisibility(View.VISIBLE);
            tvSelect.setVisibility(View.GONE);
        } else {
            selectwindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            tvSelect.setVisibility(View.VISIBLE);
            lvSelect.setVisibility(View.GONE);
        }
        selectwindow.showAsDropDown(layoutSearch);
    }

    /**
     * Closes only one popup: the group popup if it is showing, otherwise the search results.
     */
    private void popuDismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        } else if (selectwindow != null && selectwindow.isShowing()) {
            selectwindow.dismiss();
        }
    }

    /**
     * Auto-login only. Looks up the invite code, stores the web, center and image addresses from
     * the answer in preferences and in TrackingApiConfig, then logs in.
     */
    @Override
    public void requestInvite(final String invite) {
        if ((Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("Invite", invite);
            TrackingRequest.sendInviteRequest(this, map,
                    new TrackingRequest.SuccessResponseListener() {

                        @Override
                        public void onResponse(String result) {
                            // A successful answer resets the counter, so a later failure gets its
                            // retries again.
                            inviteRetries = 0;
                            try {
                                JSONObject object = new JSONObject(result);
                                CommonUtil.setPreferences("CommonUrl", object.getString("web"));
                                CommonUtil.setPreferences("CenterAdress", object.getString("center"));
                                CommonUtil.setPreferences("AdUrl", TrackingApiConfig.IMAGE_HOST_URL + object.getString("login"));
                                CommonUtil.setPreferences("StartUrl", TrackingApiConfig.IMAGE_HOST_URL + object.getString("load"));
                                TrackingApiConfig.TRACKING_COMMON_URL = object.getString("web");
                                TrackingApiConfig.TRACKING_COMMON_CENTER = object.getString("center");
                                TrackingApiConfig.TRACKING_COMMON_VIDEO = object.getString("VideoPort");
                                // Login runs only after the server addresses are stored, because
                                // requestLogin reads CommonUrl.
                                requestLogin();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new TrackingRequest.ErrorResponseListener() {

                        @Override
                        public void onErrorResponse(String reason) {
                            // The post-increment allows retries while the count is 0, 1 and 2,
                            // which gives at most three retries, and only while the network is
                            // connected.
                            if (CommonUtil
                                    .isNetworkConnected(getApplicationContext()) && inviteRetries++ < 3)
                                requestInvite(invite);
                        }
                    });
        }
    }

    /**
     * Points the request base at the stored web address before logging in with the stored account.
     */
    private void requestLogin() {
        if ((Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
            TrackingApiConfig.TRACKING_COMMON_URL = (String) CommonUtil
                    .getPreference("CommonUrl", String.class);
            login();
        }
    }

    /**
     * Sends the stored account and password for validation. On success, it stores uid and token,
     * binds both services and registers for push.
     */
    private void login() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("user", (String) CommonUtil.getPreference("cAccount", String.class));
        map.put("psw", (String) CommonUtil.getPreference("cPassword", String.class));
        TrackingRequest.sendRequest(this, "validate", map,
                new TrackingRequest.SuccessResponseListener() {

                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            // An answer containing "ErrorCode" counts as a failure. Code 0 retries
                            // until times exceeds 2 and then returns to the login screen; other
                            // codes do nothing.
                            if (result.contains("ErrorCode")) {// 登录失败
                                if (object.getInt("ErrorCode") == 0) {
                                    times++;
                                    // Because times also counts network errors, for example two
                                    // network errors followed by one code-0 answer already reach 3
                                    // and end auto-login.
                                    if (times > 2) {
                                        ToastUtil.showShort("自动登录失败，请重新登录");
                                        startActivity(new Intent(CompanyMonitorActivity.this, LoginActivity.class));
                                        CompanyMonitorActivity.this
                                                .finish();
                                        showBackwardAnim();
                                    } else {
                                        login();
                                    }
                                }
                            } else {// 登录成功
                                Resource.EVUid = object.optString("Uid");
                                Resource.EVToken = object.optString("Token");
                                CommonUtil.setPreferences("isCompanyLogin", true);
                                Resource.EVUid = object.optString("Uid");
                                Resource.EVToken = object.optString("Token");

                                // Binding here, after login, starts the vehicle and data flow for
                                // auto-login sessions.
                                Intent intentVehicle = new Intent(context, VehicleService.class);
                                isBindVehicleService = context.bindService(intentVehicle, vehicleConnection, Context.BIND_AUTO_CREATE);
                                Intent intentData = new Intent(context, DataService.class);
                                isBindDataService = context.bindService(intentData, dataConnection, Context.BIND_AUTO_CREATE);

                                // Once the first push setting exists, registration requires the
                                // stored push state; before that, it always registers.
                                if ((Boolean) CommonUtil.getPreference("firstPushSetting", Boolean.class)) {
                                    if ((Boolean) CommonUtil.getPreference("isPushState", Boolean.class))
                                        PushRegister.getRegister(CompanyMonitorActivity.this, JpushUtil.getAlias(CompanyMonitorActivity.this, "2"), "userId", Resource.EVUid);
                                } else {
                                    PushRegister.getRegister(CompanyMonitorActivity.this, JpushUtil.getAlias(CompanyMonitorActivity.this, "2"), "userId", Resource.EVUid);//注册推送
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new TrackingRequest.ErrorResponseListener() {

                    @Override
                    public void onErrorResponse(String reason) {
                        times++;
                        // Network errors retry until times exceeds 5; then the reason is shown and
                        // the login screen opens.
                        if (times > 5) {
                            ToastUtil.showShort(reason);
                            startActivity(new Intent(CompanyMonitorActivity.this, LoginActivity.class));
                            CompanyMonitorActivity.this.finish();
                            showBackwardAnim();
                        } else {
                            login();// 重新尝试
                        }
                    }
                });
    }

    /**
     * 组装电量
     *
     * @param isoe
     */
    private void showElectricPopupWindow(boolean isoe) {
        // Builds a new electric setting popup on each call, at 80% of the screen width and
        // centered slightly above the middle.
        views = LinearLayout.inflate(this, R.layout.dialog_electri, null);
        electricWindow = new PopupWindow(views,
                (int) (CommonUtil.getScreenWidth(this) * 0.8),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        electricWindow.setOutsideTouchable(true);
        electricWindow.setFocusable(true);
        electricWindow.setContentView(views);
        electricWindow.showAtLocation(views, Gravity.CENTER, 0, -100);
        tvCancle = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electr_cancel_tv);
        tvConfirm = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electr_certain_tv);
        RadioButton mRbFirst = (RadioButton) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electri_first_line_first_rb);
        RadioButton mRbSecond = (RadioButton) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electri_first_line_second_rb);
        RadioButton mRbThird = (RadioButton) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electri_second_line_first_rb);
        RadioButton mRbFourth = (RadioButton) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electri_second_line_second_rb);
        RadioButton mRbFifth = (RadioButton) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electri_third_line_first_rb);
        final RadioGroup mRbStateGroup = (RadioGroup) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electri_state_rg);
        final RadioButton mRbStateOpen = (RadioButton) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electri_state_open_rb);
        final CheckBox mCbStateAcc = (CheckBox) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_electri_state_acc_cb);
        final RadioButton[] radioButtons = new RadioButton[]{mRbFirst, mRbSecond, mRbThird, mRbFourth, mRbFifth};
        mRbStateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing the close state hides the ACC check box; any other choice shows it.
                if (checkedId == com.galravio.vm_xbtvps.R.id.dialog_electri_state_close_rb) {
                    mCbStateAcc.setVisibility(View.GONE);
                } else {
                    mCbStateAcc.setVisibility(View.VISIBLE);
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds the command text from the choices. For example, the second option with
                // open state and ACC unchecked gives "23*" + "02" + "00" + "01" = "23*020001". The
                // fifth option adds "FF" instead of a number.
                String contentString = "23*";
                for (int i = 0; i < radioButtons.length; i++) {
                    if (radioButtons[i].isChecked()) {
                        if (i != 4) {
                            contentString += "0" + (i + 1);
                        } else {
                            contentString += "FF";
                        }
                    }
                }
                if (mRbStateOpen.isChecked()) {
                    mCbStateAcc.setVisibility(View.VISIBLE);
                    contentString += "00";
                    if (mCbStateAcc.isChecked()) {
                        contentString += "00";
                    } else {
                        contentString += "01";
                    }
                } else {
                    // The close state always appends "0101", whatever the check box holds.
                    contentString += "0101";
                }
                LogUtil.i(contentString);
                // Requires the data service to be bound; the string is passed to it unchanged.
                dataService.sendElectricSetting(contentString);
                electricWindow.dismiss();
            }
        });
        tvCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                electricWindow.dismiss();
            }
        });
    }

    /**
     * @param recover true 恢复油电，false 断开油电
     */
    private void showPopupWindow(final boolean recover) {
        // Builds a password popup on each call. recover true sends value 2 to sendOilPower, and
        // false sends value 1.
        views = LinearLayout.inflate(this, R.layout.dialog_common_edit, null);
        VerifyPwd = new PopupWindow(views,
                (int) (CommonUtil.getScreenWidth(this) * 0.8),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        etPwd = (EditText) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_pwd);
        EditText mEtOther = (EditText) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_time);
        tvCancle = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_cancel_tv);
        tvConfirm = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_certain_tv);
        VerifyPwd.setOutsideTouchable(true);
        VerifyPwd.setFocusable(true);
        VerifyPwd.setContentView(views);
        VerifyPwd.showAtLocation(views, Gravity.CENTER, 0, -100);
        // The second input of the shared dialog layout is not needed here.
        mEtOther.setVisibility(View.GONE);
        tvCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes the popup and toggles the soft keyboard, matching the toggle made
                // when the popup opened.
                VerifyPwd.dismiss();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty entry keeps the popup open with a prompt. Any other entry closes it
                // before the password check.
                if (!TextUtils.isEmpty(etPwd.getText().toString().trim())) {
                    if (VerifyPwd.isShowing()) {
                        VerifyPwd.dismiss();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                    if (recover) {
                        // The entry is compared with the stored personal or company password,
                        // depending on which kind of login was used last.
                        if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",
                                Boolean.class)) {
                            if (etPwd.getText().toString().trim()
                                    .equals(CommonUtil
                                            .getPreference("pPassword", String.class)))
                                dataService.sendOilPower(2);
                            else
                                ToastUtil.showShort("密码错误！");
                        } else {
                            if (etPwd.getText().toString().trim()
                                    .equals(CommonUtil
                                            .getPreference("cPassword", String.class)))
                                dataService.sendOilPower(2);
                            else
                                ToastUtil.showShort("密码错误！");
                        }

                    } else {
                        if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",
                                Boolean.class)) {
                            if (etPwd.getText().toString().trim()
                                    .equals(CommonUtil
                                            .getPreference("pPassword", String.class)))
                                dataService.sendOilPower(1);
                            else
                                ToastUtil.showShort("密码错误！");
                        } else {
                            if (etPwd.getText().toString().trim()
                                    .equals(CommonUtil
                                            .getPreference("cPassword", String.class)))
                                dataService.sendOilPower(1);
                            else
                                ToastUtil.showShort("密码错误！");
                        }

                    }
                } else {
                    ToastUtil.showShort("请输入密码");
                }
            }
        });
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Closes every popup that is currently showing, so only the one about to open remains on
     * screen.
     */
    private void closeAllPop() {
        if (mPpReport != null && mPpReport.isShowing()) {
            mPpReport.dismiss();
        }
        if (mPpControl != null && mPpControl.isShowing()) {
            mPpControl.dismiss();
        }
        if (mPpVideo != null && mPpVideo.isShowing()) {
            mPpVideo.dismiss();
        }
        if (VerifyPwd != null && VerifyPwd.isShowing()) {
            VerifyPwd.dismiss();
        }
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        if (selectwindow != null && selectwindow.isShowing()) {
            selectwindow.dismiss();
        }
        if (electricWindow != null && electricWindow.isShowing()) {
            electricWindow.dismiss();
        }
    }

    /**
     * 推送消息跳转
     *
     * @param plate
     */
    public void getPushNotice(String plate) {
        // Maps the notification plate to a vehicle ID and shows that vehicle; an unknown plate
        // only shows a loading toast.
        if (mapVehid.get(plate) != null)
            switchMarker(mapVehid.get(plate), false);
        else
            ToastUtil.showShort("数据加载中...");
    }

}
