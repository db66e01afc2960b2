/*
 * Shows a detail screen for one vehicle whose id and plate arrive as intent extras. onCreate binds
 * every view through initView first, because both the plate display and the request callback write
 * into those fields, then calls getDetailInfo. getDetailInfo posts the id to the vehicle-detail
 * endpoint. On a response flagged "1" it copies values from the nested object into the text views
 * by key and hides rows this screen does not use. promptDialog builds a fixed-size prompt from the
 * display size stored by initView, and its back button closes the screen.
 */
package com.aldetia.company.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApplication;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.api.CloudRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudDetailInfoActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private ImageView ivLoading;// 加载旋转ImageView
	private ImageView detail_textview_back;// 返回imageview
	private TextView detail_plate;// 车牌号

	private TextView detail_vehicle_number;// 车辆编号
	private TextView detail_vehicle_type;// 车辆型号
	private TextView detail_vehicle_terminal;// 终端型号
	private TextView detail_vehicle_name;// 简称
	private TextView detail_termainl_number;// 终端号
	private TextView detail_service_pwd_left;// 服务密码
	private TextView detail_sim_number_left;// sim卡号
	private TextView detail_service_pwd;// 服务密码
	private TextView detail_sim_number;// sim卡号
	private TextView detail_location_time;// 定位时间
	private TextView detail_location_lon;// 经度
	private TextView detail_location_lat;// 纬度
	private TextView detail_location_speed;// 车速
	private TextView detail_location_direction;// 方向
	private TextView detail_location_mileage;// 里程
	private TextView detail_location_altitude;// 海拔
	private TextView detail_location_drivingstate;// 驾驶状态
	private TextView detail_state_acc;// ACC
	private TextView detail_state_location;// 定位
	private TextView detail_state_function;// 可用功能
	private TextView detail_state_vehicle;// 车辆状态
	private TextView detail_state_locationtype;// 定位类型
	private TextView detail_state_vehicleload;// 车辆载重
	private TextView detail_state_vehicleoil;// 车辆油路
	private TextView detail_state_vehiclecircuit;// 车辆电路
	private TextView detail_state__ele;// 电子油门
	private TextView detail_alarm_info;// 报警信息
	private TextView tvtype;//type：

	private String vehicleid;
	private String plate;

	/**
	 * Filled by initView from CommonUtil. Only promptDialog reads it, and only its second element,
	 * so promptDialog must not run before initView.
	 */
	private int[] displayPx;// 屏幕宽高px

	/**
	 * Holds the outer response while the flag is checked, then is replaced by the parsed inner
	 * "obj" object whose keys fill the views.
	 */
	JSONObject object;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent status and navigation bar flags exist from API 19, so older versions
		// keep their default bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int flagStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			getWindow().addFlags(flagStatus);
			int flagNavigation = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			getWindow().addFlags(flagNavigation);
		}
		context = this;
		setContentView(R.layout.activity_detail);
		// Views must be bound before the plate is shown and before the request starts, because the
		// next lines and the response callback both write into these fields.
		initView();// 初始化控件
		// The id is put into the request map as is, even when the extra is absent and the value is
		// null.
		vehicleid = getIntent().getStringExtra("vehicleid");
		plate = getIntent().getStringExtra("plate");
		detail_plate.setText(plate);
		getDetailInfo(vehicleid);
	}

	/**
	 * 获取车详情
	 */
	private void getDetailInfo(String vehid) {
		// Posts the id under the key "id" to this relative endpoint. The result arrives only
		// through the two listeners below, so nothing after this call waits for it.
		String method = "app/App/getVehDetail.json";
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", vehid);
		CloudRequest.sendRecordRequest(context, method, map,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String result) {
						// The spinner is stopped before parsing, so it disappears even when the
						// body is not JSON or the flag is not "1".
						ivLoading.clearAnimation();
						ivLoading.setVisibility(View.GONE);
						try {
							object = new JSONObject(result);
							String flag = object.optString("flag");
							// Only the text flag "1" counts as success; optString returns "" for a
							// missing flag, which falls through to the message toast.
							if (flag.equals("1")) {
								// The payload under "obj" is read as a string and parsed a second
								// time. An empty or non-JSON value throws JSONException, caught
								// below, and every row keeps its layout text.
								object = new JSONObject(object.optString("obj"));
								detail_vehicle_number.setText(object
										.optString("a"));
								tvtype.setVisibility(View.GONE);
								detail_vehicle_type.setVisibility(View.GONE);
								detail_vehicle_terminal.setText(object
										.optString("b"));
								detail_vehicle_name
										.setText(object.optString("c"));
								detail_termainl_number.setText(object
										.optString("d"));
								// optString yields "" for missing keys, so an absent or empty
								// value shows the "- -" placeholder instead of a blank field.
								if (!TextUtils.isEmpty(object.optString("x"))) {
									detail_service_pwd.setText(object
											.optString("x"));
								} else {
									detail_service_pwd.setText("- -");
								}
								detail_sim_number.setText(object
										.optString("w"));
								detail_location_time.setText(object
										.optString("e"));
								detail_location_lon.setText(object
										.optString("f"));
								detail_location_lat
										.setText(object.optString("g"));
								// The unit is appended without a check: "60" becomes "60km/h",
								// while a missing value shows just "km/h".
								detail_location_speed.setText(object
										.optString("h") + "km/h");
								// The raw direction string is passed to
								// CommonUtil.getAngleDecribe, and the text it returns is
								// displayed.
								detail_location_direction.setText(CommonUtil
										.getAngleDecribe(object.optString("i")));
								detail_location_mileage.setText(object
										.optString("j"));
								detail_location_altitude.setVisibility(View.GONE);// 海拔
								detail_location_drivingstate
										.setVisibility(View.GONE);// 驾驶状态
								detail_state_acc.setText(object.optString("m"));
								
								String loc = object.optString("n");//获取定位信息
								// The app name string resource decides the rule. For the two names
								// checked here, a status containing the "不定位" text is replaced by
								// "- -". For every other name the status is shown as received.
								if(TrackingApplication.getApplication().getString(R.menu.main).equals("智驾云")
										||TrackingApplication.getApplication().getString(R.menu.main).equals("智驾通17")){
									//如果获取到的定位信息为不定位  那么定位信息显示为 - -
									if(loc.contains("不定位")){
										detail_state_location.setText("- -");
									}
									else{
										detail_state_location.setText(object
												.optString("n"));// 定位状态
									}

								}
								//接其他项目显示获取来的信息
								else {
									detail_state_location.setText(object
											.optString("n"));// 定位状态
								}
					
								detail_state_function.setVisibility(View.GONE);// 可用功能
								detail_state_vehicle.setVisibility(View.GONE);// 车辆状态
								detail_state_locationtype
										.setVisibility(View.GONE);// GPS定位天线状态
								detail_state_vehicleload
										.setVisibility(View.GONE);// 车辆载重状态
								detail_state_vehicleoil
										.setVisibility(View.GONE);// 车辆油路状态
								detail_state_vehiclecircuit
										.setVisibility(View.GONE);// 车辆电路状态
								// For example, "35" shows as "35%" and an empty or missing value
								// as "- -".
								if (TextUtils.isEmpty(object.optString("u"))) {
									detail_state__ele.setText("- -");// 电子油门
								} else {
									detail_state__ele.setText(object
											.optString("u") + "%");
								}

								if (TextUtils.isEmpty(object.optString("v"))) {
									detail_alarm_info.setText("- -");// 报警信息
								} else {
									detail_alarm_info
											.setText(object.optString("v"));
								}
							} else {
								// On any other flag the server's "msg" text is shown as a short
								// toast; a missing msg gives an empty toast.
								ToastUtil.showShort(object.optString("msg"));
							}
						} catch (JSONException e) {
							// Parse failures are only logged, so the views keep their layout
							// defaults, with the spinner already hidden.
							e.printStackTrace();
						}

					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(String result) {
						// Request errors are written to standard output, and the views are left as
						// they are.
						System.out.println(result);
					}
				});
	}

	private void initView() {
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
		// 载入旋转ImageView
		ivLoading = (ImageView) findViewById(R.id.activity_detail_img_loading);
		// The rotate animation is attached here and removed by the response callback through
		// clearAnimation.
		ivLoading.setAnimation(new CommonUtil().getRotateAnimation(context));
		ivLoading.animate();
		detail_textview_back = (ImageView) findViewById(R.id.detail_textview_back);
		detail_textview_back.setOnClickListener(this);
		detail_plate = (TextView) findViewById(R.id.detail_plate);// 车牌号
		detail_vehicle_number = (TextView) findViewById(R.id.detail_vehicle_number);
		detail_vehicle_type = (TextView) findViewById(R.id.detail_vehicle_type);
		detail_vehicle_terminal = (TextView) findViewById(R.id.detail_vehicle_terminal);
		detail_vehicle_name = (TextView) findViewById(R.id.detail_vehicle_name);
		detail_termainl_number = (TextView) findViewById(R.id.detail_termainl_number);
		detail_service_pwd_left = (TextView) findViewById(R.id.detail_service_pwd_left);// 服务密码
		detail_sim_number_left = (TextView) findViewById(R.id.detail_sim_number_left);// sim卡号
		detail_service_pwd = (TextView) findViewById(R.id.detail_service_pwd);
		detail_sim_number = (TextView) findViewById(R.id.detail_sim_number);
		// The password and SIM rows, with their labels, are set visible in code whatever the
		// layout declares.
		detail_service_pwd_left.setVisibility(View.VISIBLE);
		detail_sim_number_left.setVisibility(View.VISIBLE);
		detail_service_pwd.setVisibility(View.VISIBLE);
		detail_sim_number.setVisibility(View.VISIBLE);

		detail_location_time = (TextView) findViewById(R.id.detail_location_time);
		detail_location_lon = (TextView) findViewById(R.id.detail_location_lon);
		detail_location_lat = (TextView) findViewById(R.id.detail_location_lat);
		detail_location_speed = (TextView) findViewById(R.id.detail_location_speed);
		detail_location_direction = (TextView) findViewById(R.id.detail_location_direction);
		detail_location_mileage = (TextView) findViewById(R.id.detail_location_mileage);
		detail_location_altitude = (TextView) findViewById(R.id.detail_location_altitude);
		detail_location_drivingstate = (TextView) findViewById(R.id.detail_location_drivingstate);
		detail_state_acc = (TextView) findViewById(R.id.detail_state_acc);
		detail_state_location = (TextView) findViewById(R.id.detail_state_location);
		detail_state_function = (TextView) findViewById(R.id.detail_state_function);
		detail_state_vehicle = (TextView) findViewById(R.id.detail_state_vehicle);
		detail_state_locationtype = (TextView) findViewById(R.id.detail_state_locationtype);
		detail_state_vehicleload = (TextView) findViewById(R.id.detail_state_vehicleload);
		detail_state_vehicleoil = (TextView) findViewById(R.id.detail_state_vehicleoil);
		detail_state_vehiclecircuit = (TextView) findViewById(R.id.detail_state_vehiclecircuit);
		// This field binds to the view id detail_state_location_ele.
		detail_state__ele = (TextView) findViewById(R.id.detail_state_location_ele);
		detail_alarm_info = (TextView) findViewById(R.id.detail_alarm_info);
		tvtype = (TextView) findViewById(R.id.detail_vehicle_tvtype);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_textview_back:
			// The activity finishes and then BaseActivity's showBackwardAnim runs; clicks on any
			// other view are ignored.
			finish();
			showBackwardAnim();
			break;
		default:
			break;
		}
	}

	/***
	 * 弹出消息对话框
	 */
	@SuppressLint({ "InflateParams", "ResourceAsColor" })
	private void promptDialog() {
		// The dialog cannot be cancelled with back or an outside touch, so the go-back button
		// wired below is the only exit set up here.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(getLayoutInflater().inflate(R.layout.layout_prompt, null));
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.layout_prompt);
		// Both sizes come from displayPx[1]. With 1920 the window is 800 px wide (1920 / 2.4) and
		// 384 px tall (1920 / 5), and the divider below gets the same 800 px width at 1 px height.
		window.setLayout((int) (displayPx[1] / 2.4), (int) (displayPx[1] / 5));
		// 设置窗口里的控件
		View line = window.findViewById(R.id.line);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (displayPx[1] / 2.4), 1);
		line.setLayoutParams(params);
		line.setBackgroundColor(R.dimen.px_138);

		prompt_goback = (TextView) window.findViewById(R.id.prompt_goback);
		prompt_request = (TextView) window.findViewById(R.id.prompt_request);
		prompt = (TextView) window.findViewById(R.id.prompt);
		prompt_content = (TextView) window
				.findViewById(R.id.prompt_content);
		// Integer division truncates. For example, 1920 / 18 / 2 = 53 px.
		prompt_goback.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 18 / 2);
		prompt_request.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 18 / 2);
		// With the same 1920 value the title gets 80 px and the content 48 px, while both buttons
		// get 53 px.
		prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 12 / 2);
		prompt_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 20 / 2);
		prompt_goback
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The dialog is dismissed before finish so it is not left attached to a
						// closing activity.
						dialog.dismiss();
						finish();
					}
				});
	}

	/**
	 * 弹出消息提示框的控件
	 */
	private TextView prompt_goback;
	private TextView prompt_request;
	private TextView prompt;
	private TextView prompt_content;
}
