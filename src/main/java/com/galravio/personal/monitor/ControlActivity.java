/*
 * Offers control actions for one vehicle terminal: cutting or restoring oil and power, opening
 * monitor settings, and opening video playback. Options are shown or refused according to the
 * terminal type and the login type. The type, SIM, plate and camera count arrive as intent extras
 * in onCreate and gate or feed each click in onTouch. Oil and power commands need a password,
 * entered in a popup and checked against a stored preference. A match calls the static listener,
 * which the DataService connection installs so the command type is forwarded to the bound service.
 */
package com.galravio.personal.monitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.company.monitor.MonitorSettingActivity;
import com.galravio.company.service.DataService;
import com.galravio.main.BaseActivity;
import com.galravio.personal.setting.PushSettingActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 功能说明: 监控设置
 */
@ContentView(R.layout.activity_control)
public class ControlActivity extends BaseActivity {

    /**
     * Recreated together with its content view on each showPopupWindow call; the fields below
     * always refer to the latest popup.
     */
    private PopupWindow VerifyPwd;
    private TextView tvCancle, tvConfirm;
    private EditText etPwd;
    private View contentView;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_control_linear)
    LinearLayout linear;

    /**
     * Hidden unconditionally later in onCreate, so the push entry never shows, whatever the login
     * type.
     */
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_control_linear_push)
    LinearLayout push;//判断push和报警推送
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_control_play_video_ll)
    LinearLayout mLlVideo;//视频回放

    /**
     * Copied from intent extras in onCreate. carType must be non-null, because the oil, power and
     * monitor-settings branches call contains on it.
     */
    private String carType, carPlate, SIM, cameraNum;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_control_bottom_border_line_v)
    View mVBorder;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_control_play_video_line)
    View mVideoLine;

    @Event(value = {
            com.galravio.vm_xbtvps.R.id.activity_control_linear_break_off,
            com.galravio.vm_xbtvps.R.id.activity_control_linear_break_recovery,
            com.galravio.vm_xbtvps.R.id.activity_control_linear_a5reture,
            com.galravio.vm_xbtvps.R.id.activity_control_linear_push,
            com.galravio.vm_xbtvps.R.id.activity_control_play_video_ll})
    private void onTouch(View v) {
        switch (v.getId()) {

            case com.galravio.vm_xbtvps.R.id.activity_control_linear_break_off:
                // Any type containing "A5", including "A5E", is refused; any other type opens the
                // password popup with false, which leads to command type 1.
                if (carType.contains("A5")) {
                    ToastUtil.showShort("该终端类型不支持此功能");
                } else {
                    showPopupWindow(false);
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_control_linear_break_recovery:
                // Same refusal rule; here true marks a restore, which leads to command type 2.
                if (carType.contains("A5")) {
                    ToastUtil.showShort("该终端类型不支持此功能");
                } else {
                    showPopupWindow(true);
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_control_linear_a5reture:
                // The reverse of the two cases above: only types containing "A5" but not "A5E"
                // open monitor settings, so a type containing "A5E" is refused here as well.
                if (carType.contains("A5") && !carType.contains("A5E")) {
                    startActivity(new Intent(ControlActivity.this, MonitorSettingActivity.class));
                    showForwardAnim();
                } else {
                    ToastUtil.showShort("该终端类型不支持此功能");
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_control_linear_push:
                startActivity(new Intent(ControlActivity.this, PushSettingActivity.class));
                showForwardAnim();
                break;
            case com.galravio.vm_xbtvps.R.id.activity_control_play_video_ll:
                // Video playback receives the SIM, plate, terminal type and camera count under the
                // keys SIM, CarPlate, DevType and CameraNum.
                Intent videoIntent = new Intent(ControlActivity.this, VideosActivity.class);
                // 车牌：CarPlate
                // 终端类型：DevType
                videoIntent.putExtra("SIM", SIM);
                videoIntent.putExtra("CarPlate", carPlate);
                videoIntent.putExtra("SIM", SIM);
                videoIntent.putExtra("DevType", carType);
                videoIntent.putExtra("CameraNum", cameraNum);

                startActivity(videoIntent);
                showForwardAnim();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init(true, getIntent().getStringExtra("title"), null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(ControlActivity.this, linear);
        }
        // Stores the screen width in the global Resource for use elsewhere.
        Resource.ScreenWidth = CommonUtil.getScreenWidth(ControlActivity.this);

        // getExtras must be non-null; a launch without extras fails at this line.
        carType = getIntent().getExtras().getString("type");
        SIM = getIntent().getExtras().getString("SIM");
        carPlate = getIntent().getExtras().getString("CarPlate");
        cameraNum = getIntent().getExtras().getString("CameraNum");

        // The stored "isCompanyLogin" flag is unboxed, so it must exist as a Boolean. Company
        // logins hide video; personal logins show video along with its divider lines.
        if ((boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class)) {
            mLlVideo.setVisibility(View.GONE);
        } else {
            push.setVisibility(View.GONE);
            mLlVideo.setVisibility(View.VISIBLE);
            mVBorder.setVisibility(View.VISIBLE);
            mVideoLine.setVisibility(View.VISIBLE);
        }

        // Together with the company branch, this leaves both entries hidden, which the next check
        // detects.
        push.setVisibility(View.GONE);

        // 都隐藏的话就这样写
        if (push.getVisibility() == View.GONE && mLlVideo.getVisibility() == View.GONE) {
            // The bottom border is hidden only when push and video are both gone, which happens
            // for company logins.
            mVBorder.setVisibility(View.GONE);
        }
        // 断油电指令经 DataService 下发
        bindService(new Intent(this, DataService.class), dataConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Until this connects, listener keeps whatever an earlier instance installed, or null on first
     * use; the password popup calls it on a match.
     */
    private ServiceConnection dataConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to DataBinder assumes the service is bound in-process and returns that
            // binder type.
            final DataService dataService = ((DataService.DataBinder) service).getService();
            setOnSettingChangedListener(new OnSettingChangedListener() {
                @Override
                public void onSet(int type) {
                    dataService.sendOilPower(type);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate, so the connection does not outlive the
        // activity.
        unbindService(dataConnection);
    }

    /**
     * Static, so a single listener is shared by every ControlActivity instance and outlives them;
     * the setter writes this static field even though it uses this.
     */
    private static OnSettingChangedListener listener;

    public void setOnSettingChangedListener(OnSettingChangedListener listener) {
        this.listener = listener;
    }


    /**
     * Receives 1 to cut oil and power and 2 to restore them, as chosen in showPopupWindow.
     */
    public interface OnSettingChangedListener {
        void onSet(int type);
    }

    /**
     * Builds a new password popup for a restore (true) or a cut-off (false), then toggles the soft
     * keyboard on at the end so the field is ready for typing.
     */
    private void showPopupWindow(final boolean isRecovery) {
        contentView = LinearLayout.inflate(this, R.layout.dialog_common_edit, null);

        // The popup is 80% of the screen width, for example 864 pixels on a 1080-pixel screen, and
        // as tall as its content.
        VerifyPwd = new PopupWindow(contentView, (int) (CommonUtil.getScreenWidth(this) * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        etPwd = (EditText) contentView.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_pwd);
        tvCancle = (TextView) contentView.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_cancel_tv);
        tvConfirm = (TextView) contentView.findViewById(com.galravio.vm_xbtvps.R.id.dialog_common_edit_certain_tv);

        VerifyPwd.setOutsideTouchable(true);
        // Focusable so that the password field can take keyboard input.
        VerifyPwd.setFocusable(true);
        VerifyPwd.setContentView(contentView);
        // Centred on screen and shifted 100 pixels up from the middle.
        VerifyPwd.showAtLocation(contentView, Gravity.CENTER, 0, -100);

        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard was toggled on when the popup opened, so toggling it again here
                // hides it.
                VerifyPwd.dismiss();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is trimmed before the check; a blank entry only shows a prompt and
                // keeps the popup open.
                if (!TextUtils.isEmpty(etPwd.getText().toString().trim())) {
                    // The popup closes before the password is compared, so a wrong password leaves
                    // it closed with only a toast.
                    if (VerifyPwd.isShowing()) {
                        VerifyPwd.dismiss();
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                    // Compares against "pPassword" after a personal login and "cPassword"
                    // otherwise, as chosen by "lastLoginTypeIsPersonal"; on a match, a restore
                    // sends 2.
                    if (isRecovery) {
                        if ((boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
                            if (etPwd.getText().toString().trim().equals(CommonUtil.getPreference("pPassword", String.class))) {
                                listener.onSet(2);
                            } else {
                                ToastUtil.showShort("密码错误！");
                            }
                        } else {
                            if (etPwd.getText().toString().trim().equals(CommonUtil.getPreference("cPassword", String.class))) {
                                listener.onSet(2);
                            } else {
                                ToastUtil.showShort("密码错误！");
                            }
                        }
                    } else {
                        // The same check for a cut-off, which sends 1 on a match.
                        if ((boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
                            if (etPwd.getText().toString().trim().equals(CommonUtil.getPreference("pPassword", String.class))) {
                                listener.onSet(1);
                            } else {
                                ToastUtil.showShort("密码错误！");
                            }
                        } else {
                            if (etPwd.getText().toString().trim().equals(CommonUtil.getPreference("cPassword", String.class))) {
                                listener.onSet(1);
                            } else {
                                ToastUtil.showShort("密码错误！");
                            }
                        }
                    }
                } else {
                    ToastUtil.showShort("请输入密码");
                }
            }
        });

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
