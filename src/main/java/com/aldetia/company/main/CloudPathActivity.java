/*
 * Lets the user pick a vehicle and a time range, fetch that vehicle's recorded track from the
 * server, and list the track with its distance. onCreate runs initWidget, which binds views and
 * the search-box watcher, then initData, which reads the vehicle from the launching intent and
 * builds the suggestion popup and the custom-range popup with its pickers. The today, yesterday
 * and custom-range actions all end in getNotes, which posts the range and hands the response to
 * refreshListView. Typed plate text goes through getSearchVeh, and picking a suggestion replaces
 * the current vehicle fields. Fetched tracks live in the static listNotes, which outlives the
 * activity and is cleared on back unless the isCompanyLogin preference is true.
 */
package com.aldetia.company.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galravio.api.TrackingRequest;
import com.galravio.company.adapter.PathAdapter;
import com.galravio.company.interfas.ARClick;
import com.galravio.company.net.ListListener;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;
import com.aldetia.adapter.CloudARSearchAdapter;
import com.aldetia.api.CloudRequest;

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

public class CloudPathActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so entries survive this activity being finished and reopened. It is created only
     * when null, and both the path adapter and the list listener index into it by position.
     */
    public static List<Map<String, String>> listNotes;
    /**
     * Gates the search-box watcher. Tapping the box sets it true; choosing a suggestion sets it
     * false, so the programmatic setText of the chosen plate starts no new search.
     */
    private boolean isRequest = false;
    /**
     * Popup holding the custom start and end date/time fields. It closes on cancel, or on confirm
     * when checkDate accepts the range.
     */
    private PopupWindow windowSelect;
    /**
     * Shared scratch calendar. Each use first resets it to now with setTime, except the second
     * shift in initData, which builds on the earlier three-day shift.
     */
    private Calendar calendar;
    /**
     * Pattern yyyy-MM-dd HH:mm; splitting its output on the single space gives the date part at
     * index 0 and the time part at index 1.
     */
    private SimpleDateFormat formatTime;
    private ImageView tvBack;
    private ImageView ivLoading;
    private EditText etsearch;
    private View etSearchBorder;
    private ListView listView;
    private TextView tvStart;
    private TextView tvStartDate;
    private TextView tvStartTime;
    private TextView tvEnd;
    private TextView tvEndDate;
    private TextView tvEndTime;
    private PathAdapter adapter;
    private TextView tvprompt;
    private RadioButton rbToday;
    private RadioButton rbYesday;
    private RadioButton rbCustomday;
    /**
     * Index 0 is used as the suggestion popup width; index 1 is the basis for popup heights and
     * picker text sizes.
     */
    private int[] displayPx;
    private LinearLayout linear;
    private LinearLayout searchLinear;

    /**
     * Read from the launching intent; it picks the track endpoint and decides whether the search
     * row is shown.
     */
    private boolean isCompany;
    /**
     * The activity itself, kept in a field so the anonymous listeners below can pass it as a
     * Context.
     */
    private final Context context = this;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_cloud);
        // initWidget must run first, because initData writes into etsearch and searchLinear, which
        // initWidget looks up.
        initWidget();
        initData();
    }

    private PopupWindow vagueSelect;
    private ListView vagueList;
    private TextView tvSearchPrompt;
    /**
     * Last parsed suggestion response. Only getSearchVeh writes it; refreshListView parses into a
     * local of the same name.
     */
    private JSONObject object;
    private CloudARSearchAdapter adapterSearch;
    /**
     * Called by the suggestion adapter when a row is picked. It closes the popup, shows the picked
     * plate with the cursor at its end, and replaces terminalType, vehicleId and plate, which
     * later track requests and playback use. Then it hides the keyboard.
     */
    ARClick alarmClick = new ARClick() {
        @Override
        public void content(int index, JSONObject objs) {
            if (vagueSelect.isShowing()) {
                vagueSelect.dismiss();
            }
            // Must be cleared before setText below, or the watcher would treat the inserted plate
            // as typing and search again.
            isRequest = false;
            etsearch.setText(objs.optString("plate"));
            etsearch.setSelection(objs.optString("plate").length());
            vehtype = objs.optString("terminalType");
            vehID = objs.optString("vehicleId");
            plate = objs.optString("plate");
            CommonUtil.hiddenKeyboard(context, false, etsearch);
        }
    };
    /**
     * The current vehicle, first taken from intent extras and then replaced by any picked
     * suggestion. getNotes sends vehID and plate; vehtype is handed on to the playback screen.
     */
    private String vehID;
    private String vehtype;
    private String plate;



    /**
     * Looks up the layout views, applies the immersive status bar on KitKat and later, and hides
     * the spinner. It also wires click handlers and a text watcher that stays inert until
     * isRequest is set.
     */
    private void initWidget() {
        linear = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloudpath_linear);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
        }
        searchLinear = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloudpath_layout_search);
        tvBack = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloudpath_textview_back);
        ivLoading = (ImageView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloudpath_imageview_loading);
        tvprompt = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloudpath_tvprompt);
        ivLoading.setVisibility(View.GONE);
        etsearch = (EditText) findViewById(com.galravio.vm_xbtvps.R.id.activity_pathcloud_etsearch);
        etSearchBorder = findViewById(com.galravio.vm_xbtvps.R.id.activity_pathcloud_etsearch_border_view);
        listView = (ListView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloudpath_listview_notes);
        rbToday = (RadioButton) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloudpath_today);
        rbYesday = (RadioButton) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloudpath_yestoday);
        rbCustomday = (RadioButton) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloudpath_customday);
        displayPx = new CommonUtil().getDisplayPxWithoutStateBar(context);
        tvBack.setOnClickListener(this);
        rbToday.setOnClickListener(this);
        rbYesday.setOnClickListener(this);
        rbCustomday.setOnClickListener(this);
        etsearch.setOnClickListener(this);
        etsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable edit) {
                // Searches only after the user has tapped the box, and only for two or more
                // characters. For example, "A" sends nothing, while "AB" sends a request. Every
                // further edit of two or more characters sends another request.
                if (isRequest) {
                    String key = etsearch.getText().toString();
                    if (TextUtils.isEmpty(key) || key.length() < 2) {
                        return;
                    }
                    getSearchVeh(key);
                }

            }
        });

    }

    /**
     * Reads the vehicle extras, formats the date helpers, builds both popups and binds the track
     * list. The intent must carry a plate extra, because its length is read at once to place the
     * cursor.
     */
    private void initData() {
        calendar = Calendar.getInstance(Locale.getDefault());
        vehID = getIntent().getStringExtra("vehId");
        plate=getIntent().getStringExtra("plate");
        etsearch.setText(plate);
        etsearch.setSelection(plate.length());
        vehtype = getIntent().getStringExtra("vehtype");
        isCompany = getIntent().getBooleanExtra("isCompany", false);
        // Without a company login, the search row is hidden and the track request stays on the
        // intent's vehicle.
        if (!isCompany) {
            searchLinear.setVisibility(View.GONE);
        }
        formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        vagueSelect = new PopupWindow(context);
        View view = LinearLayout.inflate(context, R.layout.fragment_argroup_cloud, null);
        vagueSelect.setContentView(view);
        // The suggestion popup starts at full width and 40% of the usable height. For a 1920 px
        // height that is 768 px; getSearchVeh resizes it once results arrive.
        int vagueSelectWidth = displayPx[0];
        int vagueSelectHeight = (int) (displayPx[1] * 0.4);
        vagueSelect.setOutsideTouchable(false);
        vagueSelect.setBackgroundDrawable(context.getResources().getDrawable(R.dimen.activity_horizontal_margin));
        vagueSelect.setWidth(vagueSelectWidth);
        vagueSelect.setHeight(vagueSelectHeight);
        vagueList = (ListView) view.findViewById(com.galravio.vm_xbtvps.R.id.fragment_argroupcloud_listview);
        tvSearchPrompt = (TextView) view.findViewById(com.galravio.vm_xbtvps.R.id.fragment_argroupcloud_tvPrompt);
        // An existing list from an earlier opening is reused, so its tracks show again straight
        // away.
        if (listNotes == null)
            listNotes = new ArrayList<Map<String, String>>();
        adapter = new PathAdapter(context, listNotes);
        listView.setAdapter(adapter);
        adapter.setListener(listener);
        windowSelect = new PopupWindow(context);
        View view1 = LinearLayout.inflate(context, R.layout.window_date, null);
        windowSelect.setContentView(view1);
        windowSelect.setOutsideTouchable(false);
        windowSelect.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans));
        windowSelect.setWidth(LayoutParams.MATCH_PARENT);
        windowSelect.setHeight(LayoutParams.WRAP_CONTENT);
        windowSelect.setOutsideTouchable(true);
        tvStart = (TextView) view1.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_start);
        // Picker labels are sized in pixels by integer division. For a 1920 px height, 1920 / 15 =
        // 128, and 128 / 3 = 42 px.
        tvStart.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvStartDate = (TextView) view1.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_startdate);
        tvStartDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvStartTime = (TextView) view1.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_starttime);
        tvStartTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvEnd = (TextView) view1.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_end);
        tvEnd.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvEndDate = (TextView) view1.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_enddate);
        tvEndDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        tvEndTime = (TextView) view1.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_endtime);
        tvEndTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayPx[1] / 15 / 3);
        TextView tvCancle = (TextView) view1.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_cancel);
        tvCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                windowSelect.dismiss();
            }
        });
        TextView tvSure = (TextView) view1.findViewById(com.galravio.vm_xbtvps.R.id.window_date_textview_sure);
        tvSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Joins each date and time label into a yyyy-MM-dd HH:mm string. Only a range that
                // checkDate accepts is fetched and closes the popup; otherwise the popup stays
                // open after checkDate's toast.
                String startYestoday = tvStartDate.getText().toString() + " " + tvStartTime.getText().toString();
                String endYestoday = tvEndDate.getText().toString() + " " + tvEndTime.getText().toString();
                if (checkDate(startYestoday, endYestoday)) {
                    getNotes(new String[] { startYestoday, endYestoday }, 0);
                    windowSelect.dismiss();
                }
            }
        });
        // The default custom start is three days before now, at 00:00. Only the date half of the
        // formatted value is used.
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -3);
        String starttime0 = formatTime.format(calendar.getTime());
        String[] date0 = starttime0.split(" ");
        tvStartDate.setText(date0[0]);
        tvStartTime.setText("00:00");
        tvStartDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                String date = tvStartDate.getText().toString();
                // Parses the displayed yyyy-MM-dd label around its first and last dash. The picker
                // wants a 0-based month, so month - 1 is passed below and onDateSet adds 1 back.
                int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
                int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
                int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));
                new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                String changeDate;
                                // Zero-pads month and day. For example, month index 2 and day 5
                                // give "-03-05", while month index 10 and day 12 give "-11-12".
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
                                String startYestoday = tvStartDate.getText().toString() + " " + tvStartTime.getText().toString();
                                String endYestoday = tvEndDate.getText().toString() + " " + tvEndTime.getText().toString();
                                // The result only drives a toast. The chosen date stays on screen
                                // even when the range is invalid, and confirm checks it again.
                                checkDate(startYestoday, endYestoday);
                            }
                        },
                        year,
                        month - 1,
                        day).show();
            }
        });
        tvStartTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                String time = tvStartTime.getText().toString();
                // Splits the HH:mm label at the colon to preset the picker's hour and minute.
                int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
                int mini = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));
                new TimePickerDialog(context,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int mini) {
                                String changeTime;
                                // Zero-pads hour and minute. For example, hour 7 and minute 5 give
                                // "07:05", and hour 14 and minute 30 give "14:30".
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
                                String startYestoday = tvStartDate.getText().toString() + " " + tvStartTime.getText().toString();
                                String endYestoday = tvEndDate.getText().toString() + " " + tvEndTime.getText().toString();
                                checkDate(startYestoday, endYestoday);
                            }
                        },
                        hour,
                        mini,
                        true).show();
            }
        });
        // The calendar still sits three days back, so adding two gives yesterday. The default end
        // is then yesterday at 23:59, a span of 2 days 23 h 59 min, which checkDate accepts.
        calendar.add(Calendar.DATE, 2);
        String endtime = formatTime.format(calendar.getTime());
        String[] date1 = endtime.split(" ");
        tvEndDate.setText(date1[0]);
        tvEndTime.setText("23:59");
        tvEndDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                String date = tvEndDate.getText().toString();
                int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
                int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
                int day = Integer.parseInt(date.substring(date.lastIndexOf("-") + 1, date.length()));

                new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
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
                                String startYestoday = tvStartDate.getText().toString() + " " + tvStartTime.getText().toString();
                                String endYestoday = tvEndDate.getText().toString() + " " + tvEndTime.getText().toString();
                                checkDate(startYestoday, endYestoday);
                            }
                        },
                        year,
                        month - 1,
                        day).show();
            }
        });
        tvEndTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                String time = tvEndTime.getText().toString();
                int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
                int mini = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));
                new TimePickerDialog(context,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int mini) {
                                String changeTime;
                                if (hour <= 9 && mini <= 9) {
                                    changeTime = "0" + hour + ":" + "0" + mini;
                                } else if (hour <= 9 && mini > 9) {
                                    changeTime = "0" + hour + ":" + mini;
                                } else if (hour > 9 && mini <= 9) {
                                    changeTime = hour + ":" + "0" + mini;
                                } else {
                                    changeTime = hour + ":" + mini;
                                }
                                // This picker sets its text without calling checkDate; the range
                                // is checked when the user confirms.
                                tvEndTime.setText(changeTime);
                            }
                        },
                        hour,
                        mini,
                        true).show();
            }
        });
    }

    /**
     * Row callback from the path adapter. Flag 0 deletes the row and refreshes; flag 1 opens
     * playback, passing only the row position and vehtype, not the row's data. Other flags do
     * nothing.
     */
    ListListener listener = new ListListener() {
        @Override
        public void result(int flag, int position) {
            if (flag == 0) {
                listNotes.remove(position);
                adapter.notifyDataSetChanged();
            } else if (flag == 1) {
                Intent intent = new Intent(context, CloudPlayActivity.class);
                intent.putExtra("index", position);
                intent.putExtra("vehtype", vehtype);
                CloudPathActivity.this.startActivity(intent);
                showForwardAnim();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.galravio.vm_xbtvps.R.id.activity_cloudpath_textview_back:
                // Company logins keep fetched tracks for the next opening; other logins clear them
                // before the activity finishes.
                if (!(boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class)) {
                    if (listNotes != null && listNotes.size() > 0) {
                        listNotes.clear();
                    }
                }
                ((Activity) context).finish();
                showBackwardAnim();
                break;
            // Tapping the box enables the search watcher and gives the box focus for typing.
            case com.galravio.vm_xbtvps.R.id.activity_pathcloud_etsearch:
                isRequest = true;
                etsearch.setFocusable(true);
                etsearch.setFocusableInTouchMode(true);
                etsearch.requestFocus();
                break;
            case com.galravio.vm_xbtvps.R.id.activity_cloudpath_today:
                // Today covers 00:00 up to the current minute. For example, at 15:42 it spans
                // "<today> 00:00" to "<today> 15:42".
                String starttime = formatTime.format(new Date());
                String[] date = starttime.split(" ");
                String startToday = date[0] + " " + "00:00";
                String endToday = date[0] + " " + date[1];
                getNotes(new String[] { startToday, endToday }, 0);
                break;
            case com.galravio.vm_xbtvps.R.id.activity_cloudpath_yestoday:
                // Yesterday covers the whole previous calendar day, 00:00 through 23:59, via the
                // shared calendar reset to now.
                calendar.setTime(new Date());
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                String starttime1 = formatTime.format(calendar.getTime());
                String[] date1 = starttime1.split(" ");
                // 前一天
                String startYestoday = date1[0] + " " + "00:00";
                String endYestoday = date1[0] + " " + "23:59";
                getNotes(new String[] { startYestoday, endYestoday }, 0);
                break;
            case com.galravio.vm_xbtvps.R.id.activity_cloudpath_customday:
                // A freshly inflated layout serves only as the parent argument for showAtLocation,
                // and the date popup is centred on screen.
                LinearLayout layout = new LinearLayout(context);
                View view = getLayoutInflater().inflate(R.layout.activity_path, layout, false);
                windowSelect.showAtLocation(view, Gravity.CENTER, 0, 0);
                break;
        }
    }

    /**
     * Shows a toast and a rotating spinner, then posts the range with the vehicle. The success
     * path clears listNotes and calls refreshListView; the error path hides the spinner and toasts
     * the message.
     */
    private void getNotes(final String[] date, int index) {
        ToastUtil.showShort("\u6b63\u5728\u83b7\u53d6\u6570\u636e");
        ivLoading.setAnimation(CommonUtil.getRotateAnimation(context));
        ivLoading.animate();
        ivLoading.setVisibility(View.VISIBLE);
        Map<String, String> map = new HashMap<>();
        // Appends seconds to the minute-precision strings, so "... 23:59" is sent as "...
        // 23:59:00".
        map.put("from", date[0] + ":00");
        map.put("to", date[1] + ":00");
        map.put("vehicleId", vehID);
        map.put("plate", plate);
        String method;
        // Company logins query the Vehicle endpoint, and single-vehicle logins query the AppSingle
        // endpoint, with the same parameters.
        if (isCompany) {
            method = "http/Vehicle/getVehTrackMongo.json";
        } else {
            method = "app/AppSingle/getVehTrackMongo.json";
        }
        CloudRequest.sendRecordRequest(context, method, map, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                ivLoading.clearAnimation();
                ivLoading.setVisibility(View.GONE);
                // Old entries are cleared before parsing, so after a successful response the list
                // holds at most one track. An error response leaves the old list as it was.
                if (listNotes != null && listNotes.size() > 0) {
                    listNotes.clear();
                }
                refreshListView(date, response);
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String msg) {
                ivLoading.clearAnimation();
                ivLoading.setVisibility(View.GONE);
                ToastUtil.showShort(msg);
            }
        });
    }

    /**
     * Parses a track response whose flag is 1 and whose obj is an array of points, then prepends
     * one summary row. Any other flag shows the server's msg instead.
     */
    private void refreshListView(String[] date, String result) {
        try {
            JSONObject object = new JSONObject(result);
            if (object.optInt("flag") == 1) {
                JSONArray array = object.optJSONArray("obj");
                // The list was already cleared, so rebinding here shows an empty list with the
                // prompt.
                if (array == null || array.length() == 0) {
                    tvprompt.setVisibility(View.VISIBLE);
                    adapter = new PathAdapter(context, listNotes);
                    listView.setAdapter(adapter);
                    return;
                }
                tvprompt.setVisibility(View.GONE);


                // Distance is taken from field g: the first positive value scanning forward and
                // the last positive value scanning backward, skipping zeros. For g values 0,
                // 120.5, 130, 0 this gives 130 - 120.5 = 9.5, shown as "9.50".
                double startMile = 0;
                double endMile = 0;
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i).optDouble("g") > 0) {
                        startMile = array.optJSONObject(i).optDouble("g");
                        break;
                    }
                }
                for (int i = array.length() - 1; i >= 0; i--) {
                    if (array.optJSONObject(i).optDouble("g") > 0) {
                        endMile = array.optJSONObject(i).optDouble("g");
                        break;
                    }
                }
                double sumMile = endMile - startMile;
                // A lower end value is clamped to 0. If no point has a positive g, both ends stay
                // 0 and the row shows "0.00".
                if (sumMile < 0) {
                    sumMile = 0;
                }
                Map<String, String> item = new HashMap<>();
                // The row takes its plate from the search-box text, its from/to without the
                // appended seconds, and the whole point array serialized as the path.
                item.put("plate", etsearch.getText().toString().trim());
                item.put("from", date[0]);
                item.put("to", date[1]);
                item.put("path", array.toString());
                item.put("mile", String.format("%.2f", sumMile));
                // The new track goes to the top, and a new adapter is bound with the row listener
                // re-attached.
                listNotes.add(0, item);
                adapter = new PathAdapter(context, listNotes);
                listView.setAdapter(adapter);
                adapter.setListener(listener);
            } else {
                ToastUtil.showShort(object.optString("msg"));
            }
        } catch (Exception e) {
            // A malformed response is only logged; the spinner was already hidden by the caller.
            Log.e("refreshListView", "Exception", e);
        }
    }

    /**
     * Returns false with a toast when start is not before end, or when the span exceeds 3 whole
     * days. Days are truncated, so 3 days 23 h 59 min passes and exactly 4 days fails. A
     * ParseException is only logged, and the method then returns true.
     */
    private boolean checkDate(String start, String end) {
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        try {
            Date date1 = myFormatter.parse(start);
            Date date2 = myFormatter.parse(end);
            long diff = date2.getTime() - date1.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            // The ordering check runs first, so a zero or negative span gets that toast rather
            // than the span one.
            if (date1.getTime() >= date2.getTime()) {
                ToastUtil.showShort("\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u5927\u4e8e\u6216\u7b49\u4e8e\u7ed3\u675f\u65f6\u95f4");
                return false;
            }
            if (days > 3) {
                ToastUtil.showShort("\u65f6\u95f4\u8de8\u5ea6\u4e0d\u80fd\u8d85\u8fc73\u5929");
                return false;
            }
        } catch (ParseException e) {
            Log.e("onClick", "ParseException", e);
        }
        return true;
    }

    /**
     * 模糊查询
     *
     * @param charSeq
     */
    private void getSearchVeh(String charSeq) {
        // Sends the typed text to the vehicle search endpoint. On flag "1" it refills the
        // suggestion list and drops the popup below the search border; otherwise it toasts the
        // server's msg.
        Map<String, String> map = new HashMap<>();
        map.put("charSeq", charSeq);
        String method = "app/App/SearchVehicle.json";
        CloudRequest
                .sendRecordRequest(context, method, map, new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            object = new JSONObject(response);
                            // Flag is read as a string here; org.json's optString turns a numeric
                            // 1 into "1" as well.
                            if (object.optString("flag").equals("1")) {

                                if (object.optJSONArray("obj").length() > 0) {
                                    // With results, the popup is 28.5% of the height, e.g. 1920 ×
                                    // 0.285 = 547 px. Without results, the list is hidden, the
                                    // prompt is shown, and the popup wraps its content.
                                    vagueSelect.setHeight((int) (displayPx[1] * 0.285));
                                    tvSearchPrompt.setVisibility(View.GONE);
                                    vagueList.setVisibility(View.VISIBLE);
                                    adapterSearch = new CloudARSearchAdapter(context, object.optJSONArray("obj"), alarmClick);
                                } else {
                                    vagueList.setVisibility(View.GONE);
                                    tvSearchPrompt.setVisibility(View.VISIBLE);
                                    vagueSelect.setHeight(LayoutParams.WRAP_CONTENT);
                                    // An empty adapter replaces the old one, so no rows from the
                                    // previous query stay visible.
                                    adapterSearch = new CloudARSearchAdapter(context, new JSONArray(), alarmClick);
                                }
                                vagueList.setAdapter(adapterSearch);
                                vagueSelect.showAsDropDown(etSearchBorder);
                            } else {
                                ToastUtil.showShort(object.optString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new TrackingRequest.ErrorResponseListener() {

                    @Override
                    public void onErrorResponse(String errorMsg) {
                        ToastUtil.showShort(errorMsg);
                    }
                });
    }

    /**
     * The back key behaves like the on-screen back button: it clears the list for non-company
     * logins and finishes. Every key, back included, is still passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!(boolean) CommonUtil.getPreference("isCompanyLogin", Boolean.class)) {

                if (listNotes != null && listNotes.size() > 0) {
                    listNotes.clear();
                }
            }
            ((Activity) context).finish();
            showBackwardAnim();
        }
        return super.onKeyDown(keyCode, event);
    }
}
