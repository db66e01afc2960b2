/*
 * Plays back a recorded vehicle track on an AMap map, one point at a time. onCreate builds the
 * widgets and scaled marker icons, takes the chosen record from CloudPathActivity.listNotes,
 * parses its "path" JSON and queues Play_Init on the handler. initPath then converts the points
 * and collects their bounds on a worker thread and signals INIT_PATH_DATA_DONE, after which
 * loadPath draws the track and fits the camera. During playback, runnable re-posts itself every
 * TimeCycle ms and each Play_Doing message makes playPath show the next point. The play button's
 * tag ("Stop", "Play" or "Pause") is the shared playback state that the play, slow and fast clicks
 * read.
 */
package com.aldetia.company.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudPlayActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout linear;
    private ImageView tvBack;
    private TextView tvTitle;
    private MapView mapView;
    private TextView tvInfoTime;
    private TextView tvInfoVelocity;
    private TextView tvInfoMile;
    private TextView tvInfoState;
    private TextView tvSkProgreass;
    private TextView tvSkMultiple;
    private LinearLayout layoutBottom;
    private ImageView ivSlow;
    private ImageView ivPlay;
    private ImageView ivMapType;
    private ImageView ivFast;

    private AMap aMap;//地图控制器对象
    private UiSettings uiSettings;//UI高级设置
    private Map<String, String> mapPlay;
    private JSONArray arrayPath;
    /**
     * Index of the next point in arrayPath that playPath will show; it goes back to 0 once the
     * last point has been shown.
     */
    private int playIndex;
    /**
     * Used only for the speed label that loadPath sets first; during playback the label is worked
     * out from TimeCycle instead.
     */
    private int playMultiple = 2;
    /**
     * Delay in ms between playback steps. Slow doubles it only while it is at most 1000, so it
     * tops out at 2000; fast halves it only while it is at least 250, so it bottoms out at 125.
     * The label shows 2000 / TimeCycle: 1000 gives 2x, 2000 gives 1x and 125 gives 16x.
     */
    private int TimeCycle = 1000;

    private BitmapDescriptor carParking;
    private BitmapDescriptor carOnline;
    private BitmapDescriptor iconStart;
    private BitmapDescriptor iconEnd;
    private BitmapDescriptor iconspot;
    private Marker markerVehicle;
    private int[] displayPx;
    /**
     * Holds minLat, minLon, maxLat, maxLon of the raw GPS points. A slot that holds 0 or less
     * counts as unset and takes the next value as it is.
     */
    private double[] locaitonBounds;
    private PolylineOptions polylineOptions;
    private ProgressDialog progressDialog;

    /**
     * what-codes for handler messages; Play_Finish is sent by playPath, but handleMessage has no
     * case for it.
     */
    private static final int Play_Doing = 0;//播放中
    private static final int Play_Finish = 3;//播放完成
    private static final int Play_Init = 4;//初始化
    private static final int INIT_PATH_DATA_DONE = 5;//初始化完成;

    private String vehtype = null;

    /**
     * Set to this in the constructor; onClick casts it to Activity to finish the screen.
     */
    private final Context context;//上下文
    /**
     * Set up in initWidget to convert from GPS. Both the initPath worker thread and playPath use
     * it with the pair coord then convert.
     */
    CoordinateConverter converter;
    /**
     * Set only in loadPath when every point has the same position, and destroyed on any
     * play-button click.
     */
    Marker marker;

    public CloudPlayActivity() {
        super();
        context = this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        initWidget();

        initBitmap();

        initData(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();

        // Stops stepping and shows the paused state. The next play click resumes from the current
        // playIndex, because playIndex is not reset here.
        handler.removeCallbacks(runnable);
        ivPlay.setImageResource(R.drawable.ic_play_play);
        ivPlay.setTag("Pause");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Passing null clears every pending message and the queued runnable, so no step or
        // path-done message reaches views after destroy.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.galravio.vm_xbtvps.R.id.activity_play_textview_back:
                ((Activity) context).finish();
                showBackwardAnim();
                break;
            case com.galravio.vm_xbtvps.R.id.activity_play_imageview_play:
                if (arrayPath == null) {// 没有轨迹信息，不能播放
                    ToastUtil.showShort("没有轨迹信息");
                    break;
                }
                Object tagPlay = ivPlay.getTag();
                // "Stop" (start or after the end) and "Pause" both start playback. removeCallbacks
                // first makes sure only one self-posting runnable loop exists, and post runs the
                // first step at once rather than after a delay.
                if (tagPlay.equals("Stop") || tagPlay.equals("Pause")) {
                    handler.removeCallbacks(runnable);
                    handler.post(runnable);

                    ivPlay.setImageResource(R.drawable.ic_play_pause);//暂停按钮
                    ivPlay.setTag("Play");
                } else {
                    handler.removeCallbacks(runnable);
                    ivPlay.setImageResource(R.drawable.ic_play_play);//播放按钮
                    ivPlay.setTag("Pause");
                }
                // Runs on both start and pause, so the single-position marker from loadPath goes
                // away at the first click.
                if (marker != null) {
                    marker.destroy();
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_play_imageview_slow:
                Object tagSlow = ivPlay.getTag();
                // Speed changes apply only while playing. The runnable is restarted so the new
                // delay takes effect now: for example, 500 doubles to 1000 and the label then
                // reads 2x.
                if (tagSlow.equals("Play")) {
                    if (TimeCycle <= 1000) {
                        TimeCycle *= 2;
                        handler.removeCallbacks(runnable);
                        handler.post(runnable);
                    }
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_play_imageview_fast:
                Object tagFast = ivPlay.getTag();
                if (tagFast.equals("Play")) {
                    // At 250 the delay halves to 125, and the next fast click is ignored because
                    // 125 < 250.
                    if (TimeCycle >= 250) {
                        TimeCycle /= 2;
                        handler.removeCallbacks(runnable);
                        handler.post(runnable);
                    }
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_play_imageview_maptype:
                // Switches only between satellite and normal; any other map type is left
                // unchanged.
                if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    ToastUtil.showShort("正在切换为普通地图");
                } else if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    ToastUtil.showShort("正在切换为卫星地图");
                }
                break;
        }
    }


    private void initWidget() {
        linear = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_linear);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }

        tvBack = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_back);
        tvTitle = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_title);
        mapView = (MapView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_mapview);
        tvInfoTime = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_info_time);
        tvInfoVelocity = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_info_velocity);
        tvInfoMile = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_info_mile);
        tvInfoState = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_info_state);
        tvSkProgreass = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_seekbar_progress);
        tvSkMultiple = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_seekbar_multiple);
        layoutBottom = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_layout_bottom);
        ivSlow = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_imageview_slow);
        ivPlay = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_imageview_play);
        ivMapType = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_imageview_maptype);
        // The tag must be set before any click, because onClick calls equals on it without a null
        // check.
        ivPlay.setTag("Stop");
        ivFast = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_imageview_fast);

        converter = new CoordinateConverter(this);
        // Points in the record are GPS coordinates and must be converted before they are drawn on
        // the AMap map.
        converter.from(CoordinateConverter.CoordType.GPS);
        // Index 0 is used for widths (fitMarker) and index 1 for heights (bottom bar, label text).
        // initBitmap needs this, so initWidget must run first.
        displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
    }

    private void initData(Bundle savedInstanceState) {
        try {
            vehtype = getIntent().getStringExtra("vehtype");
            // If "index" is missing, the first record is used. Any exception here leaves mapPlay
            // null, and the toast branch below handles that.
            int selectIndex = getIntent().getIntExtra("index", 0);
            mapPlay = CloudPathActivity.listNotes.get(selectIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no record, arrayPath stays null; the play click then only shows a toast and no path
        // is drawn.
        if (mapPlay == null || mapPlay.size() == 0) {
            ToastUtil.showShort("没有轨迹信息");
        } else {
            try {
                arrayPath = new JSONArray(mapPlay.get("path"));
                // The message is queued, not handled at once, so it runs after initData has
                // finished and aMap is set, which loadPath later needs.
                handler.sendEmptyMessage(Play_Init);
            } catch (Exception e) {
                Log.e("initData", "Exception", e);
            }
        }
        if (mapPlay != null) {
            tvTitle.setText(mapPlay.get("plate"));
        }
        tvBack.setOnClickListener(this);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutBottom.getLayoutParams();
        // The bottom bar is 1/15 of displayPx[1]; loadPath sizes label text to a third of that.
        // For example, 1920 gives a 128 px bar and 42 px text.
        linearParams.height = displayPx[1] / 15;
        layoutBottom.setLayoutParams(linearParams);
        // MapView needs onCreate before getMap returns a usable map.
        mapView.onCreate(savedInstanceState);// 此方法必须重写

        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(true);//显示缩放比例尺控件
        uiSettings.setTiltGesturesEnabled(true);//显示倾斜手势
        uiSettings.setRotateGesturesEnabled(false);//关闭拖动地图旋转角度的功能
        uiSettings.setZoomControlsEnabled(false);//关闭地图默认缩放按钮

        ivSlow.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        ivFast.setOnClickListener(this);
        ivMapType.setOnClickListener(this);
    }

    private void initBitmap() {
        iconStart = BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_start);
        iconEnd = BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_end);
        iconspot = BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_1);
        final BitmapDrawable bitmapDraParking = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark);
        final Bitmap markerParking = fitMarker(bitmapDraParking);
        carParking = BitmapDescriptorFactory.fromBitmap(markerParking);

        final BitmapDrawable bitmapDraCarOnline = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline);
        final Bitmap markerCarOnline = fitMarker(bitmapDraCarOnline);
        carOnline = BitmapDescriptorFactory.fromBitmap(markerCarOnline);

    }

    /**
     * Scales the bitmap so its width becomes 1/20 of displayPx[0], using the same factor on both
     * axes to keep the aspect ratio. For example, with 1080 the target is 54 px, so a 108 px icon
     * is scaled by 0.5.
     */
    private Bitmap fitMarker(BitmapDrawable d) {
        Bitmap bm = d.getBitmap();
        int bmWidtd = bm.getWidth();
        int bmHeight = bm.getHeight();
        int newWidth = displayPx[0] / 20;
        float scaleWidth = (float) newWidth / bmWidtd;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth); // 长和宽放大缩小的比例
        return Bitmap.createBitmap(bm, 0, 0, bmWidtd, bmHeight, matrix, true);
    }


    private void initPath(boolean isInit) {
        if (isInit) {
            // Dismissed when INIT_PATH_DATA_DONE is handled, or in onDestroy.
            progressDialog = CommonUtil.showProgressDialog(this, "正在绘制轨迹，请稍候...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    locaitonBounds = new double[4];
                    polylineOptions = new PolylineOptions();
                    // With an empty array the loop body never runs, so INIT_PATH_DATA_DONE is
                    // never sent and the dialog stays until onDestroy.
                    for (int i = 0; i < arrayPath.length(); i++) {
                        final JSONObject objPath = arrayPath.optJSONObject(i);
                        double lat = objPath.optDouble("a");
                        double lon = objPath.optDouble("o");
                        // Each slot takes the first value, then keeps the min or max. For example,
                        // lats 30.5 then 30.2 give [0] = 30.2 and [2] = 30.5.
                        if (locaitonBounds[0] <= 0) {
                            locaitonBounds[0] = lat;
                        } else {
                            if (locaitonBounds[0] > lat) {
                                locaitonBounds[0] = lat;
                            }
                        }
                        if (locaitonBounds[1] <= 0) {
                            locaitonBounds[1] = lon;
                        } else {
                            if (locaitonBounds[1] > lon) {
                                locaitonBounds[1] = lon;
                            }
                        }
                        if (locaitonBounds[2] <= 0) {
                            locaitonBounds[2] = lat;
                        } else {
                            if (locaitonBounds[2] < lat) {
                                locaitonBounds[2] = lat;
                            }
                        }
                        if (locaitonBounds[3] <= 0) {
                            locaitonBounds[3] = lon;
                        } else {
                            if (locaitonBounds[3] < lon) {
                                locaitonBounds[3] = lon;
                            }
                        }
                        // The bounds use raw GPS values, while the polyline gets the converted
                        // points.
                        converter.coord(new LatLng(lat, lon));
                        polylineOptions.add(converter.convert());
                        if (i == arrayPath.length() - 1) {
                            // Sent from the last pass, so every point is already in
                            // polylineOptions when the main thread reads it.
                            handler.sendEmptyMessage(INIT_PATH_DATA_DONE);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the main thread after initPath finishes, and draws the track from polylineOptions
     * and locaitonBounds.
     */
    private void loadPath() {
        List<LatLng> listLatLon = polylineOptions.getPoints();
        if (listLatLon != null && listLatLon.size() > 0) {
            // Start and end markers need at least two points; they sit on the first and last
            // converted points, anchored at the bottom centre.
            if (listLatLon.size() >= 2) {
                MarkerOptions mkStart = new MarkerOptions();
                mkStart.anchor(0.5f, 1.0f);
                mkStart.position(listLatLon.get(0));
                mkStart.icon(iconStart);
                aMap.addMarker(mkStart);

                MarkerOptions mkEnd = new MarkerOptions();
                mkEnd.anchor(0.5f, 1.0f);
                mkEnd.position(listLatLon.get(listLatLon.size() - 1));
                mkEnd.icon(iconEnd);
                aMap.addMarker(mkEnd);
            }
            //判断时终端类型
            if (vehtype.contains("A5") && !vehtype.contains("A5E")) {
                MarkerOptions mkSpot = null;
                // The loop covers only the inner points, because the first and last already carry
                // start and end markers.
                if (listLatLon.size() > 2) {
                    mkSpot = new MarkerOptions();
                    for (int i = 1; i < listLatLon.size() - 1; i++) {
                        mkSpot = new MarkerOptions();
                        mkSpot.anchor(0.5f, 1.0f);
                        mkSpot.position(listLatLon.get(i));
                        mkSpot.icon(iconspot);
                        aMap.addMarker(mkSpot);
                    }
                }
            } else {
                aMap.addPolyline(polylineOptions.color(Color.rgb(18, 182, 247)));
            }
            // The corners come from the raw min and max GPS values, not the converted points.
            LatLng southwest = new LatLng(locaitonBounds[0], locaitonBounds[1]);
            LatLng northeast = new LatLng(locaitonBounds[2], locaitonBounds[3]);
            LatLngBounds bounds = new LatLngBounds(southwest, northeast);
            int[] widgetSize = CommonUtil.getDisplayPx(context);
            // Fits the whole track into the display size with 50 px of padding.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, widgetSize[0], widgetSize[1], 50));//设置轨迹可视区域

            // When all points share one positive position the bounds collapse to one point. In
            // that case a single centred marker is placed there, and the camera centres on it over
            // 500 ms.
            if (locaitonBounds[0] > 0 && locaitonBounds[1] > 0 && locaitonBounds[0] == locaitonBounds[2] && locaitonBounds[1] == locaitonBounds[3]) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.anchor(0.5f, 0.5f);
                marker = aMap.addMarker(markerOptions);
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lc_people));//设置轨迹回放中人的图标
                marker.setPosition(southwest);
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(southwest), 500, null);
            }
        }

        tvInfoTime.setText("时间:--");
        tvInfoTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvInfoVelocity.setText("速度:--");
        tvInfoVelocity.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvInfoMile.setText("里程:--");
        tvInfoMile.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvInfoState.setText("状态:--");
        tvInfoState.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        // Uses integer division; playIndex is 0 before the first play, so this reads 0%.
        tvSkProgreass.setText("播放进度:" + playIndex * 100 / arrayPath.length() + "%");
        tvSkProgreass.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvSkMultiple.setText("播放速度:" + playMultiple + "倍");
        tvSkMultiple.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
    }

    private void playPath() {
        // Past the last point: stopping the runnable and setting playIndex to 0 with the tag
        // "Stop" means the next play click restarts from the start.
        if (playIndex >= arrayPath.length()){

            handler.removeCallbacks(runnable);
            handler.sendEmptyMessage(Play_Finish);
            playIndex = 0;
            ivPlay.setImageResource(R.drawable.ic_play_play);
            tvSkProgreass.setText("播放进度:100%");
            ivPlay.setTag("Stop");

        } else {

            JSONObject objPlay = arrayPath.optJSONObject(playIndex);
            // Counts the point being shown, so with 40 points, index 9 shows 10 * 100 / 40 = 25%.
            tvSkProgreass.setText("播放进度:" + (playIndex + 1) * 100 / arrayPath.length() + "%");
            tvSkMultiple.setText("播放倍数:" + 2000 / TimeCycle + "倍");
            tvInfoTime.setText("时间:" + objPlay.optString("t"));
            tvInfoVelocity.setText("速度:" + objPlay.optString("s") + "km/h");
            tvInfoMile.setText("里程:" + objPlay.optString("g") + "km");
            String state = "";
            // If "i" is "1", "已定位" is added; otherwise that part stays empty.
            String isPosioning = objPlay.optString("i");//是否定位
            if (isPosioning.equals("1")) state += "已定位";
            String acc = objPlay.optString("e");//当前acc状态
            if (acc.equals("1")) acc = "ACC开";
            else acc = "ACC关";
            String isState = objPlay.optString("x");//行驶状态
            // In "x", "1" means driving and "2" means parked; any other value is shown as offline.
            if (isState.equals("1")) isState = "行驶";
            else if (isState.equals("2")) isState = "停车";
            else isState = "离线";
            state = "状态:" + state + "\t" + acc + "\t" + isState;
            tvInfoState.setText(state);

            int angle = objPlay.optInt("d");
            float velocity = (float) objPlay.optDouble("s");
            double lat = objPlay.optDouble("a");
            double lon = objPlay.optDouble("o");
            LatLng location = new LatLng(lat, lon);
            converter.coord(location);
            // Each step moves the camera to the converted point, so the map follows the vehicle.
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(converter.convert()));
            if (markerVehicle == null) {
                // Created once at the raw location and moved to the converted position on the next
                // line. Later steps only move and restyle it.
                markerVehicle = aMap.addMarker(new MarkerOptions().position(location).anchor(0.5f, 0.5f));
            }
            markerVehicle.setPosition(converter.convert());
            // The record's angle is turned into the marker's rotation as 360 - d. For example, d =
            // 90 gives 270.
            markerVehicle.setRotateAngle(360 - angle);//设置车辆图标的旋转角度
            // Any speed above 0 shows the moving icon; 0 or less, or a missing speed, shows the
            // parked icon.
            if (velocity > 0) {
                markerVehicle.setIcon(carOnline);
            } else {
                markerVehicle.setIcon(carParking);
            }
            playIndex++;
        }
    }

    /**
     * Sends one step, then reschedules itself with the current TimeCycle, so a speed change also
     * applies on the next step. The loop ends only through removeCallbacks.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(Play_Doing);
            handler.postDelayed(this, TimeCycle);
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Play_Doing://播放中
                    playPath();
                    break;
                case Play_Init://播放前初始化
                    initPath(true);
                    break;
                case INIT_PATH_DATA_DONE://初始化完成
                    // If the screen is closing when the worker thread finishes, nothing is drawn;
                    // onDestroy dismisses the dialog.
                    if (isFinishing()) {// 轨迹准备完时已离开界面，不再绘制
                        break;
                    }
                    loadPath();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
            }
        }
    };


}
