/*
 * Lets the user change the password. The submit button runs check(), and any message it returns is
 * shown as a toast that stops submission. A null result sends the old and new passwords, the
 * stored uid and the token to the server. On success the user returns to login and both this
 * screen and the main screen close; otherwise the server's detail message is shown.
 */
package com.galravio.personal.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.main.BaseActivity;
import com.galravio.main.LoginActivity;
import com.galravio.main.MainActivity;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 *	修改密码界面
 * 
 *
 */
@ContentView(R.layout.activity_change_password)
public class ChangePassowordActivity extends BaseActivity {
	@ViewInject(com.galravio.vm_xbtvps.R.id.change_password_old_password_et)
	EditText mEtOldPassword;//原密码输入框
	@ViewInject(com.galravio.vm_xbtvps.R.id.change_password_new_password_et)
	EditText mEtNewPassword;//新密码输入框
	@ViewInject(com.galravio.vm_xbtvps.R.id.change_password_repeat_new_password_et)
	EditText mEtReNewPassword;//重置新密码输入框
	@ViewInject(com.galravio.vm_xbtvps.R.id.change_password_sumbit_btn)
	Button mBtCertain;//确认按钮
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_change_password_linear)
	LinearLayout linear;//根部局，控制沉浸式

	private String title;// ActionBar标题

	@Event(com.galravio.vm_xbtvps.R.id.change_password_sumbit_btn)
	private void sumbit(View view){
		String msg=check();
		if(!TextUtils.isEmpty(msg)){
			ToastUtil.showShort(msg);
			return;
		}
		requestChangePas();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(ChangePassowordActivity.this, linear);
		}
		title = this.getIntent().getStringExtra("title");
		super.init(true, title, "");
	}

	/**
	 * 提交修改密码之前的检验是否为空，是否一致
	 */
	private String check(){
		// Later checks overwrite earlier ones, so with several empty fields the old-password
		// message wins, then the new-password one.
		String msg=null;
		if(TextUtils.isEmpty(mEtReNewPassword.getText().toString())){
			msg="请确认输入新密码";
		}
		if(TextUtils.isEmpty(mEtNewPassword.getText().toString())){
			msg="请输入新密码";
		}
		if(TextUtils.isEmpty(mEtOldPassword.getText().toString())){
			msg="请输入原密码";
		}

		// The new passwords are compared only when both are filled in. A mismatch replaces any
		// old-password message, and a null return means every check passed.
		if(TextUtils.isEmpty(mEtReNewPassword.getText().toString())|TextUtils.isEmpty(mEtNewPassword.getText().toString())){
			return msg;
		}else{
			if(!mEtNewPassword.getText().toString().equals(mEtReNewPassword.getText().toString())){
				msg="新密码与确认密码不相同";		
				return msg;
			}else{
				return msg;
			}
		}
	}

	/**
	 * 请求修改密码
	 */

	private void requestChangePas(){
		showProgressBar();
		// The button stays disabled and the progress bar stays shown until one of the two
		// callbacks re-enables and hides them, which blocks duplicate submissions.
		mBtCertain.setEnabled(false);
		Map<String, String> map = new HashMap<String, String>();
		map.put( "uid", String.valueOf( Resource.VehID ) );
		map.put( "oldpassword",  mEtOldPassword.getText().toString()  ); 
		map.put( "newpassword",  mEtNewPassword.getText().toString());
		map.put("token", Resource.Token);
		TrackingRequest.sendRequest( this, "Vehicle", map, 
				new TrackingRequest.SuccessResponseListener() {	

			@Override
			public void onResponse(String response) {
				disMissProgressBar();
				mBtCertain.setEnabled(true);

				// Success is judged by the substring "true" appearing anywhere in the response
				// text.
				if(response.contains("true")){
					ToastUtil.showShort("密码修改成功");//修改密码成功
					startActivity(new Intent(ChangePassowordActivity.this, LoginActivity.class));//回到登录页面
					finish();//关闭当前界面
					if(MainActivity.instance!=null){//关闭主页
						MainActivity.instance.finish();
					}
					showForwardAnim();//控制界面切换动画
				}else{
					try {
						JSONObject jobject=new JSONObject(response);
						if(response.contains("ErrorCode")){
							// A message is shown only for ErrorCode 0; other codes, and responses
							// that are not JSON, show nothing to the user.
							if(jobject.getInt("ErrorCode")==0){
								ToastUtil.showShort(jobject.getString("Detail"));//原密码错误等信息
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		},

		new TrackingRequest.ErrorResponseListener() {

			@Override
			public void onErrorResponse(String error) {
				disMissProgressBar();
				mBtCertain.setEnabled(true);
				// The error text from the request layer is shown to the user as it is.
				ToastUtil.showShort(error);
			}
		});
	}

}
