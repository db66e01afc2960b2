/*
 * Shows a master push switch and a list of per-alarm switches, and registers the device with the
 * server's "AppRegister.json" endpoint when push is turned on or when an alarm switch changes.
 * Turning push on and toggling an alarm both go through getRegister. getRegister sends the alias,
 * the account id, the device id and a hex mask built from the alarm list, and only an "OK" reply
 * marks push as on and sets the alias. Turning push off is handled locally by cancelling the alias
 * and hiding the list. The master state lives in isPushState and the "isPushState" preference, and
 * the alarm states live in jsonarray and the "pushalarmState" preference; onCreate must fill
 * jsonarray before getMask or the toggle callback runs.
 */
package com.galravio.personal.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.company.adapter.PushSettingAdapter;
import com.galravio.company.interfas.PushAlarmID;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.JpushUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 接收消息推送类
 */
@ContentView(R.layout.activity_push)
public class PushSettingActivity extends BaseActivity {
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_push_linear)
    LinearLayout linear;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_push_register_iv)
    ImageView register;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_push_list)
    ListView pushlist;

    private PushSettingAdapter adapter;
    /**
     * Restored in onCreate, set true only in getRegister's success listener, and set false only in
     * the switch-off branch of touchRegister.
     */
    private boolean isPushState = false;
    /**
     * Raw JSON text of the alarm list, as read from or written to the "pushalarmState" preference.
     */
    private String alarmState;
    /**
     * Each entry is read for "alarmType", "id" and "state"; the adapter gets this same array
     * object, and the toggle callback edits its entries in place before calling
     * notifyDataSetChanged.
     */
    private JSONArray jsonarray;

    /**
     * 点击事件
     */
    @Event(com.galravio.vm_xbtvps.R.id.activity_push_register_iv)
    private void touchRegister(View v) {
        switch (v.getId()) {
            case com.galravio.vm_xbtvps.R.id.activity_push_register_iv:// 推送开关点击事件
                // Turning off needs no server call, so the icon, alias, preference and list change
                // at once; turning on only sends a request, and the switch flips later in
                // getRegister's success listener.
                if (isPushState) {
                    register.setImageResource(R.drawable.ic_close);
                    isPushState = false;
                    JpushUtil.getCancelAlias(PushSettingActivity.this);
                    CommonUtil.setPreferences("isPushState",
                            isPushState);
                    pushlist.setVisibility(View.GONE);
                } else {
                    // A personal login sends an alias built with "1" and Resource.VehID as
                    // "vehicleId"; any other login sends "2" with Resource.EVUid as "userId". The
                    // alarm toggle callback repeats the same choice.
                    if ((boolean) CommonUtil.getPreference(
                            "lastLoginTypeIsPersonal", Boolean.class)) {
                        getRegister(JpushUtil.getAlias(PushSettingActivity.this,
                                "1"), "vehicleId", Resource.VehID + "");
                    } else {
                        getRegister(JpushUtil.getAlias(PushSettingActivity.this,
                                "2"), "userId", Resource.EVUid);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 注册推送网络请求
     */
    public void getRegister(String alias, String type, String typeid) {
        TrackingRequest.SuccessResponseListener sListener = new TrackingRequest.SuccessResponseListener() {
            @SuppressWarnings("static-access")
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json == null) {
                        return;
                    }
                    // A reply with no "ret", or with a "ret" other than "OK" or "FAIL", leaves the
                    // screen and the stored state unchanged.
                    if (json.has("ret")) {
                        if (json.optString("ret").equals("OK")) {
                            pushlist.setVisibility(View.VISIBLE);
                            // A success also turns the master switch on and sets the alias again
                            // when the request came from an alarm toggle.
                            register.setImageResource(R.drawable.ic_open);
                            isPushState = true;
                            CommonUtil.setPreferences("isPushState",
                                    isPushState);
                            if ((boolean) CommonUtil.getPreference(
                                    "lastLoginTypeIsPersonal",
                                    Boolean.class)) {
                                JpushUtil.setAlias(PushSettingActivity.this,
                                        "1");
                            } else {
                                JpushUtil.setAlias(PushSettingActivity.this,
                                        "2");
                            }
                        } else if (json.optString("ret").equals("FAIL")) {
                            // A "FAIL" reply shows the server's "msg" when it is present and
                            // non-empty, and otherwise a fixed failure text.
                            if (json.has("msg") && !TextUtils.isEmpty(json.optString("msg"))) {
                                ToastUtil.showShort(json.optString("msg"));
                            } else {
                                ToastUtil.showShort("开启推送功能失败");
                            }
                        }
                    }
                } catch (Exception e) {
                    // A reply that is not valid JSON only gets its exception printed, and the
                    // switch stays as it was.
                    e.printStackTrace();
                }
            }
        };

        TrackingRequest.ErrorResponseListener erListener = new TrackingRequest.ErrorResponseListener() {

            @Override
            public void onErrorResponse(String error) {
                // A network error shows the generic failure text and leaves isPushState and the
                // icon untouched.
                ToastUtil.showShort("开启推送功能失败");
            }
        };
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", alias);
        // The key is "vehicleId" or "userId", depending on the caller's login type.
        map.put(type, typeid);
        map.put("imei", CommonUtil.getDeviceID(this));
        // getMask reads jsonarray when the request is built, so the mask includes a toggle that
        // was applied just before the call.
        map.put("mask", getMask());
        map.put("platform", "android");
        TrackingRequest.sendRequest(this, "AppRegister.json", map, sListener,
                erListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar helper is applied only on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        init(true, "消息中心", "");
        // The switch and the list visibility come from the last saved state, without contacting
        // the server.
        isPushState = (boolean) CommonUtil.getPreference(
                "isPushState", Boolean.class);
        if (isPushState) {
            register.setImageResource(R.drawable.ic_open);
            pushlist.setVisibility(View.VISIBLE);
        } else {
            register.setImageResource(R.drawable.ic_close);
            pushlist.setVisibility(View.GONE);
        }
        // When the stored list is empty, IllegalQueryInfo.BYCLALARM is used and saved, so later
        // reads find a value.
        if (TextUtils.isEmpty("" + CommonUtil.getPreference("pushalarmState", String.class))) {
            alarmState = IllegalQueryInfo.BYCLALARM;
            CommonUtil.setPreferences("pushalarmState", alarmState);
        } else {
            alarmState = (String) CommonUtil.getPreference("pushalarmState", String.class);
        }
        try {
            // If parsing fails, the exception is printed and both jsonarray and adapter stay
            // unset, while getMask and the toggle callback rely on them.
            jsonarray = new JSONArray(alarmState);
            adapter = new PushSettingAdapter(this, jsonarray, pushid);
            pushlist.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field initializers run when the activity is constructed, so pushid is already set when
     * onCreate passes it to the adapter.
     */
    PushAlarmID pushid = new PushAlarmID() {
        @Override
        public void state(JSONObject json) {
            // The first entry with the same "alarmType" gets the opposite of the passed object's
            // state ("1" becomes "0", anything else becomes "1"), and the loop then stops; if no
            // entry matches, nothing changes but the request is still sent.
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject object = jsonarray.optJSONObject(i);
                if (json.optString("alarmType").equals(object.optString("alarmType"))) {
                    try {
                        if (json.optString("state").equals("1")) {
                            object.put("state", "0");

                        } else {
                            object.put("state", "1");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                } else {
                    continue;
                }
            }

            // The device is registered again so that the server receives the mask rebuilt from the
            // updated list.
            if ((boolean) CommonUtil.getPreference(
                    "lastLoginTypeIsPersonal", Boolean.class)) {
                getRegister(JpushUtil.getAlias(PushSettingActivity.this,
                        "1"), "vehicleId", Resource.VehID + "");
            } else {
                getRegister(JpushUtil.getAlias(PushSettingActivity.this,
                        "2"), "userId", Resource.EVUid);
            }

            // The change is saved and the list refreshed without waiting for the reply, so the
            // local list keeps the change even if the request fails.
            CommonUtil.setPreferences("pushalarmState", jsonarray.toString());
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * 根据报警开关状态生成掩码
     */
    public String getMask() {
        // There is one slot per "id", holding that entry's "state". Ids must lie between 0 and
        // 127, slots with no entry stay 0, and the 128 slots always give 32 hex digits.
        int[] alarmid = new int[128];
        for (int i = 0; i < jsonarray.length(); i++) {
            JSONObject object = jsonarray.optJSONObject(i);
            alarmid[object.optInt("id")] = object.optInt("state");
        }
        return returnMask(alarmid, 8, "");
    }

    /**
     * 每8位倒序拼成二进制串并转十六进制，拼接为掩码字符串
     */
    public static String returnMask(int[] args, int bits, String mask) {
        // Each call handles slots bits-8 to bits-1. Starting from 8, calls with bits from 8 to 128
        // each add two hex digits, which makes 16 groups, and the call with bits 136 returns the
        // result.
        if (bits <= args.length) {
            String binary = "";
            // Within a group the highest slot comes first. For example, with slots 0 and 3 set to
            // 1, the first group reads "00001001" and becomes "09".
            for (int i1 = bits - 1; i1 >= bits - 8; i1--) {
                binary += args[i1];
            }
            mask += binaryString2hexString(binary);
            return returnMask(args, bits + 8, mask);
        } else {
            return mask;
        }
    }

    /**
     * 二进制转十六进制字符串
     */
    public static String binaryString2hexString(String bString) {
        // Returns null for a string whose length is not a multiple of 8; returnMask always passes
        // exactly 8 characters.
        if (bString == null || bString.equals("") || bString.length() % 8 != 0) {
            return null;
        }
        StringBuffer tmp = new StringBuffer();
        int iTmp = 0;
        // Each run of 4 characters becomes one hex digit, with the first character weighted 8. For
        // example, "1001" gives 8+0+0+1 = 9, which is "9"; Integer.toHexString writes the values
        // 10 to 15 as lowercase letters.
        for (int i = 0; i < bString.length(); i += 4) {
            iTmp = 0;
            for (int j = 0; j < 4; j++) {
                iTmp += Integer.parseInt(bString.substring(i + j, i + j + 1)) << (4 - j - 1);
            }
            tmp.append(Integer.toHexString(iTmp));
        }
        return tmp.toString();
    }
}
