package stubserver;

import org.json.JSONObject;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): invite codes and logins.
 * <ul>
 * <li>{@code invite} (Invite) → {web, center, login, load, VideoPort} or {ErrorCode:0, Detail}</li>
 * <li>{@code validate} (cph, psw) → {VehID, Token, Cph}; (user, psw) → {Uid, Token} and a
 * JSESSIONID cookie; else {ErrorCode:0, Detail}. Each login gives the account a new token.</li>
 * <li>{@code login/AppSingleLogin/login.json} (plate, psw) and {@code login/AppLogin/login.json}
 * (user, psw) → {flag:"1", msg, obj} with a JSESSIONID cookie, else {flag:"0", msg}.</li>
 * </ul>
 */
final class AccountApi {

	static final String SESSION_COOKIE = "JSESSIONID";

	private AccountApi() {
	}

	static void register(final TrackingServer server) {
		final PlatformData data = server.data();

		server.route("invite", call -> {
			JSONObject invite = data.find("invites", "code", call.param("Invite"));
			if (invite == null) {
				call.json(error("邀请码不存在"));
				return;
			}
			call.json(new JSONObject()
					.put("web", server.baseUrl())
					.put("center", server.center())
					.put("login", invite.getString("login"))
					.put("load", invite.getString("load"))
					.put("VideoPort", server.baseUrl()));
		});

		server.route("validate", call -> {
			if (call.params.containsKey("cph")) {
				JSONObject vehicle = data.login("vehicles", "cph", call.param("cph"), call.param("psw"));
				if (vehicle == null) {
					call.json(error("用户名或密码错误"));
					return;
				}
				vehicle.put("token", PlatformData.newToken());
				call.json(new JSONObject().put("VehID", vehicle.getInt("VehID"))
						.put("Token", vehicle.getString("token")).put("Cph", vehicle.getString("cph")));
			} else {
				JSONObject user = data.login("companyUsers", "user", call.param("user"), call.param("psw"));
				if (user == null) {
					call.json(error("用户名或密码错误"));
					return;
				}
				user.put("token", PlatformData.newToken());
				// the company user's session also serves the cloud alarm calls of CloudARActivity (CloudApi)
				String session = PlatformData.newToken();
				data.sessions.put(session, user);
				call.setCookie(SESSION_COOKIE, session);
				call.json(new JSONObject().put("Uid", user.getString("Uid")).put("Token", user.getString("token")));
			}
		});

		server.route("login/AppSingleLogin/login.json", call -> {
			JSONObject vehicle = data.login("cloudVehicles", "plate", call.param("plate"), call.param("psw"));
			cloudLogin(call, data, vehicle, vehicle == null ? null
					: new JSONObject().put("VehID", vehicle.getInt("VehID")).put("plate", vehicle.getString("plate")));
		});

		server.route("login/AppLogin/login.json", call -> {
			JSONObject user = data.login("cloudUsers", "name", call.param("user"), call.param("psw"));
			cloudLogin(call, data, user, user == null ? null
					: new JSONObject().put("name", user.getString("name"))
							.put("password", user.getString("password")).put("userId", user.getInt("userId")));
		});
	}

	/** Opens a session for account (cookie JSESSIONID) and answers obj, or answers a failure. */
	private static void cloudLogin(Call call, PlatformData data, JSONObject account, JSONObject obj) throws Exception {
		if (account == null) {
			call.json(new JSONObject().put("flag", "0").put("msg", "账号或密码错误"));
			return;
		}
		String session = PlatformData.newToken();
		data.sessions.put(session, account);
		call.setCookie(SESSION_COOKIE, session);
		call.json(new JSONObject().put("flag", "1").put("msg", "登录成功").put("obj", obj));
	}

	/** The galravio platform's failure answer: the apps show Detail when ErrorCode is 0. */
	static JSONObject error(String detail) throws Exception {
		return new JSONObject().put("ErrorCode", 0).put("Detail", detail);
	}
}
