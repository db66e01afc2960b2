/*
 * Wraps xUtils HTTP calls behind two listener interfaces. The two named senders differ only in the
 * base URL they pass to sendRecordRequest, and every response goes through ResponseCallback.
 * ResponseCallback passes the body to the success listener or turns the failure into a message for
 * the user. Either listener may be null, in which case that outcome is dropped.
 */
package com.galravio.api;

import android.content.Context;

import com.galravio.application.TrackingApiConfig;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

/**
 * 平台网络请求。请求经 xUtils 发送（保留 Cookie），回调在主线程。
 */
public class TrackingRequest {

	/** 请求成功，返回服务器的应答文本 */
	public interface SuccessResponseListener {
		void onResponse(String response);
	}

	/** 请求失败，返回可直接提示给用户的原因 */
	public interface ErrorResponseListener {
		void onErrorResponse(String errorMsg);
	}

	/**
	 * 邀请码查询
	 */
	public static void sendInviteRequest(Context context, Map<String, String> params,
			SuccessResponseListener listener, ErrorResponseListener errorListener) {
		// The invite URL is used whole, with an empty method.
		sendRecordRequest(context, TrackingApiConfig.TRACKING_INVITE_URL, "", params, listener, errorListener);
	}

	/**
	 * 平台接口请求（地址为邀请码查询得到的平台地址 + method）
	 */
	public static void sendRequest(Context context, String method, Map<String, String> params,
			SuccessResponseListener listener, ErrorResponseListener errorListener) {
		sendRecordRequest(context, TrackingApiConfig.TRACKING_COMMON_URL, method, params, listener, errorListener);
	}

	/**
	 * 指定地址的请求：url + method；有参数时以表单 POST，无参数时 GET
	 */
	public static void sendRecordRequest(Context context, String url, String method, Map<String, String> params,
			SuccessResponseListener listener, ErrorResponseListener errorListener) {
		RequestParams requestParams = new RequestParams(url + method);
		// Only a null map takes the GET path; an empty map still POSTs, with no body fields.
		if (params == null) {
			coreRequest(requestParams, listener, errorListener);
			return;
		}
		for (Map.Entry<String, String> entry : params.entrySet()) {
			requestParams.addBodyParameter(entry.getKey(), entry.getValue());
		}
		x.http().post(requestParams, new ResponseCallback(listener, errorListener));
	}

	/**
	 * GET 请求，参数已由调用者放入 RequestParams
	 */
	public static void coreRequest(RequestParams params, SuccessResponseListener listener,
			ErrorResponseListener errorListener) {
		x.http().get(params, new ResponseCallback(listener, errorListener));
	}

	private static class ResponseCallback implements Callback.CommonCallback<String> {
		private final SuccessResponseListener listener;
		private final ErrorResponseListener errorListener;

		ResponseCallback(SuccessResponseListener listener, ErrorResponseListener errorListener) {
			this.listener = listener;
			this.errorListener = errorListener;
		}

		@Override
		public void onSuccess(String result) {
			if (listener != null) {
				listener.onResponse(result);
			}
		}

		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
			// With no error listener a failure is silent; the service's periodic requests rely on
			// this.
			if (errorListener == null) {
				return;
			}
			// isOnCallback is not checked. An HTTP status error reports its code, e.g. 500 appears
			// in the server-error text, and any other failure gets the network message.
			if (ex instanceof HttpException) {
				errorListener.onErrorResponse("服务器异常(" + ((HttpException) ex).getCode() + ")，请稍后重试");
			} else {
				errorListener.onErrorResponse("网络连接失败，请检查网络");
			}
		}

		@Override
		public void onCancelled(CancelledException cex) {
		}

		@Override
		public void onFinished() {
		}
	}
}
