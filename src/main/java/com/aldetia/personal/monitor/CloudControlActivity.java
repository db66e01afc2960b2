/*
 * Offers control actions for one vehicle, identified by the vehid, carType and carPlate extras
 * read in onCreate. onTouch checks carType for each action and then opens the info or A5 setting
 * screen, or shows a popup built from the common edit layout. The fuel popup checks the typed
 * password against Resource.cloudPassword before getOilElectricity sends ONOIL or OFFOIL through
 * CloudRequest. The interval popup is filled by requestKmTime, and its confirm button sends an
 * INTERVAL command through TrackingRequest. Both popups share the VerifyPwd, views and edit-field
 * fields, so each show replaces the previous references.
 */
package com.aldetia.personal.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.monitor.CloudA5SettingActivity;
import com.aldetia.company.main.monitor.CloudChangeInfoActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_control_cloud)
public class CloudControlActivity extends BaseActivity {
	
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_control_linear_cloud)
	LinearLayout linear;
	
	/**
	 * The popup most recently shown. Both show methods reassign it and the view fields below, and
	 * their click listeners read these fields rather than local copies.
	 */
	private PopupWindow VerifyPwd;
	private String vehid,carType,carPlate;
	private View views;
	/**
	 * etTime is assigned only in showKmPopupWindow, and requestKmTime null-checks it before
	 * writing.
	 */
	private EditText etPwd,etTime;
	private TextView tvContent,tvCancle,tvConfirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		super.init(true, title, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(CloudControlActivity.this, linear);
		}
		// Refreshes the shared screen width for any code that reads Resource.ScreenWidth.
		Resource.ScreenWidth = CommonUtil.getScreenWidth(this);
		// getExtras() is dereferenced directly, so the intent must carry extras, and carType must
		// be non-null because onTouch calls contains on it.
		carType = getIntent().getExtras().getString("carType");
		vehid = getIntent().getExtras().getString("vehid");
		carPlate = getIntent().getExtras().getString("carPlate");
	}
	
	/**
	 * xUtils routes clicks on these five views to onTouch, which dispatches on the view id.
	 */
	@Event({com.galravio.vm_xbtvps.R.id.activity_control_linear_change_info_cloud,com.galravio.vm_xbtvps.R.id.activity_control_linear_break_off_cloud,
			com.galravio.vm_xbtvps.R.id.activity_control_linear_break_recovery_cloud,com.galravio.vm_xbtvps.R.id.activity_control_linear_km_setting_cloud,
			com.galravio.vm_xbtvps.R.id.activity_control_linear_a5reture_cloud
	})
	private void onTouch(View view) {
		switch (view.getId()) {
		case com.galravio.vm_xbtvps.R.id.activity_control_linear_change_info_cloud:
			Intent intent = new Intent(CloudControlActivity.this, CloudChangeInfoActivity.class);
			intent.putExtra("vehicleId", vehid);
			// Opens the info screen in personal mode: no group list and loginTypeIsCompany set to
			// false.
			intent.putStringArrayListExtra("fatherGroupList", null);
			intent.putExtra("loginTypeIsCompany", false);
			intent.putExtra("carPlate", carPlate);
			startActivity(intent);
			showForwardAnim();
			break;
		case com.galravio.vm_xbtvps.R.id.activity_control_linear_break_off_cloud:
			// The match is by substring, and "A5E" also contains "A5", so fuel cut and restore are
			// refused for both A5 and A5E types.
			if (carType.contains("A5")) {
				ToastUtil.showShort("该终端类型不支持此功能");
			}else {
				showPopupWindow(false);
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_control_linear_break_recovery_cloud:
			if (carType.contains("A5")) {
				ToastUtil.showShort("该终端类型不支持此功能");
			}else {
				showPopupWindow(true);
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_control_linear_km_setting_cloud:
			// Interval setting is allowed only for types containing A5E, KM or GT02; a plain "A5"
			// type, for example, is refused.
			if (!carType.contains("A5E") && !carType.contains("KM") && !carType.contains("GT02")) {
				ToastUtil.showShort("该终端类型不支持此功能");
			}else {
				// The popup is shown first so that etTime exists when the interval query response
				// arrives to fill it.
				showKmPopupWindow();
				requestKmTime();
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_control_linear_a5reture_cloud:
			// Only A5 types that are not A5E reach the A5 setting screen; "A5E" is refused here.
			if (carType.contains("A5") && !carType.contains("A5E")) {
			Intent intent1 = new Intent(CloudControlActivity.this, CloudA5SettingActivity.class);
			intent1.putExtra("vehid", vehid);
			startActivity(intent1);
			showForwardAnim();
			}else {
				ToastUtil.showShort("该终端类型不支持此功能");
			}
			break;
		}
	}
	
	/**
	 * Queries the current reporting interval and, when flag is "1", writes it into etTime with the
	 * cursor at the end. No error listener is passed, and a JSON error is only logged.
	 */
	private void requestKmTime() {
		HashMap<String, String> params = new HashMap<>();
		params.put("vehicleId", vehid);
		TrackingRequest.sendRecordRequest(this, TrackingApiConfig.TRACKING_HTTP_URL, "http/Monitor/QueryIntervalTime.json", 
				params, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject ob = new JSONObject(response);
					if (etTime != null && ob.optString("flag").equals("1")) {
						etTime.setText(ob.optString("obj"));
						etTime.setSelection(etTime.getText().length());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null);
	}
	
	private void showKmPopupWindow() {
		// The popup is 80% of the screen width; for example, a 1080 px screen gives an 864 px
		// popup.
		views = LinearLayout.inflate(this,R.layout.dialog_common_edit, null);
		VerifyPwd = new PopupWindow(views,(int)(CommonUtil.getScreenWidth(this) * 0.8), 
				LayoutParams.WRAP_CONTENT);
		etPwd = (EditText) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_pwd);
		etTime = (EditText) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_time);
		tvContent = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_content_tv);
		tvCancle = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_cancel_tv);
		tvConfirm = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_certain_tv);
		VerifyPwd.setOutsideTouchable(true);
		VerifyPwd.setFocusable(true);
		VerifyPwd.setContentView(views);
		VerifyPwd.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		// This second call replaces the mode set on the line above.
		VerifyPwd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		VerifyPwd.showAtLocation(views, Gravity.CENTER, 0, 0);
		tvContent.setText("请输入回传间隔(单位：s)");
		// The shared edit layout is reused with the password field hidden, leaving only the time
		// field.
		etPwd.setVisibility(View.GONE);
		etTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the field makes it focusable and requests focus before
				// CommonUtil.hiddenKeyboard is called with true for it.
				etTime.setFocusable(true);    
				etTime.setFocusableInTouchMode(true);    
				etTime.requestFocus();    
				CommonUtil.hiddenKeyboard(CloudControlActivity.this, true, etTime);
			}
		});
		tvCancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Cancel closes the popup and toggles the soft keyboard again, as was done
					// when the popup opened.
					VerifyPwd.dismiss();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				
			}
		});
		tvConfirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(etTime.getText().toString())) {
					ToastUtil.showShort("请输入回传时间");
				}else {
					HashMap<String, String> map = new HashMap<>();
					// The command body is the typed value plus a trailing "|", so "30" becomes
					// "30|". The popup closes only on flag "1", so a rejected value stays in place
					// to be edited and resent.
					map.put("commandMsg", etTime.getText().toString() + "|");
					map.put("commandType", "INTERVAL");
					map.put("vehicleId", vehid);
					// Sent to TrackingApiConfig.TRACKING_HTTP_URL through TrackingRequest, unlike
					// the fuel commands, which go through CloudRequest.
					TrackingRequest.sendRecordRequest(CloudControlActivity.this, TrackingApiConfig.TRACKING_HTTP_URL,"app/App/CommandDown.json", 
							map, new TrackingRequest.SuccessResponseListener() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject ob = new JSONObject(response);
								if(ob.optString("flag").equals("1")) {
									ToastUtil.showShort("命令下发成功");
									VerifyPwd.dismiss();
									((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
								}else {
									ToastUtil.showShort(ob.optString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new TrackingRequest.ErrorResponseListener() {
						@Override
						public void onErrorResponse(String msg) {
							ToastUtil.showShort(msg);
						}
					});
				}
			}
		});
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * Same popup setup as showKmPopupWindow, but only the password field is used; isOilOn is kept
	 * for the confirm handler.
	 */
	private void showPopupWindow(final boolean isOilOn) {
		views = LinearLayout.inflate(this,R.layout.dialog_common_edit, null);
		VerifyPwd = new PopupWindow(views,(int)(CommonUtil.getScreenWidth(this) * 0.8), 
				LayoutParams.WRAP_CONTENT);
		etPwd = (EditText) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_pwd);
		tvCancle = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_cancel_tv);
		tvConfirm = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_certain_tv);
		VerifyPwd.setOutsideTouchable(true);
		VerifyPwd.setFocusable(true);
		VerifyPwd.setContentView(views);
		VerifyPwd.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		VerifyPwd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		VerifyPwd.showAtLocation(views, Gravity.CENTER, 0, 0);
		tvCancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					VerifyPwd.dismiss();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
		tvConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input only shows a prompt and leaves the popup open. Otherwise the popup
				// is closed before the password is compared, so after a wrong password it must be
				// reopened.
				if (!TextUtils.isEmpty(etPwd.getText().toString().trim())) {
					if (VerifyPwd.isShowing()) {
						VerifyPwd.dismiss();
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
					// The entered password must match the one this login used
					String pwd = Resource.cloudPassword;
					// The input is trimmed before it is compared with Resource.cloudPassword.
					if (!etPwd.getText().toString().trim().equals(pwd)) {
						ToastUtil.showShort("密码错误！");
					}else {
						if (isOilOn) {
							getOilElectricity(isOilOn);
						}else {
							getOilElectricity(isOilOn);
						}
					}
				}else {
					ToastUtil.showShort("请输入密码");
				}
			}
		});
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * Sends ONOIL when isOilOn is true and OFFOIL otherwise, with an empty commandMsg, through
	 * CloudRequest. The server msg is shown whatever the flag, and a failure shows its reason.
	 */
	private void getOilElectricity(final boolean isOilOn) {
		Map<String, String> params = new HashMap<>();
		params.put("commandMsg", "");
		if (isOilOn) {
			params.put("commandType", "ONOIL");
		}else {
			params.put("commandType", "OFFOIL");
		}
		params.put("vehicleId", vehid);
		String method = "app/App/commandDown.json";
		CloudRequest.sendRecordRequest(this, method, params, new TrackingRequest.SuccessResponseListener() {
			
			@Override
			public void onResponse(String response) {
				try {
					JSONObject ob = new JSONObject(response);
					if (ob.optInt("flag") == 1) {
						ToastUtil.showShort(ob.optString("msg"));
					}else {
						ToastUtil.showShort(ob.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			
			@Override
			public void onErrorResponse(String failReason) {
				ToastUtil.showShort(failReason);
			}
		});
	}

}
