/*
 * Static helpers shared across the app: one preferences file, screen metrics, the soft keyboard,
 * direction and duration texts, device information, downloads, and dialogs built on the
 * dialog_common layout. setPreferences and getPreference store and read only Boolean, Integer and
 * String values. getDeviceID depends on them to keep a generated id across runs. getTime and
 * getBreakOffTime both go through durationText, so all durations share one format. showDialog
 * shows its dialog at once, while the three PopupWindow builders share createPopupWindow and
 * return a popup the caller still has to show and dismiss.
 */
package com.galravio.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.application.TrackingApplication;
import com.galravio.application.TrackingConfig;
import com.galravio.vm_xlyk.R;

import java.io.File;
import java.util.UUID;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 公共工具类：偏好设置、屏幕尺寸、键盘、方向与时长文字、设备信息、文件下载和通用对话框
 */
public class CommonUtil {

	/** 所有偏好设置都存在这一个文件里 */
	private static final String PREFERENCES_NAME = "tracking_preferences";

	/** 取不到电话设备号和 ANDROID_ID 时，保存本机随机编号的键 */
	private static final String KEY_DEVICE_ID = "deviceId";

	private static SharedPreferences getSharedPreferences() {
		// Using the application context lets services and static code read and write the same file
		// without an activity.
		return TrackingApplication.getApplication().getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * 保存偏好设置，value 为 Boolean、String 或 Integer
	 */
	public static void setPreferences(String key, Object value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// Values of any other type, such as Long or Float, are not stored, though commit still
		// runs.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		}
		// commit writes at once: some callers leave the process right after (System.exit).
		editor.commit();
	}

	/**
	 * 读取偏好设置。Callers unbox or call toString() on the result at once, so an absent key
	 * gives the type's default: false, "" or 0.
	 */
	public static Object getPreference(String key, Class<?> type) {
		SharedPreferences sp = getSharedPreferences();
		// The type must match how the key was stored. SharedPreferences throws ClassCastException
		// when, for example, a String key is read as Boolean.
		if (type == Boolean.class) {
			return sp.getBoolean(key, false);
		} else if (type == Integer.class) {
			return sp.getInt(key, 0);
		} else {
			return sp.getString(key, "");
		}
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度（像素）
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 屏幕尺寸 {宽, 高}（像素）
	 */
	public static int[] getDisplayPx(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * 去掉状态栏后的可用尺寸 {宽, 高}（像素）
	 */
	public int[] getDisplayPxWithoutStateBar(Context context) {
		int[] px = getDisplayPx(context);
		// Example: a height of 1920 with a 72 px status bar leaves 1848.
		px[1] = px[1] - getStatusBarHeight(context);
		return px;
	}

	/**
	 * 状态栏高度（像素），系统没有该尺寸时为 0
	 */
	public static int getStatusBarHeight(Context context) {
		// Looks up the framework's own dimension by name; getIdentifier returns 0 when it does not
		// exist.
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
	}

	/**
	 * 显示（show 为 true）或隐藏输入框的软键盘
	 */
	public static void hiddenKeyboard(Context context, boolean show, final EditText editText) {
		// CloudMonitorActivity hides the keyboard of its password box on every map tap, also
		// before that box has been created.
		if (editText == null) {
			return;
		}
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			// The box has just been put in a popup; the keyboard is asked for once it is laid out.
			editText.post(new Runnable() {
				@Override
				public void run() {
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		} else {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * 角度（度，正北为 0，顺时针）转方向文字，如 "90" 为 "正东"。不是数字时返回 ""
	 */
	public static String getAngleDecribe(String angle) {
		double degree;
		try {
			// A null angle makes trim throw; that is caught here too, giving "".
			degree = Double.parseDouble(angle.trim());
		} catch (Exception e) {
			return "";
		}
		// Negative angles are brought into 0 to 360: -90 becomes 270, which falls in sector 6, 正西.
		degree = degree % 360;
		if (degree < 0) {
			degree += 360;
		}
		// Eight sectors of 45 degrees, each centred on its direction.
		String[] names = { "正北", "东北", "正东", "东南", "正南", "西南", "正西", "西北" };
		// Adding 22.5 centres each sector on its direction, and % 8 folds 337.5 to 360 back to 正北.
		// For example, 350 gives 372.5 / 45 = 8, and 8 % 8 = 0.
		int index = (int) ((degree + 22.5) / 45) % 8;
		return names[index];
	}

	/**
	 * 每 n 个字符插入一个换行，用于信息窗里的长文字
	 */
	public String lengthDivision(int n, String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// n must be positive. Example: n = 4 and "abcdefghij" give "abcd", "efgh" and "ij" on
		// three lines.
		for (int i = 0; i < s.length(); i += n) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(s.substring(i, Math.min(i + n, s.length())));
		}
		return sb.toString();
	}

	/**
	 * 状态时长：参数为秒数文字（状态字段 "名称[秒数,..." 中的秒数），如 "3900" 为 "1小时5分钟"。
	 * 不是数字时原样返回
	 */
	public static String getTime(String time) {
		long seconds;
		try {
			seconds = Long.parseLong(time.trim());
		} catch (Exception e) {
			// A null or non-numeric text comes back unchanged, so null stays null.
			return time;
		}
		// Example: 3900 seconds become 3,900,000 ms, which is 65 minutes, giving 1小时5分钟.
		return durationText(seconds * 1000);
	}

	/**
	 * 离线时长：参数为毫秒，如 90000000 为 "1天1小时"
	 */
	public static String getBreakOffTime(long ms) {
		return durationText(ms);
	}

	/**
	 * 毫秒时长转 "X天X小时X分钟"，只写不为 0 的部分；不足一分钟为 "0分钟"
	 */
	private static String durationText(long ms) {
		// Negative input counts as 0, and leftover seconds are dropped. Example: 3,660,000 ms is
		// 61 minutes, giving 1小时1分钟.
		long minutes = Math.max(ms, 0) / 60000;
		long days = minutes / (24 * 60);
		long hours = minutes / 60 % 24;
		minutes = minutes % 60;
		String text = "";
		if (days > 0) {
			text += days + "天";
		}
		if (hours > 0) {
			text += hours + "小时";
		}
		// Minutes are written when they are non-zero or when nothing else was written, so exactly
		// two days gives "2天".
		if (minutes > 0 || text.length() == 0) {
			text += minutes + "分钟";
		}
		return text;
	}

	/**
	 * 当前应用的版本名（清单里的 versionName）
	 */
	public static String getCurrentVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("versionName", e);
			return "";
		}
	}

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null and the result is false.
		return info != null && info.isConnected();
	}

	/**
	 * 设备编号：电话设备号（IMEI），取不到时用 ANDROID_ID，再取不到时用保存的随机编号。
	 * Callers take its first 3 characters, so the result is never shorter than that.
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceID(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The telephony id can come back null or be refused with an exception; both cases move
			// on to the next source.
			id = tm.getDeviceId();
		} catch (Exception e) {
			// Newer systems refuse the device id to ordinary apps.
			LogUtil.e("deviceId", e);
		}
		// Each source is accepted only when its trimmed value has at least 3 characters. Otherwise
		// the next source is tried: IMEI, then ANDROID_ID, then the saved id.
		if (id == null || id.trim().length() < 3) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (id == null || id.trim().length() < 3) {
			id = (String) getPreference(KEY_DEVICE_ID, String.class);
			// getPreference gives "" when nothing is saved, so the random id is made once. Its 32
			// hex characters are stored, and later calls return the same id.
			if (id.length() < 3) {
				id = UUID.randomUUID().toString().replace("-", "");
				setPreferences(KEY_DEVICE_ID, id);
			}
		}
		return id.trim();
	}

	/**
	 * SIM 卡状态：可用时为 "SIM_OK"
	 */
	public String getSimState(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (tm.getSimState()) {
		case TelephonyManager.SIM_STATE_READY:
			return "SIM_OK";
		case TelephonyManager.SIM_STATE_ABSENT:
			return "SIM_ABSENT";
		// PIN, PUK and network locks are all reported as SIM_LOCKED; every other state apart from
		// ready and absent is SIM_UNKNOWN.
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			return "SIM_LOCKED";
		default:
			return "SIM_UNKNOWN";
		}
	}

	/**
	 * 后台下载文件到 TrackingConfig.DOCUMENT_FILE_PATH + fileName，已有的同名文件会被替换。
	 * 地址为空（还没有保存地址）时不下载
	 */
	public static void DownLoadFile(String url, String fileName) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// This form only logs the outcome; callers that need the result use the three-argument
		// overload.
		DownLoadFile(url, fileName, new Callback.CommonCallback<File>() {

			@Override
			public void onSuccess(File result) {
				LogUtil.i("下载完成：" + result.getAbsolutePath());
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				LogUtil.e("下载失败", ex);
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	/**
	 * 后台下载文件到 TrackingConfig.DOCUMENT_FILE_PATH + fileName，进度和结果在主线程回调
	 */
	public static void DownLoadFile(String url, String fileName, Callback.CommonCallback<File> callback) {
		RequestParams params = new RequestParams(url);
		params.setSaveFilePath(TrackingConfig.DOCUMENT_FILE_PATH + fileName);
		// The file is saved under exactly the fileName passed in, never a changed name.
		params.setAutoRename(false);
		x.http().get(params, callback);
	}

	/**
	 * 旋转的加载动画（匀速）
	 */
	public static Animation getRotateAnimation(Context context) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.sw_rotate);
		animation.setInterpolator(new LinearInterpolator());
		return animation;
	}

	/**
	 * 只有确定按钮的提示框，标题取自 titleId 的文字。也能从 Service 弹出（悬浮窗）。
	 * 确定按钮只调用 onSure，关闭由调用者负责
	 */
	@SuppressWarnings("deprecation")
	public static Dialog showDialog(Context context, int titleId, String message,
			View.OnClickListener onSure) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
		Dialog dialog = new Dialog(context, R.string.place_invitation);
		dialog.setContentView(view);
		// Back key and outside taps do not close it, so onSure must dismiss the dialog.
		dialog.setCancelable(false);
		((TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_title_tv))
				.setText(context.getString(titleId));
		((TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_content_tv)).setText(message);
		view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_cancel_tv).setVisibility(View.GONE);
		TextView sure = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_certain_tv);
		sure.setText("确定");
		sure.setOnClickListener(onSure);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		if (!(context instanceof Activity)) {
			// Outside an activity there is no window to attach to, so it opens as an overlay.
			lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		// Example: a 1080 px wide screen gives an 864 px dialog.
		lp.width = (int) (getScreenWidth(context) * 0.8);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		return dialog;
	}

	/**
	 * 两个按钮的弹窗：左按钮 cancelText / onCancel，右按钮 sureText / onSure。
	 * 返回的弹窗还没有显示，由调用者 showAtLocation 并在回调里关闭
	 */
	public static PopupWindow showDialogWithSure(Activity activity, String title, String content,
			String cancelText, String sureText, View.OnClickListener onCancel, View.OnClickListener onSure) {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
		PopupWindow popupWindow = createPopupWindow(activity, view, title, content);
		TextView cancel = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_cancel_tv);
		TextView sure = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_certain_tv);
		cancel.setText(cancelText);
		cancel.setOnClickListener(onCancel);
		sure.setText(sureText);
		sure.setOnClickListener(onSure);
		return popupWindow;
	}

