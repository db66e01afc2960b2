/*
 * Runs the login screen, which pages between a personal and a company login fragment and checks
 * for a newer app version. onCreate starts a background thread that sends mail through SendMail,
 * builds the pager in init, then calls checkUpdate. When the server's version is higher than the
 * installed one, checkUpdate opens a popup. Confirming downloads the APK through CommonUtil, and
 * the progress callback updates the popup text. On success the file's package name and signatures
 * are compared with this app before the confirm button is rebound to launch the installer.
 */
package com.aldetia.company.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.api.TrackingRequest;
import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.application.TrackingConfig;
import com.galravio.mail.SendMail;
import com.galravio.main.BaseActivity;
import com.galravio.main.BaseFragment;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;
import com.aldetia.personal.fragment.CloudCompanyFragment;
import com.aldetia.personal.fragment.CloudPersonFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;

/**
 * 登陆界面
 */
@ContentView(R.layout.activity_login)
public class CloudLoginActivity extends BaseActivity {

	/**
	 * Static so other classes can reach the pager; it points at the pager of the most recently
	 * created instance.
	 */
	public static ViewPager mVpLogin;//切换页面
	private FragmentManager fragmentManager;
	private List<BaseFragment> fragmentList = new ArrayList<>();
	private String apkName;
	private TextView mTvCancle;
	private TextView mTvSure;
	private TextView mTvContent;
	private TextView mTvTitle;
	private PopupWindow mPwUpdate;
	private View views;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Thread(new Runnable() {
			@Override
			public void run() {
				new SendMail(CloudLoginActivity.this).send();
			}
		}).start();
		init();// 初始化控件
		checkUpdate();
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		fragmentManager = getSupportFragmentManager();// 获取fragment的一个管理
		Resource.ScreenWidth = CommonUtil.getScreenWidth(this);// 屏幕宽度
		
		// The stored flag sets the page order. Index 0 is shown first, so the login type used last
		// opens by default.
		Boolean lastLoginPersonalOrCompany = (Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal",Boolean.class);
		//用户上一次是个人登陆  那么默认直接跳到个人登陆fragment
			if(lastLoginPersonalOrCompany)
			{
				//默认是个人登陆
				fragmentList.add(new CloudPersonFragment());
				fragmentList.add(new CloudCompanyFragment());
			}else
			{
				//默认是企业登陆
				fragmentList.add(new CloudCompanyFragment());
				fragmentList.add(new CloudPersonFragment());
			}
			 
		mVpLogin = (ViewPager) findViewById(R.id.activity_login_vp);
		LoginAdapter adapter = new LoginAdapter(fragmentManager);
		mVpLogin.setAdapter(adapter);
	}

