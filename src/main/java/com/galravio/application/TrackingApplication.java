/*
 * Keeps the running Application in a static field and initializes xUtils before any
 * TrackingRequest call; getApplication returns null until onCreate has run.
 */
package com.galravio.application;

import android.app.Application;

import org.xutils.x;

/**
 * 应用入口：初始化 xUtils，并提供全局 Context
 */
public class TrackingApplication extends Application {

	private static TrackingApplication application;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		x.Ext.init(this);
	}

	public static TrackingApplication getApplication() {
		return application;
	}
}
