/*
 * Makes the activity's status bar translucent and, when a title view is given, replaces its top
 * padding with the status bar height so the title's content sits below the bar.
 */
package com.galravio.widget;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.galravio.util.CommonUtil;

/**
 * 沉浸式状态栏：状态栏透明，内容视图让出状态栏的高度
 */
public class ImmersedStatusbarUtils {

	public static void initAfterSetContentView(Activity activity, View titleView) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (titleView != null) {
			titleView.setPadding(titleView.getPaddingLeft(), CommonUtil.getStatusBarHeight(activity),
					titleView.getPaddingRight(), titleView.getPaddingBottom());
		}
	}
}
