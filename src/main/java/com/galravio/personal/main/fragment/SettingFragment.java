/*
 * Settings page for the personal edition: it shows the current plate and routes each settings row
 * to its activity. xUtils wires all eight row ids to touchSetting. There, one intent is given its
 * target class and extras by a switch and then started with the forward animation. The exit row
 * also finishes the host activity before LoginActivity starts. The row data comes from the static
 * Resource values that the personal login filled. The push row is hidden when the view is created,
 * and onDestroy dismisses BaseActivity's progress bar.
 */
package com.galravio.personal.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.company.main.DetailInfoActivity;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.main.LoginActivity;
import com.galravio.personal.setting.AboutActivity;
import com.galravio.personal.setting.AccountActivity;
import com.galravio.personal.setting.ChangePassowordActivity;
import com.galravio.personal.setting.FeedbackActivity;
import com.galravio.personal.setting.PushSettingActivity;
import com.galravio.personal.setting.WriteCarInfoActivity;
import com.galravio.vm_xlyk.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_setting)
public class SettingFragment extends BaseFragment{

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_setting_linear_push)
    LinearLayout linear_push;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_setting_text_vehicle)
    TextView username;

    @Event(value = { com.galravio.vm_xbtvps.R.id.activity_setting_linear_write_car_info, com.galravio.vm_xbtvps.R.id.activity_setting_exit_ll,
            com.galravio.vm_xbtvps.R.id.activity_setting_linear_account, com.galravio.vm_xbtvps.R.id.activity_setting_linear_modifypwd,
            com.galravio.vm_xbtvps.R.id.activity_setting_linear_obout, com.galravio.vm_xbtvps.R.id.activity_setting_linear_feedback, com.galravio.vm_xbtvps.R.id.activity_setting_linear_push,
            com.galravio.vm_xbtvps.R.id.activity_setting_linear_edition
    } )

    /**
     * 控件点击事件
     * @param v
     */
    private void touchSetting(View v) {

        // The intent starts with no target; each of the eight listed ids has a case that sets one.
        Intent intent = new Intent();
        switch (v.getId()) {
            case com.galravio.vm_xbtvps.R.id.activity_setting_linear_write_car_info:
                intent.setClass(getActivity(), WriteCarInfoActivity.class);
                break;
            case com.galravio.vm_xbtvps.R.id.activity_setting_linear_obout:
                intent.setClass(getActivity(), AboutActivity.class);
                intent.putExtra("title","关于");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_setting_linear_feedback:
                intent.setClass(getActivity(), FeedbackActivity.class);
                intent.putExtra("title","用户反馈");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_setting_linear_modifypwd:
                intent.setClass(getActivity(), ChangePassowordActivity.class);
                intent.putExtra("title","修改密码");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_setting_linear_edition:
                intent.setClass(getActivity(), AccountActivity.class);
                intent.putExtra("title","版本信息");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_setting_linear_account:
                intent.setClass(getActivity(), DetailInfoActivity.class);
                // "loginTcp" joins the constant 2 and the vehicle id with a comma. For example,
                // VehID 57 gives "2,57", and "vehicleid" gets "57".
                intent.putExtra("loginTcp", 2 + "," + Resource.VehID);
                intent.putExtra("vehicleid", Resource.VehID+"");
                intent.putExtra("plate",Resource.Cph);
                break;
            case com.galravio.vm_xbtvps.R.id.activity_setting_linear_push:
                intent.setClass(getActivity(), PushSettingActivity.class);
                intent.putExtra("title","消息中心");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_setting_exit_ll:
                // Exit finishes the host activity, when it is still attached, before the shared
                // startActivity below opens LoginActivity. Because of that, the backward animation
                // is followed by the forward one.
                intent.setClass(getActivity(), LoginActivity.class);
                showBackwardAnim();
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
        }
        // Reached by every case, exit included, so each row ends by starting the chosen activity.
        startActivity(intent);
        showForwardAnim();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The plate from Resource.Cph is shown, and the push row is hidden, so its branch in
        // touchSetting cannot be reached by tapping.
        username.setText(Resource.Cph);
        linear_push.setVisibility(View.GONE);
    }


    @Override
    public void onDestroy() {
        // The progress bar is closed before the fragment's own teardown in super.onDestroy.
        BaseActivity.disMissProgressBar();
        super.onDestroy();
    }
}
