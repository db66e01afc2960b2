package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.TreeSet;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): push registration.
 * <ul>
 * <li>{@code AppRegister.json} (galravio: id, vehicleId|userId, imei, mask, platform)</li>
 * <li>{@code http/Push/AppRegister.json} (cloud, needs the session: the same plus appkey)</li>
 * </ul>
 * Both answer {ret:"OK"} and record the registration under its alias (with the names of the
 * parameters sent), or {ret:"FAIL", msg}. The push service's master secret stays with the platform.
 */
final class PushApi {

	private PushApi() {
	}

	static void register(TrackingServer server) {
		final PlatformData data = server.data();
		server.route("AppRegister.json",
				call -> registerPush(call, data, "galravio", "vehicles", "VehID", "companyUsers", "Uid"));
		server.cloudRoute("http/Push/AppRegister.json",
				(call, account) -> registerPush(call, data, "cloud", "cloudVehicles", "VehID", "cloudUsers", "userId"));
	}

	/** vehicleId must name an entry of vehicleList (by vehicleKey), userId one of userList. */
	private static void registerPush(Call call, PlatformData data, String app, String vehicleList, String vehicleKey,
			String userList, String userKey) throws Exception {
		String alias = call.param("id");
		String mask = call.param("mask");
		String type = call.params.containsKey("vehicleId") ? "vehicleId" : "userId";
		String typeId = call.param(type);
		if (alias.isEmpty() || mask.isEmpty()) {
			call.json(new JSONObject().put("ret", "FAIL").put("msg", alias.isEmpty() ? "缺少推送别名" : "缺少报警掩码"));
			return;
		}
		boolean known = type.equals("vehicleId") ? data.find(vehicleList, vehicleKey, typeId) != null
				: data.find(userList, userKey, typeId) != null;
		if (!known) {
			call.json(new JSONObject().put("ret", "FAIL").put("msg", "用户不存在"));
			return;
		}
		data.pushRegistrations.put(alias, new JSONObject().put("app", app).put("id", alias).put("type", type)
				.put("typeId", typeId).put("imei", call.param("imei")).put("mask", mask)
				.put("platform", call.param("platform")).put("appkey", call.param("appkey"))
				.put("sent", new JSONArray(new TreeSet<>(call.params.keySet()))));
		call.json(new JSONObject().put("ret", "OK"));
	}
}
