/*
 * Shows a vehicle's recorded tracks for a chosen time range. A dropdown offers today, yesterday or
 * a custom range, and the custom popup checks that the range is ordered and spans at most three
 * whole days. getNotes requests the history page by page with a growing index, and addDataToArray
 * joins each JSON array page into one array until a JSON object holding IsOver arrives.
 * refreshListView then turns the joined array into a list entry with the distance driven. Entries
 * live in the static listNotes, which the adapter displays, which outlasts the activity and which
 * a playback tap reaches only by index.
 */
package com.galravio.company.monitor;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.application.TrackingApiConfig;
import com.galravio.company.adapter.PathAdapter;
import com.galravio.company.net.HttpRequest;
import com.galravio.company.net.HttpResult;
import com.galravio.company.net.ListListener;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轨迹回放界面
 */
public class PathActivity extends BaseActivity implements OnClickListener {

	private final Context context = this;
	/**
	 * displayPx[0] sets popup widths and displayPx[1] sets text sizes, both in pixels.
	 */
	private int[] displayPx;
	private String vehicleid, uid, token, plate;
	private LinearLayout linear;
	private ImageView ivBack, ivDate, ivLoading;
	private ListView listView;
	private PopupWindow windowDate, windowSelect;
	private TextView tvStart, tvStartDate, tvStartTime, tvEnd, tvEndDate, tvEndTime;

	/**
	 * Static, so recorded tracks stay after this activity finishes and are still there when it is
	 * opened again; it is created only once, in initData, if still null.
	 */
	public static List<Map<String, String>> listNotes;
	private PathAdapter adapter;

	private Calendar calendar;
	private SimpleDateFormat formatTime;
	/**
	 * Holds the partial JSON array between the chained page requests of one query; it is null
	 * whenever no query is in progress.
	 */
	private StringBuilder builder;

	private HttpRequest httpRequest;

