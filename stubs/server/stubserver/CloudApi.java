package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): the cloud vehicles of a
 * cloud session, from cloud-data.json ("cloudGroups", "cloudFleet" with the vehicle keys a–p,
 * "cloudAlarms"). A company session (cloudUsers) sees the vehicles of its groups, a personal one
 * (cloudVehicles) its own vehicle. Times are computed from now: "ago" minutes before, or
 * "daysAgo" days before at "at". Every answer is {flag, msg, obj}.
 * <ul>
 * <li>{@code app/App/QueryVehicleInfo.json} (vehicleId) → obj the vehicle (a–p)</li>
 * <li>{@code app/App/getVehDetail.json} (id) → obj the detail keys a–x</li>
 * <li>{@code http/Monitor/QueryIntervalTime.json} (vehicleId) → obj the report interval (s)</li>
 * <li>{@code app/App/CommandDown.json}, {@code app/App/commandDown.json} (vehicleId,
 * commandType INTERVAL | OFFOIL | ONOIL | A5RETURN, commandMsg): checked against the terminal
 * type and whether the vehicle is online, then recorded in the vehicle's "commands"</li>
 * <li>{@code app/App/SearchVehicle.json} (charSeq) → obj [{vehicleId, plate, vehicleStatus,
 * type 1 plate | 2 terminal no. | 3 SIM, terminalType}]</li>
 * <li>{@code app/App/getAlarmInfo.json} (id, or none for every vehicle; startTime, endTime) →
 * obj [{a, c, l, h}], newest first</li>
 * <li>A galravio company user's session (validate, companyUsers) sees its vehicles of
 * services-data.json as {a ID, c plate, d devType, tno deviceNo, sim, p}; its alarms are app-data.json
 * "companyAlarms". CloudARActivity calls SearchVehicle and getAlarmInfo with it.</li>
 * <li>{@code http/Monitor/getVehGroup.json} → obj [{vehGroupID, vehGroupName, parentID,
 * vehicleCount}]; {@code http/Monitor/getOnlineCount.json} → obj {all, online, offline,
 * groups [{vehGroupID, online, total}]}; {@code http/Monitor/getGroupVehicle.json} (groupId) →
 * obj [vehicle]</li>
 * <li>{@code http/Monitor/getLowPower.json} → obj [{vehicleId, plate, lastPower,
 * vehicleStatus}] of the vehicles at 30% or less, lowest first</li>
 * <li>{@code app/App/getVehicleInfo.json} (vehicleId) → obj {plate, driver, phone, address};
 * {@code app/App/updateVehicleInfo.json} (vehicleId, plate, driver, phone, address), a plate of
 * another vehicle fails</li>
 * </ul>
 */
final class CloudApi {

	static final int LOW_POWER = 30;
	private static final String[] LOCATION = { "不定位", "卫星定位", "Wifi定位", "多基站定位", "单基站定位" };

	private CloudApi() {
	}

