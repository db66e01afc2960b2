/*
 * Serves as the main screen after a personal login: four tab fragments (home, monitor, messages,
 * account) are switched through a radio group. onCreate injects views, shows the home fragment,
 * clears the Resource E* fields and, when auto-login is stored, restores the saved session and
 * logs in again. A failed login is retried until three attempts have failed, then the user is sent
 * to LoginActivity. The static fields instance and isNotice tell JpushReceiver whether this
 * activity exists and whether it is resumed. Back must be pressed twice within two seconds to
 * exit.
 */
package com.galravio.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.personal.main.fragment.HomePageFragment;
import com.galravio.personal.main.fragment.MessageFragment;
import com.galravio.personal.main.fragment.MonitorFragment;
import com.galravio.personal.main.fragment.SettingFragment;
import com.galravio.personal.setting.PushRegister;
import com.galravio.util.CommonUtil;
import com.galravio.util.JpushUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 登录成功后的主界面
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
	@ViewInject(com.galravio.vm_xbtvps.R.id.linear)
	LinearLayout linear;
	@ViewInject(com.galravio.vm_xbtvps.R.id.main_tab_rg)
	RadioGroup mRgTab;

	/**
	 * Starts true, is set true in onResume and false in onPause; JpushReceiver only restarts this
	 * activity when it is false.
	 */
	public static boolean isNotice = true;

	private FragmentManager fragmentManager;
	/**
	 * The four fragments are created once per activity and kept in fragmentList in tab order, so
	 * index 1 is the monitor fragment.
	 */
	Fragment homepageFragment = new HomePageFragment();
	Fragment monitorFragment = new MonitorFragment();
	Fragment messFragment = new MessageFragment();
	Fragment settingFragment = new SettingFragment();

	List<Fragment> fragmentList = new ArrayList<>();

	/**
	 * The last tab id that was accepted; it is re-checked when a tab change arrives too soon after
	 * the previous one.
	 */
	int lastCheckId = 0;

	private long lastClickTime = 0;

	/**
	 * Counts failed login attempts across recursive retries; the same counter is shared by the
	 * success and error listeners and is never reset while the activity lives.
	 */
	private int times = 0;
	/**
	 * Time of the first Back press; a second press within 2000 ms exits.
	 */
	private long exitTime = 0;
	/**
	 * Set in initView and cleared in onDestroy; showMainProgressBar loads its animation through
	 * it, so that call needs initView to have run.
	 */
	public static FragmentActivity instance;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		// The immersive status bar is only set up on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(false, getString(R.menu.main), null);
		initView();

		setDefaultFragment();

		// These values are emptied before any login starts, so no earlier session's E* values
		// remain.
		Resource.EVehID = "";
		Resource.EVToken = "";
		Resource.EVUid = "";
		String invite = (String) CommonUtil.getPreference("pInvite",
				String.class);
		requestInvite(invite);
		requestLogin();
	}

	/**
	 * 重新登录
	 */
	private void requestLogin() {
		// When auto-login is off, nothing happens: no request is sent and Resource keeps its
		// current values.
		boolean isAutoLogin = (Boolean) CommonUtil.getPreference(
				"pAutoLogin", Boolean.class);
		if (isAutoLogin) {
			// The server URL and session values are restored before login() so that the request
			// goes to the stored server.
			TrackingApiConfig.TRACKING_COMMON_URL = (String) CommonUtil
					.getPreference("CommonUrl", String.class);
			Resource.VehID = (Integer) CommonUtil.getPreference("VehID",
					Integer.class);
			Resource.Token = (String) CommonUtil.getPreference("Token",
					String.class);
			Resource.Cph = (String) CommonUtil
					.getPreference("Cph", String.class);
			showProgressBar();
			login();
		}
	}

	private void initView() {
		instance = this;
		fragmentList.add(homepageFragment);
		fragmentList.add(monitorFragment);
		fragmentList.add(messFragment);
		fragmentList.add(settingFragment);

		fragmentManager = getSupportFragmentManager();
		mRgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A tab change counts only when more than 800 ms have passed since the last
				// accepted one. For example, if a tap at 0 ms is accepted, a tap at 500 ms
				// re-checks lastCheckId and the shown fragment stays the same.
				if ((System.currentTimeMillis() - lastClickTime) > 800) {
					lastCheckId = checkedId;
					lastClickTime = System.currentTimeMillis();
					setFragmentById(checkedId);
				} else {
					mRgTab.check(lastCheckId);
				}
			}
		});
	}

	/**
	 * Registers the push alias with the vehicle id tag. If the push setting has never been made
	 * ("firstPushSetting" false), it always registers; otherwise it registers only when
	 * "isPushState" is true.
	 */
	public void getRegisterJpush() {
		if ((Boolean) CommonUtil.getPreference("firstPushSetting", Boolean.class)) {
			if ((Boolean) CommonUtil.getPreference("isPushState", Boolean.class)) {
				PushRegister.getRegister(this, JpushUtil.getAlias(this, "1"), "vehicleId", Resource.VehID + "");
			}
		}else {
			PushRegister.getRegister(this, JpushUtil.getAlias(this, "1"), "vehicleId", Resource.VehID + "");
		}
	}

	public static void showMainProgressBar() {
		Animation animationRotate = AnimationUtils.loadAnimation(instance,
				R.anim.sw_rotate);
		// The linear interpolator makes the sw_rotate animation spin at a constant speed.
		animationRotate.setInterpolator(new LinearInterpolator());
		mIvProgress.setVisibility(View.VISIBLE);
		mIvProgress.setAnimation(animationRotate);
		mIvProgress.animate();
	}

	/**
	 * 关闭进度条
	 */
	public static void disMissMainProgressBar() {
		mIvProgress.clearAnimation();
		mIvProgress.setVisibility(View.GONE);
	}

	/**
	 * 设置默认的Fragment
	 */
	private void setDefaultFragment() {
		// replace puts the home fragment into the content container. commitAllowingStateLoss lets
		// the commit go through even if the state has already been saved.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(com.galravio.vm_xbtvps.R.id.content, homepageFragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 根据id设置Fragment
	 */
	public void setFragmentById(int id) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Every visible fragment is hidden first, so that after the switch only the selected tab's
		// fragment is shown.
		for (int i = 0; i < fragmentList.size(); i++) {
			if (!fragmentList.get(i).isHidden()) {
				transaction.hide(fragmentList.get(i));
			}
		}

		// In each case the fragment is added the first time its tab is chosen and shown on later
		// choices; the title is then set through init.
		switch (id) {
		case com.galravio.vm_xbtvps.R.id.tab_homepage_bt:
			if (!homepageFragment.isAdded()) {
				transaction.add(com.galravio.vm_xbtvps.R.id.content, homepageFragment).show(
						homepageFragment);
			} else {
				transaction.show(homepageFragment);
			}
			super.init(false, getString(R.menu.main), null);
			break;
		case com.galravio.vm_xbtvps.R.id.tab_monitor_bt:
			transaction.show(fragmentList.get(1));
			if (!monitorFragment.isAdded()) {
				transaction.add(com.galravio.vm_xbtvps.R.id.content, monitorFragment).show(
						monitorFragment);
			} else {
				transaction.show(monitorFragment);
			}
			super.init(false, "监控中心", null);
			break;
		case com.galravio.vm_xbtvps.R.id.tab_message_bt:
			if (!messFragment.isAdded()) {
				transaction.add(com.galravio.vm_xbtvps.R.id.content, messFragment).show(messFragment);
			} else {
				transaction.show(messFragment);
			}
			super.init(false, "消息", null);
			break;
		case com.galravio.vm_xbtvps.R.id.tab_setting_bt:
			if (!settingFragment.isAdded()) {
				transaction.add(com.galravio.vm_xbtvps.R.id.content, settingFragment).show(
						settingFragment);
			} else {
				transaction.show(settingFragment);
			}
			super.init(false, "账户", null);
			break;
		}
		// Unlike setDefaultFragment, this uses plain commit.
		transaction.commit();
	}

	/**
	 * 登录
	 */
	private void login() {
		// The credentials come from the saved account and password preferences, not from any input
		// on this screen.
		Map<String, String> map = new HashMap<String, String>();
		map.put("cph", (String) CommonUtil.getPreference("pAccount",
				String.class));
		map.put("psw", (String) CommonUtil.getPreference("pPassword",
				String.class));
		TrackingRequest.sendRequest(this, "validate", map,
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String json) {
						disMissProgressBar();
						try {
							JSONObject jsonObject = new JSONObject(json);
							// A response that contains ErrorCode with the value 0 counts as a
							// failure; any other ErrorCode value changes nothing. A response
							// without ErrorCode is treated as success.
							if (json.contains("ErrorCode")) {
								if (jsonObject.getInt("ErrorCode") == 0) {
									// Tracing failures: the first makes times 1 and retries, the
									// second makes 2 and retries, the third makes 3, which is more
									// than 2, so LoginActivity opens. That makes at most three
									// requests.
									times++;
									if (times > 2) {
										ToastUtil.showShort("自动登录失败，请重新登录");
										startActivity(new Intent(
												MainActivity.this,
												LoginActivity.class));
										finish();
										showBackwardAnim();
									} else {
										login();
									}
								}
							} else {
								// On success the session fields are replaced from the response,
								// and the login is marked as not a company login.
								Resource.VehID = jsonObject.getInt("VehID");
								Resource.Token = jsonObject.getString("Token");
								Resource.Cph = jsonObject.getString("Cph");
								CommonUtil.setPreferences(
										"isCompanyLogin", false);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {
					@Override
					public void onErrorResponse(String errorMsg) {
						times++;
						if (times > 2) {
							ToastUtil.showShort(errorMsg);
							startActivity(new Intent(MainActivity.this,
									LoginActivity.class));
							finish();
							showBackwardAnim();
						} else {
							login();
						}
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// The first press, or any press more than 2000 ms after the recorded one, only shows a
			// toast and records the time. A press within that window finishes the activity and
			// ends the process with System.exit(0).
			if (System.currentTimeMillis() - exitTime > 2000) {
				ToastUtil.showShort("再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isNotice = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isNotice = false;
	}

	@Override
	protected void onDestroy() {
		// Cleared first so that JpushReceiver falls back to StartActivity once this activity is
		// gone.
		instance = null;
		super.onDestroy();
	}
}
