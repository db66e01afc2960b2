/*
 * Shows the car_wiki_articles entry at the position where the "type" extra appears in
 * car_wiki_types, under the "title" extra.
 */
package com.galravio.personal.homepage;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.Arrays;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 汽车百科文章：按 "type" 在 car_wiki_types 中的位置取 car_wiki_articles 的文章，标题为 "title"
 */
@ContentView(R.layout.activity_car_wiki)
public class CarWikiDetailActivity extends BaseActivity {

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

		String[] types = getResources().getStringArray(R.array.car_wiki_types);
		String[] articles = getResources().getStringArray(R.array.car_wiki_articles);
		// The two arrays are read as parallel lists: if type equals the third entry of
		// car_wiki_types, the third article is shown. indexOf matches with equals, so type must be
		// exactly one of the entries.
		mTvContent.setText(articles[Arrays.asList(types).indexOf(getIntent().getStringExtra("type"))]);
	}
}
