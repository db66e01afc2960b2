/*
 * First-run guide. A ViewPager shows each image in PAGES cropped to fill the page, and the start
 * button is visible only on the last page. Tapping the button saves the "welcome" flag, opens the
 * login screen and closes the guide.
 */
package com.galravio.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 首次使用的引导页：最后一页的按钮记下已看过引导，并进入登录界面
 */
@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity {

	private static final int[] PAGES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_welcome_vp)
	ViewPager mVpGuide;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_welcome_start_bt)
	Button mBtStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVpGuide.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView page = new ImageView(WelcomeActivity.this);
				page.setScaleType(ImageView.ScaleType.CENTER_CROP);
				page.setImageResource(PAGES[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view here pairs with the add in instantiateItem, so pages the pager
				// drops do not pile up in the container.
				container.removeView((View) object);
			}
		});
		mVpGuide.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With three pages, the button is visible only at position 2. Until the first page
				// change, the button keeps its layout visibility, because this listener fires only
				// on selection.
				mBtStart.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Event(com.galravio.vm_xbtvps.R.id.activity_welcome_start_bt)
	private void start(View view) {
		CommonUtil.setPreferences("welcome", true);
		startActivity(new Intent(this, LoginActivity.class));
		finish();
		showForwardAnim();
	}
}
