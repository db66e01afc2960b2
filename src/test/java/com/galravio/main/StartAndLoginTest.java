/*
 * Runs the app from the splash screen against the stub tracking server. It covers routing by
 * stored preferences, the guide pages, personal login with its error paths, and auto-login on a
 * later start. afterSplash builds StartActivity and advances the main looper in two steps, proving
 * that nothing starts before 3 s. login fills the personal fields, clears old toasts and taps the
 * login button. setUp sets both static can-login flags on the fragments so that either login may
 * run.
 */
package com.galravio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.company.main.CompanyMonitorActivity;
import com.galravio.personal.main.fragment.CompanyFragment;
import com.galravio.personal.main.fragment.PersonFragment;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.TrackingServer;
import testsupport.Clicks;
import testsupport.Waits;

/** The galravio app from its start: splash, guide, login page, personal login, auto-login. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	private TrackingServer server;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
		PersonFragment.isCompanyCanLogin = true;
		CompanyFragment.isPersonCanLogin = true;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The screen the splash opens once its 3 s are over. */
	private static Intent afterSplash() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		// At 2900 ms no screen has started yet; another 100 ms reaches 3 s, and the next screen
		// starts.
		assertEquals(null, shadowOf(start).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shadowOf(start).getNextStartedActivity();
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Fills the personal page and taps 登录; gives the toast, if any. */
	private static String login(LoginActivity page, String invite, String plate, String password) {
		((EditText) page.findViewById(R.id.login_person_invite_et)).setText(invite);
		((EditText) page.findViewById(R.id.login_personal_acount_et)).setText(plate);
		((EditText) page.findViewById(R.id.login_personal_password_et)).setText(password);
		// Resetting first means the returned toast can only come from this click. A toast shown
		// later, after a server answer, is not seen here, so the caller has to wait for it.
		ShadowToast.reset();
		Clicks.click(page.findViewById(R.id.login_personal_rl));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void startRoutesByThePreferences() {
		assertEquals(WelcomeActivity.class.getName(), screen(afterSplash()));
		// Each preference is added on top of the earlier ones. welcome sends the splash to login
		// and cAutoLogin to the company monitor. With pAutoLogin also set, the personal main
		// screen wins over company auto-login.
		CommonUtil.setPreferences("welcome", true);
		assertEquals(LoginActivity.class.getName(), screen(afterSplash()));
		CommonUtil.setPreferences("cAutoLogin", true);
		Intent company = afterSplash();
		assertEquals(CompanyMonitorActivity.class.getName(), screen(company));
		// Started from the splash, the company screen gets isNoticeClick false and an empty plate.
		assertFalse(company.getBooleanExtra("isNoticeClick", true));
		assertEquals("", company.getStringExtra("plate"));
		CommonUtil.setPreferences("pAutoLogin", true);
		assertEquals(MainActivity.class.getName(), screen(afterSplash()));
	}

	@Test
	public void splashGuideThenLoginPages() {
		assertEquals(WelcomeActivity.class.getName(), screen(afterSplash()));
		WelcomeActivity guide = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		View go = guide.findViewById(R.id.activity_welcome_start_bt);
		// The start button shows only on page index 2, and tapping it stores welcome as true and
		// opens login.
		assertEquals(View.GONE, go.getVisibility());
		((ViewPager) guide.findViewById(R.id.activity_welcome_vp)).setCurrentItem(2);
		assertEquals(View.VISIBLE, go.getVisibility());
		Clicks.click(go);
		assertTrue((Boolean) CommonUtil.getPreference("welcome", Boolean.class));
		assertEquals(LoginActivity.class.getName(), screen(shadowOf(guide).getNextStartedActivity()));
		// 没有登录过：企业版在前；"< 切换企业版" 翻到另一页
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// mVpLogin is static, so it is read from the class once the page has been built.
		assertEquals(0, LoginActivity.mVpLogin.getCurrentItem());
		Clicks.click(page.findViewById(R.id.activity_login_change_personal_tv));
		assertEquals(1, LoginActivity.mVpLogin.getCurrentItem());
		Clicks.click(page.findViewById(R.id.activity_login_change_company_tv));
		assertEquals(0, LoginActivity.mVpLogin.getCurrentItem());
	}

	@Test
	public void personalLoginOpensTheMainScreen() {
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty invite is refused at once. A wrong password is refused only after the server
		// answers, and nothing is started.
		assertEquals("请输入邀请码", login(page, "", "粤B12345", "123456"));
		login(page, "GV8001", "粤B12345", "654321");
		Waits.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(page).getNextStartedActivity());
		login(page, "GV8001", "粤B12345", "123456");
		Waits.until(page::isFinishing);
		assertEquals(MainActivity.class.getName(), screen(shadowOf(page).getNextStartedActivity()));
		// A good login sets the static vehicle id and plate, saves the server base as CommonUrl
		// and records the personal login type.
		assertEquals(10001, Resource.VehID);
		assertEquals("粤B12345", Resource.Cph);
		assertEquals(server.baseUrl(), CommonUtil.getPreference("CommonUrl", String.class));
		assertTrue((Boolean) CommonUtil.getPreference("lastLoginTypeIsPersonal", Boolean.class));
	}

	@Test
	public void aFailingInviteLookupEndsInItsErrorAndFreesTheOtherLogin() {
		// The invite URL now names a path that answers 404, so both logins end in the server-error
		// toast.
		TrackingApiConfig.TRACKING_INVITE_URL = server.baseUrl() + "invite-gone";
		final String failed = "服务器异常(404)，请稍后重试";
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(page, "GV8001", "粤B12345", "123456");
		Waits.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, page.findViewById(R.id.login_personal_loading_iv).getVisibility());
		// 企业版登录不再被挡住，失败后也放开个人版登录
		((EditText) page.findViewById(R.id.login_company_invite_et)).setText("FLEET02");
		((EditText) page.findViewById(R.id.login_company_acount_et)).setText("fleetadmin");
		((EditText) page.findViewById(R.id.login_company_password_et)).setText("admin2001");
		ShadowToast.reset();
		// The failed personal login no longer blocks the company login, which reaches the same
		// invite error.
		Clicks.click(page.findViewById(R.id.login_company_rl));
		Waits.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, page.findViewById(R.id.login_company_loading_iv).getVisibility());
		// An empty invite gets its toast again, which shows that personal login is free after the
		// company failure.
		assertEquals("请输入邀请码", login(page, "", "粤B12345", "123456"));
	}

	@Test
	public void autoLoginOnTheNextStart() throws Exception {
		CommonUtil.setPreferences("welcome", true);
		LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Ticking auto-login before a successful login saves the values the next start uses.
		Clicks.click(page.findViewById(R.id.login_parsonal_auto_login_cb));
		login(page, "GV8001", "粤B12345", "123456");
		Waits.until(page::isFinishing);
		shadowOf(page).getNextStartedActivity();
		final String firstToken = Resource.Token;
		// Clearing the static fields shows that the values come back from a new login rather than
		// from memory.
		Resource.VehID = 0;
		Resource.Token = null;
		Resource.Cph = null;
		Intent next = afterSplash();
		assertEquals(MainActivity.class.getName(), screen(next));
		Robolectric.buildActivity(MainActivity.class, next).setup();
		final JSONObject vehicle = server.data().find("vehicles", "VehID", "10001");
		// The restarted main screen logs in again. Its token must end up equal to the server
		// record's new value and differ from the first token.
		Waits.until(() -> vehicle.getString("token").equals(Resource.Token));
		assertNotEquals(firstToken, Resource.Token);
		assertEquals(10001, Resource.VehID);
		assertEquals("粤B12345", Resource.Cph);
	}

	@Test
	public void autoLoginRefusedThriceGoesBackToLogin() {
		CommonUtil.setPreferences("pAutoLogin", true);
		CommonUtil.setPreferences("CommonUrl", server.baseUrl());
		CommonUtil.setPreferences("pAccount", "粤B12345");
		// The server refuses this stored password, so auto-login fails: MainActivity shows its
		// toast, finishes and starts login.
		CommonUtil.setPreferences("pPassword", "000000");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Waits.until(main::isFinishing);
		assertEquals("自动登录失败，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), screen(shadowOf(main).getNextStartedActivity()));
	}
}
