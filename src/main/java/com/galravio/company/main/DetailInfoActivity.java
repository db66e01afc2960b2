/*
 * Shows the details of one vehicle, picked by the vehicleid, loginTcp and plate extras of the
 * launching intent. onCreate finds the views and groups them into four arrays, then binds
 * DetailService; once it connects, the service is given the detailResult listener with the vehicle
 * id and account. content() fills each group from the matching inner array of a JSON array of
 * "key=value" strings, and joins the last inner array into one alarm line. If loading fails before
 * any data has been parsed, a dialog that cannot be cancelled offers to leave or retry, and
 * onDestroy unbinds and stops the service.
 */
package com.galravio.company.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.company.interfas.DetailResult;
import com.galravio.company.service.DetailService;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.common.util.LogUtil;

/**
 * 车辆详情
 */

public class DetailInfoActivity extends BaseActivity implements OnClickListener {
	private Context context;
	/**
	 * Holds what bindService returned, so onDestroy only unbinds a connection that was actually
	 * requested.
	 */
	private boolean isBindDetailService;
	private DetailService detailService;
	/**
	 * The binder must be a DetailService.DetailBinder, or the cast in onServiceConnected throws.
	 */
	private ServiceConnection detailConnection = new ServiceConnection() {  
        public void onServiceDisconnected(ComponentName name) {   
        	// Cleared on disconnect, so the retry button in promptDialog sees null until the
        	// service connects again.
        	detailService = null;  
        	LogUtil.v("----DetailService已断开");    
        }   
        public void onServiceConnected(ComponentName name, IBinder service) {   
        	detailService = ((DetailService.DetailBinder)service).getService();
        	// The request starts here, and its results come back through detailResult.content;
        	// vehicleid and loginTcp are already set because onCreate reads them before binding.
        	detailService.setDetailListener(detailResult, vehicleid, loginTcp);
        	LogUtil.v("----DetailService已绑定");  
        }    
    }; 
    /**
     * Filled in initView; promptDialog sizes the dialog, its divider and its text from the second
     * entry.
     */
    private int[] displayPx;
	/**
	 * Assigned each time promptDialog builds a dialog.
	 */
	private TextView prompt_goback,  prompt_request, prompt, prompt_content;  
	/** 车牌标题 */
	private TextView detail_plate;
	/** 车辆信息布局 */
	private TextView detail_vehicle_number, detail_vehicle_type, detail_vehicle_terminal, detail_vehicle_name, detail_termainl_number;
	/** 位置信息布局 */
	private TextView detail_location_time, detail_location_lon, detail_location_lat, detail_location_speed,
		detail_location_direction, detail_location_mileage, detail_location_altitude, detail_location_drivingstate;
	/** 车辆状态布局 */
	private TextView detail_state_acc, detail_state_location, detail_state_function, detail_state_vehicle,
		detail_state_locationtype, detail_state_vehicleload, detail_state_vehicleoil, detail_state_vehiclecircuit, detail_state__ele;
	/** 车辆报警布局 */
	private TextView detail_alarm_info;
	/** 返回按钮 */
	private ImageView detail_textview_back;
	/** 动画* */
	private ImageView ivLoading;
	/** TCP账号和车辆ID */
	private String loginTcp, vehicleid, plate, ele;
	/** 需要填充变量的控件 */
	private TextView[] textVehicle, textLocation, textState, textAlarm; 
	/** 整体集合 */
	private List<TextView[]> group;
	/** 解析内容 */
	JSONArray jsonArray;
	/**
	 * initView must run before the extras are read, because detail_plate is only found there, and
	 * binding comes last so the connection callback sees the extras.
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Translucent bars can only be requested on API 19 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 设置透明状态栏和导航栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		context = DetailInfoActivity.this;
		setContentView(R.layout.activity_detail);
		initView();
		loginTcp = getIntent().getStringExtra("loginTcp");
		vehicleid = getIntent().getStringExtra("vehicleid");
		plate = getIntent().getStringExtra("plate");
		detail_plate.setText(plate);
		getBindService();
	}
	
	private void getBindService() {
		// BIND_AUTO_CREATE starts the service if it is not running; the connection callback
		// arrives later, not inside this call.
		isBindDetailService = context.bindService(new Intent(context, DetailService.class), detailConnection, Context.BIND_AUTO_CREATE);
	}
	/**
	 * 实例化组件
	 */
	private void initView() {
		// Fetched here because promptDialog reads it later and never loads it again.
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
		ivLoading = (ImageView)findViewById(com.galravio.vm_xbtvps.R.id.activity_detail_img_loading);
		// The rotation set here keeps running until content() clears it.
		ivLoading.setAnimation(new CommonUtil().getRotateAnimation(context));
		ivLoading.animate();
		detail_textview_back = (ImageView)findViewById(com.galravio.vm_xbtvps.R.id.detail_textview_back);
		detail_textview_back.setOnClickListener(this);
		detail_plate = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_plate);
		detail_vehicle_number = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_vehicle_number);
		detail_vehicle_type = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_vehicle_type);
		detail_vehicle_terminal = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_vehicle_terminal);
		detail_vehicle_name = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_vehicle_name);
		detail_termainl_number = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_termainl_number);
		detail_location_time = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_location_time);
		detail_location_lon = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_location_lon);
		detail_location_lat = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_location_lat);
		detail_location_speed = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_location_speed);
		detail_location_direction = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_location_direction);
		detail_location_mileage = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_location_mileage);
		detail_location_altitude = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_location_altitude);
		detail_location_drivingstate = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_location_drivingstate);
		detail_state_acc = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_state_acc);
		detail_state_location = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_state_location);
		detail_state_function = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_state_function);
		detail_state_vehicle = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_state_vehicle);
		detail_state_locationtype = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_state_locationtype);
		detail_state_vehicleload = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_state_vehicleload);
		detail_state_vehicleoil = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_state_vehicleoil);
		detail_state_vehiclecircuit = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_state_vehiclecircuit);
		detail_state__ele = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_state_location_ele);
		detail_alarm_info = (TextView)findViewById(com.galravio.vm_xbtvps.R.id.detail_alarm_info);
		// The order of the four arrays in group must match the order of the inner JSON arrays: 5
		// vehicle views, 8 location views, 9 state views, then 1 alarm view.
		textVehicle = new TextView[]{detail_vehicle_number, detail_vehicle_type, detail_vehicle_terminal, detail_vehicle_name, detail_termainl_number};
		textLocation = new TextView[]{detail_location_time, detail_location_lon, detail_location_lat, detail_location_speed,
				detail_location_direction, detail_location_mileage, detail_location_altitude, detail_location_drivingstate};
		textState = new TextView[]{detail_state_acc, detail_state_location, detail_state_function, detail_state_vehicle,
			detail_state_locationtype, detail_state_vehicleload, detail_state_vehicleoil, detail_state_vehiclecircuit, detail_state__ele};
		textAlarm = new TextView[]{detail_alarm_info};
		group = new ArrayList<TextView[]>();
		group.add(textVehicle);
		group.add(textLocation);
		group.add(textState);
		group.add(textAlarm);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isBindDetailService) {
			context.unbindService(detailConnection);
		}
		// Unbinding alone does not end a service that was also started; stopService ends it in
		// that case too.
		this.stopService(new Intent(context, DetailService.class));
	}
	
	/**
	 * 访问网络返回监听
	 */
	DetailResult detailResult = new DetailResult() {
		@SuppressLint("NewApi")
		public void content(int state, String result) {
			ivLoading.clearAnimation();
			ivLoading.setVisibility(View.GONE);
			if (state == 0) { // 如果状态为0，则获取数据
				try {
					// The field is set before the loop, so even if a later step throws, a later
					// failure will not open the dialog.
					jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray mArray = jsonArray.getJSONArray(i);
						// Whatever its index, the last inner array is treated as alarms and
						// written to the first view of group i.
						if (i == jsonArray.length()-1) { // 处理报警信息
							String alarm = "";
							JSONArray mAlarm = jsonArray.getJSONArray(i);
							for (int k = 0; k < mAlarm.length(); k++) {
								// Entries without "=" are skipped; for example ["a=1", "b", "c=2"]
								// gives " 1 2", with a leading space.
								String[] divisionAlarm = mAlarm.getString(k).split("=");
								if (divisionAlarm.length > 1) {
									alarm += " " + divisionAlarm[1];
								}
							}
							if (alarm.length() > 0) {
								group.get(i)[0].setText(alarm + "");
							} else {
								group.get(i)[0].setText("--");
							}  
						} else {
							// The count comes from the views, not from the JSON; a shorter inner
							// array makes getString throw, and the exception is caught below,
							// leaving the rest of the views unchanged.
							for (int j = 0; j < group.get(i).length; j++) {
								String[] divisionStr = mArray.getString(j).split("=");
								// split drops trailing empty strings, so "name=" yields one part
								// and shows "--"; for "a=b=c", only "b" is shown.
								if (divisionStr.length == 1) {
									group.get(i)[j].setText("--");
								} else {
									// The value "-1Km" is also shown as "--".
									if (divisionStr[1].equals("-1Km")) { // 特殊处理
										group.get(i)[j].setText("--");
									} else {
										group.get(i)[j].setText(divisionStr[1]);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (state == 1) { // 网络加载失败
				// After data has loaded once, a failure keeps the data on screen and shows no
				// dialog.
				if (jsonArray == null) {
					promptDialog();
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back image is the only view registered to this listener, in initView.
		case com.galravio.vm_xbtvps.R.id.detail_textview_back: 
			finish();
			showBackwardAnim();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 网络错误弹框
	 */
	@SuppressLint({ "InflateParams", "ResourceAsColor" })
	private void promptDialog() {
		// The dialog is shown before its window content is replaced, and the prompt views are then
		// looked up in that window.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(this.getLayoutInflater().inflate(
				R.layout.layout_prompt, null));
		// The dialog cannot be cancelled, so it closes only through one of its two buttons.
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_prompt);
		// With 1080 in displayPx[1], the window is (int)(1080 / 2.4) = 450 px wide and 1080 / 5 =
		// 216 px high.
		window.setLayout((int) (displayPx[1] / 2.4), displayPx[1] / 5);
		View line = window.findViewById(com.galravio.vm_xbtvps.R.id.line);
		// The divider gets the same 450 px width and a height of 1 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (displayPx[1] / 2.4), 1);
		line.setLayoutParams(params);
		line.setBackgroundColor(getResources().getColor(R.dimen.px_138));
		prompt_goback = (TextView)window.findViewById(com.galravio.vm_xbtvps.R.id.prompt_goback);
		prompt_request = (TextView)window.findViewById(com.galravio.vm_xbtvps.R.id.prompt_request);
		prompt = (TextView)window.findViewById(com.galravio.vm_xbtvps.R.id.prompt);
		prompt_content = (TextView)window.findViewById(com.galravio.vm_xbtvps.R.id.prompt_content);
		
		// Sizes are in pixels. With 1080, integer division gives 1080/18/2 = 30 px.
		prompt_goback.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 18 / 2);
		prompt_request.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 18 / 2);
		prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 12 / 2);
		prompt_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);
		
		prompt_goback.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
            	// Leaving closes both the dialog and this screen.
            	dialog.dismiss();
            	finish();
            }
		});
		
		prompt_request.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
				dialog.dismiss();
				// The retry re-registers the same listener with the same vehicle and account, and
				// shows the spinner again with its animation.
				ivLoading.setVisibility(View.VISIBLE);
				ivLoading.setAnimation(CommonUtil.getRotateAnimation(context));
				ivLoading.animate();
				// This uses the service instance stored in onServiceConnected; the result comes
				// back through content() again.
				detailService.setDetailListener(detailResult, vehicleid, loginTcp);
            }
		});
	}
}
