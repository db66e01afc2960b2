/*
 * Drives CloudStartActivity end to end against a local TrackingServer. Each call of start() builds
 * the start activity, checks that it finished at once, and then builds whichever activity it
 * launched, with that activity's own class. The single test chains three starts, and their order
 * matters. First a personal login with 自动登录 ticked makes the next start land on CloudMainActivity.
 * Then a company auto-login makes it land on CloudMonitorActivity. Finally a stored password the
 * server refuses makes it fall back to the login screen with a toast.
 */
package com.aldetia.company.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.aldetia.company.service.EmuVehCloudService;
import com.aldetia.personal.main.CloudMainActivity;
import com.galravio.application.Resource;
import com.galravio.util.CommonUtil;
import com.galravio.vm_xlyk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.TrackingServer;
import testsupport.BoundServices;
import testsupport.Clicks;
import testsupport.Waits;

/** The cloud app's start: the login screen, or the saved personal or company auto-login. */
@RunWith(RobolectricTestRunner.class)
public class CloudStartActivityTest {

	private TrackingServer server;

	@Before
	public void setUp() {
		// Each test starts its own server, and tearDown stops it, so no server outlives its test.
		server = TrackingServer.start();
		server.pointConfig();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the cloud app and opens the screen its start hands on to. */
	private static Activity start() {
		// setup() runs create, start and resume, so the start activity has already decided where
		// to go and called finish before the check below.
		CloudStartActivity start = Robolectric.buildActivity(CloudStartActivity.class).setup().get();
		assertTrue(start.isFinishing());
		// The launched Intent is built with the class it names, so callers receive the real next
		// screen rather than the start activity.
		Intent next = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> classOf(Intent intent) {
		try {
			// The class is loaded by the name held in the Intent's component; a class that cannot
			// be found fails the test as an AssertionError instead of a checked exception.
			return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Ticks 自动登录 on the given page of the login screen and logs in there. */
	private static void loginWithAutoLogin(CloudLoginActivity login, int account, String name, int password, String secret,
			int auto, int button) {
		((EditText) login.findViewById(account)).setText(name);
		((EditText) login.findViewById(password)).setText(secret);
		Clicks.click(login.findViewById(auto));
		Clicks.click(login.findViewById(button));
		// Waiting until the login screen is finishing means the login round trip is over before
		// the caller starts the app again.
		Waits.until(login::isFinishing);
	}

	@Test
	public void startOpensLoginOrLogsInWithTheSavedAccount() {
		loginWithAutoLogin((CloudLoginActivity) start(), R.id.cloudlogin_personal_acount_et, "粤B54321", R.id.cloudlogin_personal_password_et, "654321",
				R.id.cloudlogin_parsonal_auto_login_cb, R.id.cloudlogin_personal_rl);
		// The static is cleared first, so the wait below can only pass once this start's
		// auto-login has set it to 30001 again.
		Resource.cloudVehID = 0;
		Activity personal = start();
		assertEquals(CloudMainActivity.class, personal.getClass());
		Waits.until(() -> Resource.cloudVehID == 30001);

		// 退出登录 leads back to the login screen
		loginWithAutoLogin(Robolectric.buildActivity(CloudLoginActivity.class).setup().get(), R.id.cloudlogin_company_acount_et, "cloudfleet", R.id.cloudlogin_company_password_et, "cloud4001",
				R.id.cloudlogin_company_auto_login_cb, R.id.cloudlogin_company_rl);
		// As with cloudVehID above, zeroing cloudEVUid makes the wait depend on the company
		// auto-login setting it to 4001.
		Resource.cloudEVUid = 0;
		BoundServices.attach(EmuVehCloudService.class);
		CloudMonitorActivity monitor = (CloudMonitorActivity) start();
		Waits.until(() -> Resource.cloudEVUid == 4001 && CloudMonitorActivity.arrayEmu != null
				&& ((TextView) monitor.findViewById(R.id.activity_cloudmonitor_tvwholenum)).getText().toString().equals("全部:7辆"));

		// Replacing the saved password with one the server rejects turns the next start into a
		// failed auto-login.
		CommonUtil.setPreferences("cloudPassword", "cloud4000");
		Activity refused = start();
		Waits.until(refused::isFinishing);
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(CloudLoginActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
	}
}
