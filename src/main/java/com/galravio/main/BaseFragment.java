/*
 * Base for fragments. onCreateView returns the xUtils-injected layout, and the helpers apply
 * transition animations to the host activity and size an ad image from its cached file.
 */
package com.galravio.main;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galravio.application.TrackingConfig;
import com.galravio.util.CommonUtil;

import org.xutils.x;

/**
 * Fragment 基类：注入 xUtils 视图，提供切换动画和广告图尺寸。
 */
public class BaseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return x.view().inject(this, inflater, container);
	}

	/**
	 * 打开新界面的动画
	 */
	public void showForwardAnim() {
		// getActivity returns null once the fragment is detached, so call this only while the
		// fragment is attached.
		getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}

	/**
	 * 返回的动画
	 */
	public void showBackwardAnim() {
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}

	/**
	 * 按缓存的广告图片的宽高比，让图片占满屏幕宽度；没有缓存的图片时保持原尺寸
	 */
	public ViewGroup.LayoutParams calImageLayoutParams(Context context, ImageView imageView, String imageName) {
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if (imageName == null) {
			return params;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(TrackingConfig.DOCUMENT_FILE_PATH + imageName, options);
		// Decoding only the bounds reads the size without loading the pixels. outWidth stays at 0
		// or below when the file is missing or unreadable, which leaves params untouched. Example:
		// a 1080 px screen and a 600x300 image give a width of 1080 and a height of 540.
		if (options.outWidth > 0) {
			params.width = CommonUtil.getScreenWidth(context);
			params.height = params.width * options.outHeight / options.outWidth;
		}
		return params;
	}
}