	/**
	 * 创建Activity
	 * @param savedInstanceState
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_path);
		initWidget();
		initData();
	}

	/**
	 * 窗口获取焦点（在此显示下拉菜单）
	 * @param hasFocus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The dropdown is opened here rather than in onCreate because showAsDropDown needs the
		// anchor view attached to a window, which is only certain once the window has focus.
		if (hasFocus) {
			if (listNotes == null || listNotes.isEmpty()) {
				// The tag marks that the automatic dropdown was already shown, so later focus
				// changes, such as returning from a picker dialog, do not open it again.
				if (ivDate.getTag() == null) {
					windowDate.showAsDropDown(ivDate);
					ivDate.setTag("");
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 点击事件
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case com.galravio.vm_xbtvps.R.id.activity_path_textview_back:
			// Outside a company login the track list is emptied on leaving, so the next visit
			// starts empty; a company login keeps the list.
			if(!(boolean)CommonUtil.getPreference("isCompanyLogin", Boolean.class)){
				if(listNotes != null && listNotes.size() > 0){
					listNotes.clear();
				}
			}
			finish();
			showBackwardAnim();
			break;
		// 右上角日期选择图标
		case com.galravio.vm_xbtvps.R.id.activity_path_imageview_date:
			if (!windowDate.isShowing()) {
				windowDate.showAsDropDown(ivDate);
			} else {
				windowDate.dismiss();
			}
			break;
		// 今天
		case com.galravio.vm_xbtvps.R.id.layout_selectdate_today:
			// formatTime yields "yyyy-MM-dd HH:mm", so splitting on the space gives the date and
			// the clock time; at 14:30 the range runs from that day's 00:00 to 14:30.
			String[] timeT = formatTime.format(new Date()).split(" ");
			// %20 is the URL form of the space between date and time, because these strings go
			// straight into the request query.
			String startToday = timeT[0] + "%20" + "00:00";
			String endToday = timeT[0] + "%20" + timeT[1];
			getNotes(new String[] { startToday, endToday }, 0);
			windowDate.dismiss();
			break;
		// 昨天
		case com.galravio.vm_xbtvps.R.id.layout_selectdate_yestoday:
			// The shared calendar is reset to now before stepping back one day, because initData
			// left it moved to another date.
			calendar.setTime(new Date());
			calendar.add(Calendar.DATE, -1);
			String[] timeY = formatTime.format(calendar.getTime()).split(" ");
			String startYestoday = timeY[0] + "%20" + "00:00";
			String endYestoday = timeY[0] + "%20" + "23:59";
			getNotes(new String[] { startYestoday, endYestoday }, 0);
			windowDate.dismiss();
			break;
		// 自定义时间段
		case com.galravio.vm_xbtvps.R.id.layout_selectdate_custom:
			windowDate.dismiss();
			// The inflated view is only used to supply an anchor for showAtLocation; the date
			// popup is closed first so the two popups never show together.
			ViewGroup root = new LinearLayout(context);
			View view = getLayoutInflater().inflate(R.layout.activity_path, root, false);
			windowSelect.showAtLocation(view, Gravity.CENTER, 0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化部件
	 */
	private void initWidget() {
		linear = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_path_linear);
		// Status bar adjustment is applied only from KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		ivBack = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_path_textview_back);
		ivDate = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_path_imageview_date);
		ivLoading = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_path_imageview_loading);
		ivLoading.setVisibility(View.GONE);
		listView = (ListView) findViewById(com.galravio.vm_xbtvps.R.id.activity_path_listview_notes);
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		calendar = Calendar.getInstance(Locale.getDefault());
		vehicleid = getIntent().getStringExtra("vehicleid");
		uid = getIntent().getStringExtra("uid");
		token = getIntent().getStringExtra("token");
		plate = getIntent().getStringExtra("plate");
		formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		ivLoading = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_path_imageview_loading);

		ivBack.setOnClickListener(this);
		ivDate.setOnClickListener(this);
		windowDate = new PopupWindow(context);
		View view = LinearLayout.inflate(context, R.layout.layout_selectdate, null);
		windowDate.setContentView(view);
		windowDate.setOutsideTouchable(false);
		windowDate.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		// Integer division runs first, so a width of 1000 gives 333 * 2 = 666 px, not 666.67.
		windowDate.setWidth(displayPx[0] / 3 * 2);
		windowDate.setHeight(LayoutParams.WRAP_CONTENT);
		TextView tvToday = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.layout_selectdate_today);
		// The text size is one thirtieth of displayPx[1], truncated: 1800 gives 1800 / 15 / 2 = 60
		// px.
		tvToday.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvToday.setOnClickListener(this);
		TextView tvYestoday = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.layout_selectdate_yestoday);
		tvYestoday.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvYestoday.setOnClickListener(this);
		TextView tvCustom = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.layout_selectdate_custom);
		tvCustom.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvCustom.setOnClickListener(this);

		// Keeps an existing list so tracks fetched in an earlier visit are shown again.
		if (listNotes == null) {
			listNotes = new ArrayList<Map<String, String>>();
		}
		// The adapter is bound to the same list object, so each add or remove on listNotes must be
		// followed by notifyDataSetChanged to refresh the view.
		adapter = new PathAdapter(context, listNotes);
		listView.setAdapter(adapter);
		adapter.setListener(new ListListener() {
			public void result(int type, int postion) {// 删除;回放
				// Type 0 deletes the row at that position; type 1 opens playback.
				if (type == 0) {
					listNotes.remove(postion);
					adapter.notifyDataSetChanged();
				} else if (type == 1) {
					Intent intent = new Intent(context, PlayActivity.class);
					try {
						// Only the position is passed, so PlayActivity depends on listNotes
						// keeping the same order until it reads the entry.
						intent.putExtra("index", postion);
						startActivity(intent);
						showForwardAnim();
					} catch (Exception e) {
						Log.e("result", "Exception", e);
					}
				}
			}
		});

		windowSelect = new PopupWindow(context);
		View viewSelect = LinearLayout.inflate(context, R.layout.window_date, null);
		windowSelect.setContentView(viewSelect);
		windowSelect.setOutsideTouchable(false);
		windowSelect.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
		windowSelect.setWidth(LayoutParams.MATCH_PARENT);
		windowSelect.setHeight(LayoutParams.WRAP_CONTENT);
		tvStart = (TextView) viewSelect.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_start);
		tvStart.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvStartDate = (TextView) viewSelect.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_startdate);
		tvStartDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvStartTime = (TextView) viewSelect.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_starttime);
		tvStartTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvEnd = (TextView) viewSelect.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_end);
		tvEnd.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvEndDate = (TextView) viewSelect.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_enddate);
		tvEndDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		tvEndTime = (TextView) viewSelect.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_endtime);
		tvEndTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 2);
		TextView tvCancle = (TextView) viewSelect.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_cancel);
		tvCancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				windowSelect.dismiss();
			}

		});
		TextView tvSure = (TextView) viewSelect.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_sure);
		tvSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String start = tvStartDate.getText().toString() + "%20" + tvStartTime.getText().toString();
				String end = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
				// The query is sent only when checkDate accepts the range; otherwise both popups
				// stay open so the user can correct it.
				if (checkDate(start, end)) {
					getNotes(new String[] { start, end }, 0);
					windowDate.dismiss();
					windowSelect.dismiss();
				}
			}
		});

		// 初始化日期选择窗口的时间
		// 开始时间
		calendar.setTime(new Date());
		// The default start is three days back at 00:00.
		calendar.add(Calendar.DATE, -3);
		String[] date = formatTime.format(calendar.getTime()).split(" ");
		tvStartDate.setText(date[0]);
		tvStartTime.setText("00:00");
		tvStartDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				String date = tvStartDate.getText().toString();
				// The text is "yyyy-MM-dd", so the parts are cut at the first and last hyphen.
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));
				DatePickerDialog dialog = new DatePickerDialog(context, new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						String changeDate;
						// month is 0-based here, so 1 is added; single digits get a leading zero,
						// so month 2 and day 5 become "-03-05", which keeps the format checkDate
						// parses.
						if (month + 1 <= 9 && day <= 9) {
							changeDate = year + "-0" + (month + 1) + "-0" + day;
						} else if (month + 1 > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-0" + day;
						} else if (month + 1 <= 9 && day > 9) {
							changeDate = year + "-0" + (month + 1) + "-" + day;
						} else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvStartDate.setText(changeDate);
						String start = tvStartDate.getText().toString() + "%20"
								+ tvStartTime.getText().toString();
						String end = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
						// The range is checked right after each change only to show a warning; the
						// result is ignored and the query waits for the confirm button.
						checkDate(start, end);
					}

				}, year, month - 1, day);
				dialog.show();
			}

		});
		tvStartTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				String time = tvStartTime.getText().toString();
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));
				// The last argument true opens the picker in 24-hour mode, matching the HH:mm
				// text.
				TimePickerDialog dialog = new TimePickerDialog(context, new OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hour, int mini) {
						String changeTime;
						// Single digits are zero padded, so hour 7 and minute 5 become "07:05".
						if (hour <= 9 && mini <= 9) {
							changeTime = "0" + hour + ":0" + mini;
						} else if (hour <= 9 && mini > 9) {
							changeTime = "0" + hour + ":" + mini;
						} else if (hour > 9 && mini <= 9) {
							changeTime = hour + ":0" + mini;
						} else {
							changeTime = hour + ":" + mini;
						}
						tvStartTime.setText(changeTime);
						String start = tvStartDate.getText().toString() + "%20"
								+ tvStartTime.getText().toString();
						String end = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
						checkDate(start, end);
					}
				}, hour, mini, true);
				dialog.show();
			}

		});
		// 结束时间
		calendar.add(Calendar.DATE, 2);
		// The calendar still holds the start date, so adding two days gives yesterday; the default
		// range thus runs from three days back at 00:00 to yesterday at 23:59, which checkDate
		// counts as 2 whole days.
		date = formatTime.format(calendar.getTime()).split(" ");
		tvEndDate.setText(date[0]);
		tvEndTime.setText("23:59");
		tvEndDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String date = tvEndDate.getText().toString();
				int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));
				DatePickerDialog dialog = new DatePickerDialog(context, new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						String changeDate;
						if (month + 1 <= 9 && day <= 9) {
							changeDate = year + "-0" + (month + 1) + "-0" + day;
						} else if (month + 1 > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-0" + day;
						} else if (month + 1 <= 9 && day > 9) {
							changeDate = year + "-0" + (month + 1) + "-" + day;
						} else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvEndDate.setText(changeDate);
						String start = tvStartDate.getText().toString() + "%20"
								+ tvStartTime.getText().toString();
						String end = tvEndDate.getText().toString() + "%20" + tvEndTime.getText().toString();
						checkDate(start, end);
					}
				}, year, month - 1, day);
				dialog.show();
			}

		});
		tvEndTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				String time = tvEndTime.getText().toString();
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));
				TimePickerDialog dialog = new TimePickerDialog(context, new OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hour, int mini) {
						String changeTime;
						if (hour <= 9 && mini <= 9) {
							changeTime = "0" + hour + ":0" + mini;
						} else if (hour <= 9 && mini > 9) {
							changeTime = "0" + hour + ":" + mini;
						} else if (hour > 9 && mini <= 9) {
							changeTime = hour + ":0" + mini;
						} else {
							changeTime = hour + ":" + mini;
						}
						// Unlike the other three pickers, this one only updates the text and does
						// not call checkDate.
						tvEndTime.setText(changeTime);
					}
				}, hour, mini, true);
				dialog.show();
			}

		});
	}

	/**
	 * 向服务器获取轨迹数据
	 * @param date
	 * @param index
	 */
	private void getNotes(final String[] date, final int index) {
		// index selects the page; each call asks for one page and the callback chains the next
		// call until the data ends.
		String address = TrackingApiConfig.TRACKING_COMMON_URL + "GetHistory?";
		address += "&uid=" + uid;
		address += "&from=" + date[0];
		address += "&to=" + date[1];
		address += "&ID=" + vehicleid;
		address += "&token=" + token;
		address += "&index=" + index;
		// A random value makes every request URL differ.
		address += "&r=" + Math.random();
		// One HttpRequest is created lazily and reused for all pages and later queries.
		if (httpRequest == null) {
			httpRequest = new HttpRequest(context);
		}
		// Only the first page shows the toast and starts the spinner; later pages in the chain
		// leave it running until the data ends or a request fails.
		if (index == 0) {
			ToastUtil.showShort("正在获取数据");
			ivLoading.setAnimation(CommonUtil.getRotateAnimation(context));
			ivLoading.animate();
			ivLoading.setVisibility(View.VISIBLE);
		}
		httpRequest.doSend(address, new HttpResult() {
			public void result(int type, String content) {
				// Any type other than 16 is treated as failure: it stops the chain and drops the pages
				// gathered so far.
				if (type == HttpRequest.SUCCESS) {
					String path = addDataToArray(content);
					// null means the data has not ended yet, so the next page is requested with
					// index + 1.
					if (path == null) {
						getNotes(date, index + 1);
					} else {
						refreshListView(date, path);
						ivLoading.clearAnimation();
						ivLoading.setVisibility(View.GONE);
					}
				} else {
					// Dropping builder discards the pages joined so far, so the next query starts
					// a fresh array.
					builder = null;
					ToastUtil.showShort("获取数据失败");
					ivLoading.clearAnimation();
					ivLoading.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 后台返回数据拼接
	 * @param content
	 */
	private String addDataToArray(String content) {
		// Stays null unless the end marker arrives, which tells getNotes to fetch another page.
		String result = null;
		try {
			// The first response of a query is stored as is, whatever its shape, and always leads
			// to a further request.
			if (builder == null) {
				builder = new StringBuilder();
				builder.append(content);
			} else {
				if (content.startsWith("[") && content.endsWith("]")) {
					// 把结尾的"]"换成","，再接上新数组去掉"["的部分
					builder.replace(builder.length() - 1, builder.length(), ",");
					// For example "[a,b]" followed by "[c]" becomes "[a,b,c]".
					builder.append(content.substring(1, content.length()));
				} else if (content.startsWith("{") && content.endsWith("}")) {
					JSONObject obj = new JSONObject(content);
					// An object holding IsOver ends the query: the joined text is returned and
					// builder is cleared for the next one; an object without it leaves builder
					// untouched and another page is requested.
					if (obj.has("IsOver")) {
						result = builder.toString();
						builder = null;
					}
				}
			}
		} catch (Exception e) {
			// On a parse error result stays null, so getNotes goes on to the next page.
			Log.e("addToVehicleArray", "拼接车辆数组出错", e);
		}
		return result;
	}

	/**
	 * 更新轨迹列表
	 * @param path
	 * @Title: refreshListView
	 */
	private void refreshListView(String[] date, String path) {
		try {
			// Text that is a JSON object rather than an array means the joined data had no points,
			// which takes the toast branch.
			if (!path.startsWith("{") || !path.endsWith("}")) {
				JSONArray array = new JSONArray(path);
				// 计算行驶里程
				int startMile = 0, endMile = 0;
				// The distance is the last positive RunMile minus the first positive one; points
				// without a positive value are skipped. For example 1200 at the front and 1350 at
				// the back give 150.
				for (int i = 0; i < array.length(); i++) {
					int mile = array.optJSONObject(i).optInt("RunMile", -1);
					if (mile > 0) {
						startMile = array.optJSONObject(i).optInt("RunMile");
						break;
					}
				}
				for (int i = array.length() - 1; i >= 0; i--) {
					int mile = array.optJSONObject(i).optInt("RunMile", -1);
					if (mile > 0) {
						endMile = array.optJSONObject(i).optInt("RunMile");
						break;
					}
				}
				// If no point has a positive RunMile both stay 0, and any negative difference is
				// clamped to 0.
				int sumMile = endMile - startMile;
				if (sumMile < 0) {
					sumMile = 0;
				}
				Map<String, String> item = new HashMap<String, String>();
				item.put("plate", plate);
				item.put("from", date[0]);
				item.put("to", date[1]);
				item.put("path", array.toString());
				item.put("mile", sumMile + "");
				// New entries go to position 0, so the latest query is listed first.
				listNotes.add(0, item);
				adapter.notifyDataSetChanged();
			} else {
				ToastUtil.showShort("没有获取到轨迹信息");
			}
		} catch (Exception e) {
			Log.e("refreshListView", "Exception", e);
		}
	}

	/**
	 * 检查选择日期是否合法
	 * @param startDate
	 * @param endDate
	 * @return
	 * @Title: checkDate
	 */
	private boolean checkDate(String startDate, String endDate) {
		boolean result = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		try {
			// The %20 added for the URL is turned back into a space so the text matches
			// "yyyy-MM-dd HH:mm".
			Date dateStart = sdf.parse(startDate.replace("%20", " "));
			Date dateEnd = sdf.parse(endDate.replace("%20", " "));
			// Whole days are truncated, so a span just under four days still counts as 3. For
			// example, 00:00 on one day to 23:59 three days later is 5759 minutes, which is 3
			// whole days and is accepted.
			int days = (int) ((dateEnd.getTime() - dateStart.getTime()) / (1000 * 60 * 60 * 24));
			// Equal times are rejected as well as a start after the end.
			if (dateStart.getTime() < dateEnd.getTime()) {
				if (days <= 3) {
					result = true;
				} else {
					ToastUtil.showShort("时间跨度不能超过3天");
				}
			} else {
				ToastUtil.showShort("开始时间不能大于或等于结束时间");
			}
		} catch (ParseException e) {
			Log.e("onClick", "ParseException", e);
			result = true;
		}
		return result;
	}
}
