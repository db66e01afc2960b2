/*
 * Builds a plain-text mail and sends it over SMTP to the configured mailbox, both as a usage
 * record and as feedback. Both public methods funnel into sendMessage, which reports success as a
 * boolean instead of throwing. Transport.send blocks on the network, so calls belong off the main
 * thread.
 */
package com.galravio.mail;

import android.content.Context;
import android.os.Build;

import com.galravio.application.TrackingApiConfig;
import com.galravio.util.CommonUtil;
import com.galravio.util.UtilDate;
import com.galravio.vm_xlyk.R;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 发送邮件：意见反馈，以及打开登录界面时的使用记录。经 SMTP 发往设置中的邮件服务器。
 * 发送会阻塞，须在子线程调用。
 */
public class SendMail {

	private Context context;

	public SendMail(Context context) {
		this.context = context;
	}

	/**
	 * 发送一条使用记录：应用、版本、设备与时间
	 */
	public boolean send() {
		// The body lists the app name, version name, manufacturer and model, Android release and
		// the current time, one per line.
		String body = "应用：" + context.getString(R.menu.main) + "\n版本："
				+ CommonUtil.getCurrentVersionName(context) + "\n设备：" + Build.MANUFACTURER + " " + Build.MODEL
				+ "（Android " + Build.VERSION.RELEASE + "）\n时间：" + UtilDate.getDateFormatter();
		return sendMessage("使用记录", body, null);
	}

	/**
	 * 发送意见反馈；replyTo 为用户的邮箱，可为空
	 */
	public boolean sendFeed(String content, String replyTo) {
		return sendMessage("意见反馈", content, replyTo);
	}

	private boolean sendMessage(String subject, String body, String replyTo) {
		Properties props = new Properties();
		props.put("mail.smtp.host", TrackingApiConfig.MAIL_HOST);
		props.put("mail.smtp.port", String.valueOf(TrackingApiConfig.MAIL_PORT));
		// The connect and read timeouts are both 10 seconds, which bounds how long a call blocks
		// on an unreachable server.
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(TrackingApiConfig.MAIL_ADDRESS));
			// Sender and recipient are the same configured address; the user's address, when
			// given, goes only into Reply-To.
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(TrackingApiConfig.MAIL_ADDRESS));
			if (replyTo != null && replyTo.length() > 0) {
				// InternetAddress.parse throws AddressException, a MessagingException, on a
				// malformed address, so a bad reply address makes the whole send return false.
				message.setReplyTo(InternetAddress.parse(replyTo));
			}
			message.setSubject(context.getString(R.menu.main) + " " + subject, "UTF-8");
			message.setText(body, "UTF-8");
			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			e.printStackTrace();
			return false;
		}
	}
}
