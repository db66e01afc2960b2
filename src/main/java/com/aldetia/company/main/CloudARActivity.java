/*
 * Lets a user find a vehicle by typing part of its identifier, then fetch and list that vehicle's
 * alarm records for today, yesterday or a custom range of at most three days. Once the search
 * field has been touched, typing sends a vehicle search, and the results appear in a dropdown
 * popup. Picking a result stores vehId, which each range button requires before it will query. The
 * range buttons and the date popup's confirm button store startTime and endTime and call
 * getAlarmRecord, which replaces the list adapter with the returned records; pulling up the list
 * repeats the stored range. Both popups are built in initWeight, which onCreate runs before any
 * touch handler can use them.
 */
package com.aldetia.company.main;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.api.TrackingRequest;
import com.galravio.company.interfas.ARClick;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.galravio.widget.MyPullUpListView;
import com.aldetia.adapter.CloudARAdapter;
import com.aldetia.adapter.CloudARSearchAdapter;
import com.aldetia.api.CloudRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_ar_cloud)
public class CloudARActivity extends BaseActivity {
	/**
	 * Reset to 0 each time the custom range popup is opened.
	 */
	public int index = 0;
	/**
	 * Kept current by the list's scroll callback with the first visible item position.
	 */
	public int listViewPosition = 0;
	@ViewInject(R.id.activity_arcloud_etsearch)
	EditText etsearch;
	@ViewInject(R.id.activity_arcloud_tvback)
	TextView tvback;
	@ViewInject(R.id.activity_arcloud_prompt)
	TextView tvPrompt;
	@ViewInject(R.id.activity_arcloud_linear)
	LinearLayout linear;
	@ViewInject(R.id.activity_arcloud_radiogroup)
	RadioGroup radiogroup;
	@ViewInject(R.id.activity_arcloud_today)
	RadioButton todayBtn;
	@ViewInject(R.id.activity_arcloud_yestoday)
	RadioButton yestodayBtn;
	@ViewInject(R.id.activity_arcloud_customday)
	RadioButton customdayBtn;
	@ViewInject(R.id.activity_arcloud_listview)
	MyPullUpListView alarmListview;
	@ViewInject(R.id.activity_arcloud_alarm_border)
	View vBorder;
	@ViewInject(R.id.activity_arcloud_ivloading)
	ImageView ivloading;
	private PopupWindow windowEmu;
	private ListView listView;
	private TextView tvSearchPrompt;
	private PopupWindow windowSelect;
	public TextView tvStart;
	public TextView tvStartDate;
	public TextView tvStartTime;
	public TextView tvEnd;
	public TextView tvEndDate;
	public TextView tvEndTime;
	private Calendar calendar;
	private SimpleDateFormat formatTime;
	private CloudARAdapter alarmAdapter;
	/**
	 * The range last requested, in "yyyy-MM-dd HH:mm" form, reused when the list is pulled up to
	 * load again.
	 */
	private String startTime, endTime;
	public JSONArray arraySelect;
	/**
	 * Set when the search field is touched and cleared when a result is picked. The text watcher
	 * searches only while it is true, so text written by code in onCreate or after a pick sends no
	 * request.
	 */
	private boolean isRequest = false;
	private int[] displayPx;
	/**
	 * Comes from the "vehid" intent extra or from a picked search result; while it is empty, the
	 * range buttons only show a toast.
	 */
	private String vehId;
	private JSONArray jsonArray = null;
	/**
	 * Shared by both response handlers and overwritten by whichever response arrives last.
	 */
	private JSONObject object = null;
	private JSONArray arr = null;
	private CloudARSearchAdapter adapter;
	private Context context = this;

