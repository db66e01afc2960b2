/*
 * Replays a stored track on an AMap view. initData loads the chosen record's points, and loadPath
 * draws markers and the line or dots, then fits the camera. A Handler loop steps through the
 * points: runnable posts a message and reschedules itself every TimeCycle milliseconds, and
 * handleMessage calls playPath, which moves the vehicle marker, updates the texts and stops the
 * loop at the end. The play button's tag holds the state: Stop before the first play and after the
 * end, Play while running, Pause after a pause or leaving the screen.
 */
package com.galravio.company.monitor;

import android.annotation.SuppressLint;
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

/**
 * 轨迹回放：在地图上回放 PathActivity.listNotes 第 index 条记录的轨迹（GetHistory 的点：GpsTime 时间，
 * Lat/Lon 坐标，Speed 速度，Direction 方向，Acc，RunMile 里程）。起点、终点标记和轨迹线，
 * 播放/暂停和快慢；播放按钮的 tag（Stop、Play、Pause）记录播放状态。
 */
public class PlayActivity extends BaseActivity implements View.OnClickListener {

	private ImageView ivBack, ivSlow, ivPlay, ivMapType, ivFast;
	private TextView tvTitle, tvInfoTime, tvInfoVelocity, tvInfoMile, tvInfoState, tvSkProgreass, tvSkMultiple;
	private LinearLayout linear, layoutBottom;
	private MapView mapView;

	private AMap aMap;
	private JSONArray arrayPath;
	/**
	 * Index of the next point to show. A pause keeps it, and it returns to 0 once playback passes
	 * the last point, so the next play starts from the beginning.
	 */
	private int playIndex;
	/** 每个点的间隔（毫秒），慢放/快放在 125 到 2000 之间翻倍或减半，倍数 = 2000 / TimeCycle */
	private int TimeCycle = 1000;
	/**
	 * Usable screen size in pixels without the status bar: [0] is used as the width for icon
	 * scaling, [1] as the height for the bottom bar and text size.
	 */
	private int[] displayPx;

	private BitmapDescriptor carParking, carOnline;
	/**
	 * Created on the first played point and only moved after that, so a single vehicle marker
	 * exists.
	 */
	private Marker markerVehicle;

	private static final int Play_Doing = 0;// 播放中

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		// Order matters: initWidget fills displayPx, which the scaling in initBitmap and the
		// sizing in initData both read.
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
		// 离开界面即暂停，回来后从同一个点继续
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
		// Pending runnables are removed before the map is destroyed, so no further tick is
		// scheduled against it.
		handler.removeCallbacks(runnable);
		mapView.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.galravio.vm_xbtvps.R.id.activity_play_textview_back:
			finish();
			showBackwardAnim();
			break;
		case com.galravio.vm_xbtvps.R.id.activity_play_imageview_play:
			// An empty or missing track leaves the tag and icon unchanged.
			if (arrayPath == null || arrayPath.length() == 0) {
				break;
			}
			// Clearing first keeps at most one runnable chain alive; a second chain would double
			// the tick rate.
			handler.removeCallbacks(runnable);
			// Stop and Pause both take the else branch. From Stop, playIndex is 0, so playback
			// starts at the first point.
			if (ivPlay.getTag().equals("Play")) {
				ivPlay.setImageResource(R.drawable.ic_play_play);
				ivPlay.setTag("Pause");
			} else {
				handler.post(runnable);
				ivPlay.setImageResource(R.drawable.ic_play_pause);
				ivPlay.setTag("Play");
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_play_imageview_slow:
			// Speed changes only while playing. Example: 1000 doubles to 2000, shown as 2000 /
			// 2000 = 1x; at 2000 the check fails, so 2000 is the slowest step.
			if (ivPlay.getTag().equals("Play") && TimeCycle <= 1000) {
				TimeCycle *= 2;
				tvSkMultiple.setText("播放倍数:" + 2000 / TimeCycle + "倍");
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_play_imageview_fast:
			// Example: 1000 halves through 500 (4x) and 250 (8x) to 125, shown as 2000 / 125 =
			// 16x; at 125 the check fails, so that is the fastest step.
			if (ivPlay.getTag().equals("Play") && TimeCycle >= 250) {
				TimeCycle /= 2;
				tvSkMultiple.setText("播放倍数:" + 2000 / TimeCycle + "倍");
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_play_imageview_maptype:
			// Satellite switches to normal; any other map type switches to satellite.
			if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				ToastUtil.showShort("正在切换为普通地图");
			} else {
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				ToastUtil.showShort("正在切换为卫星地图");
			}
			break;
		default:
			break;
		}
	}

