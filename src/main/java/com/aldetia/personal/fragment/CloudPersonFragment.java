/*
 * Handles sign-in on the personal page of a two-page login screen. init fills the account,
 * password and checkbox fields from stored preferences. Tapping the login area checks that both
 * fields are filled, disables the button, shows a spinning icon and calls login. On success, login
 * stores the account, sets the shared Resource fields, updates the local user list and opens the
 * main screen. The static isCompanyCanLogin flag is false while a request is in flight and
 * restored by either response, and a login only starts while CloudCompanyFragment.isPersonCanLogin
 * is true. Tapping the account row lists saved users in a popup, and choosing one refills the
 * fields and starts a login.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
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
import com.galravio.company.adapter.LoginAdapter;
import com.galravio.company.data.QueryData;
import com.galravio.company.interfas.LoginResult;
import com.galravio.main.BaseFragment;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.personal.main.CloudMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.cloud_login_person)
public class CloudPersonFragment extends BaseFragment {
	@ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_personal_acount_et)
	EditText mEtAccount;
	@ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_personal_password_et)
	EditText mEtPassword;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_cloudperson_login_invite_ll)
	LinearLayout mLlInvite;
	@ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_person_invite_et)
	EditText mEtInvite;
	@ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_personal_rember_pass_cb)
	CheckBox mCbRemberPass;
	@ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_parsonal_auto_login_cb)
	CheckBox mCbAutoLogin;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_change_company_tv)
	TextView mTvChange;
	@ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_personal_rl)
	RelativeLayout mRlLogin;
	@ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_personal_loading_iv)
	ImageView mIvLoading;

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_imageview_person_icon)
	ImageView mIvLogo;

	/**
	 * Static and public, so it is shared across instances; set false when a login request starts
	 * and true again in both response handlers.
	 */
	public static boolean isCompanyCanLogin = true;

	/**
	 * Account names loaded from the CloudPersonalUser store; the list is replaced on each tap of
	 * the account row, not appended to.
	 */
	private List<String> users = new ArrayList<String>();

	/**
	 * Filled in init from CommonUtil.getDisplayPx; index 0 sets the popup width to half and its x
	 * offset to a fifth, e.g. 1080 gives a 540 px popup shifted 216 px.
	 */
	private int[] displayPx = new int[2];

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_personal_acount_ll)
	LinearLayout username;
	private LoginAdapter loginAdapter;
	private PopupWindow popupWindow;

	@Event(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_personal_acount_ll)
	private void onTouch(View v) {
		if (users != null) {
			users.clear();
		}
		// Reloaded on every tap so accounts saved by the latest login appear; the popup opens only
		// when at least one user is stored.
		users = new QueryData(getActivity()).select("CloudPersonalUser");
		if (users != null && users.size() > 0) {
			showPopupWindow(users);
		}
	}

	@Event(com.galravio.vm_xbtvps.R.id.cloudlogin_personal_rember_pass_cb)
	private void remberPass(View view) {
		// Written at once on toggle, so init can restore the checkbox and refill the fields on the
		// next visit.
		CommonUtil.setPreferences("pCloudRemberPass", mCbRemberPass.isChecked());
	}

	@Event(com.galravio.vm_xbtvps.R.id.cloudlogin_parsonal_auto_login_cb)
	private void autoLogin(View view) {
		CommonUtil.setPreferences("pCloudAutoLogin", mCbAutoLogin.isChecked());
		if (mCbAutoLogin.isChecked()) {//选中自动登陆
			// Auto-login forces remember-password on and stores that as well, and it also writes
			// false to the separate cloudAutoLogin key.
			mCbRemberPass.setChecked(true);
			CommonUtil.setPreferences("pCloudRemberPass", mCbRemberPass.isChecked());
			CommonUtil.setPreferences("cloudAutoLogin",false);
		}
	}

	@Event(com.galravio.vm_xbtvps.R.id.cloudlogin_personal_rl)
	private void loginPerson(View view) {
		// While CloudCompanyFragment.isPersonCanLogin is false, the tap is ignored with no
		// message.
		if (CloudCompanyFragment.isPersonCanLogin) {
			if (TextUtils.isEmpty(mEtAccount.getText().toString())) {
				ToastUtil.showShort("请输入账户名");
				return;
			}
			if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
				ToastUtil.showShort("请输入密码");
				return;
			}
			// The cleared flag and the disabled button stop a second tap from starting another
			// request until a response handler restores them.
			isCompanyCanLogin = false;
			mRlLogin.setEnabled(false);
			showLoginProgressBar();
			login();
			// Saved as soon as the request is sent, before its outcome is known; init reads it to
			// pick the switch label's text and alignment.
			CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		}
	}

	@Event(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_change_company_tv)
	private void changeCompanal(View view) {
		// Toggles the shared ViewPager between pages 0 and 1, so the same link works from either
		// page.
		int i = CloudLoginActivity.mVpLogin.getCurrentItem();
		if (i == 0) {
			CloudLoginActivity.mVpLogin.setCurrentItem(1);
		} else {
			CloudLoginActivity.mVpLogin.setCurrentItem(0);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	private void init() {
		// displayPx must be set here before showPopupWindow uses it.
		displayPx = CommonUtil.getDisplayPx(getActivity());
		String name = getString(R.menu.main);
		// The layout's logo is replaced only when this string lacks the fixed name text.
		if (!name.contains("悟空车联")) {
			mIvLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_byv3));
		}
		mIvLogo.setLayoutParams(calImageLayoutParams(getActivity(), mIvLogo, null));
		mLlInvite.setVisibility(View.GONE);

		if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
			mTvChange.setText("切换企业版 >");
			mTvChange.setGravity(Gravity.RIGHT);
		} else {
			mTvChange.setText("< 切换企业版");
		}

		if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
			mTvChange.setText("切换企业版 >");
			mTvChange.setGravity(Gravity.RIGHT);
		} else {
			mTvChange.setText("< 切换企业版");
		}

		// 设置是否记住密码
		if ((Boolean) CommonUtil.getPreference("pCloudRemberPass", Boolean.class)) {
			// The stored password can be an empty string, because login saves it only when
			// remember or auto-login was checked.
			mEtAccount.setText((String) CommonUtil.getPreference("pCloudAccount", String.class));
			mEtPassword.setText((String) CommonUtil.getPreference("pCloudPassword", String.class));
			mCbRemberPass.setChecked(true);
		} else {
			// Without remember, all three fields start empty, including the hidden invite field.
			mEtAccount.setText("");
			mEtPassword.setText("");
			mEtInvite.setText("");
			mCbRemberPass.setChecked(false);
		}
		if ((Boolean) CommonUtil.getPreference("pCloudAutoLogin", Boolean.class)) {
			mCbAutoLogin.setChecked(true);
		} else {
			mCbAutoLogin.setChecked(false);
		}
	}

	/**
	 * Sends the trimmed account and password under the keys plate and psw. Both callbacks
	 * re-enable the button, restore the flag and stop the spinner before they handle the result.
	 */
	private void login() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("plate", mEtAccount.getText().toString().trim());
		map.put("psw", mEtPassword.getText().toString().trim());
		String method = "login/AppSingleLogin/login.json";
		CloudRequest.sendRecordRequest(getActivity(), method, map, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String result) {
				mRlLogin.setEnabled(true);
				isCompanyCanLogin = true;
				dismissLoginProgressBar();
				try {
					JSONObject object = new JSONObject(result);
					// Success needs flag to be the string 1; any other value shows the server's
					// msg text. A JSON parse failure is only printed, so the user stays here with
					// the button enabled again.
					if (object.optString("flag").equals("1")) {
						JSONObject dataoObject = object.optJSONObject("obj");

						// 密码只在选了记住密码或自动登录时才保存到本机
						boolean keepPassword = mCbRemberPass.isChecked() || mCbAutoLogin.isChecked();
						// The account is always stored. With both boxes unchecked the stored
						// password is empty, while Resource.cloudPassword still holds the typed
						// value for this session.
						CommonUtil.setPreferences("pCloudAccount", mEtAccount.getText().toString().trim());
						CommonUtil.setPreferences("pCloudPassword", keepPassword ? mEtPassword.getText().toString().trim() : "");
						Resource.cloudPassword = mEtPassword.getText().toString().trim();

						// VehID falls back to 0 if obj lacks it. These Resource values are read by
						// other screens, such as the settings page, which shows cloudCph and
						// passes cloudVehID.
						Resource.cloudVehID = dataoObject.optInt("VehID");
						Resource.cloudCph = mEtAccount.getText().toString().trim();
						// The saved user record is JSON with account and pwd, stored under the
						// account name. The popup's result handler reads these keys back.
						JSONObject objectUser = new JSONObject();
						objectUser.putOpt("account", mEtAccount.getText().toString().trim());
						objectUser.putOpt("pwd", keepPassword ? mEtPassword.getText().toString().trim() : "");
						String contentUser = objectUser.toString();
						new QueryData(getActivity()).update("CloudPersonalUser", mEtAccount.getText().toString().trim(),
								contentUser);
						Resource.LOGIN_SYSTEM_TIME = System.currentTimeMillis();//记录登陆时间
						Intent intent = new Intent(getActivity(), CloudMainActivity.class);
						// Tells the main screen this sign-in was manual, not an automatic login.
						intent.putExtra("pCloudAutoLogin",false);
						startActivity(intent);
						showForwardAnim();
						// Finishing the host activity takes the login screen off the back stack.
						getActivity().finish();
					} else {
						ToastUtil.showShort(object.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String reason) {
				isCompanyCanLogin = true;
				mRlLogin.setEnabled(true);
				dismissLoginProgressBar();
				ToastUtil.showShort(reason);
			}
		});
	}

	/**
	 * Paired with dismissLoginProgressBar, which clears the animation and hides the icon again.
	 */
	private void showLoginProgressBar() {
		Animation animationRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.sw_rotate);
		// 必须设置，否则不能匀速转动
		animationRotate.setInterpolator(new LinearInterpolator());
		mIvLoading.setVisibility(View.VISIBLE);
		mIvLoading.setAnimation(animationRotate);
		mIvLoading.animate();
	}

	private void dismissLoginProgressBar() {
		mIvLoading.clearAnimation();
		mIvLoading.setVisibility(View.GONE);
	}

	/**
	 * Builds a focusable dropdown under the account row; the adapter reports the chosen entry
	 * through result.
	 */
	private void showPopupWindow(List<String> list) {
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.login_popu, null);
		ListView mListview = (ListView) contentView.findViewById(com.galravio.vm_xbtvps.R.id.list);
		loginAdapter = new LoginAdapter(getActivity(), list, result);
		mListview.setAdapter(loginAdapter);
		popupWindow = new PopupWindow(contentView, displayPx[0] / 2, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.prompt_bg));
		popupWindow.showAsDropDown(username, displayPx[0] / 5, 0);
	}

	/**
	 * Gets the chosen user as a JSON string, fills account, password and invite (a missing key
	 * gives empty text), then simulates a login tap. The usual empty-field checks therefore still
	 * apply, and an entry saved with an empty pwd stops at the password prompt.
	 */
	LoginResult result = new LoginResult() {
		@Override
		public void result(String result) {
			// The popup is dismissed first, so it closes even when parsing fails.
			popupWindow.dismiss();
			JSONObject json;
			try {
				json = new JSONObject(result);
				mEtAccount.setText(json.optString("account"));
				mEtPassword.setText(json.optString("pwd"));
				mEtInvite.setText(json.optString("invite"));
				mRlLogin.performClick();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
}
