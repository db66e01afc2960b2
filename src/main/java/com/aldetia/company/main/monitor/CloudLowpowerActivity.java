/*
 * Fetches the low-battery vehicle list once when the screen opens and shows it through
 * CloudLowpowerAdapter, with a prompt when the list is empty. Tapping a vehicle returns its ID to
 * the calling screen as the result. The progress bar is dismissed on both the success path and the
 * error path.
 */
package com.aldetia.company.main.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.company.interfas.AlarmClick;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.adapter.CloudLowpowerAdapter;
import com.aldetia.api.CloudRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 低电量报表：账号下电量偏低的车辆。点选一辆，以 FromVehid 返回其车辆 ID。
 */
@ContentView(R.layout.activity_lowpower_cloud)
public class CloudLowpowerActivity extends BaseActivity {

	@ViewInject(R.id.activity_lowpower_cloud_listview)
	private ListView lvLowpower;
	@ViewInject(R.id.activity_lowpower_cloud_prompt)
	private TextView tvPrompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(true, "低电量车辆", null);
		showProgressBar();
		// An empty map, not null, is passed, so TrackingRequest sends a POST with no body fields
		// instead of a GET.
		CloudRequest.sendRecordRequest(this, "http/Monitor/getLowPower.json", new HashMap<String, String>(),
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String response) {
						disMissProgressBar();
						try {
							JSONObject object = new JSONObject(response);
							if (!object.optString("flag").equals("1")) {
								ToastUtil.showShort(object.optString("msg"));
								return;
							}
							// obj is read as text and parsed again, so it may be a JSON array or a
							// string holding one; if obj is missing the parse throws and no list
							// is set.
							JSONArray arr = new JSONArray(object.optString("obj"));
							tvPrompt.setVisibility(arr.length() == 0 ? View.VISIBLE : View.GONE);
							lvLowpower.setAdapter(new CloudLowpowerAdapter(CloudLowpowerActivity.this, arr, click));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {
					@Override
					public void onErrorResponse(String errorMsg) {
						disMissProgressBar();
						ToastUtil.showShort(errorMsg);
					}
				});
	}

	// 点选车辆：返回监控页查看该车
	private final AlarmClick click = new AlarmClick() {
		@Override
		public void content(int state, String vehId) {
			// The state argument is ignored; every tap ends the screen with RESULT_OK and puts the
			// vehicle ID under FromVehid.
			Intent data = new Intent();
			data.putExtra("FromVehid", vehId);
			setResult(RESULT_OK, data);
			finish();
			showBackwardAnim();
		}
	};
}
