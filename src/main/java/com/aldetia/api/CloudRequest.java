/*
 * Sends a cloud-platform request by prefixing method with TrackingApiConfig.TRACKING_HTTP_URL and
 * passing every other argument to TrackingRequest unchanged.
 */
package com.aldetia.api;

import android.content.Context;

import com.galravio.api.TrackingRequest;
import com.galravio.application.TrackingApiConfig;

import java.util.Map;

/**
 * 云平台请求：发往 TRACKING_HTTP_URL + method。登录会话的 Cookie 由 xUtils 保留，后续请求自动带上。
 */
public class CloudRequest {

	public static void sendRecordRequest(Context context, String method, Map<String, String> params,
			TrackingRequest.SuccessResponseListener listener, TrackingRequest.ErrorResponseListener errorListener) {
		// The base URL is read on each call, so a changed setting applies to later requests.
		TrackingRequest.sendRecordRequest(context, TrackingApiConfig.TRACKING_HTTP_URL, method, params, listener,
				errorListener);
	}
}
