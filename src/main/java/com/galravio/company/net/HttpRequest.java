/*
 * Runs a plain GET on a new background thread and delivers exactly one result, either the success
 * body or a failure reason. The result reaches the HttpResult on the main thread through a Handler
 * bound to the main looper.
 */
package com.galravio.company.net;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 原样 GET 一个完整的 URL（调用方已拼好并编码参数），在后台线程请求，结果回到主线程。
 */
public class HttpRequest {

	/** 请求成功，content 为响应正文 */
	public static final int SUCCESS = 16;
	/** 请求失败（连接出错或 HTTP 状态不是 200），content 为原因 */
	private static final int FAILURE = 17;

	private final Handler handler;

	public HttpRequest(Context context) {
		// Binding to the main looper rather than the calling thread's looper lets doSend be called
		// from any thread while result still runs on the UI thread.
		handler = new Handler(context.getMainLooper());
	}

	public void doSend(final String url, final HttpResult result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int type;
				String content;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					// Any status other than 200 is a failure carrying "HTTP " plus the code, for
					// example "HTTP 404".
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
						in.close();
						type = SUCCESS;
						// The body is always decoded as UTF-8, whatever charset the response
						// declares.
						content = out.toString("UTF-8");
					} else {
						type = FAILURE;
						content = "HTTP " + conn.getResponseCode();
					}
				} catch (Exception e) {
					type = FAILURE;
					content = e.toString();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Copies into final locals so the posted Runnable can capture them.
				final int t = type;
				final String c = content;
				handler.post(new Runnable() {
					@Override
					public void run() {
						result.result(t, c);
					}
				});
			}
		}).start();
	}
}
