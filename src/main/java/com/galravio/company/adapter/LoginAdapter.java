/*
 * Shows one row per saved login JSON string. Each string is parsed only to read its account for
 * display. The raw, unparsed string is handed to LoginResult when the row is tapped.
 */
package com.galravio.company.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravio.company.interfas.LoginResult;
import com.galravio.vm_xlyk.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 历史登录账号列表。每行是保存的登录 JSON，显示其账号；点击一行把该 JSON 交给 LoginResult。
 */
public class LoginAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> users;
	private final LoginResult loginResult;

	public LoginAdapter(Context context, List<String> users, LoginResult loginResult) {
		this.context = context;
		this.users = users;
		this.loginResult = loginResult;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_login_user, parent, false);
		}
		TextView tvAccount = (TextView) convertView.findViewById(R.id.item_login_user_account_tv);
		try {
			// The string is parsed again on every bind; a JSON object without an account key shows
			// an empty string through optString.
			tvAccount.setText(new JSONObject(users.get(position)).optString("account"));
		} catch (JSONException e) {
			// 内容不是 JSON 时账号显示为空
			tvAccount.setText("");
		}
		// The listener is replaced on each bind, so a recycled row always reports the position it
		// is currently showing.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginResult.result(users.get(position));
			}
		});
		return convertView;
	}
}
