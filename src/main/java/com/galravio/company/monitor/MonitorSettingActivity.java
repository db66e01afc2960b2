/*
 * Binds to DataService for as long as the screen lives and, when confirm is pressed, passes the
 * typed interval text to sendA5Setting. Binding is asynchronous, so dataService stays null until
 * onServiceConnected runs. Presses made before then only show a wait message.
 */
package com.galravio.company.monitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galravio.company.service.DataService;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * A5回传设置：设置当前车辆（企业版为监控页选中的车辆，个人版为登录车辆）的回传间隔，指令经 DataService 下发
 */
@ContentView(R.layout.activity_monitor_setting)
public class MonitorSettingActivity extends BaseActivity {

	@ViewInject(com.galravio.vm_xbtvps.R.id.monitor_setting_linear)
	LinearLayout linear;
	@ViewInject(com.galravio.vm_xbtvps.R.id.monitor_setting_interval_et)
	EditText etInterval;// 回传间隔（分钟）

	private DataService dataService;
	/**
	 * Records whether bindService succeeded, so onDestroy unbinds only a connection that was
	 * actually made; unbinding a connection that is not bound throws IllegalArgumentException.
	 */
	private boolean isBindDataService;
	private ServiceConnection dataConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the service connection drops, so onSure falls back to the wait message
			// instead of calling a service that is gone.
			dataService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			dataService = ((DataService.DataBinder) service).getService();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(true, getString(R.string.svc_a5_title), null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		isBindDataService = bindService(new Intent(this, DataService.class), dataConnection, Context.BIND_AUTO_CREATE);
	}

	@Event(com.galravio.vm_xbtvps.R.id.monitor_setting_sure_tv)
	private void onSure(View v) {
		// Only emptiness is checked here; the trimmed text is passed unchanged to sendA5Setting.
		String minutes = etInterval.getText().toString().trim();
		if (TextUtils.isEmpty(minutes)) {
			ToastUtil.showShort("请输入回传间隔");
		} else if (dataService == null) {
			ToastUtil.showShort("正在获取数据,请稍后");
		} else {
			dataService.sendA5Setting(minutes);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isBindDataService) {
			unbindService(dataConnection);
		}
	}
}
