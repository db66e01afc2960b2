/*
 * Lists insurance contacts parsed from the JSON text in IllegalQueryInfo.INSURANCE_PHONES and lets
 * the user call one of them. init parses the text into jsonArray, and the inner adapter reads that
 * array for both the row count and the row text. Tapping a row passes that row's "B" value to
 * showDialog, which builds a narrow dialog whose call button dials the number after a SIM check.
 * If parsing fails, no adapter is set and the list stays empty.
 */
package com.galravio.personal.homepage;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.IllegalQueryInfo;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Shows contact entries parsed from IllegalQueryInfo.INSURANCE_PHONES; tapping a row opens a dialog that can
 * call that entry's number.
 */
@ContentView(R.layout.activity_ci)
public class ContactInsuranceActvity extends BaseActivity{
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_ci_linear)
	LinearLayout linear;
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_ci_listview)
	ListView listview;

	/**
	 * Shared with the adapter, which overwrites it on every getView call, so it only ever holds
	 * the holder of the row bound most recently.
	 */
	private ViewHolder viewHolder;
	/**
	 * Stays null until init parses the contact text; the adapter is attached only after parsing
	 * succeeds, so getCount never reads a null array.
	 */
	private JSONArray jsonArray = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		// The immersive status bar setup needs the injected root layout, so it runs after
		// super.onCreate, and only on KitKat or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{
			ImmersedStatusbarUtils.initAfterSetContentView(this, linear);
		}
		super.init(true, "联系保险", "");
		init();
	}
	
	public void init()
	{
		try 
		{
			// A JSONException here skips setAdapter below, leaving the list empty instead of
			// failing later in the adapter.
			jsonArray = new JSONArray(IllegalQueryInfo.INSURANCE_PHONES);
			//添加适配器
			listview.setAdapter(new ContactInsuranceAdapter());
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 拨打电话的dialog
	 * @param phone
	 */
	private Dialog showDialog(final String phone)
	{
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_ci_phone, null);
		
		//创建对话框
		final Dialog dialog = new Dialog(this,R.string.auto_login);
		dialog.setContentView(layout);
		Window dialogWindow = dialog.getWindow();
		
		//文本框的设置
		TextView mPhone = (TextView)dialogWindow.findViewById(com.galravio.vm_xbtvps.R.id.dialog_ci_phone);
		mPhone.setText(phone);
		TextView cancel = (TextView)dialogWindow.findViewById(com.galravio.vm_xbtvps.R.id.dialog_ci_cancel);
		TextView call = (TextView)dialogWindow.findViewById(com.galravio.vm_xbtvps.R.id.dialog_ci_call);
		cancel.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				dialog.dismiss();
			}
		});
		call.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				CommonUtil commonUtil = new CommonUtil();
				// The call is placed only when the SIM state reads "SIM_OK"; otherwise a toast is
				// shown. The dialog closes in both cases. ACTION_CALL dials directly rather than
				// opening the dialer screen.
				if (commonUtil.getSimState(ContactInsuranceActvity.this).equals("SIM_OK"))
				{
					Intent phoneIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phone)); 
					startActivity(phoneIntent);   			
				}
				else
				{
					ToastUtil.showShort("手机未检测到SIM卡");
				}
				dialog.dismiss();
			}
		});
		
		WindowManager m = getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics(); 
		m.getDefaultDisplay().getMetrics(outMetrics); 
		int parentWidth = outMetrics.widthPixels;
		
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The dialog is 60% of the screen width and as tall as its content; on a 1080-pixel-wide
		// screen that is (int)(1080 * 0.6) = 648 pixels.
		p.width = (int)(parentWidth * 0.6); 
		dialogWindow.setAttributes(p);
		dialog.show();
		return dialog;
	}
	
	class ContactInsuranceAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final JSONObject jsonObject = jsonArray.optJSONObject(position);
			// A fresh holder is made on every call, but for a recycled row it is replaced by the
			// holder stored in the tag; only newly inflated rows look up their TextView.
			viewHolder = new ViewHolder();
			if (convertView == null)
			{
				convertView = LayoutInflater.from(ContactInsuranceActvity.this).inflate(R.layout.layout_personal_ci_item, null);
				convertView.setTag(viewHolder);
											
				viewHolder.contactinsurance = (TextView)convertView.findViewById(com.galravio.vm_xbtvps.R.id.contactinsurance);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// 复用的视图也要按当前位置重新绑定
			viewHolder.contactinsurance.setText(jsonObject.optString("A")+":"+"\t"+jsonObject.optString("B"));
			// The listener is set again on every bind, so a recycled row dials the number at its
			// current position, not the one it was first created for.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) 
				{
					showDialog(jsonObject.optString("B"));
				}
			});
			return convertView;
		}
		
	}
	
	class ViewHolder
	{
		TextView contactinsurance;
	}
}
