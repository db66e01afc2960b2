/*
 * Shows one month of vehicle expense records: a pie chart of category ratios, a list of entries
 * sorted newest first, and the month's total. onCreate fills the month labels and builds the
 * add-record popup in init, then requestRecord fetches the month shown in those labels. The
 * year_month array and the two labels must stay in step, because paging edits the array while
 * requestRecord reads the labels. Each successful response rebuilds recordList and the chart
 * arrays, which initChart and RecordAdapter then read. A successful add closes the popup and
 * fetches the month again.
 */
package com.galravio.personal.homepage;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.galravio.application.TrackingApiConfig;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.util.UtilDate;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.PieChartView;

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

@ContentView(R.layout.activity_carrecord)
public class CarRecordActivity extends BaseActivity {

	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_carrecord_linear)
	LinearLayout linear;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_carrecord_text_year)
	TextView mTvYear;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_carrecord_text_month)
	TextView mTvMonth;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_carrecord_chart)
	LinearLayout mLlChart;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_car_record_lv)
	ListView mLvRecord;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_car_record_no_result_tv)
	TextView mTvNoRecord;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_car_record_border_v)
	View mVDevider;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_car_record_total_charge_tv)
	TextView mTvTotalCharge;
	/**
	 * Found in the popup layout, not the activity layout, so the spinner turns inside the
	 * add-record form.
	 */
	private ImageView mIvProgress;

	/**
	 * Shared by every getView call and overwritten on each one, so it only holds the holder of the
	 * row being bound at that moment.
	 */
	private ViewHolder viewHolder;
	private PopupWindow mPwAddRecord;
	private EditText mEtMoney;
	private TextView mTvType;
	private RadioGroup mRgRecordType;
	private EditText mEtRemarks;
	private Button mBtSure;
	private Button mBtCancle;

	private int width;
	/**
	 * Reset at the start of each requestRecord and summed over every Detail entry of every
	 * category in the response.
	 */
	private double totalCharge = 0;

	/**
	 * Index 0 holds the year and index 1 the month as strings; paging compares the month with "1"
	 * and "12" and does arithmetic on both.
	 */
	private String[] year_month;

	/**
	 * Flat list of detail maps with the keys Type, Money, Time and Remark, taken from all
	 * categories of the last response.
	 */
	private List<Map<String, String>> recordList = new ArrayList<Map<String, String>>();

	private GraphicalView graphicalView;
	/**
	 * values, names and colors are parallel arrays with one slot per category of the last
	 * response, and are passed together to PieChartView.
	 */
	private double[] values = null;
	private String[] names = null;

	private int[] colors = null;

	/**
	 * Colors are given out by category position: the first category gets the first entry, and so
	 * on, ten entries in all.
	 */
	private int[] colorFactory = { Color.parseColor("#56abe4"), Color.parseColor("#c6f2bd"),
			Color.parseColor("#fefe41"), Color.parseColor("#a7bbc8"), Color.parseColor("#febbff"),
			Color.parseColor("#4EEE94"), Color.parseColor("#8F8F8F"), Color.parseColor("#FF3030"),
			Color.parseColor("#76EE00"), Color.parseColor("#F4A460") };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(CarRecordActivity.this, linear);
		}
		super.init(true, "随车记录", "");
		// init must run before requestRecord, because requestRecord builds its Date parameter from
		// the month labels that init fills.
		init();
		requestRecord();
	}

	@SuppressLint("SimpleDateFormat")
	private void init() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		// The current date is formatted as year and month and split on the dash; for example a
		// month part of "03" becomes "3" on the next line.
		year_month = sdf.format(new Date()).split("-");
		// drop the leading zero so the month matches the "1"/"12" checks when paging
		year_month[1] = String.valueOf(Integer.parseInt(year_month[1]));
		// The labels carry the 年 and 月 suffixes, which requestRecord and touchCarRecord strip off
		// again before parsing.
		mTvYear.setText(year_month[0] + "年");
		mTvMonth.setText(Integer.parseInt(year_month[1]) + "月");

		// The popup view is inflated once here and reused for every add; touchCarRecord resets its
		// fields each time it is opened.
		View view = LinearLayout.inflate(this, R.layout.record_dialog, null);
		width = CommonUtil.getScreenWidth(this);
		mRgRecordType = (RadioGroup) view.findViewById(com.galravio.vm_xbtvps.R.id.activity_car_record_type_rg);
		// Copies the chosen category label into mTvType, and addRecord sends that text as the type
		// parameter.
		mRgRecordType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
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
				default:
					break;
				}
			}
		});
		mEtMoney = (EditText) view.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_edit_money);
		mTvType = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_edit_type);
		mEtRemarks = (EditText) view.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_edit_remarks);
		mBtSure = (Button) view.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_btn_determine);
		mBtCancle = (Button) view.findViewById(com.galravio.vm_xbtvps.R.id.record_dialog_btn_cancel);
		mIvProgress = (ImageView) view.findViewById(com.galravio.vm_xbtvps.R.id.activity_car_record_loading_iv);
		// The popup spans the full screen width and wraps its content height.
		mPwAddRecord = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Adjust-resize lets the popup shrink when the keyboard opens, so the input fields stay
		// reachable.
		mPwAddRecord.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPwAddRecord.setOutsideTouchable(true);
		mPwAddRecord.setFocusable(true);
		mPwAddRecord.setContentView(view);
		mPwAddRecord.setAnimationStyle(R.string.login);

		mBtSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An amount and a checked type are both required. The button is disabled once the
				// request is sent, so repeated taps cannot send the record again, and both
				// response callbacks enable it again.
				if (TextUtils.isEmpty(mEtMoney.getText().toString())) {
					ToastUtil.showShort("请输入金额");
				} else if (mRgRecordType.getCheckedRadioButtonId() == -1) {
					ToastUtil.showShort("请选择类型");
				} else {
					addRecord();
					mBtSure.setEnabled(false);
				}
			}
		});

		mBtCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores the full window alpha that was dimmed to 0.2 when the popup opened.
				mPwAddRecord.dismiss();
				setBackgroundAlpha(1f);
			}
		});
	}

	private void showAddProgressBar() {
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
		// A linear interpolator keeps the rotation speed constant instead of easing at each turn.
		operatingAnim.setInterpolator(new LinearInterpolator());
		mIvProgress.setVisibility(View.VISIBLE);
		mIvProgress.setAnimation(operatingAnim);
		mIvProgress.animate();
	}

	private void disMissAddProgressBar() {
		mIvProgress.clearAnimation();
		mIvProgress.setVisibility(View.GONE);
	}

	/**
	 * 添加记录
	 */
	private void addRecord() {
		// Sends action "tally" with the vehicle id, token and form values. Success is judged only
		// by the response containing the text "true". Then the popup closes and the shown month is
		// fetched again so the new entry appears. Any other response only enables the button
		// again, and the popup stays open without a message.
		showAddProgressBar();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", String.valueOf(Resource.VehID));
		params.put("token", Resource.Token);
		params.put("money", mEtMoney.getText().toString());
		params.put("type", mTvType.getText().toString());
		params.put("remark", mEtRemarks.getText().toString());
		params.put("time", UtilDate.getDateFormatter());
		TrackingRequest.sendRequest(this, "tally", params, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				disMissAddProgressBar();
				if (response.contains("true")) {
					mPwAddRecord.dismiss();
					setBackgroundAlpha(1f);
					ToastUtil.showShort("添加成功");
					mBtSure.setEnabled(true);
					requestRecord();
				} else {
					mBtSure.setEnabled(true);
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String errorMsg) {
				disMissAddProgressBar();
				ToastUtil.showShort(errorMsg);
				mBtSure.setEnabled(true);
			}
		});
	}

	/**
	 * 获取随车消费记录
	 */
	private void requestRecord() {
		// Reset before the fetch so a previous month's sum cannot carry into this one.
		totalCharge = 0;
		showProgressBar();
		String url = TrackingApiConfig.TRACKING_COMMON_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", String.valueOf(Resource.VehID));
		params.put("token", Resource.Token);

		// The month comes from the label, not year_month: "3月" gives 3, which is padded to "03",
		// so Date is the year label without 年, a dash, then "03".
		int month = Integer.valueOf(mTvMonth.getText().toString().replace("月", ""));
		String monthTxt = month < 10 ? "0" + month : String.valueOf(month);
		params.put("Date", mTvYear.getText().toString().replace("年", "") + "-" + monthTxt);
		TrackingRequest.sendRecordRequest(this, url, "tally", params, new TrackingRequest.SuccessResponseListener() {

			@Override
			public void onResponse(String response) {
				// Cleared when the response arrives, so the list only ever holds the month just
				// fetched.
				recordList.clear();
				disMissProgressBar();
				try {
					JSONArray responseArr = new JSONArray(response);
					values = new double[responseArr.length()];
					names = new String[responseArr.length()];

					colors = new int[responseArr.length()];

					for (int i = 0; i < responseArr.length(); i++) {
						JSONObject itemObj = (JSONObject) responseArr.get(i);
						// A Ratio of "35.5%" gives a slice value of 35.5. The chart label joins
						// type and ratio, for example "加油35.5%".
						values[i] = Double.valueOf(itemObj.getString("Ratio").replace("%", "").trim());
						names[i] = (itemObj.getString("Type") + itemObj.getString("Ratio")).trim();
						colors[i] = colorFactory[i];
						JSONArray detailArr = itemObj.getJSONArray("Detail");
						for (int j = 0; j < detailArr.length(); j++) {
							JSONObject detailObj = (JSONObject) detailArr.get(j);
							// Money is added up as a double for the total and kept as its original
							// string for the list, so fractional amounts count in full.
							totalCharge += detailObj.getDouble("Money");
							Map<String, String> detail = new HashMap<String, String>();
							detail.put("Type", detailObj.getString("Type"));
							detail.put("Money", detailObj.getString("Money"));
							detail.put("Time", detailObj.getString("Time"));
							detail.put("Remark", detailObj.getString("Remark"));
							recordList.add(detail);
						}
					}
					if (recordList.size() > 0) {
						mTvNoRecord.setVisibility(View.GONE);
						mLvRecord.setVisibility(View.VISIBLE);
						mVDevider.setVisibility(View.VISIBLE);
						// The chart is built from the category arrays before sorting; the sort
						// only changes the order of list rows.
						initChart();
						Collections.sort(recordList, new RecordComparator());
						mTvTotalCharge.setVisibility(View.VISIBLE);
						// The "0.##" pattern drops trailing zeros: 120.50 shows as "120.5" and
						// 80.0 as "80".
						mTvTotalCharge.setText("总支出：" + new java.text.DecimalFormat("0.##").format(totalCharge) + "元");
						mLvRecord.setAdapter(new RecordAdapter());
					} else {
						mTvTotalCharge.setVisibility(View.GONE);
						mTvNoRecord.setVisibility(View.VISIBLE);
						mVDevider.setVisibility(View.GONE);
						mLvRecord.setVisibility(View.GONE);
						mLlChart.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					// On malformed JSON only the stack trace is printed, and view visibility is
					// left as it was.
					e.printStackTrace();
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String errorMsg) {
				// A failed request hides the chart, list and divider and shows the no-record text.
				ToastUtil.showShort(errorMsg);
				disMissProgressBar();
				mLlChart.setVisibility(View.GONE);
				mTvNoRecord.setVisibility(View.VISIBLE);
				mVDevider.setVisibility(View.GONE);
				mLvRecord.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 显示饼状图
	 */
	private void initChart() {
		// removeAllViews keeps repeated refreshes from stacking charts. The chart height is 30% of
		// the screen height, so 1920 pixels give 576.
		mLlChart.setVisibility(View.VISIBLE);
		graphicalView = PieChartView.setPieChart(getBaseContext(), values, names, colors);
		mLlChart.removeAllViews();
		mLlChart.addView(graphicalView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (CommonUtil.getScreenHeight(this) * 0.3)));
	}

	/**
	 * 设置添加屏幕的背景透明度
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		// Changes the alpha of the whole activity window: 0.2 while the add popup is open, 1 to
		// restore it.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	/**
	 * xUtils routes clicks on the three views to this method, which branches on the view id.
	 */
	@Event({ com.galravio.vm_xbtvps.R.id.activity_carrecord_img_plus, com.galravio.vm_xbtvps.R.id.activity_carrecord_img_reduce, com.galravio.vm_xbtvps.R.id.activity_record_img_add })
	private void touchCarRecord(View v) {
		switch (v.getId()) {
		case com.galravio.vm_xbtvps.R.id.activity_carrecord_img_plus:// 加
			if ((year_month != null) && (year_month.length > 0)) {
				if ((year_month != null) && (year_month.length > 0)) {
					// December rolls over to month 1 of the next year and relabels both views; any
					// other month only increases the month. A request follows in every case.
					if (year_month[1].equals("12")) {
						year_month[1] = "1";
						year_month[0] = "" + (Integer.parseInt(year_month[0]) + 1);
						mTvYear.setText(year_month[0] + "年");
						mTvMonth.setText(year_month[1] + "月");
					} else {
						year_month[1] = "" + (Integer.parseInt(year_month[1]) + 1);
						mTvMonth.setText(year_month[1] + "月");
					}
				}
			}
			requestRecord();
			break;

		case com.galravio.vm_xbtvps.R.id.activity_carrecord_img_reduce:// 减
			// Stops going back at month 1 of a year label ending in "2016年": for "1月" with that
			// year nothing changes and no request is sent.
			boolean isEarliestMonth = mTvMonth.getText().toString().equals("1月") & mTvYear.getText().toString().endsWith("2016年");
			if (!isEarliestMonth) {
				if ((year_month != null) && (year_month.length > 0)) {
					if (year_month[1].equals("1")) {
						year_month[1] = "12";
						year_month[0] = "" + (Integer.parseInt(year_month[0]) - 1);
						mTvYear.setText(year_month[0] + "年");
						mTvMonth.setText(year_month[1] + "月");
					} else {
						year_month[1] = "" + (Integer.parseInt(year_month[1]) - 1);
						mTvMonth.setText(year_month[1] + "月");
					}
				}
				requestRecord();
			}
			break;
		case com.galravio.vm_xbtvps.R.id.activity_record_img_add:// 添加
			// The shown year and zero-padded month, with 年 removed, must equal UtilDate.getDate()
			// without its last two characters; only then can the form open. Tapping while it is
			// showing closes it instead.
			int month = Integer.valueOf(mTvMonth.getText().toString().replace("月", "").trim());
			String monthTxt = month < 10 ? "0" + month : String.valueOf(month);
			if ((mTvYear.getText().toString() + monthTxt).replace("年", "").equals(UtilDate.getDate().substring(0, UtilDate.getDate().length() - 2))) {
				mEtMoney.setText("");
				mTvType.setText("");
				mRgRecordType.clearCheck();

				if (mPwAddRecord.isShowing()) {
					mPwAddRecord.dismiss();
				} else {
					mPwAddRecord.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					setBackgroundAlpha(0.2f);
				}
			} else {
				ToastUtil.showShort("当前月份不能添加账单");
			}

			break;
		default:
			break;
		}
	}

	@SuppressLint("ViewHolder")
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
		public View getView(int position, View currentview, ViewGroup parent) {
			// A fresh holder is made on every call but replaced by the stored tag when a recycled
			// row is passed in.
			viewHolder = new ViewHolder();
			if (currentview == null) {
				currentview = LayoutInflater.from(CarRecordActivity.this).inflate(R.layout.item_car_record_list, null);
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
			// The icon is chosen by matching the type text against the five labels the radio
			// listener writes; any other type gets R.drawable.a.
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
			viewHolder.mTvMoney.setText("¥" + recordList.get(position).get("Money"));
			viewHolder.mTvTime.setText(recordList.get(position).get("Time"));
			// An empty or missing remark shows placeholder text instead of a blank row.
			String remarkTxt = TextUtils.isEmpty(recordList.get(position).get("Remark")) ? "未添加备注内容" : recordList.get(position).get("Remark");
			viewHolder.mTvRemark.setText(remarkTxt);

			return currentview;
		}
	}

	/**
	 * 时间降序排列
	 */
	class RecordComparator implements Comparator<Map<String, String>> {
		@Override
		public int compare(Map<String, String> lhs, Map<String, String> rhs) {
			// Comparing the right side first sorts Time strings in descending order; this is
			// newest first when all Time values share one fixed-width layout.
			return rhs.get("Time").compareTo(lhs.get("Time"));
		}
	}

	/**
	 * Holds a row's five child views, stored with setTag so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder {
		ImageView mIvIcon;
		TextView mTvType;
		TextView mTvMoney;
		TextView mTvRemark;
		TextView mTvTime;
	}
}