	/**
	 * 取消 + 自定义文字确定按钮的弹窗，取消只关闭弹窗。返回的弹窗还没有显示
	 */
	public static PopupWindow showDialogWithCustomSure(Activity activity, String title, String content,
			String sureText, View.OnClickListener onSure) {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
		// Final so that the cancel listener below can dismiss this same popup.
		final PopupWindow popupWindow = createPopupWindow(activity, view, title, content);
		TextView cancel = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_cancel_tv);
		TextView sure = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_certain_tv);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		sure.setText(sureText);
		sure.setOnClickListener(onSure);
		return popupWindow;
	}

	/**
	 * 只有确定按钮的提示弹窗。返回的弹窗还没有显示
	 */
	public static PopupWindow showDialogPopupWindow(Activity activity, String title, String content,
			View.OnClickListener onSure) {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
		PopupWindow popupWindow = createPopupWindow(activity, view, title, content);
		// Only the confirm button stays; it is the single way to act on this popup.
		view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_cancel_tv).setVisibility(View.GONE);
		TextView sure = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_certain_tv);
		sure.setText("确定");
		sure.setOnClickListener(onSure);
		return popupWindow;
	}

	/**
	 * dialog_common 做内容、宽为屏幕 0.9 的弹窗，填好标题和内容
	 */
	private static PopupWindow createPopupWindow(Activity activity, View view, String title, String content) {
		// Example: a 1080 px wide screen gives a 972 px popup, with its height following the
		// content.
		PopupWindow popupWindow = new PopupWindow(view, (int) (getScreenWidth(activity) * 0.9),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Not focusable, so the back key still reaches the activity, which closes the popup.
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(false);
		((TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_title_tv)).setText(title);
		((TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_content_tv)).setText(content);
		return popupWindow;
	}

	/**
	 * 显示不可取消的进度框，由调用者 dismiss
	 */
	@SuppressWarnings("deprecation")
	public static ProgressDialog showProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// Back key and outside taps do not close it, so it stays until the returned dialog is
		// dismissed.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
