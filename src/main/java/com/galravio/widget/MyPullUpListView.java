/*
 * A ListView that is its own scroll listener and passes scroll events to two optional callbacks.
 * The loading flag links them: reaching the last row when scrolling stops sets the flag, adds the
 * footer and asks for more data. The flag then blocks any further request until setDissFooter
 * removes the footer and clears it.
 */
package com.galravio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 上拉加载的ListView：滑到底部停下时显示“正在加载...”底栏并回调scrollBottomState()，
 * 加载完由调用者setDissFooter()去掉底栏；滚动时回调第一个可见项的位置
 */
public class MyPullUpListView extends ListView implements AbsListView.OnScrollListener {
	private final TextView footer;
	/**
	 * True from the bottom callback until setDissFooter, so resting at the bottom again cannot
	 * request a second load.
	 */
	private boolean loading = false;
	private MyPullUpListViewCallBack callBack;
	private MyPullSelection selection;

	public MyPullUpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = new TextView(context);
		footer.setText("正在加载...");
		footer.setGravity(Gravity.CENTER);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		footer.setPadding(0, padding, 0, padding);
		// Scroll handling lives in this class, so another setOnScrollListener call would silence
		// both the loading footer and the position callback.
		setOnScrollListener(this);
	}

	public void setMyPullUpListViewCallBack(MyPullUpListViewCallBack callBack) {
		this.callBack = callBack;
	}

	public void setMyPullSelection(MyPullSelection selection) {
		this.selection = selection;
	}

	/** 去掉加载底栏，可再次上拉加载 */
	public void setDissFooter() {
		removeFooterView(footer);
		loading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount() > 0 keeps an empty list from counting as scrolled to the bottom; with no
		// callback set, nothing happens and the flag stays false.
		if (scrollState == SCROLL_STATE_IDLE && !loading && callBack != null && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			loading = true;
			// Added as a non-selectable footer with no data; loading is set just before it, so
			// re-entering this branch cannot add it twice.
			addFooterView(footer, null, false);
			callBack.scrollBottomState();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (selection != null) {
			// Runs on every scroll frame, including the fling after the finger lifts, so the
			// callback should be cheap.
			selection.scrollSelection(firstVisibleItem);
		}
	}

	public interface MyPullUpListViewCallBack {
		void scrollBottomState();
	}

	public interface MyPullSelection {
		void scrollSelection(int firstItem);
	}
}
