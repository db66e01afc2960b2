/*
 * Queries traffic violations for one car and shows them as a list. On every text change, initView
 * filters the city table from IllegalQueryInfo.QUERY_CITIES against the city field. When exactly
 * one city matches, it stores the city id and adapts the engine and frame number rows. onQuery
 * validates the form, saves the car details to preferences and calls requestIllegal; the response
 * goes through bindInfo and is cached, so the next visit opens with the last result. isFirst stays
 * true until a query is sent, which keeps the initial or cached load from showing toasts or the
 * no-result view.
 */
package com.galravio.personal.homepage;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.main.BaseActivity;
import com.galravio.personal.main.fragment.HomePageFragment;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 违章查询
 */
@ContentView(R.layout.activity_illegalquery)
public class IllegalQueryActivity extends BaseActivity implements TextWatcher
{
	@ViewInject(com.galravio.vm_xbtvps.R.id.illegal_query_btn)
	Button illegalquery;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegalquery_city)
	AutoCompleteTextView city;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegalquery_car_head)
    EditText mEtCarHead;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegalquery_enginenumber)
	EditText enginenumber;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegalquery_framenumber)
	EditText framenumber;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegalquery_linear)
	LinearLayout linear;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegal_select_part_ll)
    LinearLayout mLlSelect;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegal_query_ll)
    ListView mLlQuery;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegal_query_no_result_ll)
    LinearLayout mLlNoResult;
	
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegalquery_engine_linear)
    LinearLayout engine_linear;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_illegalquery_frame_linear)
    LinearLayout frame_linear;
	
	private ViewHolder viewHolder;
	/**
	 * True until the first query is sent; bindInfo checks it so the cached result shown on opening
	 * produces no toast and no no-result view.
	 */
	private boolean isFirst = true;
	private JSONArray jsonArray = null;
	private String[] cityQuerys;
	/**
	 * City table entries whose name contains the current city text; onQuery reads its size to
	 * require exactly one chosen city.
	 */
	private List<Object> list = new ArrayList<Object>();
	/**
	 * Violation rows from the most recently parsed result, each map holding the five fields the
	 * adapter displays.
	 */
	private List<Map<String, String>> listIllegal = new ArrayList<Map<String,String>>();
	/**
	 * Set only when initView finds exactly one matching city; later text that matches none or
	 * several cities leaves the previous id in place.
	 */
	private String cityId;
	
	/**
	 * Checks stop at the first failure. An unsupported city is reported before an empty one, and
	 * text matching several cities asks for the city like an empty one; engine and frame numbers
	 * are required only while their rows are visible.
	 */
	@Event(value = {com.galravio.vm_xbtvps.R.id.illegal_query_btn})
	private void onQuery(View view)
	{
		if(list.size() == 0 && !TextUtils.isEmpty(city.getText().toString()))
		{
			ToastUtil.showShort("当前城市暂不支持违章查询");
		}
		else if (TextUtils.isEmpty(city.getText()) || list.size() > 1)
		{
			ToastUtil.showShort("请输入城市");
		}
		else if(TextUtils.isEmpty(mEtCarHead.getText()))
        {
            ToastUtil.showShort("请输入车牌号");
        }
		else if (engine_linear.getVisibility() == View.VISIBLE & TextUtils.isEmpty(enginenumber.getText()))
		{
			ToastUtil.showShort("请输入发动机号");
		}
		else if(frame_linear.getVisibility() == View.VISIBLE & TextUtils.isEmpty(framenumber.getText()))
		{
			ToastUtil.showShort("请输入车架号");
		}
		else
		{
		    // Saved before sending, so init can refill these fields on the next visit even if the
		    // request fails.
		    CommonUtil.setPreferences("car_number", mEtCarHead.getText().toString());
	        CommonUtil.setPreferences("engine_number", enginenumber.getText().toString());
	        CommonUtil.setPreferences("class_number", framenumber.getText().toString());
			 requestIllegal();
             // Set right after the request is sent and before its response arrives, so the
             // response handler already treats the result as coming from a real query.
             isFirst = false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "违章查询", null);
		init();
	}
	
	public void init()
	{
		ToastUtil.showShort("数据来源免费接口,仅作参考!");	
		// Any delete key press clears the whole city text at once and consumes the event. Clearing
		// the text also makes afterTextChanged rerun initView on the empty text.
		city.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isKey = false;
			   if(keyCode==KeyEvent.KEYCODE_DEL){
			  city.setText("");
			    isKey = true; 
		       }
				return isKey;
			}
		});
		String car_number = (String) CommonUtil.getPreference("car_number",
                String.class);
        String engine_number = (String) CommonUtil.getPreference("engine_number",
                String.class);
        String class_number = (String) CommonUtil.getPreference("class_number",
                String.class);
        mEtCarHead.setText(car_number);
        enginenumber.setText(engine_number);
        framenumber.setText(class_number);
        // Shows the cached result of the last query. isFirst is still true here, so an empty or
        // error result shows neither view and no toast.
        bindInfo((String) CommonUtil.getPreference("illegal_info", String.class));
		try 
		{
			jsonArray = new JSONArray(IllegalQueryInfo.QUERY_CITIES);
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		// The text is set before the watcher is attached, so this call does not trigger initView;
		// initView is run explicitly below instead.
		city.setText(HomePageFragment.cityname);
		city.addTextChangedListener(this);
		// Must run before the adapter is built, because it fills cityQuerys with every city name
		// the suggestions draw from.
		initView(HomePageFragment.cityname);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				IllegalQueryActivity.this, R.layout.item_illegal_query_auto_compte,
				com.galravio.vm_xbtvps.R.id.item_illegal_query_auto_tv, cityQuerys)
		{
			
		};
		city.setAdapter(adapter);
		city.setThreshold(1);// 输入一个字符就有提示框,默认大于2
	}
	

    /**
     * 网络数据请求接口
     */
    private void requestIllegal()
    {
        showProgressBar();
        String url = TrackingApiConfig.TRACKING_COMMON_URL;
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(Resource.VehID));
        params.put("token", Resource.Token);
        params.put("hphm", mEtCarHead.getText().toString().trim());
        params.put("classno", framenumber.getText().toString().trim());
        params.put("engineno",enginenumber.getText().toString().trim());
        // cityId is the one stored when initView narrowed the table to exactly one city, which
        // onQuery requires of the current text.
        params.put("city_id", cityId);
        // On success the result is bound, then cached for the next opening. On failure the reason
        // is shown, and both the list and the no-result view are hidden.
        TrackingRequest.sendRecordRequest(IllegalQueryActivity.this, url, "Illegal", params, new TrackingRequest.SuccessResponseListener() {
            
            @Override
            public void onResponse(String result)
            {
                disMissProgressBar();
                bindInfo(result);
                CommonUtil.setPreferences("illegal_info", result);
            }
        },new TrackingRequest.ErrorResponseListener() {
            
            @Override
            public void onErrorResponse(String reason)
            {
                disMissProgressBar();
                ToastUtil.showShort(reason);
                mLlNoResult.setVisibility(View.GONE);
                mLlQuery.setVisibility(View.GONE);
            }
        });
    }
	
	private void bindInfo(String result)
	{
	    // Cleared first so that an error result or a parse failure never leaves rows from a
	    // previous query on screen.
	    listIllegal.clear();
	    try
        {
	        // A response containing "ErrorCode" is parsed as a status object; anything else is
	        // parsed as an array of violations.
	        if(!result.contains("ErrorCode"))
	        {
	            JSONArray array = new JSONArray(result);
	            for (int i = 0; i < array.length(); i++)
                {
                    Map<String, String> map = new HashMap<>();
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    map.put("city_name", jsonObject.getString("city_name"));
                    map.put("fen", jsonObject.getString("fen"));
                    map.put("info", jsonObject.getString("info"));
                    map.put("occur_area", jsonObject.getString("occur_area"));
                    map.put("occur_date", jsonObject.getString("occur_date"));
                    listIllegal.add(map);
                }
	        }
	        else
	        {
	            JSONObject object = new JSONObject(result);
	            // Status code 0 hides both views and returns, and its Detail text is toasted only
	            // after a real query. Any other code falls through to the empty-list handling
	            // below, which shows the no-result view once a query has been sent.
	            if(object.getInt("ErrorCode") == 0)
	            {
	                if(!isFirst)
	                {
	                    ToastUtil.showShort(object.getString("Detail"));
	                }
	                mLlNoResult.setVisibility(View.GONE);
                    mLlQuery.setVisibility(View.GONE);
	                return;
	            }
	        }
        } catch (JSONException e)
        {
            // A missing field or malformed text is only logged; rows parsed before the failure
            // stay in listIllegal and are still shown.
            e.printStackTrace();
        }
	    if(listIllegal.size()>0)
        {
            mLlNoResult.setVisibility(View.GONE);
            mLlQuery.setVisibility(View.VISIBLE);
            // A new adapter is attached each time so the list reads the freshly filled
            // listIllegal.
            mLlQuery.setAdapter(new IllegalAdapter());
        }
        else
        {
            if(isFirst)
            {
                mLlNoResult.setVisibility(View.GONE);
                mLlQuery.setVisibility(View.GONE);
            }
            else
            {
                mLlNoResult.setVisibility(View.VISIBLE);
                mLlQuery.setVisibility(View.GONE);
            }
        }
	}
	
	private void initView(String city_name)
	{
		if(list != null && list.size() >0 )
		{
			list.clear();
		}
		// cityQuerys always receives every city name for the suggestions, while list receives only
		// the matches.
		cityQuerys = new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) 
		{
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			cityQuerys[i] = jsonObject.optString("city_name");
			// Matching removes "市" from the input and looks for the remainder inside each city
			// name, so "杭州市" matches an entry named "杭州". Empty input is contained in every name,
			// so every city matches and the last branch shows both number rows.
			if(jsonObject.optString("city_name").contains(city_name.toString().replace("市", "")))
			{
				list.add(jsonObject);
			}
		}
		String cityName = city.getText().toString();
		// The marker check ends a loop. setText here fires afterTextChanged, and that second pass
		// finds no city for the marked text but sees the marker, so it leaves the text alone.
		if(list.size() == 0 && !TextUtils.isEmpty(cityName) && !cityName.contains("当前城市不能违章查询"))
		{
			cityName += "(当前城市不能违章查询)";
			city.setText(cityName);
			city.setTextColor(getResources().getColor(R.dimen.px_21));
			// Moves the cursor to the end, after the appended marker.
			city.setSelection(city.getText().toString().length());
		}
		else if(list.size() == 1)
		{
			city.setTextColor(getResources().getColor(R.dimen.px_148));
			JSONObject jsonObject = (JSONObject)list.get(0);
			cityId = jsonObject.optString("city_id");
			// The engineno and classno codes select a hint string, and code 0 hides the row, which
			// onQuery then stops requiring. Codes not listed here keep the current hint and
			// visibility.
			if(jsonObject.optInt("engineno") == -1)
			{
				enginenumber.setHint(com.galravio.vm_xbtvps.R.string.engineno);
			}
			else if(jsonObject.optInt("engineno") == 0)
			{
			    engine_linear.setVisibility(View.GONE);
			}
			else if(jsonObject.optInt("engineno") == 4)
			{
				enginenumber.setHint(com.galravio.vm_xbtvps.R.string.engineno4);
			}
			else if(jsonObject.optInt("engineno") == 6)
			{
				enginenumber.setHint(com.galravio.vm_xbtvps.R.string.engineno6);
			}
			
			if(jsonObject.optInt("classno") == -1)
			{
				framenumber.setHint(com.galravio.vm_xbtvps.R.string.classno);
			}
			else if(jsonObject.optInt("classno") == 0)
			{
			    frame_linear.setVisibility(View.GONE);
			}
			else if(jsonObject.optInt("classno") == 4)
			{
				framenumber.setHint(com.galravio.vm_xbtvps.R.string.classno4);
			}
			else if(jsonObject.optInt("classno") == 6)
			{
				framenumber.setHint(com.galravio.vm_xbtvps.R.string.classno6);
			}
			else if(jsonObject.optInt("classno") == 3)
			{
				framenumber.setHint(com.galravio.vm_xbtvps.R.string.classno3);
			}
			else if(jsonObject.optInt("classno") == 7)
			{
				framenumber.setHint(com.galravio.vm_xbtvps.R.string.classno7);
			}
		}
		else
		{
			// When several or all cities match, both rows are shown again; any hints set by an
			// earlier single match are kept.
			city.setTextColor(getResources().getColor(R.dimen.px_148));
			engine_linear.setVisibility(View.VISIBLE);
			frame_linear.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
		// Runs on every edit, including a picked suggestion, the delete-key clear and the text set
		// inside initView.
		initView(s.toString());		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) 
	{
		
	}
	
	class IllegalAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			// The row count follows listIllegal, which bindInfo refills before each new adapter is
			// attached.
			return listIllegal.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			viewHolder = new ViewHolder();
			if(convertView == null)
			{
				convertView = LayoutInflater.from(IllegalQueryActivity.this).inflate(R.layout.item_illegal_query_list, null);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			//初始化
			viewHolder.time = (TextView)convertView.findViewById(com.galravio.vm_xbtvps.R.id.item_illegal_query_time_tv);
			viewHolder.value = (TextView)convertView.findViewById(com.galravio.vm_xbtvps.R.id.item_illegal_query_value_tv);
			viewHolder.detail = (TextView)convertView.findViewById(com.galravio.vm_xbtvps.R.id.item_illegal_query_detail_tv);
			viewHolder.city = (TextView)convertView.findViewById(com.galravio.vm_xbtvps.R.id.item_illegal_query_city_tv);
			viewHolder.address = (TextView)convertView.findViewById(com.galravio.vm_xbtvps.R.id.item_illegal_query_address_tv);
			//赋值
			viewHolder.time.setText(listIllegal.get(position).get("occur_date"));
			// The "fen" value is displayed with "分" appended.
			viewHolder.value.setText(listIllegal.get(position).get("fen") + "分");
			viewHolder.detail.setText(listIllegal.get(position).get("info"));
			viewHolder.city.setText(listIllegal.get(position).get("city_name"));
			viewHolder.address.setText(listIllegal.get(position).get("occur_area"));
			return convertView;
		}
		
	}
	
	class ViewHolder
	{
		TextView time;
		TextView value;
		TextView detail;
		TextView city;
		TextView address;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		
	}

}
