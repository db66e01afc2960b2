/*
 * Shows a menu of accident and traffic-law topics and turns a tap on a row into navigation. xUtils
 * binds all nine rows to touchAccident. For most rows it starts CarWikiDetailActivity with a
 * 'type' key and a 'title' extra. The insurance-contact row opens ContactInsuranceActvity instead.
 * onCreate only adapts the status bar and sets up the title bar through BaseActivity.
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

@ContentView(R.layout.activity_accident)
public class AccidentActivity extends BaseActivity {

	@ViewInject(R.id.activity_accident_linear_aet)
	LinearLayout aet;
	@ViewInject(R.id.activity_accident_linear_picc)
	LinearLayout picc;
	@ViewInject(R.id.activity_accident_linear_ic)
	LinearLayout ic;
	@ViewInject(R.id.activity_accident_linear_rj)
	LinearLayout rj;
	@ViewInject(R.id.activity_accident_linear_mvtm)
	LinearLayout mvtm;
	@ViewInject(R.id.activity_accident_linear_100ask)
	LinearLayout ask100;
	@ViewInject(R.id.activity_accident_linear_ntr)
	LinearLayout ntr;
	@ViewInject(R.id.activity_accident_linear_aau)
	LinearLayout aau;
	@ViewInject(R.id.activity_accident_linear_relatedcase)
	LinearLayout relatedcase;

	@ViewInject(R.id.activity_accident_linear)
	LinearLayout linear;

	/**
	 * Only the ids listed here reach this handler, so a new row needs its view id here and a
	 * matching case below; an id with no case would start CarWikiDetailActivity with no extras.
	 */
	@Event({ R.id.activity_accident_linear_aet,
			R.id.activity_accident_linear_picc, R.id.activity_accident_linear_ic,
			R.id.activity_accident_linear_rj, R.id.activity_accident_linear_mvtm,
			R.id.activity_accident_linear_100ask, R.id.activity_accident_linear_ntr,
			R.id.activity_accident_linear_aau, R.id.activity_accident_linear_relatedcase })
	private void touchAccident(View v) {
		// Built for CarWikiDetailActivity up front so each case only adds its extras; the ic case
		// retargets it with setClass and adds none.
		Intent intent = new Intent(this, CarWikiDetailActivity.class);
		switch (v.getId()) {
		case R.id.activity_accident_linear_aet:
			intent.putExtra("type", "shiguyingji");
			intent.putExtra("title", "应急处理");
			break;

		case R.id.activity_accident_linear_picc:
			intent.putExtra("type", "chexianlipei");
			intent.putExtra("title", "车险理赔");
			break;

		case R.id.activity_accident_linear_ic:
			intent.setClass(this, ContactInsuranceActvity.class);

			break;

		case R.id.activity_accident_linear_rj:
			intent.putExtra("type", "zerenpanding");
			intent.putExtra("title", "责任判定");
			break;

		case R.id.activity_accident_linear_aau:
			intent.putExtra("type", "jiashizheng");
			intent.putExtra("title", "驾驶证");
			break;

		case R.id.activity_accident_linear_mvtm:
			intent.putExtra("type", "jiakaoxuzhi");
			intent.putExtra("title", "驾考须知");
			break;

		case R.id.activity_accident_linear_100ask:
			intent.putExtra("type", "fagui100wen");
			intent.putExtra("title", "法规100问");
			break;
		case R.id.activity_accident_linear_ntr:
			intent.putExtra("type", "zuixinjiaotongfa");
			intent.putExtra("title", "最新交通法");
			break;

		case R.id.activity_accident_linear_relatedcase:
			intent.putExtra("type", "xiangguananli");
			intent.putExtra("title", "相关案例");
			break;
		default:
			break;
		}

		// Every branch, including the retargeted one, ends in this single start followed by
		// BaseActivity's forward transition.
		startActivity(intent);
		showForwardAnim();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The status bar adjustment is only applied from API 19 (KitKat) up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "事故法规", "");
	}

}
