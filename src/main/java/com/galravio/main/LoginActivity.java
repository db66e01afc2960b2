/*
 * Login screen that pages between the personal and enterprise login fragments, putting the last
 * used type first according to a stored preference. It also records the screen width into Resource
 * and keeps the ViewPager in a static field.
 */
package com.galravio.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.galravio.application.Resource;
import com.galravio.company.adapter.FragmentAdapter;
import com.galravio.personal.main.fragment.CompanyFragment;
import com.galravio.personal.main.fragment.PersonFragment;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;

/**
 * 登录界面：个人版和企业版两页，上次登录的类型在前
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

	public static ViewPager mVpLogin;// 切换页面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The width is stored before the fragments are created, so they can read it.
		Resource.ScreenWidth = CommonUtil.getScreenWidth(this);
		List<Fragment> fragmentList = new ArrayList<Fragment>();
		// The cast unboxes the preference; true puts the personal page first.
		if ((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class)) {
			fragmentList.add(new PersonFragment());
			fragmentList.add(new CompanyFragment());
		} else {
			fragmentList.add(new CompanyFragment());
			fragmentList.add(new PersonFragment());
		}
		mVpLogin = (ViewPager) findViewById(com.galravio.vm_xbtvps.R.id.activity_login_vp);
		mVpLogin.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragmentList));
	}
}
