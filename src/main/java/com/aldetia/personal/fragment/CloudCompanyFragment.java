/*
 * Company-side cloud login screen. When the view is created it restores the saved account,
 * password and checkbox state from preferences. The login button checks the input, posts the
 * trimmed credentials to the cloud login endpoint and, when the reply's flag is "1", saves the
 * returned account data, upserts the user into the local "CloudUser" table and opens the monitor
 * screen. The static isPersonCanLogin, read by the personal tab, and
 * CloudPersonFragment.isCompanyCanLogin, read here, stop both tabs from logging in at the same
 * time. The drop-down arrow lists saved users in a popup, and picking one goes back through the
 * same login button path.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.aldetia.company.main.CloudMonitorActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.cloud_login_company)
public class CloudCompanyFragment extends BaseFragment {

    @ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_company_rl)
    RelativeLayout mRlLogin;

    @ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_company_acount_et)
    EditText mEtAccount;

    @ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_company_password_et)
    EditText mEtPassword;

    @ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_company_invite_et)
    EditText mEtInvite;

    @ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_company_rember_pass_cb)
    CheckBox mCbRemberPass;

    @ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_company_auto_login_cb)
    CheckBox mCbAutoLogin;

    @ViewInject(com.galravio.vm_xbtvps.R.id.cloudlogin_company_loading_iv)
    ImageView mIvLoading;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_imageview_icon)
    ImageView mIvLogo;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_change_personal_tv)
    TextView mTvChange;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_invite_ll)
    LinearLayout mLlInvite;

    // 公司端登录请求进行中时为false，个人端据此不能点击登录
    public static boolean isPersonCanLogin = true;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_drop_down)
    ImageView drow_down;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_username_linears)
    LinearLayout username;
    private PopupWindow popupWindow;
    private LoginAdapter loginAdapter;
    private List<String> users = new ArrayList<String>();
    /**
     * Filled in init(), and index 0 is used as the screen width when sizing the popup. For
     * example, a 1080 px wide screen gives a 540 px wide popup shifted 216 px right of the
     * username row.
     */
    private int[] displayPx = new int[2];

    /**
     * Flips the activity's pager: page 0 goes to page 1, and any other page goes back to 0.
     */
    @Event(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_change_personal_tv)
    private void changeCompanal(View v) {
        int position = CloudLoginActivity.mVpLogin.getCurrentItem();
        if (position == 0) {
            CloudLoginActivity.mVpLogin.setCurrentItem(1);
        } else {
            CloudLoginActivity.mVpLogin.setCurrentItem(0);
        }
    }

    @Event(com.galravio.vm_xbtvps.R.id.activity_cloudlogin_drop_down)
    private void onTouch(View v) {//点击下拉箭头
        if (users != null) {
            users.clear();
        }
        // If the query throws, users is still the list that was just cleared, so the size check
        // below shows no popup. If select returns null, the null check above skips clear() on the
        // next tap.
        try {
            CloudCompanyFragment.this.users = new QueryData(getActivity()).select("CloudUser");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The popup appears only when at least one saved user exists.
        if (users != null && users.size() > 0) {
            showPopupWindow(users);
        }
    }

    /**
     * The state is saved on every click, and init() reads it back to decide whether to refill the
     * fields.
     */
    @Event(com.galravio.vm_xbtvps.R.id.cloudlogin_company_rember_pass_cb)
    private void remberPass(View v) {
        CommonUtil.setPreferences("cloudRemberPass", mCbRemberPass.isChecked());
    }

    @Event(com.galravio.vm_xbtvps.R.id.cloudlogin_company_auto_login_cb)
    private void autoLogin(View v) {
        CommonUtil.setPreferences("cloudAutoLogin", mCbAutoLogin.isChecked());

        // Checking auto-login also turns remember-password on and sets the personal side's
        // "pCloudAutoLogin" preference to false. Unchecking auto-login leaves remember-password as
        // it is.
        if (mCbAutoLogin.isChecked()) {
            // 选中自动登录则默认选中记住密码
            mCbRemberPass.setChecked(true);
            CommonUtil.setPreferences("cloudRemberPass", mCbRemberPass.isChecked());

            CommonUtil.setPreferences("pCloudAutoLogin", false);
        }
    }

    @Event(com.galravio.vm_xbtvps.R.id.cloudlogin_company_rl)
    private void loginCompany(View v) {
        // The whole click is ignored while the personal tab's request is in flight. The account is
        // checked before the password. The text is not trimmed here, so a field of only spaces
        // passes this check but is sent as an empty string by login().
        if (CloudPersonFragment.isCompanyCanLogin) {
            if (TextUtils.isEmpty(mEtAccount.getText().toString())) {
                ToastUtil.showShort("请输入账户名");
                return;
            } else if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
                ToastUtil.showShort("请输入密码");
                return;
            }

            // Blocks the personal tab, disables this button and starts the spinner before sending.
            // Both response listeners in login() undo all three.
            isPersonCanLogin = false;
            mRlLogin.setEnabled(false);
            showLoginProgressBar();
            login();

            // 记录最后一次登录类型为公司端
            CommonUtil.setPreferences("lastLoginTypeIsPersonal", false);
        }
    }

    // 初始化
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        displayPx = CommonUtil.getDisplayPx(getActivity());
        // The logo is replaced unless that string resource contains the given text; the layout
        // params are recalculated in either case.
        if (!getString(R.menu.main).contains("示例品牌")) {
            mIvLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_byv3));
        }
        mIvLogo.setLayoutParams(calImageLayoutParams(getActivity(), mIvLogo, null));
        // The result is unboxed to boolean, so the preference helper must return a non-null
        // Boolean for this key. If the last login was personal, the label's arrow points left and
        // the text is left-aligned.
        boolean last = (boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class);
        if (last) {
            // 切换个人版
            mTvChange.setText("< 切换个人版");
            mTvChange.setGravity(Gravity.LEFT);
        } else {
            mTvChange.setText("切换个人版 >");
        }
        mLlInvite.setVisibility(View.GONE);
        boolean isRember = (boolean) CommonUtil.getPreference("cloudRemberPass", Boolean.class);
        // The fields are refilled only when remember-password was saved as true; otherwise they
        // are cleared, so nothing from a previous session stays visible.
        if (isRember) {
            mEtAccount.setText((String) CommonUtil.getPreference("cloudAccount", String.class));
            mEtPassword.setText((String) CommonUtil.getPreference("cloudPassword", String.class));
            mCbRemberPass.setChecked(true);
        } else {
            mEtAccount.setText("");
            mEtPassword.setText("");
            mCbRemberPass.setChecked(false);
        }
        boolean isAuto = (boolean) CommonUtil.getPreference("cloudAutoLogin", Boolean.class);
        if (isAuto) {
            mCbAutoLogin.setChecked(true);
        } else {
            mCbAutoLogin.setChecked(false);
        }
    }

    private void login() {
        Map<String, String> map = new HashMap<>();
        map.put("user", mEtAccount.getText().toString().trim());
        map.put("psw", mEtPassword.getText().toString().trim());
        String method = "login/AppLogin/login.json";
        CloudRequest.sendRecordRequest(getActivity(), method, map, new TrackingRequest.SuccessResponseListener() {

            @Override
            public void onResponse(String result) {
                // Unlocks the UI before parsing, so the button and the personal tab come back even
                // if the reply is rejected or is malformed JSON.
                isPersonCanLogin = true;
                mRlLogin.setEnabled(true);
                dismissLoginProgressBar();
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("flag").equals("1")) {
                        JSONObject dataoObject = object.optJSONObject("obj");

                        // 记录账号密码，密码只在选了记住密码或自动登录时才保存到本机
                        boolean keepPassword = mCbRemberPass.isChecked() || mCbAutoLogin.isChecked();
                        CommonUtil.setPreferences("cloudAccount", dataoObject.optString("name"));
                        CommonUtil.setPreferences("cloudPassword", keepPassword ? dataoObject.optString("password") : "");
                        // Keeps the server-returned password in memory for this session, whatever
                        // keepPassword is.
                        Resource.cloudPassword = dataoObject.optString("password");

                        Resource.cloudEVUid = dataoObject.optInt("userId");

                        JSONObject objectUser = new JSONObject();
                        objectUser.putOpt("account", mEtAccount.getText().toString().trim());
                        objectUser.putOpt("pwd", keepPassword ? mEtPassword.getText().toString().trim() : "");
                        String contentUser = objectUser.toString();
                        // The local row is keyed by the trimmed account that was typed. When the
                        // password is not kept, pwd is empty, so picking that user from the popup
                        // fills an empty password and the login click stops at the password check.
                        new QueryData(getActivity()).update("CloudUser", mEtAccount.getText().toString().trim(), contentUser);

                        Resource.LOGIN_SYSTEM_TIME = System.currentTimeMillis();
                        Intent intent = new Intent(getActivity(), CloudMonitorActivity.class);
                        // false marks this as a manual login for the monitor screen. Finishing the
                        // login activity afterwards removes it from the back stack.
                        intent.putExtra("cloudAutoLogin", false);
                        startActivity(intent);
                        showForwardAnim();
                        getActivity().finish();

                    } else {
                        // Any flag other than "1" shows the server's msg text as the toast.
                        ToastUtil.showShort(object.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged; the UI was already reset above.
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String result) {
                // The error text is shown directly, then the same three reset steps as the success
                // path run.
                ToastUtil.showShort(result);
                isPersonCanLogin = true;
                mRlLogin.setEnabled(true);
                dismissLoginProgressBar();
            }
        });

    }

    // 显示登录等待条
    private void showLoginProgressBar() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.sw_rotate);
        // A linear interpolator keeps the rotation at a constant speed with no easing at each
        // loop.
        anim.setInterpolator(new LinearInterpolator());
        mIvLoading.setVisibility(View.VISIBLE);
        mIvLoading.setAnimation(anim);
        mIvLoading.animate();
    }

    // 隐藏登录等待条
    private void dismissLoginProgressBar() {
        mIvLoading.clearAnimation();
        mIvLoading.setVisibility(View.GONE);
    }

    private void showPopupWindow(List<String> users) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.login_popu, null);
        ListView mListview = (ListView) contentView.findViewById(com.galravio.vm_xbtvps.R.id.list);
        loginAdapter = new LoginAdapter(getActivity(), users, result);
        mListview.setAdapter(loginAdapter);
        // Focusable, so a tap outside closes it, and it is half the screen wide.
        popupWindow = new PopupWindow(contentView, displayPx[0] / 2,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.prompt_bg));
        popupWindow.showAsDropDown(username, displayPx[0] / 5, 0);
    }

    /**
     * Receives JSON holding account and pwd, the same shape login() writes to "CloudUser". It
     * fills both fields and clicks login programmatically, so validation and the request run
     * exactly as for a manual tap.
     */
    LoginResult result = new LoginResult() {
        @Override
        public void result(String result) {
            popupWindow.dismiss();
            try {
                JSONObject json = new JSONObject(result);
                mEtAccount.setText(json.optString("account"));
                mEtPassword.setText(json.optString("pwd"));
                mRlLogin.performClick();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
