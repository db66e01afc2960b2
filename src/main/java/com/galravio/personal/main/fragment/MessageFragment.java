/*
 * Shows the message screen's five alert rows and opens MessageAlertActivity when one is tapped.
 * xUtils injects the layout and rows and routes a tap on any of the five ids to touchMsgAlert. The
 * switch only decides the "title" extra, so every row opens the same activity. onDestroy dismisses
 * BaseActivity's progress bar before the fragment goes away.
 */
package com.galravio.personal.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.personal.message.MessageAlertActivity;
import com.galravio.vm_xlyk.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 消息列表页面fragment
 */
@ContentView(R.layout.fragment_message)
public class MessageFragment extends BaseFragment {

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_linear_ignition)
    LinearLayout mLinIgnition;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_linear_lowvoltage)
    LinearLayout mLinLowvoltage;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_linear_speeding)
    LinearLayout mLinSpeeding;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_linear_antidemolition)
    LinearLayout mLinAntidemolition;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_linear_offline)
    LinearLayout mLinOffline;


    /**
     * 点火提醒、低电压提醒、超速提醒、防拆除提醒、离线提醒点击事件
     * @param v
     */
    @Event(value = {com.galravio.vm_xbtvps.R.id.activity_message_linear_ignition, com.galravio.vm_xbtvps.R.id.activity_message_linear_lowvoltage,
        com.galravio.vm_xbtvps.R.id.activity_message_linear_speeding, com.galravio.vm_xbtvps.R.id.activity_message_linear_antidemolition, com.galravio.vm_xbtvps.R.id.activity_message_linear_offline})
    private void touchMsgAlert(View v){
        // One intent serves all five rows, and only its extras differ by row.
        Intent intent = new Intent(getActivity(), MessageAlertActivity.class);
        // Each case maps a row id to a fixed Chinese title under the key "title". The default
        // branch adds nothing and is reached only for an id outside the @Event list.
        switch(v.getId()){
            case com.galravio.vm_xbtvps.R.id.activity_message_linear_ignition :
                intent.putExtra("title", "点火提醒");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_message_linear_lowvoltage :
                intent.putExtra("title", "低电压提醒");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_message_linear_speeding :
                intent.putExtra("title", "超速提醒");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_message_linear_antidemolition :
                intent.putExtra("title", "防拆除提醒");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_message_linear_offline :
                intent.putExtra("title", "离线提醒");
                break;
            default:
                break;
        }
        // showForwardAnim runs right after startActivity, the same order the other fragments use
        // for forward navigation.
        startActivity(intent);
        showForwardAnim();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * 在onDestroy方法里清理一些东西
     */
    @Override
    public void onDestroy() {

        // 关闭进度框
        BaseActivity.disMissProgressBar();
        // The progress bar is closed before super.onDestroy, so a bar left open by this screen
        // does not outlast it.
        super.onDestroy();
    }

}