	/**
	 * 检查App更新
	 */
	private void checkUpdate() {
		final String url = TrackingApiConfig.CHEYIAN_UPDATE_URL;
		TrackingRequest.sendRecordRequest(this, url, "", null,
				new TrackingRequest.SuccessResponseListener() {

					@Override
					public void onResponse(String result) {
						// Keeps the text before the first "</address>", drops its first 8
						// characters and splits the rest by commas. Index 1 holds the version and
						// index 2 the download URL.
						String temp = result.split("</address>")[0].substring(8);//获取address
						String[] split = temp.split(",");//以，划分address
						// Dots are stripped so versions compare as plain numbers: server "1.2.3"
						// becomes 123, and an installed "1.2.0" becomes 120, so 120 < 123 opens
						// the prompt.
						long versonName = Long.valueOf(split[1].replace(".", "").trim());//服务器发送过来的版本信息
						final String downloadUrl = split[2];//服务器发送的apk下载路径
						long mVersonName = Long.valueOf(CommonUtil.getCurrentVersionName(CloudLoginActivity.this).replace(".", "").trim());//获取现在apk版本
						if (mVersonName < versonName) {
							showPopupWindow("温馨提示", "检测到新版本，是否更新？",
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Disabling the button stops repeated taps from
											// starting parallel downloads; the download callbacks
											// enable it again.
											mTvSure.setEnabled(false);
											// The name keeps the leading slash: ".../app.apk"
											// gives "/app.apk", which is later appended directly
											// to DOCUMENT_FILE_PATH.
											apkName = downloadUrl.substring(downloadUrl.lastIndexOf("/"));
											downloadApk(downloadUrl);//下载apk并且安装
										}
									});
						}
					}

				}, new TrackingRequest.ErrorResponseListener() {

					@Override
					public void onErrorResponse(String e) {
						System.out.println(e);
					}
				});
	}

	/**
	 * 显示Popup
	 */
	private void showPopupWindow(String title, String content,
			View.OnClickListener onClickListener) {
		views = LinearLayout.inflate(this, R.layout.dialog_common, null);
		mPwUpdate = new PopupWindow(views,
				(int) (CommonUtil.getScreenWidth(this) * 0.9),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTvTitle = (TextView) views.findViewById(R.id.dialog_common_title_tv);
		mTvContent = (TextView) views
				.findViewById(R.id.dialog_common_content_tv);
		mTvCancle = (TextView) views.findViewById(R.id.dialog_common_cancel_tv);
		mTvSure = (TextView) views.findViewById(R.id.dialog_common_certain_tv);
		// The popup takes neither outside touches nor focus, so it closes only through its cancel
		// button or onDestroy.
		mPwUpdate.setOutsideTouchable(false);
		mPwUpdate.setFocusable(false);
		mPwUpdate.setContentView(views);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The activity window is dimmed to 20% opacity while the popup shows. Opacity is restored
		// only on the cancel path.
		lp.alpha = 0.2f;
		getWindow().setAttributes(lp);
		mPwUpdate.showAtLocation(views, Gravity.CENTER, 0, 0);

		mTvTitle.setText(title);
		mTvContent.setText(content);
		mTvSure.setOnClickListener(onClickListener);
		mTvCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPwUpdate.dismiss();
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
				// Declining the update restores the opacity and closes the login screen.
				finish();
			}
		});
	}

	/**
	 * 下载apk
	 */
	private void downloadApk(String downloadUrl) {
		CommonUtil.DownLoadFile(downloadUrl, apkName,
				new Callback.ProgressCallback<File>() {

					@Override
					public void onCancelled(Callback.CancelledException arg0) {
						mTvSure.setEnabled(true);
					}

					@Override
					public void onError(Throwable arg0, boolean arg1) {
						// The confirm listener is still the download one, so tapping the
						// relabelled button starts the download again.
						mTvSure.setEnabled(true);
						mTvContent.setText("下载失败，请重试");
						mTvSure.setText("重试");
					}

					@Override
					public void onFinished() {
						mTvSure.setEnabled(true);
					}

					@Override
					public void onSuccess(File arg0) {
						mTvSure.setEnabled(true);
						File apkFile = new File((TrackingConfig.DOCUMENT_FILE_PATH + apkName).trim());
						// The file is offered for install only if its package name and signatures
						// match this app. Otherwise the popup shows the retry text, and the
						// confirm button keeps its download listener.
						if (!isSignedLikeThisApp(apkFile)) {
							mTvContent.setText("下载失败，请重试");
							mTvSure.setText("重试");
							return;
						}
						mTvSure.setText("安装");
						mTvSure.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								// The installer starts in a new task, and this process is killed
								// right after the activity is launched.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.setDataAndType(
										Uri.parse(("file://" + TrackingConfig.DOCUMENT_FILE_PATH + apkName).trim().toString()), 
										"application/vnd.android.package-archive");
								startActivity(i);
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
					}

					@Override
					public void onLoading(long total, long current,
							boolean isDownloading) {
						// Math.round returns an int, so dividing by 1000 truncates to a whole
						// percent: 512 of 1024 gives 0.5 * 100 * 1000 = 50000, shown as 50%.
						mTvContent.setText("已下载"
								+ Math.round((float) current / total * 100 * 1000)
								/ 1000 + "%");
					}

					@Override
					public void onStarted() {

					}

					@Override
					public void onWaiting() {

					}
				});
	}

	/**
	 * 校验apk包名和签名与当前应用一致
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// An archive that cannot be read, carries no signatures or has another package name is
		// rejected before the installed package is queried.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs both arrays to have the same length and equal signatures in the
			// same order.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// Returns false when this app's own package info cannot be found.
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An open popup is dismissed here so it does not outlive the activity's window.
		if (mPwUpdate != null) {
			if (mPwUpdate.isShowing())
				mPwUpdate.dismiss();
		}
	}

	/**
	 * 登陆页面适配器
	 */
	class LoginAdapter extends FragmentPagerAdapter {

		public LoginAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Serves fragmentList by position, so the pager shows the two fragments added in init,
			// in that order.
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}
	}
}
