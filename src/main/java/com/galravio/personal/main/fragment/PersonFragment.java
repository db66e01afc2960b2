/*
 * Runs the personal-edition login inside LoginActivity's pager in two server steps: an invite code
 * is resolved to server addresses, then account and password are validated. loginPerson checks the
 * three fields and calls requestInvite. Its success handler writes the returned URLs into
 * preferences and TrackingApiConfig and then calls login. login's success handler stores the
 * credentials and the session values in Resource and preferences, then replaces the host with
 * MainActivity. The static isCompanyCanLogin is false while the exchange runs and is set back to
 * true when login answers or the invite request finally fails. Saved accounts can be picked from a
 * popup whose callback refills the fields and presses login again.
 */
package com.galravio.personal.main.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingApplication;
import com.galravio.application.TrackingConfig;
import com.galravio.company.adapter.LoginAdapter;
import com.galravio.company.data.QueryData;
import com.galravio.company.interfas.LoginResult;
import com.galravio.main.BaseFragment;
import com.galravio.main.LoginActivity;
import com.galravio.main.MainActivity;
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
 * 个人版登录界面
 */
@ContentView(R.layout.login_person)
public class PersonFragment extends BaseFragment {
    /**
     * Static flag shared with the company login page. It is false while a personal login is in
     * flight and true again when it ends. CompanyFragment.isPersonCanLogin plays the same role in
     * the other direction.
     */
    public static boolean isCompanyCanLogin = true;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_login_change_company_tv)
    TextView mTvChange;
    @ViewInject(com.galravio.vm_xbtvps.R.id.login_personal_loading_iv)
    ImageView mIvLoading;
    @ViewInject(com.galravio.vm_xbtvps.R.id.login_personal_rl)
    RelativeLayout mRlLogin;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_login_imageview_person_icon)
    ImageView mIvLogo;
    @ViewInject(com.galravio.vm_xbtvps.R.id.login_personal_acount_et)
    EditText mEtAccount;
    @ViewInject(com.galravio.vm_xbtvps.R.id.login_person_invite_et)
    EditText mEtInvite;
    @ViewInject(com.galravio.vm_xbtvps.R.id.login_personal_password_et)
    EditText mEtPassword;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_login_personal_acount_ll)
    LinearLayout username;
    @ViewInject(com.galravio.vm_xbtvps.R.id.login_personal_rember_pass_cb)
    CheckBox mCbRemberPass;
    @ViewInject(com.galravio.vm_xbtvps.R.id.login_parsonal_auto_login_cb)
    CheckBox mCbAutoLogin;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_person_login_invite_ll)
    LinearLayout mLlInvite;
    /**
     * The adapter and popup are rebuilt on each history tap. popupWindow is also dismissed from
     * the selection callback, so that callback must only fire after showPopupWindow has run.
     */
    private LoginAdapter loginAdapter;
    private PopupWindow popupWindow;
    /**
     * Account records loaded from QueryData under "PersonalUser". The list is replaced, not
     * merged, on each history tap.
     */
    private List<String> users = new ArrayList<String>();
    /**
     * JSON built from account, password and invite after a successful login. It is stored through
     * QueryData when "remember password" is checked.
     */
    private JSONObject objectUser = null;
    /**
     * Reset to 0 on each login tap. With the check inviteRetries < 3, a failing invite request is
     * sent at most four times, one attempt plus three retries.
     */
    private int inviteRetries = 0;// 邀请码请求失败后已重试的次数


    /**
     * Filled from CommonUtil.getDisplayPx in init. Its first entry sizes and offsets the history
     * popup.
     */
    private int[] displayPx = new int[2];

    @Event(com.galravio.vm_xbtvps.R.id.activity_login_imageview_person_AccountRecord)
    private void onTouch(View v) {
        // The old list is cleared before being replaced by a fresh query. An empty or null result
        // shows no popup.
        if (users != null) {
            users.clear();
        }
        users = new QueryData(getActivity()).select("PersonalUser");
        if (users != null && users.size() > 0) {
            showPopupWindow(users);
        }

    }

    @Event(com.galravio.vm_xbtvps.R.id.login_personal_rember_pass_cb)
    private void remberPass(View v) {

        // Saves the checkbox state under "pRemberPass". init reads it to decide whether to refill
        // the fields.
        CommonUtil.setPreferences("pRemberPass", mCbRemberPass.isChecked());
    }

    @Event(com.galravio.vm_xbtvps.R.id.login_parsonal_auto_login_cb)
    private void autoLogin(View v) {
        CommonUtil.setPreferences("pAutoLogin", mCbAutoLogin.isChecked());

        // Turning auto login on also forces "remember password" on and stores false under
        // "cAutoLogin". Turning it off leaves both of those untouched.
        if (mCbAutoLogin.isChecked()){
            mCbRemberPass.setChecked(true);
            CommonUtil.setPreferences("pRemberPass", mCbRemberPass.isChecked());
            CommonUtil.setPreferences("cAutoLogin", false);
        }
    }

    @Event(com.galravio.vm_xbtvps.R.id.login_personal_rl)
    private void loginPerson(View v) {

        // The tap is ignored silently while the company page has a login in progress. The fields
        // are checked in order (invite, account, password), and only the first empty one is
        // reported.
        if (CompanyFragment.isPersonCanLogin) {
            if (TextUtils.isEmpty(mEtInvite.getText().toString())) {
                ToastUtil.showShort("请输入邀请码");
            } else if (TextUtils.isEmpty(mEtAccount.getText().toString())) {
                ToastUtil.showShort("请输入账户名");
            } else if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
                ToastUtil.showShort("请输入密码");
            } else {
                // The company page is blocked and the retry count reset before the first network
                // call, so a fresh login starts with a full retry budget.
                isCompanyCanLogin = false;
                inviteRetries = 0;
                showLoginProgressBar();
                requestInvite(mEtInvite.getText().toString().trim());
            }

        }
    }

    @Event(com.galravio.vm_xbtvps.R.id.activity_login_change_company_tv)
    private void changeCompanal(View v) {
        // Flips the shared static pager between page 0 and page 1, whichever page is current.
        if (LoginActivity.mVpLogin.getCurrentItem() == 0) {
            LoginActivity.mVpLogin.setCurrentItem(1);
        } else {
            LoginActivity.mVpLogin.setCurrentItem(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * 界面初始化
     */
    private void init() {
        //获取手机分辨
        displayPx = CommonUtil.getDisplayPx(getActivity());
        // The invite row is always shown on this page.
        mLlInvite.setVisibility(View.VISIBLE);
        //初始化图片
        mIvLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_face_byv3));
        //获取广告条的地址
        String url = (String) CommonUtil.getPreference("AdUrl", String.class);
        // Takes the file name after the last "/"; for example, "img/ad.png" gives "ad.png". With
        // no "/", lastIndexOf returns -1 and the whole string is used.
        String imageName = url.substring(url.lastIndexOf("/") + 1, url.length());
        mIvLogo.setLayoutParams(calImageLayoutParams(getActivity(), mIvLogo, imageName));
        // A copy downloaded earlier is shown if it exists in TrackingConfig.DOCUMENT_FILE_PATH.
        // Otherwise the bundled default set just above stays, and the download below refreshes the
        // file for the next launch.
        Bitmap bitmap = BitmapFactory.decodeFile(TrackingConfig.DOCUMENT_FILE_PATH + imageName);
        if (bitmap != null) {
            mIvLogo.setImageBitmap(bitmap);
        }
        //下载广告图片
        CommonUtil.DownLoadFile(url, imageName);


        // 下载除广告条外的其它广告
        String startImageUrl = (String) CommonUtil.getPreference("StartUrl", String.class);
        // The start image goes through the same name extraction and download as the banner, but it
        // is not displayed here.
        String startImageName = startImageUrl.substring(startImageUrl.lastIndexOf("/") + 1, startImageUrl.length());
        CommonUtil.DownLoadFile(startImageUrl, startImageName);


        // The switch label's arrow and alignment depend on which edition was used last. The flag
        // is written as true after a successful invite request.
        if((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)){
            mTvChange.setText("切换企业版 >");
            mTvChange.setGravity(Gravity.RIGHT);
        }else{
            mTvChange.setText("< 切换企业版");
        }

        // Saved account, password and invite are restored only when "remember password" was on.
        // Otherwise all three fields are blanked so no earlier values remain.
        if ((Boolean) CommonUtil.getPreference("pRemberPass", Boolean.class)) {
            mEtAccount.setText((String) CommonUtil.getPreference("pAccount", String.class));
            mEtPassword.setText((String) CommonUtil.getPreference("pPassword", String.class));
            mEtInvite.setText((String) CommonUtil.getPreference("pInvite", String.class));
            mCbRemberPass.setChecked(true);
        } else {
            mEtAccount.setText("");
            mEtPassword.setText("");
            mEtInvite.setText("");
            mCbRemberPass.setChecked(false);
        }

        // Only the checkbox is restored here; nothing in this fragment starts a login
        // automatically from this preference.
        if ((Boolean) CommonUtil.getPreference("pAutoLogin", Boolean.class)) {
            mCbAutoLogin.setChecked(true);
        }else{
            mCbAutoLogin.setChecked(false);
        }


        // Each block below prefills a fixed invite code when the string resource matches a given
        // build name and the invite field is still empty. A remembered invite is therefore never
        // overwritten, and at most one block can match.
        if (getString(R.menu.main).equals("样本甲") && TextUtils.isEmpty(mEtInvite.getText())) {
            mEtInvite.setText("by01");
        }

        if (getString(R.menu.main).equals("样本乙") && TextUtils.isEmpty(mEtInvite.getText())) {
            mEtInvite.setText("TC17");
        }

        if (getString(R.menu.main).equals("样本丙") && TextUtils.isEmpty(mEtInvite.getText())) {
            mEtInvite.setText("cy10");
        }

        if (getString(R.menu.main).equals("GPS风控") && TextUtils.isEmpty(mEtInvite.getText())) {
            mEtInvite.setText("FA363");
        }

        if (getString(R.menu.main).equals("样本丁") && TextUtils.isEmpty(mEtInvite.getText())) {
            mEtInvite.setText("CB08");
        }

        if (getString(R.menu.main).equals("样本戊") && TextUtils.isEmpty(mEtInvite.getText())) {
            mEtInvite.setText("CA192");
        }

        if (getString(R.menu.main).equals("样本己") && TextUtils.isEmpty(mEtInvite.getText())) {
            mEtInvite.setText("CM0511");
        }
        if (getString(R.menu.main).equals("样本庚") && TextUtils.isEmpty(mEtInvite.getText())) {
            mEtInvite.setText("CD01");
        }


    }

    /**
     * 登陆
     */
    private void login() {
        // Sends the trimmed account as "cph" and the trimmed password as "psw" to the "validate"
        // request.
        Map<String, String> map = new HashMap<String, String>();
        map.put("cph", mEtAccount.getText().toString().trim());
        map.put("psw", mEtPassword.getText().toString().trim());
        // This request only runs after requestInvite has stored the server addresses that it
        // depends on.
        TrackingRequest.sendRequest(getActivity(), "validate", map, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                // Any answer releases the company page, re-enables the login row and stops the
                // spinner, before the body is parsed.
                isCompanyCanLogin = true;
                mRlLogin.setEnabled(true);
                dismissLoginProgressBar();
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // A body containing "ErrorCode" counts as a failure; its Detail text is shown
                    // only when the code is 0. Any other body is treated as success and must carry
                    // VehID, Token and Cph, or the JSONException skips the rest.
                    if (result.contains("ErrorCode")) {
                        if (jsonObject.getInt("ErrorCode") == 0) {
                            ToastUtil.showShort(jsonObject.getString("Detail"));
                        }
                    } else {

                        //保存用户信息至数据库
                        if (objectUser == null) {
                            objectUser = new JSONObject();
                            objectUser.putOpt("account", mEtAccount.getText().toString().trim());
                            objectUser.putOpt("pwd", mEtPassword.getText().toString().trim());
                            objectUser.putOpt("invite", mEtInvite.getText().toString().trim());
                        }
                        String contentUser = objectUser.toString();
                        // 保存用户登陆信息
                        if (mCbRemberPass.isChecked()) {
                            // When "remember password" is checked, the account's JSON record is
                            // written under "PersonalUser"; otherwise that account's record is
                            // deleted, so it leaves the history popup.
                            new QueryData(getActivity()).update("PersonalUser", mEtAccount.getText().toString().trim(), contentUser);
                        } else {
                            new QueryData(getActivity()).delete("PersonalUser", mEtAccount.getText().toString().trim());
                        }


                        // Credentials are always saved to preferences, whatever the checkbox says.
                        // init only reads them back when "pRemberPass" is true.
                        CommonUtil.setPreferences("pAccount", mEtAccount.getText().toString().trim());
                        CommonUtil.setPreferences("pPassword", mEtPassword.getText().toString().trim());
                        CommonUtil.setPreferences("pInvite", mEtInvite.getText().toString().trim());
                        CommonUtil.setPreferences("VehID", jsonObject.getInt("VehID"));
                        CommonUtil.setPreferences("Token", jsonObject.getString("Token"));
                        CommonUtil.setPreferences("Cph", jsonObject.getString("Cph"));
                        // The in-memory Resource values are what SettingFragment later shows and
                        // passes on. The preferences hold the same values.
                        Resource.VehID = jsonObject.getInt("VehID");
                        Resource.Token = jsonObject.getString("Token");
                        Resource.Cph = jsonObject.getString("Cph");
                        // Records that the last session was personal, not company.
                        CommonUtil.setPreferences("isCompanyLogin", false);
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                        showForwardAnim();
                        // The login activity is finished so that Back from MainActivity does not
                        // return here.
                        getActivity().finish();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String reason) {
                // A network failure restores the same state as a normal answer and shows the
                // reason.
                isCompanyCanLogin = true;
                mRlLogin.setEnabled(true);
                dismissLoginProgressBar();
                ToastUtil.showShort(reason);
            }
        });
    }


    /**
     * 显示登录等待框
     */
    private void showLoginProgressBar() {
        // The spinner turns at constant speed because of the linear interpolator.
        Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.sw_rotate);
        rotate.setInterpolator(new LinearInterpolator());
        mIvLoading.setVisibility(View.VISIBLE);
        mIvLoading.setAnimation(rotate);
        mIvLoading.animate();
    }

    /**
     * 取消对话框显示
     */
    private void dismissLoginProgressBar() {
        // The animation must be cleared before hiding; setVisibility alone would leave it
        // attached.
        mIvLoading.clearAnimation();
        mIvLoading.setVisibility(View.GONE);
    }

    /**
     * 点击登录
     *  @param invite
     */
    public void requestInvite(final String invite) {

        // The invite code is sent under the key "Invite" through the application context, not the
        // activity.
        Map<String, String> map = new HashMap<String, String>();
        map.put("Invite", invite);
        TrackingRequest.sendInviteRequest(TrackingApplication.getApplication(), map,
                new TrackingRequest.SuccessResponseListener() {

                    @Override
                    public void onResponse(String response) {
                        // The spinner is stopped here and restarted just below when the login step
                        // begins.
                        dismissLoginProgressBar();
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The web and center addresses go both into preferences and into the
                            // static TrackingApiConfig fields. The banner and start image URLs are
                            // built by prefixing IMAGE_HOST_URL to the returned "login" and "load"
                            // paths.
                            CommonUtil.setPreferences("CommonUrl", jsonObject.getString("web"));
                            CommonUtil.setPreferences("CenterAdress", jsonObject.getString("center"));

                            CommonUtil.setPreferences("AdUrl", TrackingApiConfig.IMAGE_HOST_URL + jsonObject.getString("login"));
                            CommonUtil.setPreferences("StartUrl", TrackingApiConfig.IMAGE_HOST_URL + jsonObject.getString("load"));

                            TrackingApiConfig.TRACKING_COMMON_URL = jsonObject.getString("web");
                            TrackingApiConfig.TRACKING_COMMON_CENTER = jsonObject.getString("center");
                            TrackingApiConfig.TRACKING_COMMON_VIDEO = jsonObject.getString("VideoPort");

                            // The login row is disabled only for the validate step; both login
                            // callbacks re-enable it.
                            mRlLogin.setEnabled(false);
                            showLoginProgressBar();
                            login();
                            // This flag is set when the invite succeeds, before validation has
                            // answered.
                            CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new TrackingRequest.ErrorResponseListener() {

                    @Override
                    public void onErrorResponse(String reason) {

                        // A retry happens only while the device reports a network connection and
                        // fewer than three retries have been made. Trace: failures with the count
                        // at 0, 1 and 2 retry, and a failure at 3 ends the attempt.
                        if (CommonUtil.isNetworkConnected(TrackingApplication.getApplication()) && inviteRetries < 3) {
                            // 嵌套请求
                            inviteRetries++;
                            requestInvite(invite);
                        } else {
                            // The final failure shows the last reason, stops the spinner and
                            // releases both login buttons.
                            ToastUtil.showShort(reason);
                            dismissLoginProgressBar();
                            mRlLogin.setEnabled(true);
                            isCompanyCanLogin = true;
                        }
                    }
                });
    }



    /**
     * 个人版展示登陆用户的弹出框
     *
     * @param list
     */
    private void showPopupWindow(List<String> list) {

        // The popup is rebuilt on every call from login_popu, and the fragment's result callback
        // handles the chosen row.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.login_popu, null);
        ListView mListview = (ListView) view.findViewById(com.galravio.vm_xbtvps.R.id.list);

        loginAdapter = new LoginAdapter(getActivity(), list, result);

        mListview.setAdapter(loginAdapter);

        // 使用view创建一个popupWindow
        popupWindow = new PopupWindow(view, displayPx[0] / 2, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The popup is half the first displayPx entry wide and is shifted right by a fifth of it
        // under the account row. With 1080 the popup is 540 wide and shifted 216.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.prompt_bg));
        popupWindow.showAsDropDown(username, displayPx[0] / 5, 0);

    }

    /**
     * 历史账号选择回调
     */
    LoginResult result = new LoginResult() {

        @Override
        public void result(String content) {

            // Uses the popup from the last showPopupWindow call, which is open while its rows can
            // be tapped.
            popupWindow.dismiss();
            try {
                JSONObject mObject = new JSONObject(content);
                mEtAccount.setText(mObject.optString("account"));
                mEtPassword.setText(mObject.optString("pwd"));
                mEtInvite.setText(mObject.optString("invite"));

                // A stored record missing a key yields an empty string from optString.
                // performClick then runs loginPerson, and loginPerson's empty-field checks catch
                // it.
                mRlLogin.performClick();

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    };
}
