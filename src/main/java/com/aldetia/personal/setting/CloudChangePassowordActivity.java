/*
 * Lets the user change the cloud account password for the current vehicle. Tapping submit runs
 * check(). Any problem it finds is shown as a toast. Otherwise the old and new passwords are
 * posted with the vehicle id to the modify-password endpoint. When the server reports success, the
 * login screen opens and both this screen and the main screen are closed.
 */
package com.aldetia.personal.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.main.BaseActivity;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.api.CloudRequest;
import com.aldetia.company.main.CloudLoginActivity;
import com.aldetia.personal.main.CloudMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_cloudchange_password)
public class CloudChangePassowordActivity extends BaseActivity {

    @ViewInject(com.galravio.vm_xbtvps.R.id.change_password_sumbit_btn_cloud)
    Button mBtCertain;

    @ViewInject(com.galravio.vm_xbtvps.R.id.change_password_old_password_et_cloud)
    EditText mEtOldPassword;

    @ViewInject(com.galravio.vm_xbtvps.R.id.change_password_new_password_et_cloud)
    EditText mEtNewPassword;

    @ViewInject(com.galravio.vm_xbtvps.R.id.change_password_repeat_new_password_et_cloud)
    EditText mEtReNewPassword;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_change_password_linear_cloud)
    LinearLayout linear;

    /**
     * Header text taken from the launching intent's "title" extra; it is null when the extra is
     * absent.
     */
    private String title;

    /**
     * xUtils binds this to the submit button; a non-empty message from check() blocks the request
     * entirely.
     */
    @Event(R.id.change_password_sumbit_btn_cloud)
    private void sumbit(View v) {
        String msg = check();
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showShort(msg);
        } else {
            requestChangePas();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar padding is applied to the root layout only on API 19 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        title = getIntent().getStringExtra("title");
        super.init(true, title, "");
    }

    /**
     * Each later test overwrites msg, so the last failing test wins. An empty old password beats
     * empty new fields, and a mismatch beats everything. Example: old empty, new "a", repeat "b"
     * returns the mismatch message. All three filled and equal returns null.
     */
    private String check() {
        String msg=null;

        if (TextUtils.isEmpty(mEtReNewPassword.getText().toString())) {
            msg="请确认输入新密码";
        }
        if (TextUtils.isEmpty(mEtNewPassword.getText().toString())) {
            msg="请输入新密码";
        }
        if (TextUtils.isEmpty(mEtOldPassword.getText().toString())) {
            msg="请输入原密码";
        }
        // The mismatch test runs only when both new fields are filled, so two empty fields never
        // count as a mismatch.
        if (!TextUtils.isEmpty(mEtReNewPassword.getText().toString())
                & !TextUtils.isEmpty(mEtNewPassword.getText().toString())) {
            if (!mEtNewPassword.getText().toString()
                    .equals(mEtReNewPassword.getText().toString())) {
                msg = "新密码与确认密码不相同";
            }
        }
        return msg;
    }

    private void requestChangePas() {
        showProgressBar();
        // The button stays disabled while the request is pending so a second tap cannot send it
        // again. Both callbacks turn it back on and hide the progress bar.
        mBtCertain.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        // The vehicle id comes from the static value in Resource.
        params.put("vid", String.valueOf(Resource.cloudVehID));
        params.put("oldPwd", mEtOldPassword.getText().toString());
        params.put("newPwd", mEtNewPassword.getText().toString());
        String url = "app/AppSingle/modifyPwd.json";
        CloudRequest.sendRecordRequest(this, url, params, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                disMissProgressBar();
                mBtCertain.setEnabled(true);
                try {
                    // Only a flag of 1 counts as success. Any other value, including a missing
                    // flag (optInt gives 0), shows the server's msg and keeps the user here.
                    if (new JSONObject(response).optInt("flag") == 1) {
                        ToastUtil.showShort(new JSONObject(response).optString("msg"));
                        startActivity(new Intent(CloudChangePassowordActivity.this, CloudLoginActivity.class));
                        finish();
                        // The main screen is reached through its static instance and closed only
                        // when one exists.
                        if (CloudMainActivity.instance != null)
                            CloudMainActivity.instance.finish();
                        showForwardAnim();
                    } else
                        ToastUtil.showShort(new JSONObject(response).optString("msg"));
                } catch (JSONException e) {
                    // A malformed reply is only logged; the button has already been re-enabled
                    // above.
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String errorMsg) {
                disMissProgressBar();
                mBtCertain.setEnabled(true);
                // Shows the error text handed over by the request library.
                ToastUtil.showShort(errorMsg);
            }
        });
    }
}
