package com.galravio.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class SendMailTest {

	@Test
	public void feedbackReachesTheMailServerWithReplyAddress() {
		TrackingServer server = TrackingServer.start();
		server.pointConfig();
		SendMail mail = new SendMail(RuntimeEnvironment.getApplication());
		assertTrue(mail.sendFeed("QQ 12345: the map is slow", "driver@mail.com"));
		assertEquals(1, server.mail.messages.size());
		String message = server.mail.messages.get(0);
		assertTrue(message.contains("Reply-To: driver@mail.com"));
		assertTrue(message.contains("the map is slow"));

		server.stop();
		// Nothing listens on port 1, so the send fails.
		com.galravio.application.TrackingApiConfig.MAIL_PORT = 1;
		assertFalse(mail.sendFeed("lost", ""));
	}
}
