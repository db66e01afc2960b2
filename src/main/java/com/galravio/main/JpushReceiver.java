/*
 * Handles the broadcasts the JPush SDK sends, choosing a branch by the intent action.
 * Registration, custom messages, rich push callbacks and connection changes are only logged. When
 * a notification arrives, its time can be saved and a dark screen is briefly woken. When a
 * notification is opened, the user is routed by the stored login type. Personal logins go to
 * MainActivity. Other logins take a plate number from the alert text and hand it to
 * CompanyMonitorActivity. Either route falls back to StartActivity when the target activity's
 * static reference is null, and it reads static state on those activities.
 */
package com.galravio.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.galravio.application.TrackingApplication;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.UtilDate;

/**
 * 自定义接收器
 */
public class JpushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	/**
	 * Nothing in this class sets it; when true, each arriving notification stores the current
	 * formatted time under the preference key "pushTcpTime".
	 */
	public static boolean isCacheTime = false;

	/**
	 * Reassigned on every received notification and used only inside that call, so no lock
	 * outlives one onReceive.
	 */
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every branch except connection change reads its values from these extras.
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle
					.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[JpushReceiver] 接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			// 自定义消息
			Log.d(TAG, "[JpushReceiver] 接收到推送下来的自定义消息: "
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "[JpushReceiver] 接收到推送下来的通知");
			int notifactionId = bundle
					.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[JpushReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			if (isCacheTime) {
				CommonUtil.setPreferences("pushTcpTime",
						UtilDate.getDateFormatter());
			}
			pm = (PowerManager) TrackingApplication.getApplication()
					.getSystemService(Context.POWER_SERVICE);
			// Only a screen that is off gets woken; ACQUIRE_CAUSES_WAKEUP makes acquiring the dim
			// lock turn the screen on. Released at once, the screen then goes off after its usual
			// timeout.
			if (!pm.isScreenOn()) {
				wakeLock = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
				wakeLock.acquire();
				wakeLock.release();
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			// The stored login type picks the route: true means a personal login, which goes to
			// MainActivity; false means a company login, which needs a plate from the alert text.
			if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",
					Boolean.class)) {
				if (MainActivity.instance != null) {
					// isNotice is true while MainActivity is resumed and false once it is paused,
					// so the activity is brought to the front only when it exists but is not
					// showing.
					if (!MainActivity.isNotice) {
						Intent in = new Intent(context, MainActivity.class);
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(in);
					}
				}else {
					// With no live MainActivity, the app is started fresh from its start screen.
					Intent bycl = new Intent(context, StartActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(bycl);
				}
				
			} else {
				String notice = intent.getExtras().getString(
						JPushInterface.EXTRA_ALERT);
				// The plate is the text between "车辆(" and ")报警". For "车辆(X1)报警", start = 0 + 3 = 3
				// and end = 5, giving "X1". A text without both markers names no vehicle.
				if (notice.contains("车辆(") && notice.contains(")报警")) {
					// A non-null static context is taken to mean a monitor screen already exists.
					if (CompanyMonitorActivity.context != null) {
						// When this flag is true, the plate goes straight to the existing activity
						// through getPushNotice. Otherwise the activity is started again, with the
						// plate as an extra.
						if (CompanyMonitorActivity.isNoicePause) {
							((CompanyMonitorActivity) CompanyMonitorActivity.context)
									.getPushNotice(notice.substring(
											notice.indexOf("车辆(") + 3,
											notice.indexOf(")报警")));
						} else {
							Intent in = new Intent(context,
									CompanyMonitorActivity.class);
							in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// These are the same keys StartActivity fills with false and "" for a
							// launch that does not come from a notification.
							in.putExtra("isNoticeClick", true);
							in.putExtra(
									"plate",
									notice.substring(notice.indexOf("车辆(") + 3,
											notice.indexOf(")报警")));
							context.startActivity(in);
						}
					}else {
						Intent bycl = new Intent(context, StartActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(bycl);
					}

				}
			}
			// Logged after routing, whichever branch ran.
			Log.d(TAG, "[JpushReceiver] 用户点击打开了通知");

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d(TAG, "[JpushReceiver] 用户收到到RICH PUSH CALLBACK: "
					+ bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			// Defaults to false when the extra is absent.
			boolean connected = intent.getBooleanExtra(
					JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[JpushReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else {
			Log.d(TAG,
					"[JpushReceiver] Unhandled intent - " + intent.getAction());
		}
	}

}