	static void register(TrackingServer server) {
		final PlatformData data = server.data();

		server.cloudRoute("app/App/QueryVehicleInfo.json", (call, account) -> {
			JSONObject v = vehicle(data, account, call.param("vehicleId"));
			if (v == null) {
				fail(call, "没有该车辆");
			} else {
				ok(call, "查询成功", vehicleJson(v));
			}
		});

		server.cloudRoute("app/App/getVehDetail.json", (call, account) -> {
			JSONObject v = vehicle(data, account, call.param("id"));
			if (v == null) {
				fail(call, "没有该车辆");
				return;
			}
			JSONObject json = vehicleJson(v);
			ok(call, "查询成功", new JSONObject().put("a", v.optString("a")).put("b", v.optString("d"))
					.put("c", v.optString("name")).put("d", v.optString("tno")).put("x", v.optString("pwd"))
					.put("w", v.optString("sim")).put("e", json.optString("h")).put("f", v.optString("i"))
					.put("g", v.optString("j")).put("h", v.optString("k")).put("i", v.optString("m"))
					.put("j", v.optString("mile") + "km").put("m", v.optInt("p") == 1 ? "ACC开" : "ACC关")
					.put("n", LOCATION[v.optInt("n")]).put("u", v.optString("throttle"))
					.put("v", v.optString("l").replace(",", " ")));
		});

		server.cloudRoute("http/Monitor/QueryIntervalTime.json", (call, account) -> {
			JSONObject v = vehicle(data, account, call.param("vehicleId"));
			if (v == null) {
				fail(call, "没有该车辆");
			} else {
				ok(call, "查询成功", v.optString("interval"));
			}
		});

		TrackingServer.CloudEndpoint command = (call, account) -> {
			JSONObject v = vehicle(data, account, call.param("vehicleId"));
			String type = call.param("commandType");
			String terminal = v == null ? "" : v.getString("d");
			int p = v == null ? 0 : v.getInt("p");
			boolean supported = type.equals("INTERVAL") ? terminal.contains("A5E") || terminal.contains("KM") || terminal.contains("GT02")
					: type.equals("OFFOIL") || type.equals("ONOIL") ? !terminal.contains("A5")
					: type.equals("A5RETURN") && (terminal.contains("A5") && !terminal.contains("A5E") || terminal.contains("ACAR"));
			if (v == null) {
				fail(call, "没有该车辆");
			} else if (!supported) {
				fail(call, "该终端不支持此指令");
			} else if (p != 1 && p != 2 && p != 4) {
				fail(call, "车辆不在线，指令下发失败");
			} else {
				String msg = call.param("commandMsg");
				if (type.equals("INTERVAL")) {
					v.put("interval", Integer.parseInt(msg.substring(0, msg.indexOf('|'))));
				} else if (!type.equals("A5RETURN")) {
					v.put("oil", type.equals("OFFOIL") ? "断开" : "正常");
				}
				if (!v.has("commands")) v.put("commands", new JSONArray());
				v.getJSONArray("commands").put(new JSONObject().put("commandType", type).put("commandMsg", msg));
				ok(call, type.equals("OFFOIL") ? "断油断电指令已下发" : type.equals("ONOIL") ? "恢复供油供电指令已下发" : "指令下发成功", "");
			}
		};
		server.cloudRoute("app/App/CommandDown.json", command);
		server.cloudRoute("app/App/commandDown.json", command);

		server.cloudRoute("app/App/SearchVehicle.json", (call, account) -> {
			String key = call.param("charSeq").toUpperCase(Locale.ROOT);
			JSONArray found = new JSONArray();
			for (JSONObject v : vehicles(data, account)) {
				int type = v.getString("c").toUpperCase(Locale.ROOT).contains(key) ? 1
						: v.optString("tno").contains(key) ? 2 : v.optString("sim").contains(key) ? 3 : 0;
				if (type > 0) {
					found.put(new JSONObject().put("vehicleId", v.getString("a")).put("plate", v.getString("c"))
							.put("vehicleStatus", v.getString("p")).put("type", type).put("terminalType", v.getString("d")));
				}
			}
			ok(call, "查询成功", found);
		});

		server.cloudRoute("app/App/getAlarmInfo.json", (call, account) -> {
			String id = call.param("id");
			if (!id.isEmpty() && vehicle(data, account, id) == null) {
				fail(call, "没有该车辆");
				return;
			}
			Date start, end;
			try {
				start = format().parse(call.param("startTime"));
				end = format().parse(call.param("endTime"));
			} catch (ParseException e) {
				fail(call, "时间格式错误");
				return;
			}
			List<JSONObject> found = new ArrayList<>();
			JSONArray alarms = data.list(account.has("Uid") ? "companyAlarms" : "cloudAlarms");
			for (int i = 0; i < alarms.length(); i++) {
				JSONObject alarm = alarms.getJSONObject(i);
				JSONObject v = vehicle(data, account, alarm.getString("a"));
				Date time = time(alarm);
				if (!alarm.has("daysAgo")) {
					// An alarm of some minutes ago stays on today's date, so "today" finds it just after midnight too.
					Calendar today = Calendar.getInstance();
					today.set(Calendar.HOUR_OF_DAY, 0);
					today.set(Calendar.MINUTE, 0);
					today.set(Calendar.SECOND, 0);
					time = new Date(Math.max(time.getTime(), today.getTimeInMillis()));
				}
				if (v != null && (id.isEmpty() || id.equals(alarm.getString("a"))) && !time.before(start) && !time.after(end)) {
					found.add(new JSONObject().put("a", v.get("a")).put("c", v.getString("c")).put("l", alarm.getString("l"))
							.put("h", format().format(time)));
				}
			}
			Collections.sort(found, (x, y) -> y.optString("h").compareTo(x.optString("h")));
			ok(call, "查询成功", new JSONArray(found));
		});

		server.cloudRoute("http/Monitor/getVehGroup.json", (call, account) -> {
			JSONArray groups = new JSONArray();
			JSONArray all = data.list("cloudGroups");
			for (int i = 0; i < all.length(); i++) {
				JSONObject group = all.getJSONObject(i);
				if (account.has("userId") && group.getInt("userId") == account.getInt("userId")) {
					groups.put(new JSONObject().put("vehGroupID", group.getInt("vehGroupID"))
							.put("vehGroupName", group.getString("vehGroupName")).put("parentID", group.getInt("parentID"))
							.put("vehicleCount", groupVehicles(data, account, group.getString("vehGroupID")).size()));
				}
			}
			ok(call, "查询成功", groups);
		});

		server.cloudRoute("http/Monitor/getOnlineCount.json", (call, account) -> {
			List<JSONObject> vehicles = vehicles(data, account);
			JSONArray groups = new JSONArray();
			int online = 0;
			for (JSONObject v : vehicles) {
				JSONObject group = null;
				for (int i = 0; i < groups.length(); i++) {
					if (groups.getJSONObject(i).getInt("vehGroupID") == v.getInt("e")) group = groups.getJSONObject(i);
				}
				if (group == null) {
					group = new JSONObject().put("vehGroupID", v.getInt("e")).put("online", 0).put("total", 0);
					groups.put(group);
				}
				group.put("total", group.getInt("total") + 1);
				if (isOnline(v)) {
					online++;
					group.put("online", group.getInt("online") + 1);
				}
			}
			ok(call, "查询成功", new JSONObject().put("all", vehicles.size()).put("online", online)
					.put("offline", vehicles.size() - online).put("groups", groups));
		});

		server.cloudRoute("http/Monitor/getGroupVehicle.json", (call, account) -> {
			JSONArray list = new JSONArray();
			for (JSONObject v : groupVehicles(data, account, call.param("groupId"))) {
				list.put(vehicleJson(v));
			}
			ok(call, "查询成功", list);
		});

		server.cloudRoute("http/Monitor/getLowPower.json", (call, account) -> {
			List<JSONObject> low = new ArrayList<>();
			for (JSONObject v : vehicles(data, account)) {
				if (v.has("o") && v.getInt("o") <= LOW_POWER) {
					low.add(new JSONObject().put("vehicleId", v.getString("a")).put("plate", v.getString("c"))
							.put("lastPower", v.getInt("o")).put("vehicleStatus", v.getString("p")));
				}
			}
			Collections.sort(low, (x, y) -> x.optInt("lastPower") - y.optInt("lastPower"));
			ok(call, "查询成功", new JSONArray(low));
		});

		server.cloudRoute("app/App/getVehicleInfo.json", (call, account) -> {
			JSONObject v = vehicle(data, account, call.param("vehicleId"));
			if (v == null) {
				fail(call, "没有该车辆");
			} else {
				ok(call, "查询成功", new JSONObject().put("plate", v.getString("c")).put("driver", v.optString("driver"))
						.put("phone", v.optString("phone")).put("address", v.optString("address")));
			}
		});

		server.cloudRoute("app/App/updateVehicleInfo.json", (call, account) -> {
			JSONObject v = vehicle(data, account, call.param("vehicleId"));
			JSONObject other = data.find("cloudFleet", "c", call.param("plate"));
			if (v == null) {
				fail(call, "没有该车辆");
			} else if (other != null && other != v) {
				fail(call, "车牌号已存在");
			} else {
				v.put("c", call.param("plate")).put("driver", call.param("driver")).put("phone", call.param("phone"))
						.put("address", call.param("address"));
				ok(call, "修改成功", "");
			}
		});
	}

