package stubserver;

import com.galravio.application.TrackingApiConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): one JDK HttpServer on
 * 127.0.0.1 (ephemeral port) that answers the calls of both apps from an in-memory state seeded
 * from platform-data.json. Each area of endpoints is one class that registers its routes here.
 * <p>
 * Use: {@code TrackingServer s = TrackingServer.start(); s.pointConfig(); … s.stop();}
 */
public final class TrackingServer {

	/** One endpoint: reads the call, answers it. */
	public interface Endpoint {
		void handle(Call call) throws Exception;
	}

	/** A cloud endpoint: only called with the account of a valid session cookie. */
	public interface CloudEndpoint {
		void handle(Call call, JSONObject account) throws Exception;
	}

	private final HttpServer http;
	private final PlatformData data;
	/** The SMTP receiver that feedback mail goes to. */
	public final MailReceiver mail;
	private final Map<String, Endpoint> routes = new HashMap<>();

	private TrackingServer(HttpServer http, PlatformData data) throws Exception {
		this.http = http;
		this.data = data;
		this.mail = new MailReceiver();
	}

	/** Starts a server with fresh state read from platform-data.json. */
	public static TrackingServer start() {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			TrackingServer server = new TrackingServer(http, PlatformData.load());
			AccountApi.register(server);
			PushApi.register(server);
			SettingsApi.register(server);
			ImageApi.register(server);
			HomeApi.register(server);
			CloudApi.register(server);
			CloudRecordsApi.register(server);
			TrackApi.register(server);
			ServicesApi.register(server);
			CloudAppApi.register(server);
			AppApi.register(server);
			http.createContext("/", server::dispatch);
			http.start();
			return server;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** "http://127.0.0.1:PORT/" */
	public String baseUrl() {
		return "http://" + center() + "/";
	}

	/** "127.0.0.1:PORT", what the platform calls its data centre address. */
	public String center() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	/** Points every server address of the apps at this server. */
	public void pointConfig() {
		String base = baseUrl();
		TrackingApiConfig.TRACKING_INVITE_URL = base + "invite";
		TrackingApiConfig.TRACKING_COMMON_URL = base;
		TrackingApiConfig.TRACKING_COMMON_CENTER = center();
		TrackingApiConfig.TRACKING_COMMON_VIDEO = base;
		TrackingApiConfig.TRACKING_HTTP_URL = base;
		TrackingApiConfig.CHEYIAN_UPDATE_URL = base + "update";
		TrackingApiConfig.VIDEO_GATEWAY_URL = base;
		TrackingApiConfig.VIDEO_REVIEW_URL = base + "playback/";
		TrackingApiConfig.NEWS_URL = base + "news";
		TrackingApiConfig.IMAGE_HOST_URL = base;
		TrackingApiConfig.MAIL_HOST = "127.0.0.1";
		TrackingApiConfig.MAIL_PORT = mail.port();
	}

	/** The in-memory state (tests read it to see that a request arrived). */
	public PlatformData data() {
		return data;
	}

	public void stop() {
		http.stop(0);
		mail.stop();
	}

	/** Adds an endpoint at a path relative to the base URL, e.g. "validate". */
	void route(String path, Endpoint endpoint) {
		routes.put(path, endpoint);
	}

	/** Adds an endpoint that needs the cloud session cookie set by a cloud login. */
	void cloudRoute(String path, final CloudEndpoint endpoint) {
		route(path, call -> {
			JSONObject account = data.sessions.get(call.cookie(AccountApi.SESSION_COOKIE));
			if (account == null) {
				call.json(new JSONObject().put("flag", "0").put("msg", "未登录"));
			} else {
				endpoint.handle(call, account);
			}
		});
	}

	private void dispatch(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
		try {
			Call call = new Call(exchange);
			Endpoint endpoint = routes.get(call.path);
			if (endpoint == null) {
				call.send(404, "text/plain;charset=utf-8", ("no endpoint " + call.path).getBytes("UTF-8"));
				return;
			}
			synchronized (data) {
				endpoint.handle(call);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}
}
