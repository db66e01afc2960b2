package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): one request to it, with
 * the parameters of the query string and of a form-encoded POST body merged (UTF-8), and the
 * ways to answer.
 */
public final class Call {

	/** Path relative to the base URL, without leading slashes, e.g. "login/AppLogin/login.json". */
	public final String path;
	public final Map<String, String> params = new HashMap<>();
	private final HttpExchange exchange;

	Call(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		this.path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
		parse(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(readAll(exchange.getRequestBody()), "UTF-8"));
		}
	}

	/** A parameter, or "" when absent. */
	public String param(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	/** The value of a request cookie, or null. */
	public String cookie(String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers == null) return null;
		for (String header : headers) {
			for (String pair : header.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) return kv[1];
			}
		}
		return null;
	}

	public void setCookie(String name, String value) {
		exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
	}

	/** Answers 200 with a JSON text (a JSONObject, JSONArray or an already written text). */
	public void json(Object body) throws IOException {
		send(200, "application/json;charset=utf-8", body.toString().getBytes("UTF-8"));
	}

	public void send(int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void parse(String encoded) throws IOException {
		if (encoded == null) return;
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