	@Event(value = { R.id.activity_arcloud_tvback,
			R.id.activity_arcloud_etsearch, R.id.activity_arcloud_today,
			R.id.activity_arcloud_yestoday, R.id.activity_arcloud_customday,
			R.id.activity_arcloud_alarm_border,
			R.id.activity_arcloud_linear_border })
	private void onTouch(android.view.View view) {
		// Every range case first requires vehId. The search case only gives the field focus and
		// arms searching.
		switch (view.getId()) {
		case R.id.activity_arcloud_tvback:
			this.finish();
			showBackwardAnim();
			break;
		case R.id.activity_arcloud_etsearch:
			isRequest = true;
			etsearch.setFocusable(true);
			etsearch.setFocusableInTouchMode(true);
			etsearch.requestFocus();
			break;
		case R.id.activity_arcloud_today:
			if (TextUtils.isEmpty(vehId)) {
				ToastUtil.showShort("请输入车辆资料后查询");
			} else {
				// The custom range popup is closed so it does not stay over the list once a fixed
				// range is queried.
				if (windowSelect.isShowing()) {
					windowSelect.dismiss();
				}
				tvPrompt.setVisibility(View.GONE);
				ivloading.setAnimation(CommonUtil.getRotateAnimation(context));
				ivloading.animate();
				ivloading.setVisibility(View.VISIBLE);
				// formatTime yields "yyyy-MM-dd HH:mm", so splitting on the space gives date and
				// time. At 14:37, the range runs from that date at 00:00 to the same date at
				// 14:37.
				String time = formatTime.format(new Date());
				String[] timeT = time.split(" ");

				String startToday = timeT[0] + " " + "00:00";
				String endToday = timeT[0] + " " + timeT[1];
				startTime = startToday;
				endTime = endToday;
				getAlarmRecord(startToday, endToday);
			}
			break;
		case R.id.activity_arcloud_yestoday:
			if (TextUtils.isEmpty(vehId)) {
				ToastUtil.showShort("请输入车辆资料后查询");
			} else {
				if (windowSelect.isShowing()) {
					windowSelect.dismiss();
				}
				tvPrompt.setVisibility(View.GONE);
				ivloading.setAnimation(CommonUtil.getRotateAnimation(context));
				ivloading.animate();
				ivloading.setVisibility(View.VISIBLE);
				// The shared calendar is reset to now before stepping back a day, because
				// initWeight leaves it moved.
				calendar.setTime(new Date());
				calendar.add(calendar.DATE, -1);
				String time = formatTime.format(calendar.getTime());
				String[] timeY = time.split(" ");

				// Yesterday is covered from 00:00 to 23:59; getAlarmRecord later adds ":00"
				// seconds to both ends.
				String startYestoday = timeY[0] + " " + "00:00";
				String endYestoday = timeY[0] + " " + "23:59";
				startTime = startYestoday;
				endTime = endYestoday;
				getAlarmRecord(startYestoday, endYestoday);
			}
			break;
		case R.id.activity_arcloud_customday:
			if (TextUtils.isEmpty(vehId)) {
				ToastUtil.showShort("请输入车辆资料后查询");
			} else {
				if (windowSelect.isShowing()) {
					windowSelect.dismiss();
				}
				// No request is sent here; the popup opens centred and the query waits for its
				// confirm button.
				customdayBtn.setChecked(true);
				index = 0;
				tvPrompt.setVisibility(View.GONE);
				View view_alarm = getLayoutInflater().inflate(
						R.layout.activity_alarmrecord, new LinearLayout(
								context), false);
				windowSelect.showAtLocation(view_alarm, Gravity.CENTER, 0, 0);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The immersive status bar helper is applied only on API 19 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		initWeight();
		// The pull-up and scroll callbacks are registered only when the activity was started with
		// extras.
		if (this.getIntent().getExtras() != null) {
			vehId = this.getIntent().getStringExtra("vehid");
			etsearch.setText(this.getIntent().getStringExtra("vehicle"));
			etsearch.setSelection(etsearch.getText().toString().length());
			alarmListview
					.setMyPullUpListViewCallBack(new MyPullUpListView.MyPullUpListViewCallBack() {
						@Override
						public void scrollBottomState() {
							// Requests the stored range again; getAlarmRecord replaces the adapter
							// rather than appending to it.
							getAlarmRecord(startTime, endTime);
						}
					});
			alarmListview.setMyPullSelection(new MyPullUpListView.MyPullSelection() {
				@Override
				public void scrollSelection(int firstitem) {
					listViewPosition = firstitem;
				}
			});
		}
	}

	// 获取各页面资源id
	public void initWeight() {
		// The screen size without the status bar is used to size the search popup, as index 0 for
		// width and index 1 for height.
		displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
		// calendar and formatTime are shared by the default range below and by the today and
		// yesterday handlers.
		calendar = Calendar.getInstance(Locale.getDefault());
		formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale
				.getDefault());
		etsearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable edit) {
				if (isRequest) {
					String key = etsearch.getText().toString();
					// Keys shorter than two characters send no search.
					if (TextUtils.isEmpty(key) || key.length() < 2) {

					} else {
						getSearchVeh(key);
					}
				}
			}
		});
		windowEmu = new PopupWindow(context);
		View view2 = LinearLayout.inflate(context, R.layout.fragment_argroup_cloud,
				null);
		windowEmu.setContentView(view2);
		// The search popup spans the full width and starts at 40% of the height; getSearchVeh
		// resizes it for each result.
		int width = displayPx[0];
		int height = (int) (displayPx[1] * 0.4);
		windowEmu.setOutsideTouchable(false);
		windowEmu.setBackgroundDrawable(context.getResources().getDrawable(R.dimen.activity_horizontal_margin));
		windowEmu.setWidth(width);
		windowEmu.setHeight(height);
		listView = (ListView) view2.findViewById(R.id.fragment_argroupcloud_listview);
		tvSearchPrompt = (TextView) view2
				.findViewById(R.id.fragment_argroupcloud_tvPrompt);

		// The custom range popup fills the width and wraps its content. Its six text views are
		// kept as fields so the pickers and the confirm button can read and write them.
		windowSelect = new PopupWindow(context);
		View viewSelect = LinearLayout.inflate(context, R.layout.window_date,
				null);
		windowSelect.setContentView(viewSelect);
		windowSelect.setOutsideTouchable(false);
		windowSelect.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_trans));
		windowSelect.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		windowSelect.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		tvStart = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_start);
		tvStartDate = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_startdate);
		tvStartTime = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_starttime);
		tvEnd = (TextView) viewSelect.findViewById(R.id.window_date_textview_end);
		tvEndDate = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_enddate);
		tvEndTime = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_endtime);

		TextView tvCancle = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_cancel);
		tvCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				windowSelect.dismiss();
			}
		});
		TextView tvSure = (TextView) viewSelect
				.findViewById(R.id.window_date_textview_sure);
		tvSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The range is read from the four text fields as they stand, so whatever the
				// pickers last wrote is what gets checked and requested.
				String startYestoday = tvStartDate.getText().toString() + " "
						+ tvStartTime.getText().toString();
				String endYestoday = tvEndDate.getText().toString() + " "
						+ tvEndTime.getText().toString();
				// An invalid range is refused and the popup stays open, so the user can adjust it.
				if (!checkDate(startYestoday, endYestoday)) {
					return;
				}
				startTime = startYestoday;
				endTime = endYestoday;
				ivloading.setAnimation(CommonUtil.getRotateAnimation(context));
				ivloading.animate();
				ivloading.setVisibility(View.VISIBLE);
				getAlarmRecord(startYestoday, endYestoday);
				windowSelect.dismiss();
			}
		});
		calendar.setTime(new Date());
		calendar.add(calendar.DATE, -3);
		String Time = formatTime.format(calendar.getTime());
		String[] date = Time.split(" ");
		tvStartDate.setText(date[0]);
		tvStartTime.setText("00:00");

		tvStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String date = tvStartDate.getText().toString();
				// The date text is split at its first and last dash. "yyyy-MM-dd" gives year,
				// month and day, and a text without dashes would make these parses throw.
				int year = Integer
						.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(
						date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(
						date.lastIndexOf("-") + 1, date.length()));
				// DatePickerDialog months are zero-based, so the parsed month is passed as month -
				// 1 and the picked month is written back as month + 1.
				new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker arg0, int year,
							int month, int day) {
						String changeDate = "";
						// Month and day are each padded to two digits. Month index 0 and day 5
						// give "-01-05", and month index 10 and day 12 give "-11-12", so checkDate
						// can parse the result with its fixed pattern.
						if ((month + 1) <= 9 && day <= 9) {
							changeDate = year + "-" + "0" + (month + 1) + "-"
									+ "0" + day;
						} else if ((month + 1) > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-" + "0"
									+ day;
						} else if ((month + 1) <= 9 && day > 9) {
							changeDate = year + "-" + "0" + (month + 1) + "-"
									+ day;
						} else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvStartDate.setText(changeDate);
						String startYestoday = tvStartDate.getText()
								.toString()
								+ " "
								+ tvStartTime.getText().toString();
						String endYestoday = tvEndDate.getText().toString()
								+ " " + tvEndTime.getText().toString();
						// The range is checked at once only so a toast can warn; the result is
						// ignored here and enforced by the confirm button.
						checkDate(startYestoday, endYestoday);
					}
				}, year, month - 1, day).show();
			}
		});

		tvStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String time = tvStartTime.getText().toString();
				// Splits the "HH:mm" text at the colon into the picker's starting hour and minute.
				int hour = Integer
						.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(
						time.indexOf(":") + 1, time.length()));
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker arg0, int hour, int mini) {
						String changeTime = "";
						// Hour and minute are padded to two digits, so hour 7 and minute 5 give
						// "07:05". The dialog runs in 24-hour mode, per its last argument.
						if (hour <= 9 && mini <= 9) {
							changeTime = "0" + hour + ":" + "0" + mini;
						} else if (hour <= 9 && mini > 9) {
							changeTime = "0" + hour + ":" + mini;
						} else if (hour > 9 && mini <= 9) {
							changeTime = hour + ":" + "0" + mini;
						} else {
							changeTime = hour + ":" + mini;
						}
						tvStartTime.setText(changeTime);
						String startYestoday = tvStartDate.getText()
								.toString()
								+ " "
								+ tvStartTime.getText().toString();
						String endYestoday = tvEndDate.getText().toString()
								+ " " + tvEndTime.getText().toString();
						checkDate(startYestoday, endYestoday);
					}
				}, hour, mini, true).show();
			}
		});
		calendar.add(calendar.DATE, 2);
		String TimeE = formatTime.format(calendar.getTime());
		String[] dateE = TimeE.split(" ");
		tvEndDate.setText(dateE[0]);

		tvEndTime.setText("23:59");
		tvEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String date = tvEndDate.getText().toString();
				int year = Integer
						.parseInt(date.substring(0, date.indexOf("-")));
				int month = Integer.parseInt(date.substring(
						date.indexOf("-") + 1, date.lastIndexOf("-")));
				int day = Integer.parseInt(date.substring(
						date.lastIndexOf("-") + 1, date.length()));
				new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker arg0, int year,
							int month, int day) {
						String changeDate = "";
						if ((month + 1) <= 9 && day <= 9) {
							changeDate = year + "-" + "0" + (month + 1) + "-"
									+ "0" + day;
						} else if ((month + 1) > 9 && day <= 9) {
							changeDate = year + "-" + (month + 1) + "-" + "0"
									+ day;
						} else if ((month + 1) <= 9 && day > 9) {
							changeDate = year + "-" + "0" + (month + 1) + "-"
									+ day;
						} else {
							changeDate = year + "-" + (month + 1) + "-" + day;
						}
						tvEndDate.setText(changeDate);
						String startYestoday = tvStartDate.getText()
								.toString()
								+ " "
								+ tvStartTime.getText().toString();
						String endYestoday = tvEndDate.getText().toString()
								+ " " + tvEndTime.getText().toString();
						checkDate(startYestoday, endYestoday);
					}
				}, year, month - 1, day).show();
			}
		});
		tvEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String time = tvEndTime.getText().toString();
				int hour = Integer
						.parseInt(time.substring(0, time.indexOf(":")));
				int mini = Integer.parseInt(time.substring(
						time.indexOf(":") + 1, time.length()));
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker arg0, int hour, int mini) {
						String changeTime = "";
						if (hour <= 9 && mini <= 9) {
							changeTime = "0" + hour + ":" + "0" + mini;
						} else if (hour <= 9 && mini > 9) {
							changeTime = "0" + hour + ":" + mini;
						} else if (hour > 9 && mini <= 9) {
							changeTime = hour + ":" + "0" + mini;
						} else {
							changeTime = hour + ":" + mini;
						}
						// Unlike the other three pickers, this one writes the new end time without
						// calling checkDate.
						tvEndTime.setText(changeTime);
					}
				}, hour, mini, true).show();
			}
		});
	}

	/**
	 * Returns false, after a toast, when the start is not before the end or the span exceeds three
	 * whole days; both strings use the "yyyy-MM-dd HH:mm" pattern.
	 */
	private boolean checkDate(String startDate, String endDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale
				.getDefault());
		boolean temp = true;
		try {
			Date dateStart = sdf.parse(startDate.replace(" ", " "));
			Date dateEnd = sdf.parse(endDate.replace(" ", " "));
			// 时间差，单位天
			int dateDifference = (int) ((dateEnd.getTime() - dateStart
					.getTime()) / (1000 * 60 * 60 * 24));
			// Equal or reversed times are checked first, so a negative difference never reaches
			// the span check.
			if (dateStart.getTime() >= dateEnd.getTime()) {
				ToastUtil.showShort("开始时间不能大于或等于结束时间");
				temp = false;
			} else if (dateDifference > 3) {
				ToastUtil.showShort("时间跨度不能超过3天");
				temp = false;
			}
		} catch (ParseException e) {
			Log.e("onClick", "ParseException", e);
		}
		return temp;
	}

	/**
	 * Sends the vehicle id and range to the alarm endpoint and replaces the list with whatever it
	 * returns. This runs on each range button, on the confirm button, and on pull-up.
	 */
	public void getAlarmRecord(String startTime, String endTime) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", vehId);
		// The stored times lack seconds, so ":00" is appended; "… 14:37" goes out as "… 14:37:00".
		map.put("startTime", startTime + ":00");
		map.put("endTime", endTime + ":00");
		String method = "app/App/getAlarmInfo.json";
		CloudRequest.sendRecordRequest(context, method, map,
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String result) {
						// The spinner and the list footer are cleared before parsing, so they stop
						// even when the body is not valid JSON.
						ivloading.clearAnimation();
						ivloading.setVisibility(View.GONE);
						alarmListview.setDissFooter();
						try {
							object = new JSONObject(result);
							// optInt also accepts a string "1", so a numeric or string flag both
							// count as success.
							if (object.optInt("flag") == 1) {
								// "obj" holds the records as a JSON array string. If it is absent,
								// optString gives an empty string, the array parse throws, and the
								// exception is only printed.
								jsonArray = new JSONArray(object.optString("obj"));
								// An empty result still gets an adapter, so the list is cleared
								// while the prompt explains there are no alarms.
								if (jsonArray != null && jsonArray.length() == 0) {
									tvPrompt.setVisibility(View.VISIBLE);
									tvPrompt.setText("没有报警信息!");
								}
								alarmAdapter = new CloudARAdapter(context,
										jsonArray);
								alarmListview.setAdapter(alarmAdapter);
							} else {
								ToastUtil.showShort(object.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {
					@Override
					public void onErrorResponse(String reason) {
						// On failure only the spinner is stopped; no message is shown and the
						// previous list stays.
						ivloading.clearAnimation();
						ivloading.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Passed to each search adapter as the handler for a tapped result.
	 */
	ARClick alarmClick = new ARClick() {
		@Override
		public void content(int state, JSONObject item) {
			if (windowEmu.isShowing()) {
				windowEmu.dismiss();
			}
			// Cleared before setText below, so writing the plate into the field does not start
			// another search.
			isRequest = false;
			// Picking a result sets vehId, which the today, yesterday and custom buttons need
			// before they will query.
			vehId = item.optString("vehicleId");
			etsearch.setText(item.optString("plate"));
			// The cursor is placed after the plate, and the keyboard is hidden since the search is
			// done.
			etsearch.setSelection(item.optString("plate").length());
			CommonUtil.hiddenKeyboard(context, false, etsearch);
		}
	};

	/**
	 * Sends the typed fragment to the vehicle search endpoint and shows the matches in the
	 * dropdown popup below vBorder.
	 */
	private void getSearchVeh(String charSeq) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("charSeq", charSeq);
		String method = "app/App/SearchVehicle.json";
		CloudRequest.sendRecordRequest(context, method, map,
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String result) {
						try {
							object = new JSONObject(result);
							// Here the flag is compared as a string. A missing "obj" array makes
							// length() throw, which the catch-all below only prints.
							if (object.optString("flag").equals("1")) {
								if (object.optJSONArray("obj").length() > 0) {
									// With matches, the popup is sized to 28.5% of the height and
									// shows the list.
									windowEmu.setHeight((int) (displayPx[1] * 0.285));
									tvSearchPrompt.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									adapter = new CloudARSearchAdapter(context,
											object.optJSONArray("obj"), alarmClick);
								} else {
									listView.setVisibility(View.GONE);
									tvSearchPrompt.setVisibility(View.VISIBLE);
									// With no matches, the list is hidden and the popup wraps
									// around the prompt text; an empty adapter still replaces the
									// old results.
									windowEmu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
									arr = new JSONArray();
									adapter = new CloudARSearchAdapter(context,
											arr, alarmClick);
								}
								listView.setAdapter(adapter);
								// The popup is shown again on every successful response, anchored
								// under the border view.
								windowEmu.showAsDropDown(vBorder);
							} else {
								ToastUtil.showShort(object.optString("msg"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(String reason) {
						// Unlike the alarm request, a search failure shows the reason to the user.
						ToastUtil.showShort(reason);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both popups are dismissed so neither outlives the activity's window.
		if (windowEmu.isShowing()) {
			windowEmu.dismiss();
		}
		if (windowSelect.isShowing()) {
			windowSelect.dismiss();
		}
	}
}