	/** The vehicles that the session may see. */
	static List<JSONObject> vehicles(PlatformData data, JSONObject account) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		if (account.has("Uid")) {
			for (JSONObject v : ServicesApi.companyVehicles(data, account.getString("Uid"))) {
				list.add(new JSONObject().put("a", v.getString("ID")).put("c", v.getString("plate")).put("d", v.getString("devType"))
						.put("tno", v.getString("deviceNo")).put("sim", v.getString("sim")).put("p", !v.optBoolean("online") ? 3
								: v.getJSONArray("alarms").length() > 0 ? 4 : ServicesApi.driving(v) ? 1 : 2));
			}
			return list;
		}
		JSONArray fleet = data.list("cloudFleet");
		for (int i = 0; i < fleet.length(); i++) {
			JSONObject v = fleet.getJSONObject(i);
			JSONObject group = data.find("cloudGroups", "vehGroupID", v.getString("e"));
			if (account.has("VehID") ? v.getInt("a") == account.getInt("VehID")
					: group != null && group.getInt("userId") == account.optInt("userId")) {
				list.add(v);
			}
		}
		return list;
	}

	/** The session's vehicle with id a, or null. */
	static JSONObject vehicle(PlatformData data, JSONObject account, String id) throws Exception {
		for (JSONObject v : vehicles(data, account)) {
			if (v.getString("a").equals(id)) return v;
		}
		return null;
	}

	private static List<JSONObject> groupVehicles(PlatformData data, JSONObject account, String groupId) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject v : vehicles(data, account)) {
			if (v.getString("e").equals(groupId)) list.add(v);
		}
		return list;
	}

	private static boolean isOnline(JSONObject v) throws Exception {
		int p = v.getInt("p");
		return p == 1 || p == 2 || p == 4;
	}

	/** The vehicle as the apps read it: a–p, h its time, g its state text or offline ms. */
	static JSONObject vehicleJson(JSONObject v) throws Exception {
		JSONObject json = new JSONObject();
		for (String key : new String[] { "a", "c", "d", "e", "i", "j", "k", "l", "m", "n", "o", "p", "EP" }) {
			if (v.has(key)) json.put(key, v.get(key));
		}
		int p = v.getInt("p");
		Date time = v.has("ago") ? time(v) : null;
		json.put("h", time == null ? "" : format().format(time));
		String since = v.optInt("since") >= 60 ? v.optInt("since") / 60 + "小时" + v.optInt("since") % 60 + "分钟" : v.optInt("since") + "分钟";
		if (p == 1 || p == 2) {
			json.put("g", (p == 1 ? "行驶：" : "停车：") + since);
		} else if (p == 4) {
			json.put("g", "报警：" + v.getString("l").split(",")[0]);
		} else if (p == 0) {
			json.put("g", "从未上线");
		} else if (p == 3) {
			json.put("g", System.currentTimeMillis() - time.getTime());
		}
		return json;
	}

	/** The time of a vehicle or an alarm: "ago" minutes before now, or "at" on the day "daysAgo" days back. */
	private static Date time(JSONObject entry) throws Exception {
		if (!entry.has("daysAgo")) {
			return new Date(System.currentTimeMillis() - entry.getLong("ago") * 60000L);
		}
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -entry.getInt("daysAgo"));
		return format().parse(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(day.getTime()) + " " + entry.getString("at"));
	}

	private static SimpleDateFormat format() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	}

	private static void ok(Call call, String msg, Object obj) throws Exception {
		call.json(new JSONObject().put("flag", "1").put("msg", msg).put("obj", obj));
	}

	private static void fail(Call call, String msg) throws Exception {
		call.json(new JSONObject().put("flag", "0").put("msg", msg));
	}
}