	private void initWidget() {
		linear = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_linear);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		ivBack = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_textview_back);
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
		ivFast = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_play_imageview_fast);
		ivPlay.setTag("Stop");
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(this);
	}

	private void initBitmap() {
		carParking = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_carpark)));
		carOnline = BitmapDescriptorFactory.fromBitmap(fitMarker((BitmapDrawable) getResources().getDrawable(R.drawable.ic_caronline)));
	}

	/** 车辆图标缩放到屏幕宽度的 1/20 */
	private Bitmap fitMarker(BitmapDrawable d) {
		Bitmap bm = d.getBitmap();
		// Integer division happens first. Example: on a 1080-pixel-wide screen the target width is
		// 54, so a 108-pixel icon gets scale 0.5.
		float scale = (float) (displayPx[0] / 20) / bm.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	private void initData(Bundle savedInstanceState) {
		Map<String, String> mapPlay = null;
		try {
			// The index extra picks the listNotes record, defaulting to the first. A bad index or
			// an unparsable path leaves arrayPath null, which is later reported as having no
			// track.
			mapPlay = PathActivity.listNotes.get(getIntent().getIntExtra("index", 0));
			arrayPath = new JSONArray(mapPlay.get("path"));
		} catch (Exception e) {
			Log.e("initData", "Exception", e);
		}
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutBottom.getLayoutParams();
		// The bottom bar is one fifteenth of the usable height, and the text size below is a third
		// of that. Example: 1800 pixels gives a 120-pixel bar and 40-pixel text.
		linearParams.height = displayPx[1] / 15;
		layoutBottom.setLayoutParams(linearParams);
		// The saved state is handed to the map view before the map object is read and configured.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);

		ivBack.setOnClickListener(this);
		ivSlow.setOnClickListener(this);
		ivPlay.setOnClickListener(this);
		ivFast.setOnClickListener(this);
		ivMapType.setOnClickListener(this);

		int textSize = displayPx[1] / 15 / 3;
		for (TextView tv : new TextView[] { tvInfoTime, tvInfoVelocity, tvInfoMile, tvInfoState, tvSkProgreass, tvSkMultiple }) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		tvInfoTime.setText("时间:--");
		tvInfoVelocity.setText("速度:--");
		tvInfoMile.setText("里程:--");
		tvInfoState.setText("状态:--");
		tvSkProgreass.setText("播放进度:0%");
		tvSkMultiple.setText("播放倍数:" + 2000 / TimeCycle + "倍");
		if (mapPlay != null) {
			tvTitle.setText(mapPlay.get("plate"));
		}
		// Drawing and playback both need at least one point; without one, only a toast is shown
		// and the play button does nothing.
		if (arrayPath == null || arrayPath.length() == 0) {
			ToastUtil.showShort("没有轨迹信息");
		} else {
			loadPath();
		}
	}

	/**
	 * 画轨迹：起点、终点标记和轨迹线（个人用户的 A5 终端（非 A5E）点稀疏，只画各个点），视野包含整条轨迹
	 */
	private void loadPath() {
		PolylineOptions polylineOptions = new PolylineOptions();
		LatLngBounds.Builder bounds = LatLngBounds.builder();
		for (int i = 0; i < arrayPath.length(); i++) {
			JSONObject point = arrayPath.optJSONObject(i);
			LatLng latLng = new LatLng(point.optDouble("Lat"), point.optDouble("Lon"));
			polylineOptions.add(latLng);
			bounds.include(latLng);
		}
		// loadPath runs only for a non-empty track, so indexes 0 and size - 1 exist. With a single
		// point, both markers sit on the same spot.
		List<LatLng> points = polylineOptions.getPoints();
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 1.0f).position(points.get(0))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_start)));
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 1.0f).position(points.get(points.size() - 1))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mk_end)));
		// Company logins use an empty type, which fails the A5 test and always gets the line;
		// personal logins use the saved personalType. Example: "A5" draws dots, while "A5E" also
		// contains "A5" but is excluded, so it gets the line.
		String type = (boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class) ? ""
				: (String) CommonUtil.getPreference("personalType", String.class);
		if (type.contains("A5") && !type.contains("A5E")) {
			BitmapDescriptor iconSpot = BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_1);
			// Skips the first and last points, where the start and end markers already sit.
			for (int i = 1; i < points.size() - 1; i++) {
				aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(points.get(i)).icon(iconSpot));
			}
		} else {
			aMap.addPolyline(polylineOptions.color(Color.rgb(18, 182, 247)));
		}
		int[] size = CommonUtil.getDisplayPx(this);
		// Fits every point into the screen size from getDisplayPx, with 50 pixels of padding.
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), size[0], size[1], 50));
	}

	/** 显示下一个点：车辆位置、方向、图标（有速度为行驶）和信息；到终点后回到开头 */
	private void playPath() {
		// playIndex reaches the array length only after the last point has been shown, so this
		// tick ends playback instead of drawing.
		if (playIndex >= arrayPath.length()) {
			handler.removeCallbacks(runnable);
			playIndex = 0;
			ivPlay.setImageResource(R.drawable.ic_play_play);
			ivPlay.setTag("Stop");
			tvSkProgreass.setText("播放进度:100%");
			return;
		}
		JSONObject point = arrayPath.optJSONObject(playIndex);
		// Progress counts the point being shown. Example: with 8 points, index 1 shows (1 + 1) *
		// 100 / 8 = 25%.
		tvSkProgreass.setText("播放进度:" + (playIndex + 1) * 100 / arrayPath.length() + "%");
		tvInfoTime.setText("时间:" + point.optString("GpsTime"));
		tvInfoVelocity.setText("速度:" + point.optString("Speed") + "km/h");
		tvInfoMile.setText("里程:" + point.optString("RunMile") + "km");
		tvInfoState.setText("状态:" + (point.optInt("Acc") == 1 ? "ACC开" : "ACC关") + "\t"
				+ (point.optDouble("Speed", 0) > 0 ? "行驶" : "停车"));
		LatLng location = new LatLng(point.optDouble("Lat"), point.optDouble("Lon"));
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(location));
		if (markerVehicle == null) {
			markerVehicle = aMap.addMarker(new MarkerOptions().position(location).anchor(0.5f, 0.5f));
		}
		markerVehicle.setPosition(location);
		// The angle is 360 minus Direction; for example, 90 gives a rotate angle of 270.
		markerVehicle.setRotateAngle(360 - point.optInt("Direction"));
		markerVehicle.setIcon(point.optDouble("Speed", 0) > 0 ? carOnline : carParking);
		playIndex++;
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The runnable only posts a message; the drawing happens in handleMessage on the same
			// handler.
			handler.sendEmptyMessage(Play_Doing);
			// 每次按当前间隔重新排下一次，快慢在下一个点生效
			handler.postDelayed(this, TimeCycle);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Play_Doing) {
				playPath();
			}
		}
	};
}
