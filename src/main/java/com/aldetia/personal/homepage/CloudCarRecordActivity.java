/*
 * Shows one month of car expense records fetched from a cloud service, as a pie chart of category
 * shares, a total and a list sorted newest first, and lets the user add a record for the current
 * month through a popup form. The shown month is kept twice, in year_month and in the year and
 * month header labels. The arrow handlers step year_month and rewrite the labels, and
 * requestRecord reads the month back from the labels, so both must change before each request.
 * requestRecord fills values, names, colors and recordList from the response, and initChart and
 * RecordAdapter then render them. addRecord posts the form and, on success, calls requestRecord to
 * reload the month.
 */
package com.aldetia.personal.homepage;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.PieChartView;
import com.aldetia.api.CloudRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_carrecord_cloud)
public class CloudCarRecordActivity extends BaseActivity {

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_carrecord_linear_cloud)
    LinearLayout linear;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_carrecord_text_year_cloud)
    TextView mTvYear;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_carrecord_text_month_cloud)
    TextView mTvMonth;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_car_record_total_charge_tv_cloud)
    TextView mTvTotalCharge;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_carrecord_chart_cloud)
    LinearLayout mLlChart;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_car_record_no_result_tv_cloud)
    TextView mTvNoRecord;

    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_car_record_border_v_cloud)
    View mVDevider;
    @ViewInject(com.galravio.vm_xbtvps.R.id.activity_car_record_lv_cloud)
    ListView mLvRecord;

    private PopupWindow mPwAddRecord;
    private RadioGroup mRgRecordType;
    private EditText mEtMoney;
    private TextView mTvType;
    private EditText mEtRemarks;
    private Button mBtSure;
    private Button mBtCancle;
    private ImageView mIvProgress;

    private GraphicalView graphicalView;

    private int width;

    /**
     * Sum of every Detail money in the last successful response. requestRecord sets it to 0 before
     * each request and the response loop adds each item, so 200 and 35.5 give 235.5, shown as
     * "总支出：235.5元" through the 0.## format.
     */
    private double totalCharge = 0;
    /**
     * Holds the shown month as [year, month], the month unpadded as the label shows it, e.g. "3"
     * for "3月", so the arrows' "1" and "12" checks match.
     */
    private String[] year_month;

    /**
     * Rows for the list, each a map with the keys Type, Money, Time and Remark. RecordAdapter and
     * RecordComparator read those keys, so every row added here must set all four.
     */
    private List<Map<String, String>> recordList = new ArrayList<Map<String, String>>();

    //圆环图表
    private double[] values = null;
    /**
     * These arrays and values above are index-aligned pie chart inputs. values[i] is category i's
     * ratio as a number, names[i] is its label, and colors[i] is its color; all three are rebuilt
     * on each successful response.
     */
    private String[] names = null;
    private int[] colors = null;
    /**
     * Colors are handed out by position, so the first category in a response always gets #56abe4
     * and the second #c6f2bd.
     */
    private int[] colorFactory = {Color.parseColor("#56abe4"), Color.parseColor("#c6f2bd"), Color.parseColor("#fefe41"), Color.parseColor("#a7bbc8"), Color.parseColor("#febbff"),
            Color.parseColor("#4EEE94"), Color.parseColor("#8F8F8F"), Color.parseColor("#FF3030"), Color.parseColor("#76EE00"), Color.parseColor("#F4A460")};

    /**
     * One click handler is bound by the annotation to the next-month, previous-month and add
     * buttons, and the switch picks the action by view id.
     */
    @Event(value = {com.galravio.vm_xbtvps.R.id.activity_carrecord_img_plus_cloud, com.galravio.vm_xbtvps.R.id.activity_carrecord_img_reduce_cloud, com.galravio.vm_xbtvps.R.id.activity_record_img_add_cloud})
    private void touchCarRecord(android.view.View view) {
        switch (view.getId()) {
            // Next month: 12 wraps to 1 and raises the year, so 2023/12 becomes 2024/1 and both
            // labels change; otherwise only the month label changes. The request below runs in
            // every case and reads the labels.
            case com.galravio.vm_xbtvps.R.id.activity_carrecord_img_plus_cloud:
                //选择更高一月所有账单
                if (year_month != null && year_month.length > 0) {
                    if (year_month != null && year_month.length > 0) {
                        if (year_month[1].equals("12")) {
                            year_month[1] = "1";
                            year_month[0] = Integer.parseInt(year_month[0]) + 1 + "";
                            mTvYear.setText(year_month[0] + "年");
                            mTvMonth.setText(year_month[1] + "月");
                        } else {
                            year_month[1] = Integer.parseInt(year_month[1]) + 1 + "";
                            mTvMonth.setText(year_month[1] + "月");
                        }
                    }
                }
                requestRecord();
                break;
            case com.galravio.vm_xbtvps.R.id.activity_carrecord_img_reduce_cloud:
                // 选择低一月所有账单
                if (!(mTvMonth.getText().toString().equals("1月") & mTvYear.getText().toString().endsWith("2016年"))) {
                    if (year_month != null && year_month.length > 0) {
                        if (year_month[1].equals("1")) {
                            year_month[1] = "12";
                            year_month[0] = Integer.parseInt(year_month[0]) - 1 + "";
                            mTvYear.setText(year_month[0] + "年");
                            mTvMonth.setText(year_month[1] + "月");
                        } else {
                            year_month[1] = Integer.parseInt(year_month[1]) - 1 + "";
                            mTvMonth.setText(year_month[1] + "月");
                        }
                    }
                    // The reload sits inside the guard, so a tap at the lower bound sends no
                    // request.
                    requestRecord();
                }
                break;
            case com.galravio.vm_xbtvps.R.id.activity_record_img_add_cloud:
                //添加账单
                int month = Integer.valueOf(mTvMonth.getText().toString().replace("月", "").trim());
                String monthTxt = month < 10 ? "0" + month : String.valueOf(month);
                String curr = mTvYear.getText().toString() + monthTxt;
                if (curr.replace("年", "").equals(UtilDate.getDate().substring(0, UtilDate.getDate().length() - 2))) {
                    // The amount, type text and radio choice are cleared before every show.
                    // clearCheck reports -1 to the change listener, which matches no case, so
                    // mTvType is cleared directly here.
                    mEtMoney.setText("");
                    mTvType.setText("");
                    mRgRecordType.clearCheck();
                    // The button acts as a toggle: a tap while the popup is shown closes it.
                    // Showing dims the window to 0.2, and the dismiss listener restores 1.
                    if (mPwAddRecord.isShowing()) {
                        mPwAddRecord.dismiss();
                    } else {
                        mPwAddRecord.showAtLocation(view, android.view.Gravity.BOTTOM, 0, 0);
                        setBackgroundAlpha(0.2f);
                    }
                } else {
                    ToastUtil.showShort("当前月份不能添加账单");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar setup uses the injected linear root and is skipped below KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        super.init(true, "随车记录", "");
        // init must run before requestRecord: it writes the month labels that requestRecord parses
        // and builds the popup views that the click handlers use.
        init();
        requestRecord();
    }

    @SuppressLint("SimpleDateFormat")
    private void init() {
        // The starting month comes from the device clock and is split into ["yyyy", "MM"].
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        year_month = sdf.format(new Date()).split("-");
        // parseInt drops the leading zero, so the month matches the arrows' "1" and "12" checks
        // and the label shows "3月" rather than "03月". The request and add paths pad it again.
        year_month[1] = String.valueOf(Integer.parseInt(year_month[1]));
        mTvYear.setText(year_month[0] + "年");
        mTvMonth.setText(Integer.parseInt(year_month[1]) + "月");

        // The add form is inflated once and kept. Every later show reuses this one view tree and
        // the fields looked up from it.
        android.view.View views = LinearLayout.inflate(this, R.layout.record_dialog, null);
        width = CommonUtil.getScreenWidth(this);
        mRgRecordType = (RadioGroup) views.findViewById(com.galravio.vm_xbtvps.R.id.activity_car_record_type_rg);
        // The checked radio sets the type text, and addRecord sends that text as "type". The same
        // five words pick the row icons in RecordAdapter.
        mRgRecordType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                switch (checkId) {
                    case com.galravio.vm_xbtvps.R.id.activity_car_record_oil_rb:
                        mTvType.setText("加油");
                        break;
                    case com.galravio.vm_xbtvps.R.id.activity_car_record_safety_rb:
                        mTvType.setText("保险");
                        break;
                    case com.galravio.vm_xbtvps.R.id.activity_car_record_shopping_rb:
                        mTvType.setText("购物");
                        break;
                    case com.galravio.vm_xbtvps.R.id.activity_car_record_repair_rb:
                        mTvType.setText("维修");
                        break;
                    case com.galravio.vm_xbtvps.R.id.activity_car_record_other_rb:
                        mTvType.setText("其他");
                        break;
                }
            }
        });
        mEtMoney = (EditText) views.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_edit_money);
        mTvType = (TextView) views.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_edit_type);
        mEtRemarks = (EditText) views.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_edit_remarks);
        mBtSure = (Button) views.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_btn_determine);
        mBtCancle = (Button) views.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_btn_cancel);
        mIvProgress = (ImageView) views.findViewById(com.galravio.vm_xbtvps.R.id.activity_car_record_loading_iv);

        // The popup spans the screen width. Focusable lets its EditTexts take input, and
        // ADJUST_RESIZE resizes the window so the form stays above the soft keyboard.
        mPwAddRecord = new PopupWindow(views, width, WindowManager.LayoutParams.WRAP_CONTENT);
        mPwAddRecord.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPwAddRecord.setOutsideTouchable(true);
        mPwAddRecord.setFocusable(true);
        // Every way of closing the popup, including an outside tap, hides the keyboard for both
        // fields and undims the window.
        mPwAddRecord.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtMoney);
                CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtRemarks);
                setBackgroundAlpha(1f);
            }
        });
        mPwAddRecord.setContentView(views);
        mPwAddRecord.setAnimationStyle(R.string.login);
        mBtSure.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                // Checks run in order: first an empty amount, then no type checked (-1). The
                // amount is sent exactly as typed.
                if (TextUtils.isEmpty(mEtMoney.getText().toString())) {
                    ToastUtil.showShort("请输入金额");
                } else if (mRgRecordType.getCheckedRadioButtonId() == -1) {
                    ToastUtil.showShort("请选择类型");
                } else {
                    addRecord();
                    // The button stays disabled until the success or error callback enables it
                    // again, so a second tap cannot post the same record while the request is
                    // pending.
                    mBtSure.setEnabled(false);
                    CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtMoney);
                    CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtRemarks);
                }
            }
        });
        mBtCancle.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View view) {
                CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtMoney);
                CommonUtil.hiddenKeyboard(CloudCarRecordActivity.this, false, mEtRemarks);
                mPwAddRecord.dismiss();
                setBackgroundAlpha(1f);
            }
        });

    }

    /**
     * 显示添加账单进度条
     */
    private void showAddProgressBar() {
        // The spinner inside the popup uses a linear interpolator for a steady rotation speed.
        // disMissAddProgressBar clears the animation and hides the view.
        Animation animationRotate = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
        animationRotate.setInterpolator(new LinearInterpolator());
        mIvProgress.setVisibility(android.view.View.VISIBLE);
        mIvProgress.setAnimation(animationRotate);
        mIvProgress.animate();
    }

    /**
     * 隐藏添加账单进度条
     */
    private void disMissAddProgressBar() {
        mIvProgress.clearAnimation();
        mIvProgress.setVisibility(android.view.View.GONE);
    }

    // 添加账单方法
    private void addRecord() {
        // Sends the vehicle id from Resource.cloudVehID together with the form fields. The reply
        // is JSON in which flag 1 means success and msg carries the server's text.
        showAddProgressBar();

        Map<String, String> params = new HashMap<>();
        params.put("vid", String.valueOf(Resource.cloudVehID));
        params.put("money", mEtMoney.getText().toString());
        params.put("type", mTvType.getText().toString());
        params.put("remark", mEtRemarks.getText().toString());
        String method = "app/AppSingle/addTrackRecord.json";
        CloudRequest.sendRecordRequest(this, method, params, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                disMissAddProgressBar();
                try {
                    // On flag 1 the month is reloaded; any other flag shows msg. The popup is
                    // dismissed in both cases, but a reply that is not JSON throws before the
                    // dismiss and leaves it open.
                    if (new JSONObject(result).optInt("flag") == 1) {
                        setBackgroundAlpha(1f);
                        ToastUtil.showShort("添加成功");
                        mBtSure.setEnabled(true);
                        requestRecord();
                    } else {
                        ToastUtil.showShort(new JSONObject(result).optString("msg"));
                        mBtSure.setEnabled(true);
                    }
                    mPwAddRecord.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String result) {
                // A transport error leaves the popup open with its input, so the user can send
                // again.
                disMissAddProgressBar();
                ToastUtil.showShort(result);
                mBtSure.setEnabled(true);
            }
        });
    }

    /**
     * 获取随车记录接口
     */
    private void requestRecord() {
        // Reset before the request so that each response sums from zero.
        totalCharge = 0;
        showProgressBar();
        Map<String, String> params = new HashMap<>();
        params.put("vid", String.valueOf(Resource.cloudVehID));

        // The month is read from the label, padded to two digits and sent as "yyyy-MM", so the
        // labels 2024年 and 3月 give "2024-03".
        int month = Integer.valueOf(mTvMonth.getText().toString().replace("月", ""));
        String monthTxt = month < 10 ? "0" + month : String.valueOf(month);

        params.put("time", mTvYear.getText().toString().replace("年", "") + "-" + monthTxt);
        String method = "app/AppSingle/getTrackRecord.json";
        CloudRequest.sendRecordRequest(this, method, params, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                // The list is cleared only when a response arrives, so the previous month's rows
                // stay until then. The shown list is told at once, whatever the response holds.
                recordList.clear();
                if (mLvRecord.getAdapter() != null) {
                    ((BaseAdapter) mLvRecord.getAdapter()).notifyDataSetChanged();
                }
                disMissProgressBar();
                try {
                    JSONObject object = new JSONObject(result);
                    // With flag 1, obj is an array of categories, each with a Ratio such as "25%"
                    // and a Detail array of records. The ratio minus "%" becomes the pie value
                    // 25.0, and the label joins Type and Ratio, for example "加油25%".
                    if (object.optInt("flag") == 1) {
                        JSONArray array = object.optJSONArray("obj");
                        values = new double[array.length()];
                        names = new String[array.length()];
                        colors = new int[array.length()];
                        for (int i = 0; i < array.length(); i++) {

                            JSONObject objectItem = (JSONObject) array.get(i);
                            values[i] = Double.valueOf(objectItem.getString("Ratio").replace("%", "").trim());
                            names[i] = (objectItem.getString("Type") + objectItem.getString("Ratio")).trim();
                            colors[i] = colorFactory[i];

                            // Each detail becomes one row and adds its money to totalCharge. A
                            // missing remark is stored as "", so the adapter shows its
                            // placeholder.
                            JSONArray subArray = objectItem.getJSONArray("Detail");
                            for (int j = 0; j < subArray.length(); j++) {
                                JSONObject subObject = (JSONObject) subArray.get(j);
                                totalCharge += subObject.getDouble("money");
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("Type", subObject.getString("type"));
                                map.put("Money", subObject.getString("money"));
                                map.put("Time", subObject.getString("insertTime"));
                                if (subObject.has("remark")) {
                                    map.put("Remark", subObject.getString("remark"));
                                } else {
                                    map.put("Remark", "");
                                }
                                recordList.add(map);
                            }
                        }
                        // The chart, total and list are shown only when at least one row exists.
                        // Categories whose Detail arrays are all empty lead to the empty state.
                        if (recordList.size() > 0) {
                            mTvNoRecord.setVisibility(android.view.View.GONE);
                            mLvRecord.setVisibility(android.view.View.VISIBLE);
                            mVDevider.setVisibility(android.view.View.VISIBLE);

                            initChart();
                            //日期降序排列
                            Collections.sort(recordList, new RecordComparator());
                            mTvTotalCharge.setVisibility(android.view.View.VISIBLE);
                            mTvTotalCharge.setText("总支出：" + new java.text.DecimalFormat("0.##").format(totalCharge) + "元");
                            // A new adapter is attached on each load that has rows, after the
                            // sort, so it renders the rows in sorted order.
                            mLvRecord.setAdapter(new RecordAdapter());
                        } else {
                            mTvTotalCharge.setVisibility(android.view.View.GONE);
                            mTvNoRecord.setVisibility(android.view.View.VISIBLE);
                            mVDevider.setVisibility(android.view.View.GONE);
                            mLvRecord.setVisibility(android.view.View.GONE);
                            mLlChart.setVisibility(android.view.View.GONE);
                        }
                    } else {
                        // A flag other than 1 keeps the visibility left by the previous load,
                        // while the list itself has already been emptied above.
                        ToastUtil.showShort(object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String result) {
                // A request error hides the chart, list and divider and shows the no-record text.
                // The total label's visibility is left as it was.
                ToastUtil.showShort(result);
                disMissProgressBar();
                mLlChart.setVisibility(android.view.View.GONE);
                mTvNoRecord.setVisibility(android.view.View.VISIBLE);
                mVDevider.setVisibility(android.view.View.GONE);
                mLvRecord.setVisibility(android.view.View.GONE);
            }
        });
    }

    // 展示圆环图表
    private void initChart() {
        mLlChart.setVisibility(View.VISIBLE);
        // The chart is rebuilt from values, names and colors and replaces any older chart. Its
        // height is 30% of the screen, for example 600 px on a 2000 px screen.
        graphicalView = PieChartView.setPieChart(getBaseContext(), values, names, colors);
        mLlChart.removeAllViews();
        mLlChart.addView(graphicalView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (CommonUtil.getScreenHeight(this) * 0.3)));
    }

    private ViewHolder viewHolder;

    /**
     * Renders recordList rows. getCount reads the list live, so clearing the list and calling
     * notifyDataSetChanged empties what is shown.
     */
    class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return recordList.size();
        }

        @Override
        public Object getItem(int position) {
            return recordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, android.view.View currentview, ViewGroup parent) {
            // A fresh holder is made on each call. A recycled row replaces it with the holder
            // stored in its tag, so the view lookups run only when a row is inflated.
            viewHolder = new ViewHolder();
            if (currentview == null) {
                currentview = LayoutInflater.from(CloudCarRecordActivity.this).inflate(R.layout.item_car_record_list, null);
                viewHolder.mIvIcon = (ImageView) currentview.findViewById(com.galravio.vm_xbtvps.R.id.car_record_type_icon_iv);
                viewHolder.mTvType = (TextView) currentview.findViewById(com.galravio.vm_xbtvps.R.id.car_record_type_tv);
                viewHolder.mTvMoney = (TextView) currentview.findViewById(com.galravio.vm_xbtvps.R.id.car_record_money_tv);
                viewHolder.mTvRemark = (TextView) currentview.findViewById(com.galravio.vm_xbtvps.R.id.car_record_remark_tv);
                viewHolder.mTvTime = (TextView) currentview.findViewById(com.galravio.vm_xbtvps.R.id.car_record_time_tv);
                currentview.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) currentview.getTag();
            }
            String type = recordList.get(position).get("Type");
            // The icon is chosen by the five type words the form can send, and any other type gets
            // the fallback drawable.
            if (type.equals("加油")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_oil_icon);
            } else if (type.equals("保险")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_safe_icon);
            } else if (type.equals("购物")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_shopping_icon);
            } else if (type.equals("维修")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_repair_icon);
            } else if (type.equals("其他")) {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.activity_car_record_other_icon);
            } else {
                viewHolder.mIvIcon.setBackgroundResource(R.drawable.a);
            }
            viewHolder.mTvType.setText(type);
            // Money is the server's string shown behind a ¥ sign, with no number formatting.
            viewHolder.mTvMoney.setText("¥" + recordList.get(position).get("Money"));
            viewHolder.mTvTime.setText(recordList.get(position).get("Time"));
            //如果没有备注
            String s = TextUtils.isEmpty(recordList.get(position).get("Remark")) ? "未添加备注内容"
                    : recordList.get(position).get("Remark");
            viewHolder.mTvRemark.setText(s);
            return currentview;
        }
    }

    class ViewHolder {
        ImageView mIvIcon;
        TextView mTvType;
        TextView mTvMoney;
        TextView mTvRemark;
        TextView mTvTime;
    }

    /**
     * Orders rows by their Time strings in descending text order. For fixed-width timestamps this
     * puts the newest first, so "2024-03-10 08:00" comes above "2024-03-09 21:00".
     */
    class RecordComparator implements Comparator<Map<String, String>> {

        @Override
        public int compare(Map<String, String> lhs, Map<String, String> rhs) {
            String time1 = lhs.get("Time");
            String time2 = rhs.get("Time");
            return time2.compareTo(time1);
        }

    }

    /**
     * 设置屏幕的背景透明度
     */
    public void setBackgroundAlpha(float bgAlpha) {
        // Dims or restores the whole activity window behind the popup: 0.2 when it opens, and 1 on
        // dismiss, cancel or a successful add.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);

    }

}
