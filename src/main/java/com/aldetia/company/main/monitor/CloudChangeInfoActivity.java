/*
 * Loads a vehicle's editable details into four fields, lets the user change them and posts all
 * four back with the vehicleId extra. The plate field is filled from the carPlate extra first and
 * overwritten when getVehicleInfo answers. Both requests use answer() to accept only flag 1
 * replies and share one error listener that shows the failure text.
 */
package com.aldetia.company.main.monitor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galravio.api.TrackingRequest;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudMonitorActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 修改车辆信息：车牌号、联系人、联系电话、地址。保存成功后 carPlate 为新车牌；企业登录时通知监控页
 * （CloudMonitorActivity.isChangeInfo）重新加载车组。
 */
@ContentView(R.layout.activity_change_info_cloud)
public class CloudChangeInfoActivity extends BaseActivity {

	/** 当前车辆的车牌，保存后为修改后的车牌 */
	public static String carPlate;

	@ViewInject(R.id.activity_cloud_change_info_plate_et)
	private EditText etPlate;
	@ViewInject(R.id.activity_cloud_change_info_driver_et)
	private EditText etDriver;
	@ViewInject(R.id.activity_cloud_change_info_phone_et)
	private EditText etPhone;
	@ViewInject(R.id.activity_cloud_change_info_address_et)
	private EditText etAddress;

	private String vehicleId;
	private boolean loginTypeIsCompany;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(true, "修改信息", "保存");
		vehicleId = getIntent().getStringExtra("vehicleId");
		// The field is static so other screens can read the plate after this one finishes; it is
		// reset from the intent each time the screen opens.
		carPlate = getIntent().getStringExtra("carPlate");
		loginTypeIsCompany = getIntent().getBooleanExtra("loginTypeIsCompany", false);
		etPlate.setText(carPlate);
		mTvRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		Map<String, String> map = new HashMap<String, String>();
		map.put("vehicleId", vehicleId);
		CloudRequest.sendRecordRequest(this, "app/App/getVehicleInfo.json", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				JSONObject object = answer(response);
				if (object != null) {
					// A flag 1 reply carries plate, driver, phone and address in obj; a missing
					// key leaves its field blank because optString falls back to an empty string.
					JSONObject info = object.optJSONObject("obj");
					etPlate.setText(info.optString("plate"));
					etDriver.setText(info.optString("driver"));
					etPhone.setText(info.optString("phone"));
					etAddress.setText(info.optString("address"));
				}
			}
		}, error);
	}

	private void save() {
		final String plate = etPlate.getText().toString().trim();
		// Only the plate is required; the other three fields are sent even when they are empty.
		if (TextUtils.isEmpty(plate)) {
			ToastUtil.showShort("请输入车牌号");
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("vehicleId", vehicleId);
		map.put("plate", plate);
		map.put("driver", etDriver.getText().toString().trim());
		map.put("phone", etPhone.getText().toString().trim());
		map.put("address", etAddress.getText().toString().trim());
		CloudRequest.sendRecordRequest(this, "app/App/updateVehicleInfo.json", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				JSONObject object = answer(response);
				if (object != null) {
					ToastUtil.showShort(object.optString("msg"));
					// Stores the trimmed plate captured before the request rather than the field,
					// so edits made while waiting do not change the recorded plate.
					carPlate = plate;
					// Only a company login flags the monitor page to reload its groups; the result
					// code is set either way.
					if (loginTypeIsCompany) {
						CloudMonitorActivity.isChangeInfo = true;
					}
					setResult(RESULT_OK);
					finish();
					showBackwardAnim();
				}
			}
		}, error);
	}

	/** flag 为 1 的应答，否则提示 msg 并返回 null */
	private JSONObject answer(String response) {
		try {
			JSONObject object = new JSONObject(response);
			if (object.optString("flag").equals("1")) {
				return object;
			}
			// Failure messages are shown here, so callers only handle a non-null success reply;
			// unparsable text is logged and also returns null.
			ToastUtil.showShort(object.optString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Instance field initializers run before onCreate, so this listener already exists when the
	 * requests above pass it.
	 */
	private final TrackingRequest.ErrorResponseListener error = new TrackingRequest.ErrorResponseListener() {
		@Override
		public void onErrorResponse(String errorMsg) {
			ToastUtil.showShort(errorMsg);
		}
	};
}
