/*
 * Checks one return-interval or daily-time value, builds a message prefixed with the mode and
 * sends it as an A5RETURN command for the vehicle in the vehid extra. The radio group sets the
 * input hint and selects the check that runs on save. The screen closes only when the server
 * answers with flag 1.
 */
package com.aldetia.company.main.monitor;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galravio.api.TrackingRequest;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.api.CloudRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * A5 回传设置：间隔回传（每 N 分钟）或定时回传（每天 时:分），以 A5RETURN 指令下发给车辆 vehid。
 */
@ContentView(R.layout.activity_a5setting_cloud)
public class CloudA5SettingActivity extends BaseActivity {

	@ViewInject(R.id.activity_a5setting_cloud_mode_rg)
	private RadioGroup rgMode;
	@ViewInject(R.id.activity_a5setting_cloud_interval_rb)
	private RadioButton rbInterval;
	@ViewInject(R.id.activity_a5setting_cloud_value_et)
	private EditText etValue;

	private String vehid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(true, "A5回传设置", null);
		vehid = getIntent().getStringExtra("vehid");
		// Clearing the field on each mode switch stops a value typed for one mode from being
		// checked or sent as the other.
		rgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				etValue.setText("");
				etValue.setHint(rbInterval.isChecked() ? "回传间隔(分钟)" : "每天回传时间，如 08:30");
			}
		});
	}

	@Event(R.id.activity_a5setting_cloud_save_btn)
	private void onSave(View view) {
		String value = etValue.getText().toString().trim();
		String msg;
		// Any state other than the interval button being checked falls to the daily-time branch.
		if (rbInterval.isChecked()) {
			// The digit regex runs first so parseInt cannot fail; the range then allows 1 to 1440
			// minutes.
			if (!value.matches("\\d{1,4}") || Integer.parseInt(value) < 1 || Integer.parseInt(value) > 1440) {
				ToastUtil.showShort("请输入1-1440分钟的回传间隔");
				return;
			}
			// Passing the value through parseInt drops leading zeros, e.g. input 0030 is sent as
			// 1|30.
			msg = "1|" + Integer.parseInt(value);
		} else {
			// Accepts 00:00 to 23:59 with two-digit hours, so 8:30 is rejected and 08:30 is sent
			// as 2|08:30.
			if (!value.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
				ToastUtil.showShort("请输入回传时间，如 08:30");
				return;
			}
			msg = "2|" + value;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("vehicleId", vehid);
		map.put("commandType", "A5RETURN");
		map.put("commandMsg", msg);
		CloudRequest.sendRecordRequest(this, "app/App/commandDown.json", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					// The server message is shown on success and failure alike; only flag 1 closes
					// the screen.
					ToastUtil.showShort(object.optString("msg"));
					if (object.optString("flag").equals("1")) {
						finish();
						showBackwardAnim();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String errorMsg) {
				ToastUtil.showShort(errorMsg);
			}
		});
	}
}
