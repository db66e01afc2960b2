/*
 * Robolectric screen tests cover the settings activities: saving car details, the product intro
 * and version screens, feedback mail, and the push switch with its alarm list. A stub tracking
 * server is started and set in the config before each test, and it is stopped after the test. The
 * feedback and push tests read what that server recorded. Screens are driven through their decor
 * views: type fills an EditText by id, Clicks.click presses a view, and idle advances the main
 * looper so that posted work and toasts run.
 */
package com.galravio.personal.setting;

import testsupport.Clicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApiConfig;
import com.galravio.util.CommonUtil;
import com.galravio.util.JpushUtil;
import com.galravio.vm_xlyk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import javax.mail.internet.MimeMessage;

import stubserver.TrackingServer;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

	private TrackingServer server;

	@Before
	public void setUp() {
		server = TrackingServer.start();
		server.pointConfig();
	}

	@After
	public void tearDown() {
		server.stop();
	}


	private static void type(View screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Advances the paused main looper's clock by the given time and runs every message that comes
	 * due, including delayed ones.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void carInfoIsSavedOnceEveryFieldIsFilled() throws Exception {
		View screen = Robolectric.buildActivity(WriteCarInfoActivity.class).setup().get().getWindow().getDecorView();
		type(screen, R.id.write_car_info_car_number_et, "粤B12345");
		type(screen, R.id.write_car_info_class_number_et, "LSVAM4187C2184847");
		Clicks.click(screen.findViewById(R.id.write_car_info_save_tv));
		assertEquals("请输入发动机号", ShadowToast.getTextOfLatestToast());
		// The refused save, reported as a missing engine number, leaves the car_number preference
		// empty.
		assertEquals("", CommonUtil.getPreference("car_number", String.class));
		type(screen, R.id.write_car_info_engine_number_et, "B47821");
		Clicks.click(screen.findViewById(R.id.write_car_info_save_tv));
		assertEquals("保存车辆资料成功", ShadowToast.getTextOfLatestToast());
		// A second activity instance shows the saved engine number, which proves the values were
		// persisted and not only kept in the first screen.
		View again = Robolectric.buildActivity(WriteCarInfoActivity.class).setup().get().getWindow().getDecorView();
		assertEquals("B47821", ((EditText) again.findViewById(R.id.write_car_info_engine_number_et)).getText().toString());
	}

	@Test
	public void productIntroAndVersionShowTheApp() {
		AboutBsjActivity intro = Robolectric.buildActivity(AboutBsjActivity.class).setup().get();
		String text = ((TextView) intro.findViewById(R.style.MediaButtonCompat_Ffwd)).getText().toString();
		assertTrue(text.startsWith("\t\t\"车辆监控\"是我司"));
		AccountActivity version = Robolectric
				.buildActivity(AccountActivity.class, new Intent().putExtra("title", "版本信息")).setup().get();
		assertEquals("当前版本：1.0.0",
				((TextView) version.findViewById(R.id.activity_account_version_tv)).getText().toString());
	}

	@Test
	public void feedbackArrivesOnceAtTheMailServerAndAFailedSendIsReported() throws Exception {
		View screen = Robolectric.buildActivity(FeedbackActivity.class, new Intent().putExtra("title", "用户反馈"))
				.setup().get().getWindow().getDecorView();
		type(screen, R.id.feed_back_qq_et, "12345678");
		type(screen, R.id.feed_back_adivice_et, "轨迹回放时地图很慢");
		type(screen, R.id.feed_back_email_et, "driver@mail.com");
		Clicks.click(screen.findViewById(R.id.feed_back_send_bt));
		idle(1000);
		// The send runs off the main thread, so the test first waits for the stub mail server to
		// hold one message and then keeps idling the looper until the success toast appears.
		Waits.until(() -> server.mail.messages.size() == 1);
		Waits.until(() -> {
			idle(500);
			return "反馈信息发送成功".equals(ShadowToast.getTextOfLatestToast());
		});
		// Checked again after the toast, to show that the send produced no second message.
		assertEquals(1, server.mail.messages.size());
		// The raw text is parsed as a MIME message so that the reply-to address and the body can
		// be checked.
		MimeMessage mail = new MimeMessage(null, new ByteArrayInputStream(server.mail.messages.get(0).getBytes("UTF-8")));
		assertEquals("driver@mail.com", mail.getReplyTo()[0].toString());
		assertTrue(mail.getContent().toString().contains("反馈内容：轨迹回放时地图很慢"));
		assertEquals("", ((EditText) screen.findViewById(R.id.feed_back_adivice_et)).getText().toString());

		// nothing listens on port 1, so the send fails
		TrackingApiConfig.MAIL_PORT = 1;
		FeedbackActivity failing = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(failing.getWindow().getDecorView(), R.id.feed_back_adivice_et, "地图很慢");
		Clicks.click(failing.findViewById(R.id.feed_back_send_bt));
		// Reads the private sendThread by reflection and waits for it to end, then idles 5.5 s so
		// that the failure toast posted back to the main thread is shown.
		Waits.until(() -> !((Thread) ReflectionHelpers.getField(failing, "sendThread")).isAlive());
		idle(5500);
		assertEquals("反馈信息未发送成功，请重新发送", ShadowToast.getTextOfLatestToast());

		// 第一屏再发一次，邮件服务器不应答：之前的成功不算这一次
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Port 0 picks a free port; the socket accepts connections into its backlog of one but
			// never reads or answers, so the send is left waiting instead of being refused.
			TrackingApiConfig.MAIL_PORT = silent.getLocalPort();
			type(screen, R.id.feed_back_adivice_et, "轨迹很慢");
			// Clears the earlier failure toast so that the assertion below can only pass on a
			// toast from this send.
			ShadowToast.reset();
			Clicks.click(screen.findViewById(R.id.feed_back_send_bt));
			idle(6000);
			assertEquals("反馈信息未发送成功，请重新发送", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void feedbackRefusesAMalformedEmail() throws Exception {
		View screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get().getWindow().getDecorView();
		type(screen, R.id.feed_back_adivice_et, "地图很慢");
		// The address has nothing after the domain part that follows "@". The screen rejects it
		// with a toast and keeps the send button enabled.
		type(screen, R.id.feed_back_email_et, "1driver@mail");
		Clicks.click(screen.findViewById(R.id.feed_back_send_bt));
		assertEquals("请输入正确的email", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.feed_back_send_bt).isEnabled());
	}

	@Test
	public void pushSwitchAndAlarmToggleSendTheMask() throws Exception {
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		// The vehicle id that the push switch registers for; the unknown-vehicle test below uses
		// 10099 instead.
		Resource.VehID = 10001;
		PushSettingActivity activity = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		final String alias = JpushUtil.getAlias(activity, "1");
		View pushSwitch = activity.findViewById(R.id.activity_push_register_iv);
		Clicks.click(pushSwitch);
		Waits.until(() -> (Boolean) CommonUtil.getPreference("isPushState", Boolean.class));
		// The first click turns push on and registers this mask for the alias.
		assertEquals("b709b8fe030000000000000000000000", server.data().pushRegistration(alias).getString("mask"));
		// 超速报警 is id 1: bit 1 of the first byte goes off.
		ListView alarms = (ListView) activity.findViewById(R.id.activity_push_list);
		// Builds the row view for position 1 and clicks it. 0xb7 is 1011 0111 and 0xb5 is 1011
		// 0101, so only bit 1 of the first byte clears while the next four bytes stay the same.
		alarms.getAdapter().getView(1, null, alarms).performClick();
		Waits.until(() -> server.data().pushRegistration(alias).getString("mask").startsWith("b509b8fe03"));
		// A second click turns push off: the preference is stored as false and the alarm list is
		// hidden.
		Clicks.click(pushSwitch);
		assertEquals(false, CommonUtil.getPreference("isPushState", Boolean.class));
		assertEquals(View.GONE, alarms.getVisibility());
	}

	@Test
	public void pushIsRefusedForAnUnknownVehicle() throws Exception {
		CommonUtil.setPreferences("lastLoginTypeIsPersonal", true);
		Resource.VehID = 10099;
		PushSettingActivity activity = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		Clicks.click(activity.findViewById(R.id.activity_push_register_iv));
		// For this vehicle the registration is refused with a "user does not exist" toast, and the
		// alarm list stays hidden.
		Waits.until(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, activity.findViewById(R.id.activity_push_list).getVisibility());
	}
}
