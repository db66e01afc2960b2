/*
 * Feeds a ViewPager from a list of fragments: page n is the list's n-th fragment and the page
 * count is the list's size, both read from the list given to the constructor.
 */
package com.galravio.personal.homepage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galravio.main.BaseFragment;

import java.util.List;

/**
 * 首页广告/新闻轮播的 ViewPager 适配器。
 */
public class NewsAdapter extends FragmentPagerAdapter {

	private final List<BaseFragment> fragments;

	public NewsAdapter(FragmentManager fm, List<BaseFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
