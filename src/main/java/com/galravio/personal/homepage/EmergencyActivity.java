/*
 * Offers three emergency help topics, and each opens CarWikiDetailActivity with a topic key and a
 * title. xUtils routes clicks on the three rows to touchEmergency, which chooses the extras by the
 * clicked row's id. It then starts the detail screen and plays the forward transition.
 */
package com.galravio.personal.homepage;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_emergency)
public class EmergencyActivity extends BaseActivity {

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_emergency_linear_when)
	LinearLayout when;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_emergency_linear)
	LinearLayout linear;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_emergency_linear_electric)
	LinearLayout electric;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_emergency_linear_inspect)
	LinearLayout inspect;

	/**
	 * Only these three ids are bound, so every click reaches one of the switch cases and the
	 * intent always carries both a "type" key and a Chinese "title" for the detail screen.
	 */
	@Event(value = { com.galravio.vm_xbtvps.R.id.activity_emergency_linear_when,
			com.galravio.vm_xbtvps.R.id.activity_emergency_linear_electric,
			com.galravio.vm_xbtvps.R.id.activity_emergency_linear_inspect })
	private void touchEmergency(View v)
	{
		Intent intent = new Intent(this, CarWikiDetailActivity.class);
		switch (v.getId())
		{
		case com.galravio.vm_xbtvps.R.id.activity_emergency_linear_when:
		{
			intent.putExtra("type", "huantai");
			intent.putExtra("title", "换胎");
			break;
		}
		case com.galravio.vm_xbtvps.R.id.activity_emergency_linear_electric:
		{
			intent.putExtra("type", "dadian");
			intent.putExtra("title", "搭电");
			break;
		}
		case com.galravio.vm_xbtvps.R.id.activity_emergency_linear_inspect:
		{
			intent.putExtra("type", "jianchajiyou");
			intent.putExtra("title", "检查机油位");
			break;
		}
		}
		startActivity(intent);
		showForwardAnim();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Status bar setup runs only on KitKat or later and uses the injected root layout, which
		// is why it follows super.onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "应急自助", "");
	}
}
