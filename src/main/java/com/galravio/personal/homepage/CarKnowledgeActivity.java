/*
 * Shows one text from the car_knowledge string array, picked by the "index" extra, under the title
 * passed in "title".
 */
package com.galravio.personal.homepage;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 汽车知识："index" 0 为保养指南，1 为省油宝典（car_knowledge），标题为 "title"
 */
@ContentView(R.layout.activity_car_wiki)
public class CarKnowledgeActivity extends BaseActivity {

	@ViewInject(R.id.car_wiki_linear)
	LinearLayout linear;
	@ViewInject(R.id.car_wiki_content_tv)
	TextView mTvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, getIntent().getStringExtra("title"), "");
		// A missing index extra falls back to 0, the first entry. Any index passed in must lie
		// within the array.
		mTvContent.setText(getResources().getStringArray(R.array.car_knowledge)[getIntent().getIntExtra("index", 0)]);
	}
}
