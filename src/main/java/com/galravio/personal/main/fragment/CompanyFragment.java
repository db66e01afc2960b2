/*
 * Login form for the company account, whose button sends two requests in a chain. An invite-code
 * request returns server addresses, which are stored in preferences and in TrackingApiConfig
 * static fields. Only then does login() send "validate" with the account and password, and on
 * success opens CompanyMonitorActivity. A popup of saved users can fill the form and press the
 * login layout itself, entering the same chain. The static isPersonCanLogin and
 * PersonFragment.isCompanyCanLogin flags are shared with the personal login page.
 */
package com.galravio.personal.main.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingApplication;
import com.galravio.application.TrackingConfig;
import com.galravio.company.adapter.LoginAdapter;
import com.galravio.company.data.QueryData;
import com.galravio.company.interfas.LoginResult;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.main.BaseFragment;
import com.galravio.main.LoginActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Fragment whose views and click handlers are wired by xUtils annotations; init() runs from
 * onViewCreated, after injection, so every field below is set before it is read.
 */
@ContentView(R.layout.login_company)
public class CompanyFragment extends BaseFragment {

	private LoginAdapter loginAdapter;
	@ViewInject(com.galravio.vm_xbtvps.R.id.login_company_acount_et)
	EditText mEtAccount;
	@ViewInject(com.galravio.vm_xbtvps.R.id.login_company_password_et)
	EditText mEtPassword;
	@ViewInject(com.galravio.vm_xbtvps.R.id.login_company_auto_login_cb)
	CheckBox mCbAutoLogin;
	@ViewInject(com.galravio.vm_xbtvps.R.id.login_company_rember_pass_cb)
	CheckBox mCbRemberPass;
	@ViewInject(com.galravio.vm_xbtvps.R.id.login_company_invite_et)
	EditText mEtInvite;
	@ViewInject(com.galravio.vm_xbtvps.R.id.login_company_loading_iv)
	ImageView mIvLoading;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_login_invite_ll)
	LinearLayout mLlInvite;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_login_change_personal_tv)
	TextView mTvChange;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_login_imageview_icon)
	ImageView mIvLogo;
	@ViewInject(com.galravio.vm_xbtvps.R.id.login_company_rl)
	RelativeLayout mRlLogin;

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_login_drop_down)
	ImageView drow_down;

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_login_username_linear)
	LinearLayout username;
	/**
	 * Public static flag, lowered when a company login starts and raised when the validate request
	 * answers or fails, or when invite retries give up.
	 */
	public static boolean isPersonCanLogin = true;


	private PopupWindow popupWindow;

	private JSONObject objectUser = null;
	private int inviteRetries = 0;// 邀请码请求失败后已重试的次数
	/**
	 * Saved users read from the "User" table each time the username row is tapped; an element is
	 * handed to the popup adapter.
	 */
	private List<String> users = new ArrayList<String>();


	/**
	 * Filled by init(); the popup takes its width and horizontal offset from the first element.
	 */
	private int[] displayPx = new int[2];;

	/**
	 * The list is re-read on every tap, so the popup only opens when at least one saved user
	 * exists, and reflects any update or delete made by an earlier login.
	 */
	@Event(com.galravio.vm_xbtvps.R.id.activity_login_username_linear)
	private void onTouch(View v) {
		if (null != users) {
			users.clear();
		}
		users = new QueryData(getActivity()).select("User");
		if (null != users && users.size() > 0) {
			showPopupWindow(users);
		}

	}


	/**
	 * Called by the popup adapter with one saved user as JSON holding "account", "pwd" and
	 * "invite". Unknown keys give empty text through optString. The final performClick runs
	 * loginCompany as if the user had tapped it.
	 */
	LoginResult result = new LoginResult() {

		@Override
		public void result(String content) {

			popupWindow.dismiss();
			try {
				JSONObject json = new JSONObject(content);
				mEtAccount.setText(json.optString("account"));
				mEtPassword.setText(json.optString("pwd"));
				mEtInvite.setText(json.optString("invite"));
				mRlLogin.performClick();

			} catch (JSONException e) {
				e.printStackTrace();
			}


		}
	};

	/**
	 * Toggles the login pager between pages 0 and 1.
	 */
	@Event(com.galravio.vm_xbtvps.R.id.activity_login_change_personal_tv)
	private void changeCompanal(final View view) {
		if (LoginActivity.mVpLogin.getCurrentItem() == 0) {
			LoginActivity.mVpLogin.setCurrentItem(1);
		} else {
			LoginActivity.mVpLogin.setCurrentItem(0);
		}
	}

	@Event(com.galravio.vm_xbtvps.R.id.login_company_rember_pass_cb)
	private void remberPass(View view) {
		CommonUtil.setPreferences("cRemberPass", mCbRemberPass.isChecked());
	}

	/**
	 * Turning auto-login on also forces remember-password on, since an auto login needs the stored
	 * credentials, and writes "pAutoLogin" as false. Turning it off leaves remember-password as it
	 * was.
	 */
	@Event(com.galravio.vm_xbtvps.R.id.login_company_auto_login_cb)
	private void autoLogin(View view) {
		CommonUtil.setPreferences("cAutoLogin", mCbAutoLogin.isChecked());
		if (mCbAutoLogin.isChecked()) {
			mCbRemberPass.setChecked(true);
			CommonUtil.setPreferences("cRemberPass", mCbRemberPass.isChecked());
			CommonUtil.setPreferences("pAutoLogin", false);
		}
	}

	/**
	 * Does nothing while PersonFragment.isCompanyCanLogin is false. Fields are checked in the
	 * order invite, account, password, and only the first empty one is reported.
	 */
	@Event(com.galravio.vm_xbtvps.R.id.login_company_rl)
	private void loginCompany(View view) {
		if (PersonFragment.isCompanyCanLogin) {
			if (TextUtils.isEmpty(mEtInvite.getText().toString())) {
				ToastUtil.showShort("请输入邀请码");
			} else if (TextUtils.isEmpty(mEtAccount.getText().toString())) {
				ToastUtil.showShort("请输入账户名");
			} else if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
				ToastUtil.showShort("请输入密码");
			} else {
				isPersonCanLogin = false;
				// Resets the retry budget so each tap gets up to three invite retries, even if a
				// previous attempt used them up.
				inviteRetries = 0;
				showLoginProgressBar();
				requestInvite(mEtInvite.getText().toString().trim());
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	/**
	 * Restores the form from preferences: the logo, the switch label, the saved credentials and
	 * the checkbox states.
	 */
	private void init() {
		displayPx = CommonUtil.getDisplayPx(getActivity());

		mLlInvite.setVisibility(View.VISIBLE);
		mIvLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_face_byv3));

		String url = (String) CommonUtil.getPreference("AdUrl", String.class);
		// Keeps the text after the last slash as the local file name, e.g. "x/y/logo.png" gives
		// "logo.png". A URL with no slash gives -1 + 1 = 0, so the whole string is used.
		String imageName = url.substring(url.lastIndexOf("/") + 1, url.length());

		mIvLogo.setLayoutParams(calImageLayoutParams(getActivity(), mIvLogo, imageName));
		
		// If the cached file exists it replaces the default logo set above; otherwise the default
		// stays. The download below refreshes the cache for a later start.
		Bitmap bitmap = BitmapFactory.decodeFile(TrackingConfig.DOCUMENT_FILE_PATH + imageName);

		if (null != bitmap) {
			mIvLogo.setImageBitmap(bitmap);
		}
		
		CommonUtil.DownLoadFile(url, imageName);

		String startUrl = (String) CommonUtil.getPreference("StartUrl", String.class);
		String startImageName = startUrl.substring(startUrl.lastIndexOf("/") + 1, startUrl.length());
		CommonUtil.DownLoadFile(startUrl, startImageName);
		// The label and gravity point toward the page the user logged in from last time.
		if((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)){
			mTvChange.setText("< 切换个人版");
			mTvChange.setGravity(Gravity.LEFT);
		}else{
			mTvChange.setText("切换个人版 >");
		}
		if (getResources().getString(R.menu.main).trim().equals("丰乾管家")){
			mTvChange.setVisibility(View.GONE);
		}
		// Without remember-password the fields are cleared, so the brand defaults below can fill
		// the invite field.
		if ((Boolean) CommonUtil.getPreference("cRemberPass", Boolean.class)) {

			mEtAccount.setText((String) CommonUtil.getPreference("cAccount", String.class));
			mEtPassword.setText((String) CommonUtil.getPreference("cPassword", String.class));
			mEtInvite.setText((String) CommonUtil.getPreference("cInvite", String.class));
			mCbRemberPass.setChecked(true);
		}else{
			mEtAccount.setText("");
			mEtPassword.setText("");
			mEtInvite.setText("");
			mCbRemberPass.setChecked(false);
		}
		if ((Boolean) CommonUtil.getPreference("cAutoLogin", Boolean.class)) {
			mCbAutoLogin.setChecked(true);
		}else{
			mCbAutoLogin.setChecked(false);
		}
		// Per-brand default invite codes, chosen by comparing the app name string. Each one
		// applies only when the invite field is still empty after restoring preferences.
		if (getString(R.menu.main).equals("博云V3") && TextUtils.isEmpty(mEtInvite.getText())) {
			mEtInvite.setText("by01");
		}
		if (getString(R.menu.main).equals("北导科技") && TextUtils.isEmpty(mEtInvite.getText())) {
			mEtInvite.setText("TC17");
		}
		if (getString(R.menu.main).equals("星唯车管家") && TextUtils.isEmpty(mEtInvite.getText())) {
			mEtInvite.setText("cy10");
		}
		if (getString(R.menu.main).equals("GPS风控") && TextUtils.isEmpty(mEtInvite.getText())) {
			mEtInvite.setText("FA363");
		}
		if (getString(R.menu.main).equals("润之豪监控系统") && TextUtils.isEmpty(mEtInvite.getText())) {
			mEtInvite.setText("CB08");
		}
		if (getString(R.menu.main).equals("广州吉码科技") && TextUtils.isEmpty(mEtInvite.getText())) {
			mEtInvite.setText("CA192");
		}
		if (getString(R.menu.main).equals("卫脉北斗V3") && TextUtils.isEmpty(mEtInvite.getText())) {
			mEtInvite.setText("CM0511");
		}
		if (getString(R.menu.main).equals("新邦途vps") && TextUtils.isEmpty(mEtInvite.getText())) {
			mEtInvite.setText("CD01");
		}
	}

	/**
	 * Second step of the chain, called only from a successful invite response. It sends the
	 * trimmed account and password as "user" and "psw".
	 */
	private void login() {
		Map<String, String> map = new HashMap<>();
		map.put("user", mEtAccount.getText().toString().trim());
		map.put("psw", mEtPassword.getText().toString().trim());

		// Every response re-enables the button, hides the spinner and raises isPersonCanLogin
		// before the body is parsed.
		TrackingRequest.sendRequest(getActivity(), "validate", map, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				isPersonCanLogin = true;
				mRlLogin.setEnabled(true);
				dismissLoginProgressBar();
				try {
					JSONObject object = new JSONObject(result);
					// A body holding "ErrorCode" is a failure. Only code 0 shows its Detail text,
					// and the user stays on this page.
					if (result.contains("ErrorCode")) {
						if (object.getInt("ErrorCode") == 0) {
							ToastUtil.showShort(object.getString("Detail"));
						}
					} else {
						if(null == objectUser){
							objectUser = new JSONObject();
							objectUser.putOpt("account", mEtAccount.getText().toString().trim());
							objectUser.putOpt("pwd", mEtPassword.getText().toString().trim());
							objectUser.putOpt("invite", mEtInvite.getText().toString().trim());
						}
						String contentUser = objectUser.toString();
						// With remember-password checked, this account's entry in the saved-user
						// table is written; otherwise the entry is deleted, so it drops out of the
						// popup list.
						if (mCbRemberPass.isChecked()) {
							new QueryData(getActivity()).update("User", mEtAccount.getText().toString().trim(), contentUser);
						} else {
							new QueryData(getActivity()).delete("User", mEtAccount.getText().toString().trim());
						}
						CommonUtil.setPreferences("cAccount", mEtAccount.getText().toString().trim());
						CommonUtil.setPreferences("cPassword", mEtPassword.getText().toString().trim());
						CommonUtil.setPreferences("cInvite", mEtInvite.getText().toString().trim());
						// Uid and Token are kept in static Resource fields for the session opened
						// by CompanyMonitorActivity.
						Resource.EVUid = object.optString("Uid");
						Resource.EVToken = object.optString("Token");
						CommonUtil.setPreferences("isCompanyLogin", true);
						Intent intent = new Intent(getActivity(), CompanyMonitorActivity.class);
						intent.putExtra("isNoticeClick", false);
						intent.putExtra("plate", "");
						startActivity(intent);
						showForwardAnim();
						// Finishing the host activity removes the login screen from the back
						// stack.
						getActivity().finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String reason) {
				mRlLogin.setEnabled(true);
				isPersonCanLogin = true;
				dismissLoginProgressBar();
				ToastUtil.showShort(reason);
			}

		});
	}


	/**
	 * A linear interpolator keeps the rotation at constant speed instead of easing at each cycle.
	 */
	private void showLoginProgressBar() {
		Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.sw_rotate);
		rotate.setInterpolator(new LinearInterpolator());
		mIvLoading.setVisibility(View.VISIBLE);
		mIvLoading.setAnimation(rotate);
		mIvLoading.animate();
	}

	private void dismissLoginProgressBar() {
		mIvLoading.clearAnimation();
		mIvLoading.setVisibility(View.GONE);
	}

	/**
	 * First step of the chain. It is sent through the application context, and on failure it calls
	 * itself with the same code.
	 */
	public void requestInvite(final String invite) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Invite", invite);
		TrackingRequest.sendInviteRequest(TrackingApplication.getApplication(), map, new TrackingRequest.SuccessResponseListener() {


			@Override
			public void onResponse(String result) {
				// The spinner is hidden and then shown again below, so it stays visible while
				// validate runs. A JSON failure here leaves it hidden.
				dismissLoginProgressBar();
				try {
					JSONObject object = new JSONObject(result);
					//保存地址
					CommonUtil.setPreferences("CommonUrl", object.getString("web"));
					// These four keys are read back by init() on the next start to find the logo
					// and start images.
					CommonUtil.setPreferences("CenterAdress", object.getString("center"));
					CommonUtil.setPreferences("AdUrl", TrackingApiConfig.IMAGE_HOST_URL+object.getString("login"));
					CommonUtil.setPreferences("StartUrl", TrackingApiConfig.IMAGE_HOST_URL+object.getString("load"));

					// Set before login() is called, so anything reading these static fields during
					// validate sees the servers returned for this invite code.
					TrackingApiConfig.TRACKING_COMMON_URL = object.getString("web");
					TrackingApiConfig.TRACKING_COMMON_CENTER = object.getString("center");
					TrackingApiConfig.TRACKING_COMMON_VIDEO = object.getString("VideoPort");
					// The button is disabled only for the validate step and is re-enabled by
					// either validate listener.
					mRlLogin.setEnabled(false);
					showLoginProgressBar();
					login();

					CommonUtil.setPreferences("lastLoginTypeIsPersonal", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String reason) {
				// The counter is checked before it is raised. Values 0, 1 and 2 retry, so at most
				// three retries and four requests in all. With no network the error is shown at
				// once.
				if (CommonUtil.isNetworkConnected(TrackingApplication.getApplication()) && inviteRetries < 3) {
					inviteRetries++;
					requestInvite(invite);
				} else {
					ToastUtil.showShort(reason);
					dismissLoginProgressBar();
					mRlLogin.setEnabled(true);
					isPersonCanLogin = true;
				}
			}
		});
	}



	@SuppressLint("NewApi")
	private void showPopupWindow(List<String> list) {
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.login_popu, null);

		ListView mListview = (ListView) contentView.findViewById(com.galravio.vm_xbtvps.R.id.list);
		loginAdapter = new LoginAdapter(getActivity(), list, result);
		mListview.setAdapter(loginAdapter);
		// Focusable popup, half as wide as the first displayPx value and dropped below the
		// username row, offset by a fifth of it. For example, 1080 gives a width of 540 and an
		// offset of 216.
		popupWindow = new PopupWindow(contentView, displayPx[0] / 2, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.prompt_bg));
		popupWindow.showAsDropDown(username, displayPx[0] / 5, 0);
	}
}
