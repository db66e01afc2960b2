/*
 * Collects feedback (QQ number, title, content and an optional email) and sends it as mail on a
 * background thread. sendMails validates the input and the network, starts the thread, and
 * schedules resultRunnable on the main thread. resultRunnable polls the volatile isSendSuc flag
 * that the thread writes. The runnable clears the form on success and gives up after ten polls.
 */
package com.galravio.personal.setting;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galravio.mail.SendMail;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.ImmersedStatusbarUtils;

import java.util.regex.Pattern;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 设置意见反馈界面
 *	
 */
@ContentView(R.layout.activity_setting_feedback)
public class FeedbackActivity extends BaseActivity {

	@ViewInject(com.galravio.vm_xbtvps.R.id.feed_back_qq_et)
	EditText mEtQQ;//QQ号输入框
	@ViewInject(com.galravio.vm_xbtvps.R.id.feed_back_title_et)
	EditText mEtTitle;//标题输入框
	@ViewInject(com.galravio.vm_xbtvps.R.id.feed_back_adivice_et)
	EditText mEtContent;//内容输入框
	@ViewInject(com.galravio.vm_xbtvps.R.id.feed_back_email_et)
	EditText mEtEmail;//邮箱输入框
	@ViewInject(com.galravio.vm_xbtvps.R.id.activity_setting_feedback_linear)
	LinearLayout linear;//父布局，控制沉浸式菜单栏

	private SendMail sendMail;//发送电子邮件的实体类
	private Handler handler;
	/**
	 * It is written by the send thread and read by resultRunnable on the main thread, which is why
	 * it is volatile.
	 */
	private volatile boolean isSendSuc=false;//发送邮件是否成功
	/**
	 * Counts result polls. It is reset to 0 when a send starts and after giving up.
	 */
	private int times=0;
	private Thread sendThread=null;

	@Event(com.galravio.vm_xbtvps.R.id.feed_back_send_bt)
	private void sendMail(View view){
		sendMails();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			ImmersedStatusbarUtils.initAfterSetContentView(this,linear);
		}
		String title = this.getIntent().getStringExtra("title");
		super.init( true , title,"");
	}
	/**
	 * 监听发送邮件的结果
	 */
	private Runnable resultRunnable=new Runnable() {

		@Override
		public void run() {
			// The first poll runs 1000 ms after sending and later ones every 500 ms. The tenth
			// poll, at about 5500 ms, gives up, and after that isSendSuc is no longer read.
			times++;
			if(isSendSuc){
				disMissProgressBar();
				mEtQQ.setText("");
				mEtTitle.setText("");
				mEtContent.setText("");
				mEtEmail.setText("");
				mBtSend.setEnabled(true);
				ToastUtil.showShort("反馈信息发送成功");
				LogUtil.i("成功");
			}else{
				if(times<10){
					LogUtil.i(String.format("第%d次请求发送反馈方法", times));
					handler.postDelayed(this, 500);
				}else{
					disMissProgressBar();
					mBtSend.setEnabled(true);
					ToastUtil.showShort("反馈信息未发送成功，请重新发送");
					LogUtil.i("失败");
					times=0;
				}
			}
		}
	};
	@ViewInject(com.galravio.vm_xbtvps.R.id.feed_back_send_bt)
	Button mBtSend;//发送按钮

	/**
	 * 发送邮件
	 */
	private void sendMails(){
		// Content is the only required field; QQ number and title may be empty.
		if (TextUtils.isEmpty(mEtContent.getText().toString().trim())) {
			ToastUtil.showShort("请输入反馈信息");
		} else {
			//用正则表达式验证邮箱格式是否正确
			String mEmail = mEtEmail.getText().toString().trim();
			// The email is checked only when one was typed.
			if (mEmail!=null&&mEmail.length()>0) {
				// The pattern requires a letter, 2 to 15 word characters, "@", 3 or more lowercase
				// letters or digits, a dot, and 2 or more lowercase letters.
				String pattern_email = "\\p{Alpha}\\w{2,15}[@][a-z0-9]{3,}[.]\\p{Lower}{2,}";
				boolean isMatch = Pattern.matches(pattern_email, mEmail);
				if (!isMatch) {
					ToastUtil.showShort("请输入正确的email");
					return;
				}
			}
			if (!CommonUtil.isNetworkConnected(this)) {
				ToastUtil.showShort("网络异常，请确认您的网络是否正常");
			} else {
				// A new Handler and SendMail are made for each send; the button stays disabled
				// until resultRunnable reports success or gives up.
				handler=new Handler();
				sendMail=new SendMail(FeedbackActivity.this);
				mBtSend.setEnabled(false);
				showProgressBar();
				isSendSuc=false;
				times=0;
				sendThread=new Thread(new Runnable() {

					@Override
					public void run() {
						// The body has one line each for QQ number, title and content, and the
						// email is passed as a separate argument.
						isSendSuc=sendMail.sendFeed("\n"
								+"反馈人QQ："
								+mEtQQ.getText().toString().trim()+"\n"
								+"反馈标题：" 
								+mEtTitle.getText().toString().trim()+"\n"
								+"反馈内容："
								+mEtContent.getText().toString().trim(),
								mEtEmail.getText().toString().trim());
					}
				});
				sendThread.start();
				handler.postDelayed(resultRunnable, 1000);
			}
		}
	}

}
