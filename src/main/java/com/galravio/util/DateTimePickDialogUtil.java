/*
 * Shows a dialog with a date picker and a 24-hour time picker, both preset from initDateTime, and
 * writes dateTime into the given TextView when OK is pressed. Each picker change rebuilds dateTime
 * and the dialog title. The picker callbacks read the datePicker, timePicker and dialog fields, so
 * dateTimePicKDialog must run before any of them fires.
 */
package com.galravio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.vm_xlyk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择对话框：从 initDateTime 开始选择，点“确定”把结果按时间选择框格式
 * "yyyy-MM-dd HH:mm"（同 UtilDate.getDateFormatterNoSep）写入给定的 TextView。
 */
@SuppressWarnings("deprecation")
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {

	private static final String FORMAT_PICKER = "yyyy-MM-dd HH:mm";

	private final Activity activity;
	private final String initDateTime;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog dialog;
	private String dateTime;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_date_time_picker, null);
		datePicker = (DatePicker) view.findViewById(R.id.dialog_date_time_picker_date);
		timePicker = (TimePicker) view.findViewById(R.id.dialog_date_time_picker_time);
		timePicker.setIs24HourView(true);

		Calendar calendar = Calendar.getInstance();
		try {
			// Calendar.MONTH is zero-based like DatePicker's month, so "2024-03-05 08:30" reaches
			// the pickers as 2024, 2, 5 and 8:30 without adjustment.
			calendar.setTime(new SimpleDateFormat(FORMAT_PICKER, Locale.CHINA).parse(initDateTime));
		} catch (Exception e) {
			// 初始文字不是选择框格式时从当前时间开始
		}
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		// Registered only after the hour and minute are preset, so presetting them cannot call
		// onDateChanged while dialog is still null.
		timePicker.setOnTimeChangedListener(this);

		dialog = new AlertDialog.Builder(activity).setTitle(initDateTime).setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						inputDate.setText(dateTime);
					}
				}).setNegativeButton("取消", null).show();
		// Runs once after show(), so dialog exists and dateTime already holds the preset value if
		// OK is pressed without touching the pickers; the arguments are ignored.
		onDateChanged(null, 0, 0, 0);
		return dialog;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		onDateChanged(null, 0, 0, 0);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Reads both pickers instead of the callback arguments, so date and time changes share one
		// path; the seconds carried over from now are dropped by the format.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		dateTime = new SimpleDateFormat(FORMAT_PICKER, Locale.CHINA).format(calendar.getTime());
		dialog.setTitle(dateTime);
	}
}
