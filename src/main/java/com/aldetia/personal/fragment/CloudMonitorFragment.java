/*
 * Shows one vehicle's live position on an AMap map next to the user's own location, and opens
 * related screens from the map's buttons. init wires the map and starts a fixed-delay poll; every
 * reply that the server marks successful replaces vehData and goes through switchMarker, which
 * converts the GPS point, redraws the vehicle marker, broadcasts position and state, and
 * broadcasts again when the vehicle has moved over 1000 m from a navigation baseline. A location
 * client, recreated on each resume, keeps peolatLng current. touchMonitor uses the person/vehicle
 * button's tag to track which position is shown, and passes fields of vehData to the control,
 * fence, navigation, path and street screens. The camera listener keeps zoom, so each redraw
 * reuses the user's zoom level.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.company.monitor.CoderResult;
import com.galravio.company.monitor.GeoCoder;
import com.galravio.company.monitor.StreetActivity;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.navi.NaviOverviewActivity;
import com.galravio.personal.monitor.EnclosureActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudPathActivity;
import com.aldetia.personal.main.CloudMainActivity;
import com.aldetia.personal.monitor.CloudControlActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The class itself is the location listener, marker click listener, info window adapter and camera
 * listener; init and initLocations register it for each.
 */
@ContentView(R.layout.fragment_monitor_cloud)
public class CloudMonitorFragment extends BaseFragment implements AMapLocationListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener {
    public static final String ENCLOSURE_ACTION = "com.galravio.enclosure_broadcast_action";
    /**
     * Baseline for the 1000 m movement broadcast in switchMarker: navigation sets it, opening the
     * fence screen clears it, and each broadcast moves it to the new position.
     */
    public static LatLng naviVehLatLng;
    CoordinateConverter addressConverter;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_cloud)
    LinearLayout buttom_linear;
    CoordinateConverter converter;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_history_cloud)
    LinearLayout history;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_ivsetfence_cloud)
    ImageView ivSetfence;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_img_satellite_cloud)
    ImageView mIvSatellite;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_img_traffic_cloud)
    ImageView mIvTraffic;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_img_vp_cloud)
    ImageView mIvVP;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_navigation_cloud)
    LinearLayout navigation;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_monitor_linear_street_cloud)
    LinearLayout street;
    /**
     * Last distance in metres between the baseline and the vehicle, computed only while a baseline
     * exists.
     */
    Float distance = 0.0f;
    int[] screenSize = new int[2];
    private AMap aMap;
    private BitmapDescriptor carAlarm;
    private BitmapDescriptor carOffline;
    private BitmapDescriptor carOnline;
    private BitmapDescriptor carParking;
    /**
     * Seconds between the end of one vehicle poll and the start of the next.
     */
    private int CycleSend = 10;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    private TextureMapView mapView;
    private Marker mkPeople;
    private Marker mkVehicle;
    private BitmapDescriptor peoPostion;
    /**
     * User's own position from the location client; stays null until a fix with positive latitude
     * and longitude arrives.
     */
    private LatLng peolatLng;
    private UiSettings uiSettings;
    /**
     * Latest vehicle record from the server; its single-letter keys are read throughout, and it
     * stays null until the first successful reply.
     */
    private JSONObject vehData;
    /**
     * Vehicle position after conversion from GPS to the map's coordinates, updated by each
     * switchMarker call that has a non-zero position.
     */
    private LatLng vehlatlng;
    /**
     * Both broadcast intents are reused, so each send overwrites the extras of the previous one.
     */
    private Intent intent = new Intent("com.galravio.update_diatance_broadcast_action");
    private Intent carinfoIntent = new Intent("com.galravio.update_carinfo_broadcast_action");

    private MarkerOptions options = null;

    /**
     * Kept in step with the camera by onCameraChange and passed to every camera animation.
     */
    private float zoom = 12;
    private ScheduledExecutorService scheduledThreadPool = null;

    /**
     * xUtils routes clicks on each listed view id to this method, and the switch picks the action
     * by id.
     */
    @Event({com.galravio.vm_xbtvps.R.id.activity_monitor_img_satellite_cloud, com.galravio.vm_xbtvps.R.id.activity_monitor_img_traffic_cloud, com.galravio.vm_xbtvps.R.id.activity_monitor_img_vp_cloud, com.galravio.vm_xbtvps.R.id.activity_monitor_linear_history_cloud,
            com.galravio.vm_xbtvps.R.id.activity_monitor_ivsetfence_cloud, com.galravio.vm_xbtvps.R.id.activity_monitor_setting_linear_cloud, com.galravio.vm_xbtvps.R.id.activity_monitor_linear_street_cloud, com.galravio.vm_xbtvps.R.id.activity_monitor_linear_navigation_cloud})
    private void touchMonitor(View view) {
        switch (view.getId()) {
            //切换人/车位置
            case com.galravio.vm_xbtvps.R.id.activity_monitor_img_vp_cloud:

                // The tag records which position is shown; it is null until the first poll shows
                // the vehicle, and until then this button does nothing.
                Object object = mIvVP.getTag();
                if (object != null) {
                    if (object.equals("车的位置")) {
                        if (peolatLng != null) {
                            // clear removes every marker, including the vehicle's, so only the
                            // person marker is left; later polls add the vehicle marker hidden
                            // while the tag marks the person.
                            aMap.clear();
                            MarkerOptions options = new MarkerOptions();
                            options.anchor(0.5F, 0.5F);
                            mkPeople = aMap.addMarker(options);
                            mkPeople.setIcon(peoPostion);
                            mkPeople.setPeriod(25);
                            mkPeople.setPosition(peolatLng);
                            mIvVP.setImageResource(R.drawable.ic_vehicle);
                            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(peolatLng,
                                    zoom));
                            mIvVP.setTag("人的位置");
                        } else {
                            ToastUtil.showShort("正在获取当前位置");
                        }
                    } else if (object.equals("人的位置")) {
                        if (vehData != null && vehData.length() > 0) {
                            aMap.clear();
                            // The tag must change before switchMarker runs, so that it treats the
                            // vehicle as shown, moves the camera and opens the info window.
                            mIvVP.setTag("车的位置");
                            switchMarker();
                        } else {
                            ToastUtil.showShort("正在获取数据");
                        }
                    }
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_setting_linear_cloud:
                //控制
                if (vehData != null) {
                    // The control screen gets the values under keys d, a and c of the vehicle
                    // record.
                    Intent intent = new Intent(getActivity(), CloudControlActivity.class);
                    intent.putExtra("carType", vehData.optString("d"));
                    intent.putExtra("vehid", vehData.optString("a"));
                    intent.putExtra("title", "控制");
                    intent.putExtra("carPlate", vehData.optString("c"));
                    startActivity(intent);
                    showForwardAnim();
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_ivsetfence_cloud:
                //设置围栏
                naviVehLatLng = null;
                if (vehData != null) {
                    Intent EnclosureIntent = new Intent(getActivity(), EnclosureActivity.class);
                    EnclosureIntent.putExtra("vehicleInfo", vehData + "");
                    startActivity(EnclosureIntent);
                    showForwardAnim();
                } else {
                    ToastUtil.showShort("数据加载中，请稍后重试");
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_navigation_cloud:
                //导航
                if (peolatLng != null && vehlatlng != null) {
                    // The current vehicle position becomes the baseline, so a later move of over
                    // 1000 m triggers the distance broadcast.
                    naviVehLatLng = vehlatlng;
                    Intent naviIntent = new Intent(getActivity(), NaviOverviewActivity.class);
                    naviIntent.putExtra("peoLatLng", peolatLng);
                    naviIntent.putExtra("vehLatlng", vehlatlng);
                    naviIntent.putExtra("naviVehState", vehData.optString("p"));
                    startActivity(naviIntent);
                    showForwardAnim();
                } else {
                    ToastUtil.showShort("正在获取数据");
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_monitor_img_traffic_cloud:
                //交通路况
                if (aMap.isTrafficEnabled()) {
                    mIvTraffic.setImageResource(R.drawable.ic_traffic_4);
                    aMap.setTrafficEnabled(false);
                    ToastUtil.showShort("正在关闭路况");
                } else {
                    mIvTraffic.setImageResource(R.drawable.ic_traffic_3);
                    aMap.setTrafficEnabled(true);
                    ToastUtil.showShort("正在打开路况");
                }
                break;
            //影像
            case com.galravio.vm_xbtvps.R.id.activity_monitor_img_satellite_cloud:
                // Only satellite and normal are swapped; any other map type is left unchanged by
                // this button.
                if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    ToastUtil.showShort("正在切换为普通地图");
                } else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    ToastUtil.showShort("正在切换为卫星地图");
                }
                break;
            //轨迹历史
            case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_history_cloud:
                // Unlike the other screens, the path screen is opened without the forward
                // animation.
                Intent intentPath = new Intent(getActivity(), CloudPathActivity.class);
                if (vehData != null) {
                    intentPath.putExtra("plate", vehData.optString("c"));
                    intentPath.putExtra("vehtype", vehData.optString("d"));
                    intentPath.putExtra("isCompany", false);
                    startActivity(intentPath);
                } else {
                    ToastUtil.showShort("请先选择车组获取车辆数据");
                }
                break;
            //街景
            case com.galravio.vm_xbtvps.R.id.activity_monitor_linear_street_cloud:
                // Both a record and a converted position are needed; otherwise the tap is ignored
                // without a message.
                if (vehData != null && vehlatlng != null) {
                    Intent streetFecIntent = new Intent(getActivity(), StreetActivity.class);
                    streetFecIntent.putExtra("plate", vehData.optString("c"));
                    streetFecIntent.putExtra("lon", "" + vehlatlng.longitude);
                    streetFecIntent.putExtra("lat", "" + vehlatlng.latitude);
                    startActivity(streetFecIntent);
                    showForwardAnim();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map view must get its create call with the saved state before init asks it for the
        // map.
        mapView = (TextureMapView) view.findViewById(com.galravio.vm_xbtvps.R.id.activity_monitor_mapview_cloud);
        mapView.onCreate(savedInstanceState);
        // The icons are built before init starts polling, so switchMarker has them when the first
        // reply arrives.
        initBitmap();
        init();
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // The progress bar stays up until the first poll replies; both the success and error paths
        // dismiss it.
        CloudMainActivity.showMainProgressBar();
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);// 设置地图是否可以倾斜
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnCameraChangeListener(this);
        // The converter takes the GPS coordinates of the vehicle record and converts them to the
        // map's coordinate system.
        converter = new CoordinateConverter(getActivity());
        converter.from(CoordinateConverter.CoordType.GPS);
        addressConverter = new CoordinateConverter(getActivity());
        addressConverter.from(CoordinateConverter.CoordType.GPS);
        geTheartBeatState();
    }

    private void initLocations() {
        // Any earlier client is destroyed first, so only one client feeds the listener.
        if (null != locationClient) {
            locationClient.onDestroy();
        }
        locationClient = new AMapLocationClient(getActivity().getApplicationContext());
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationListener(this);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(final AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            double lat = aMapLocation.getLatitude();
            double lon = aMapLocation.getLongitude();
            // A fix with zero or negative latitude or longitude is dropped and the previous
            // peolatLng kept; for example latitude -33.9 never updates it.
            if (lat <= 0 || lon <= 0) {
                return;
            }
            peolatLng = new LatLng(lat, lon);
        }
    }

    /**
     * 按屏幕宽度的1/20缩放标记图片
     */
    private Bitmap fitMarker(BitmapDrawable drawable) {
        // Scales a marker image so its width is one twentieth of the screen width and its height
        // keeps the image's proportions.
        float scale = 1.0F;
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenSize[0] = dm.widthPixels;
        screenSize[1] = dm.heightPixels;
        Bitmap bitmap = drawable.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Integer division, so on a 1080-pixel-wide screen the target is 54 pixels, and a
        // 108-pixel-wide image gets scale 0.5 and shrinks to half its height as well.
        int width_marker = screenSize[0] / 20;
        scale = width_marker / (float) width;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * 初始化标记图标
     */
    private void initBitmap() {
        // The four vehicle state icons are scaled to the screen; the person icon is used at its
        // resource size.
        Bitmap parking = fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark));
        carParking = BitmapDescriptorFactory.fromBitmap(parking);
        BitmapDrawable onlineDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline);
        carOnline = BitmapDescriptorFactory.fromBitmap(fitMarker(onlineDrawable));
        BitmapDrawable offlineDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caroffline);
        carOffline = BitmapDescriptorFactory.fromBitmap(fitMarker(offlineDrawable));
        BitmapDrawable alarmDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caralarm);
        carAlarm = BitmapDescriptorFactory.fromBitmap(fitMarker(alarmDrawable));
        peoPostion = BitmapDescriptorFactory.fromResource(R.drawable.ic_lc_people);
    }

    @Override
    public void onResume() {
        // The map view follows the fragment lifecycle here and in onPause, onSaveInstanceState and
        // onDestroy.
        mapView.onResume();
        // A location client is created and started on every resume, replacing the previous one;
        // its listener only updates peolatLng.
        initLocations();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * 根据车辆数据重新绘制车辆标记，并广播车辆位置
     */
    private void switchMarker() {
        if (vehData != null) {
            // Key i holds the longitude and key j the latitude, both as GPS coordinates.
            double lon = vehData.optDouble("i");
            double lat = vehData.optDouble("j");
            // A zero in either coordinate means no position: the old marker is removed and the
            // plate is shown with a no-position message.
            if (lon != 0.0D && lat != 0.0D) {
                // While the person is shown, a poll keeps the vehicle's data and broadcasts but
                // neither shows its marker nor moves the camera.
                boolean showVehicle = !"人的位置".equals(mIvVP.getTag());
                converter.coord(new LatLng(lat, lon));
                // The previous marker is removed first, so each poll leaves exactly one vehicle
                // marker on the map.
                if (mkVehicle != null) {
                    mkVehicle.remove();
                }
                options = new MarkerOptions();
                options.anchor(0.5F, 0.5F);
                options.visible(showVehicle);
                // convert returns the point passed to coord in the map's coordinates; the same
                // call is repeated below for the marker position.
                vehlatlng = converter.convert();
                if (showVehicle) {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(vehlatlng, zoom));
                }
                mkVehicle = aMap.addMarker(options);
                // Sent on every poll with vehicle position, person position, which may still be
                // null, and the state from key p.
                carinfoIntent.putExtra("naviVehLatLng", vehlatlng);
                carinfoIntent.putExtra("naviPeoLatLng", peolatLng);
                carinfoIntent.putExtra("naviVehState", vehData.optString("p"));
                getActivity().sendBroadcast(carinfoIntent);
                if (naviVehLatLng != null) {
                    // With a baseline, a move of 1500 m broadcasts and moves the baseline; a move
                    // of 800 m does nothing, and the baseline stays, so several small moves add up
                    // until one passes 1000 m.
                    distance = AMapUtils.calculateLineDistance(naviVehLatLng, vehlatlng);
                    if (distance > 1000) {
                        intent.putExtra("naviVehLatLng", vehlatlng);
                        intent.putExtra("naviPeoLatLng", peolatLng);
                        getActivity().sendBroadcast(intent);
                        naviVehLatLng = vehlatlng;
                    }
                }
                // Key p picks the icon: 1 online, 2 parking, 4 alarm, and any other value, a
                // missing key included, offline.
                if (vehData.optInt("p") == 1) {
                    mkVehicle.setIcon(carOnline);
                } else if (vehData.optInt("p") == 2) {
                    mkVehicle.setIcon(carParking);
                } else if (vehData.optInt("p") == 4) {
                    mkVehicle.setIcon(carAlarm);
                } else {
                    mkVehicle.setIcon(carOffline);
                }
                mkVehicle.setPosition(converter.convert());
                mkVehicle.setTitle(vehData.optString("c"));
                int angle = vehData.optInt("m");
                // Heading from key m is turned into a rotation by 360 minus the angle, so m = 90
                // gives 270 and m = 0 gives 360, the same as no rotation.
                mkVehicle.setRotateAngle(360 - angle);
                if (showVehicle) {
                    mkVehicle.showInfoWindow();
                    mIvVP.setImageResource(R.drawable.ic_peo);
                    mIvVP.setTag("车的位置");
                }
            } else {
                if (mkVehicle != null) {
                    mkVehicle.remove();
                }
                ToastUtil.showShort(vehData.optString("c")
                        + "\n无位置信息");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Besides the map view, the location client is stopped and both it and its options
        // released.
        mapView.onDestroy();
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        BaseActivity.disMissProgressBar();
        super.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // When the window is open, a tap closes it and consumes the event; otherwise it opens the
        // window and returns false, leaving the tap to the map's default handling.
        boolean result = false;
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            result = true;
        } else {
            marker.showInfoWindow();
            result = false;
        }
        return result;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return getActivity().getLayoutInflater().inflate(R.layout.marker_infowindow, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Built anew each time a window opens, so the text always reflects the latest vehicle
        // record.
        View infoWindow = getActivity().getLayoutInflater().inflate(R.layout.marker_infowindow, null);
        TextView markerInfo = (TextView) infoWindow.findViewById(com.galravio.vm_xbtvps.R.id.marker_infowindow_info);
        TextView markerAlarm = (TextView) infoWindow.findViewById(com.galravio.vm_xbtvps.R.id.marker_infowindow_alarm);
        TextView markerLocation = (TextView) infoWindow.findViewById(com.galravio.vm_xbtvps.R.id.marker_infowindow_location);
        final TextView markerAddress = (TextView) infoWindow.findViewById(com.galravio.vm_xbtvps.R.id.marker_infowindow_addess);
        String vehInfo = "车牌:" + vehData.optString("c") + "\n";
        vehInfo += "时间:" + vehData.optString("h") + "\n";
        vehInfo += "速度:" + vehData.optString("k") + "km/h" + "\n";
        vehInfo += "方向:" + CommonUtil.getAngleDecribe(vehData.optString("m"));
        // The battery line from key o is added only when that value is non-empty.
        if (vehData.optString("o") != null && vehData.optString("o").length() > 0) {
            vehInfo += "\n" + "电量:" + vehData.optString("o");

        }
        // For p 1 or 2 the status in key g has its full-width colons turned into commas; for p 4
        // the text after the first full-width colon follows an alarm label; otherwise g is read as
        // a long and passed to getBreakOffTime, with 0 when absent.
        if (vehData.optInt("p") == 1 || vehData.optInt("p") == 2) {
            vehInfo += "\n" + "状态:" + vehData.optString("g").replace("：", ",");
        } else if (vehData.optInt("p") == 4) {
            String alarmString = vehData.optString("g");
            String[] alarmStatus = alarmString.split("：");
            vehInfo += "\n" + "状态:报警," + alarmStatus[1];
        } else {
            vehInfo += "\n" + "状态:离线," + CommonUtil.getBreakOffTime(vehData.optLong("g", 0));
        }
        markerInfo.setText(vehInfo);
        // Key n selects the location source label, where 1 to 4 name satellite, Wifi,
        // multi-station and single-station; 0 shows a no-location label except under two
        // application names, and any other value hides the label.
        String locationSource = vehData.optString("n");
        if (locationSource.equals("0")) {
            String appName = getString(R.menu.main);
            if (appName.equals("智驾云") || appName.equals("智驾通17")) {
                markerLocation.setVisibility(View.GONE);
            } else {
                markerLocation.setVisibility(View.VISIBLE);
                markerLocation.setText("不定位");
            }
        } else if (locationSource.equals("1")) {
            markerLocation.setVisibility(View.VISIBLE);
            markerLocation.setText("卫星");
        } else if (locationSource.equals("2")) {
            markerLocation.setVisibility(View.VISIBLE);
            markerLocation.setText("Wifi");
        } else if (locationSource.equals("3")) {
            markerLocation.setVisibility(View.VISIBLE);
            markerLocation.setText("多基站");
        } else if (locationSource.equals("4")) {
            markerLocation.setVisibility(View.VISIBLE);
            markerLocation.setText("单基站");
        } else {
            markerLocation.setVisibility(View.GONE);
        }
        //报警处理
        if (vehData.has("l") && !TextUtils.isEmpty(vehData.optString("l"))) {
            String str = vehData.optString("l").replace(",", " ");
            String alarmText = new CommonUtil().lengthDivision(14, str);
            markerAlarm.setText("报警:" + alarmText);
        } else {
            markerAlarm.setVisibility(View.GONE);
        }
        // The placeholder stays until the GeoCoder callback supplies an address or a failure text;
        // with no converted position no lookup starts and it stays as is.
        markerAddress.setText("地址:正在加载中...");
        if (vehlatlng != null) {
            new GeoCoder(getActivity(), vehlatlng, new CoderResult() {
                @Override
                public void address(String address, String code) {
                    if (address == null) {
                        markerAddress.setText("地址:加载失败...");
                    } else {
                        markerAddress.setText("地址:" + new CommonUtil().lengthDivision(12, address));
                    }
                }
            });
        }
        return infoWindow;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        String positionStr = position.toString();
        // Reads the zoom from the position's text between the word zoom plus one separator
        // character and ",tilt"; for text containing zoom=12.0,tilt the result is 12.0.
        int zoom_index = positionStr.indexOf("zoom") + 5;
        int tilt_index = positionStr.indexOf(",tilt");
        zoom = Float.parseFloat(positionStr.substring(zoom_index, tilt_index));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {

    }

    @Override
    public void onDetach() {
        // Dismisses the progress bar here as well as in onDestroy and onDestroyView, so it does
        // not outlive the fragment.
        BaseActivity.disMissProgressBar();
        LogUtil.e("mon_detach");
        super.onDetach();
    }

    private void geTheartBeatState() {
        // Shutting down an existing pool stops further runs of its poll, so two polls never keep
        // running side by side.
        if (scheduledThreadPool == null) {
            scheduledThreadPool = Executors.newScheduledThreadPool(5);
        } else {
            scheduledThreadPool.shutdown();
            scheduledThreadPool = Executors.newScheduledThreadPool(5);
        }
        // The first poll runs after 1 second, and each later one starts CycleSend seconds after
        // the previous run returns.
        scheduledThreadPool.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                getVehDetail();
            }
        }, 1, CycleSend, TimeUnit.SECONDS);
    }

    private void getVehDetail() {
        Map<String, String> map = new HashMap<>();
        // Asks for the vehicle whose id is held in Resource.cloudVehID.
        map.put("vehicleId", Resource.cloudVehID + "");
        String mUrl = "app/App/QueryVehicleInfo.json";
        CloudRequest.sendRecordRequest(getActivity(), mUrl, map, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                CloudMainActivity.disMissMainProgressBar();
                try {
                    JSONObject object = new JSONObject(response);
                    // Only flag "1" replaces the record; the plate from key c is stored in
                    // Resource.cloudCph for other screens, and then the map is redrawn. Any other
                    // flag leaves the previous record in place.
                    if (object.optString("flag").equals("1")) {
                        vehData = object.optJSONObject("obj");
                        Resource.cloudCph = vehData.optString("c");
                        switchMarker();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is logged and leaves the previous record and
                    // marker unchanged.
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String error) {
                CloudMainActivity.disMissMainProgressBar();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Polling stops with the view, and the pool is cleared so that a later init creates a new
        // one.
        if (scheduledThreadPool != null) {
            scheduledThreadPool.shutdown();
            scheduledThreadPool = null;
        }
        BaseActivity.disMissProgressBar();
        LogUtil.e("mon_destroy");
        super.onDestroyView();
    }
}
