/*
 * Supplies a fixed list of fragments to a ViewPager and falls back to attaching them by hand when
 * the pager is not in the Activity's view tree.
 */
package com.galravio.company.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * 监控页车辆分组（全部/在线/离线/报警）的 ViewPager 适配器。
 * <p>
 * ViewPager 在弹窗（PopupWindow）里时，FragmentManager 在 Activity 的视图里找不到它（"No view found for id"）：
 * 这时页面以无容器的方式添加，建好的视图由适配器自己放进 ViewPager。
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private final FragmentManager fm;
	private final List<Fragment> fragments;

	public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fm = fm;
		this.fragments = fragments;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The normal path runs when the context is not an Activity or when the Activity's lookup
		// finds this exact container; otherwise the pager is treated as living in a popup.
		if (!(container.getContext() instanceof Activity)
				|| ((Activity) container.getContext()).findViewById(container.getId()) == container) {
			return super.instantiateItem(container, position);
		}
		Fragment fragment = getItem(position);
		if (!fragment.isAdded()) {
			fm.beginTransaction().add(fragment, "popup:" + container.getId() + ":" + position).commitAllowingStateLoss();
			// Executing now makes the fragment create its view before getView is read below.
			fm.executePendingTransactions();
		}
		// The parent check stops an already attached view from being added again, which addView
		// would reject.
		if (fragment.getView() != null && fragment.getView().getParent() == null) {
			container.addView(fragment.getView());
		}
		return fragment;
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
