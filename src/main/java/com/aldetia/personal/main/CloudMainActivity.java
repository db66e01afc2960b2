/*
 * Hosts the personal cloud main screen: a radio group switches between four tab fragments and
 * resets the title bar through super.init for each tab. At start it shows the homepage tab. It
 * then either auto-logs in with stored credentials or goes straight to fetching the vehicle
 * group's emergency contact. That number feeds the title-bar SOS button, which offers a direct
 * call or a notice when none is known. The static instance and isNotice fields are shared with
 * other classes, and a double press of back within two seconds exits the process.
 */
package com.aldetia.personal.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.personal.fragment.CloudHomePageFragment;
import com.aldetia.personal.fragment.CloudMessageFragment;
import com.aldetia.personal.fragment.CloudMonitorFragment;
import com.aldetia.personal.fragment.CloudSettingFragment;
import com.aldetia.personal.setting.CloudJpushUtil;
import com.aldetia.personal.setting.CloudPushRegister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_main_cloudperson)
public class CloudMainActivity extends BaseActivity {

    @ViewInject(com.galravio.vm_xbtvps.R.id.main_tab_rg_cloud)
    RadioGroup mRgTab;
    /**
     * Built once with the activity and listed in fragmentList in tab order (homepage, monitor,
     * message, setting); tab switches hide and show these same objects instead of creating new
     * ones.
     */
    Fragment homepageFragment = new CloudHomePageFragment(), monitorFragment = new CloudMonitorFragment(),
            messFragment = new CloudMessageFragment(), settingFragment = new CloudSettingFragment();// 需要显示的目标fragment
    List<Fragment> fragmentList;
    private FragmentManager fragmentManager;
    int lastCheckId = 0;
    /**
     * Set in initView and cleared in onDestroy, so it is null before onCreate and after the
     * activity is destroyed; other classes use it as a Context.
     */
    public static FragmentActivity instance;

    @ViewInject(com.galravio.vm_xbtvps.R.id.linear_cloud)
    LinearLayout linear;

    PopupWindow popupWindow;
    private long lastClickTime = 0;// 按钮点击间隔时间，防止多次点击，太快占用资源
    /**
     * True only between onResume and onPause, i.e. while this screen is in the foreground.
     */
    public static boolean isNotice = true;// 是否可以接收通知
    private boolean isAuto = false;// 是否自动登录
    /**
     * Counts failed auto-login requests and is never reset, bounding the retries in autoLogin.
     */
    private int times = 0;// 自动登录请求次数
    private long exitTime = 0;
    private String sosPhoneNumber;
    private String currentGroup;

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run first, because the status-bar setup below needs the injected linear
        // layout.
        x.view().inject(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        super.init(false, getString(R.menu.main), null);
        initView();
        setDefaultFragment();

        // With auto-login, requestSosNumber runs from the login reply, so the contact query
        // follows the login; otherwise it is sent at once.
        isAuto = getIntent().getBooleanExtra("pCloudAutoLogin", false);
        if (isAuto) {
            autoLogin();
        } else {
            requestSosNumber();
        }
        // The SOS button is installed before the contact reply arrives; until then sosPhoneNumber
        // is null and a click shows the no-number notice.
        setSosDrawable();
    }

