/*
 * Shows short or long toasts through one shared Toast built with the application context. After
 * the first call, every show method only changes that toast's text and duration and shows it
 * again, so a new message replaces the old one instead of creating another toast. The Activity
 * overloads show nothing when the activity is null and do not otherwise use it.
 */
package com.galravio.util;

import android.app.Activity;
import android.widget.Toast;

import com.galravio.application.TrackingApplication;

/**
 * 自定义的ToastUtil，解决短时间频繁Toast重复弹出的问题。
 *
 */
public class ToastUtil {
	/**
	 * Created on the first call to any show method and reused by all four.
	 */
	private static Toast toast = null;

	public static void showShort(String text) {
		if (toast == null) {
			toast = Toast.makeText(TrackingApplication.getApplication(), text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}
	
	public static void showShort(Activity activity, String text) {
		if (activity != null) {
			if (toast == null) {
				toast = Toast.makeText(TrackingApplication.getApplication(), text, Toast.LENGTH_SHORT);
			} else {
				toast.setText(text);
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.show();
		}
	}

	public static void showLong(String text) {
		if (toast == null) {
			toast = Toast.makeText(TrackingApplication.getApplication(), text, Toast.LENGTH_LONG);
		} else {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_LONG);
		}
		toast.show();
	}

	public static void showLong(Activity activity, String text) {
		if (activity != null) {
			if (toast == null) {
				toast = Toast.makeText(TrackingApplication.getApplication(), text, Toast.LENGTH_LONG);
			} else {
				toast.setText(text);
				toast.setDuration(Toast.LENGTH_LONG);
			}
			toast.show();
		}
	}
}
