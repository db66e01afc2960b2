/*
 * Lets the user enter a car number, an engine number and a class number. The fields are prefilled
 * from, and saved to, the "car_number", "engine_number" and "class_number" preferences. Saving
 * happens only when check finds all three fields filled; otherwise check's message is shown as a
 * toast.
 */
package com.galravio.personal.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 填写车辆信息
 *
 */

@ContentView(R.layout.activity_write_car_info)
public class WriteCarInfoActivity extends BaseActivity{
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_carinfo_linear)
	LinearLayout linear;
	@ViewInject(com.galravio.vm_xbtvps.R.id.write_car_info_car_number_et)
	EditText mEtCarNumber;
	@ViewInject(com.galravio.vm_xbtvps.R.id.write_car_info_engine_number_et)
	EditText mEtEngineNumber;
	@ViewInject(com.galravio.vm_xbtvps.R.id.write_car_info_class_number_et)
	EditText mEtClassNumber;
	
	/**
	 * 保存车辆资料
	 * 
	 * @param view
	 */
	@Event(com.galravio.vm_xbtvps.R.id.write_car_info_save_tv)
	private void save(View view) {
		// On failure check runs twice, once to decide and once for the toast text, and both runs
		// see the same unchanged fields.
		if (check() == null) {
			CommonUtil.setPreferences("car_number", mEtCarNumber.getText().toString());
			CommonUtil.setPreferences("engine_number", mEtEngineNumber.getText().toString());
			CommonUtil.setPreferences("class_number", mEtClassNumber.getText().toString());
			ToastUtil.showShort("保存车辆资料成功");
		} else {
			ToastUtil.showShort(check());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
        	ImmersedStatusbarUtils.initAfterSetContentView(this,linear);
        }
		// The base init with the title runs before the local init fills the fields from the
		// preferences.
		super.init(true, "完善车辆资料", null);
		init();
	}
	
	private void init() {
		mEtCarNumber.setText((String) CommonUtil.getPreference("car_number", String.class));
		mEtEngineNumber.setText((String) CommonUtil.getPreference("engine_number", String.class));
		mEtClassNumber.setText((String) CommonUtil.getPreference("class_number", String.class));
	}
	
	/**
	 * Each empty test overwrites error, so when several fields are empty the last test wins, in
	 * the order class, engine, car. For example, with the engine and class fields empty, the
	 * engine message is returned.
	 */
	private String check() {
		String error = null;
		if (TextUtils.isEmpty(mEtClassNumber.getText().toString())) {
			error = "请输入车架号";
		}
		if (TextUtils.isEmpty(mEtEngineNumber.getText().toString())) {
			error = "请输入发动机号";
		}
		if (TextUtils.isEmpty(mEtCarNumber.getText().toString())) {
			error = "请输入车牌号";
		}
		return error;
	}
}
