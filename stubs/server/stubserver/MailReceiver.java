package stubserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the mail server that feedback goes to (not a real one): a small SMTP receiver on
 * 127.0.0.1 that takes HELO/EHLO, MAIL, RCPT, DATA, RSET, NOOP and QUIT, and keeps each message's
 * raw text in {@link #messages}.
 */
public final class MailReceiver {

	public final List<String> messages = new CopyOnWriteArrayList<>();
	private final ServerSocket socket;

	MailReceiver() throws Exception {
		socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::acceptLoop, "stand-in-smtp");
		thread.setDaemon(true);
		thread.start();
	}

	int port() {
		return socket.getLocalPort();
	}

	void stop() throws Exception {
		socket.close();
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				serve(client);
			} catch (Exception e) {
				// closed, or the client went away: wait for the next one
			}
		}
	}

	private void serve(Socket client) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = client.getOutputStream();
		reply(out, "220 127.0.0.1 stand-in SMTP");
		String line;
		while ((line = in.readLine()) != null) {
			String verb = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
			if (verb.equals("DATA")) {
				reply(out, "354 end with <CRLF>.<CRLF>");
				StringBuilder text = new StringBuilder();
				while ((line = in.readLine()) != null && !line.equals(".")) {
					text.append(line.startsWith("..") ? line.substring(1) : line).append("\n");
				}
				messages.add(text.toString());
				reply(out, "250 queued");
			} else if (verb.equals("QUIT")) {
				reply(out, "221 bye");
				return;
			} else if (verb.equals("HELO") || verb.equals("EHLO") || verb.equals("MAIL") || verb.equals("RCPT")
					|| verb.equals("RSET") || verb.equals("NOOP")) {
				reply(out, "250 ok");
			} else {
				reply(out, "502 not implemented");
			}
		}
	}

	private static void reply(OutputStream out, String text) throws Exception {
		out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
