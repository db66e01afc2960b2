/*
 * Loads the "link" extra in a WebView with JavaScript on, and shows a progress indicator until the
 * page finishes loading.
 */
package com.galravio.personal.homepage;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galravio.main.BaseActivity;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 新闻详情：网页显示 "link"
 */
@ContentView(R.layout.activity_news_detail)
public class NewsDetailActvity extends BaseActivity {

	@ViewInject(R.id.news_detail_linear)
	LinearLayout linear;
	@ViewInject(R.id.news_detail_web)
	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "新闻详情", "");
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开，加载完成后隐藏进度图标
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				disMissProgressBar();
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("link"));
		// The indicator is shown once, after loadUrl starts. onPageFinished runs for each page
		// this view loads, including links followed inside it.
		showProgressBar();
	}
}