    private void initView() {
        instance = this;
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(homepageFragment);
        fragmentList.add(monitorFragment);
        fragmentList.add(messFragment);
        fragmentList.add(settingFragment);
        fragmentManager = getSupportFragmentManager();
        mRgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Debounces tab taps to one switch per 800 ms. Example: a switch at t=1000 sets
                // lastClickTime; a tap at t=1500 is 500 ms later, so the radio selection is
                // reverted to lastCheckId and no fragment changes.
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
     * 获取极光推送的注册
     */
    public void getRegisterJpush() {
        // Once the "firstPushSetting" flag is true, registration also requires "isPushState" to be
        // true; before that flag is set, it registers unconditionally. The alias comes from
        // getAlias with "1", and the tag is the current vehicle id.
        if ((Boolean) CommonUtil.getPreference("firstPushSetting", Boolean.class)) {
            if ((Boolean) CommonUtil.getPreference("isPushState", Boolean.class)) {
                CloudPushRegister.getRegister(this, CloudJpushUtil.getAlias(this, "1"), "vehicleId",
                        String.valueOf(Resource.cloudVehID));
            }
        } else {
            CloudPushRegister.getRegister(this, CloudJpushUtil.getAlias(this, "1"), "vehicleId",
                    String.valueOf(Resource.cloudVehID));
        }
    }

    /**
     * 显示动画
     */
    public static void showMainProgressBar() {
        // Loads the animation through the static instance, so it needs the activity to be alive.
        Animation animationRotate = AnimationUtils.loadAnimation(instance, R.anim.sw_rotate);
        animationRotate.setInterpolator(new LinearInterpolator());
        mIvProgress.setVisibility(View.VISIBLE);
        mIvProgress.setAnimation(animationRotate);
        mIvProgress.animate();
    }

    /**
     * 隐藏动画
     */
    public static void disMissMainProgressBar() {
        mIvProgress.clearAnimation();
        mIvProgress.setVisibility(View.GONE);
    }

    private void setSosDrawable() {
        Drawable img = getResources().getDrawable(R.drawable.cloud_personal_sos);
        // Drawn at half its minimum size, e.g. a 64x64 drawable gets bounds 32x32;
        // setCompoundDrawables uses these bounds as given, so they must be set first.
        img.setBounds(0, 0, img.getMinimumWidth() / 2, img.getMinimumHeight() / 2);
        mTvRight.setCompoundDrawables(img, null, null, null);
        mTvRight.setVisibility(View.VISIBLE);
        mTvRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A known number shows a dialog with a call button; an empty or missing one shows
                // a notice explaining that no group emergency number exists.
                if (!TextUtils.isEmpty(sosPhoneNumber)) {
                    popupWindow = CommonUtil.showDialogWithCustomSure(CloudMainActivity.this, "联系车组：" + currentGroup,
                            "联系电话：" + sosPhoneNumber, "拨打", new View.OnClickListener() {

                                @SuppressLint("MissingPermission")
                                @Override
                                public void onClick(View v) {
                                    // Only places the call when getSimState reports "SIM_OK".
                                    // ACTION_CALL dials immediately rather than opening the
                                    // dialer. The popup is dismissed in either case.
                                    if (new CommonUtil().getSimState(CloudMainActivity.this).equals("SIM_OK")) {
                                        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri
                                                .parse("tel:" + sosPhoneNumber));
                                        startActivity(phoneIntent);
                                    } else {
                                        ToastUtil.showShort("手机未检测到SIM卡");
                                    }
                                    popupWindow.dismiss();
                                }
                            });
                    // The popup is centered over the root layout; popupWindow keeps the latest one
                    // so the inner listener can dismiss it.
                    popupWindow.showAtLocation(linear, Gravity.CENTER, 0, 0);
                } else {
                    popupWindow = CommonUtil.showDialogPopupWindow(CloudMainActivity.this, "温馨提示",
                            "当前车辆暂无车组人员应急电话\r\n请到客户端车组资料添加信息", new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    popupWindow.dismiss();
                                }
                            });
                    popupWindow.showAtLocation(linear, Gravity.CENTER, 0, 0);
                }
            }
        });
    }

    private void setDefaultFragment() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // homepageFragment itself, so tab switches hide it. commitAllowingStateLoss
        // does not throw if the state was already saved.
        Fragment defaultFragment = homepageFragment;
        // replace removes whatever is in the container before adding the homepage, so the first
        // tab switch starts from a single added fragment.
        transaction.replace(com.galravio.vm_xbtvps.R.id.content, defaultFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 切换fragment
     */
    public void setFragmentById(int id) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 应把隐藏的fragment全部获取，再隐藏掉
        for (int i = 0; i < fragmentList.size(); i++) {
            // Every fragment that is not hidden goes into this transaction as hidden first, so
            // after the commit only the chosen tab shows.
            if (!fragmentList.get(i).isHidden()) {
                transaction.hide(fragmentList.get(i));// 若是显示的，则隐藏并加入到事务中
            }
        }

        switch (id) {
            case com.galravio.vm_xbtvps.R.id.tab_homepage_bt_cloud:
                // Each tab fragment is added to the container the first time it is chosen and only
                // shown after that.
                if (!homepageFragment.isAdded()) {
                    transaction.add(com.galravio.vm_xbtvps.R.id.content, homepageFragment).show(homepageFragment);
                } else {
                    transaction.show(homepageFragment);
                }
                // Restores the homepage title and installs the SOS button again, since the other
                // tabs call init with their own titles.
                super.init(false, getString(R.menu.main), null);
                setSosDrawable();
                break;
            case com.galravio.vm_xbtvps.R.id.tab_monitor_bt_cloud:
                transaction.show(fragmentList.get(1));
                if (!monitorFragment.isAdded()) {
                    transaction.add(com.galravio.vm_xbtvps.R.id.content, monitorFragment).show(monitorFragment);
                } else {
                    transaction.show(monitorFragment);
                }
                // The other tabs set only their title text and do not install the SOS button.
                super.init(false, "监控中心", null);
                break;
            case com.galravio.vm_xbtvps.R.id.tab_message_bt_cloud:
                // 消息通知
                if (!messFragment.isAdded()) {
                    transaction.add(com.galravio.vm_xbtvps.R.id.content, messFragment).show(messFragment);
                } else {
                    transaction.show(messFragment);
                }
                super.init(false, "消息", null);
                break;
            case com.galravio.vm_xbtvps.R.id.tab_setting_bt_cloud:
                if (!settingFragment.isAdded()) {
                    transaction.add(com.galravio.vm_xbtvps.R.id.content, settingFragment).show(settingFragment);
                } else {
                    transaction.show(settingFragment);
                }
                super.init(false, "账户", null);
                break;
        }// end switch
        transaction.commit();
    }// end method

    /**
     * 自动登录，和登录接口是一样的
     */
    private void autoLogin() {
        Map<String, String> map = new HashMap<>();
        // The stored preference values "pCloudAccount" and "pCloudPassword" are sent as the
        // "plate" and "psw" parameters.
        map.put("plate", (String) CommonUtil.getPreference("pCloudAccount", String.class));
        map.put("psw", (String) CommonUtil.getPreference("pCloudPassword", String.class));
        String method = "login/AppSingleLogin/login.json";
        CloudRequest.sendRecordRequest(this, method, map,
                new TrackingRequest.SuccessResponseListener() {

                    @Override
                    public void onResponse(String Result) {
                        try {
                            JSONObject object = new JSONObject(Result);
                            // The flag is compared as the string "1". On success the vehicle id,
                            // account and password are copied into the Resource statics that other
                            // code reads. On failure the server message is shown and the user is
                            // sent back to the login screen.
                            if (object.optString("flag").equals("1")) {
                                Resource.cloudVehID = object.optJSONObject("obj").optInt("VehID");
                                Resource.cloudCph = (String) CommonUtil.getPreference("pCloudAccount", String.class);
                                Resource.cloudPassword = (String) CommonUtil.getPreference("pCloudPassword", String.class);
                            } else {// 登录失败
                                ToastUtil.showShort(object.optString("msg"));
                                startActivity(new Intent(CloudMainActivity.this, CloudLoginActivity.class));
                                showBackwardAnim();
                                finish();
                            }
                            // Runs whenever the reply parses as JSON, after either branch.
                            requestSosNumber();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new TrackingRequest.ErrorResponseListener() {

                    @Override
                    public void onErrorResponse(String errorMsg) {
                        // Each network error counts once and retries at once. Trace: errors on
                        // attempts 1 to 5 raise times to 5 and retry; the sixth error makes times
                        // 6 > 5, so after six requests in all the user returns to the login
                        // screen.
                        times++;
                        if (times > 5) {// 多次重试失败后返回登录页
                            ToastUtil.showShort(errorMsg);
                            startActivity(new Intent(CloudMainActivity.this, CloudLoginActivity.class));
                            showBackwardAnim();
                            finish();
                        } else {
                            autoLogin();
                        }
                    }

                });

    }

    /**
     * 联系车组人员的联系电话
     */
    private void requestSosNumber() {
        // The group query sends an empty parameter map.
        Map<String, String> map = new HashMap<>();
        String method = "app/AppSingle/GetGroupInfo.json";
        CloudRequest.sendRecordRequest(this, method, map,
                new TrackingRequest.SuccessResponseListener() {

                    @Override
                    public void onResponse(String Result) {
                        try {
                            JSONObject object = new JSONObject(Result);
                            // The flag is read as an int here. optString returns an empty string
                            // for a missing field, which the SOS click handler treats as no
                            // number.
                            if (object.optInt("flag") == 1) {
                                JSONObject subObject = object.optJSONObject("obj");
                                currentGroup = subObject.optString("groupName");
                                sosPhoneNumber = subObject.optString("phone");
                            } else {
                                ToastUtil.showShort(object.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new TrackingRequest.ErrorResponseListener() {

                    @Override
                    public void onErrorResponse(String errorMsg) {
                        // Errors are only logged, so sosPhoneNumber keeps its previous value.
                        LogUtil.e(errorMsg);
                    }

                });

    }

    /**
     * 捕捉系统或返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // Two back presses within 2000 ms exit. Example: a press at t=10000 shows the toast
            // and stores the time; one at t=11500 is 1500 ms later, so it finishes and calls
            // System.exit(0), which ends the whole process; one at t=12500 would only show the
            // toast again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastUtil.showShort("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                this.finish();
                System.exit(0);
            }
            flag = true;
        }
        // A handled back press is consumed; every other key goes to the default handling.
        return flag ? true : super.onKeyDown(keyCode, event);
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
        // The static reference is cleared before super.onDestroy, so other classes do not keep a
        // destroyed activity through it.
        instance = null;
        super.onDestroy();
    }
}
