/*
 * Message tab for the cloud side. Each of four alert rows opens CloudMessageAlertActivity, with a
 * "title" extra naming the alert type that was tapped. When the fragment is destroyed it dismisses
 * the shared progress bar held by BaseActivity.
 */
package com.aldetia.personal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.vm_xlyk.R;
import com.aldetia.personal.message.CloudMessageAlertActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_message_cloud)
public class CloudMessageFragment extends BaseFragment {
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_linear_lowvoltage_cloud)
    LinearLayout mLinLowvoltage;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_linear_antidemolition_cloud)
    LinearLayout mLinAntidemolition;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_linear_speeding_cloud)
    LinearLayout mLinSpeeding;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_message_linear_ignition_cloud)
    LinearLayout mLinIgnition;

    @Event(value = {
            com.galravio.vm_xbtvps.R.id.activity_message_linear_ignition_cloud,
            com.galravio.vm_xbtvps.R.id.activity_message_linear_lowvoltage_cloud,
            com.galravio.vm_xbtvps.R.id.activity_message_linear_speeding_cloud,
            com.galravio.vm_xbtvps.R.id.activity_message_linear_antidemolition_cloud
    })
    private void touchMsgAlert(View view) {
        Intent intent = new Intent(getActivity(), CloudMessageAlertActivity.class);
        switch (view.getId()) {
            case com.galravio.vm_xbtvps.R.id.activity_message_linear_ignition_cloud:
                intent.putExtra("title", "点火提醒");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_message_linear_lowvoltage_cloud:
                intent.putExtra("title", "低电压提醒");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_message_linear_speeding_cloud:
                intent.putExtra("title", "超速提醒");
                break;
            case com.galravio.vm_xbtvps.R.id.activity_message_linear_antidemolition_cloud:
                intent.putExtra("title", "防拆除提醒");

                break;
            default:
                break;
        }
        startActivity(intent);
        showForwardAnim();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Uses the static dismiss so that any progress bar still showing does not stay on screen
        // after this fragment is gone. It runs before super.onDestroy().
        BaseActivity.disMissProgressBar();
        super.onDestroy();
    }
}
