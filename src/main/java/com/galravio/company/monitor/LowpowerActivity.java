/*
 * Turns the static mapLowpower entries into JSON rows for CloudLowpowerAdapter once, in onCreate,
 * so the list does not change while the screen stays open.
 */
package com.galravio.company.monitor;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.adapter.CloudLowpowerAdapter;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.Map;

/**
 * 低电量车辆：CompanyMonitorActivity.mapLowpower（车辆 ID → "车牌*报警,在线,行驶*电量%"，电量不超过 30% 的
 * A5/Acar 终端）的列表，行由 CloudLowpowerAdapter 显示（在线行驶 1，在线停车 2，离线 3）。
 */
@ContentView(R.layout.activity_lowpower)
public class LowpowerActivity extends BaseActivity {

	@ViewInject(R.id.activity_lowpower_listview)
	private ListView listView;
	@ViewInject(R.id.activity_lowpower_empty_tv)
	private TextView tvEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(true, "低电量车辆", null);
		JSONArray arr = new JSONArray();
		if (CompanyMonitorActivity.mapLowpower != null) {
			for (Map.Entry<String, String> entry : CompanyMonitorActivity.mapLowpower.entrySet()) {
				// Example: "ABC*0,1,0*25%" splits into plate "ABC", status "0,1,0" and power
				// "25%". That gives lastPower "25" and vehicleStatus "2", because the vehicle is
				// online but not moving.
				String[] value = entry.getValue().split("\\*");
				String[] status = value[1].split(",");
				try {
					arr.put(new JSONObject().put("vehicleId", entry.getKey()).put("plate", value[0])
							.put("lastPower", value[2].replace("%", ""))
							.put("vehicleStatus", !status[1].equals("1") ? "3" : status[2].equals("1") ? "1" : "2"));
				} catch (JSONException e) {
					// A failed put drops only that vehicle; the others are still listed.
					Log.e("LowpowerActivity", "mapLowpower", e);
				}
			}
		}
		listView.setAdapter(new CloudLowpowerAdapter(this, arr, null));
		tvEmpty.setVisibility(arr.length() == 0 ? View.VISIBLE : View.GONE);
	}
}
