package stubserver;

import org.subethamail.smtp.server.SMTPServer;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the mail server that feedback goes to (not a real one): subethasmtp's SMTP server
 * on 127.0.0.1 (ephemeral port), keeping each message's raw text in {@link #messages}.
 */
public final class MailReceiver {

	public final List<String> messages = new CopyOnWriteArrayList<>();
	private final SMTPServer smtp;

	MailReceiver() throws Exception {
		smtp = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1")).hostName("127.0.0.1")
				.messageHandler((context, from, to, data) -> messages.add(new String(data, StandardCharsets.UTF_8)))
				.build();
		smtp.start();
	}

	int port() {
		return smtp.getPortAllocated();
	}

	void stop() {
		smtp.stop();
	}
}
