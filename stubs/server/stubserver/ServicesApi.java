package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): the calls of the apps' own
 * services (VehicleService, DataService, DetailService, HTdataService) and the commands to vehicles.
 * <ul>
 * <li>{@code Vehicles} (uid, token of a company user) → {Groups:[{A id, B name, C parent id or "0"}],
 * Vehicles:[{A id, B SIM, C plate, D terminal type, E group id, F terminal no., G cameras}]}: the
 * user's groups and the vehicles in them.</li>
 * <li>{@code RealData} (uid, token of a company user) → [record] for those of the user's vehicles that
 * have a position. A record: {A time, B lon, C lat, D speed, E heading, F vehicle id, G status
 * (bits 8-11 alarm, 4-7 online, 0-3 driving), H "[alarm,…]", I "state[seconds,since]", J fix type,
 * K "NN%" (battery terminals), L oil}.</li>
 * <li>{@code VehicleData} (uid = VehID, token of a personal login) → {Vehicle:{A…G as above},
 * Data: record + {type, vehName, DeviceNo, CameraNo}}; without a position there is no Data.</li>
 * <li>{@code VehicleDetail} (type "1" company | "2" personal, uid, token, ID) → [[5 vehicle
 * "label=value"], [8 location], [9 state], [alarms]]; a field without value is "label=".</li>
 * <li>{@code SendCommand} (type, uid, token, ID, cmd oil (value 1 cut, 2 restore) | electric
 * (value "23*"+level+state) | interval (value minutes)) → {ErrorCode:1, Detail} and the command is
 * recorded in the vehicle's "commands"; else {ErrorCode:0, Detail}.</li>
 * </ul>
 * A token that is not the account's current one, or a vehicle the account may not see →
 * {ErrorCode:0, Detail}. Seeded from services-data.json: "serviceGroups" {A, B, C, Uid} and
 * "serviceVehicles" {ID, group, plate, sim, deviceNo, devType, cameras, model, owner, online, speed,
 * alarms, battery?, oil?, altitude?, odometer?, fix?, stateMinutes?, loop?:[[lat,lon],…]}.
 * Every RealData/VehicleData answer moves each driving vehicle STEP seconds further along its
 * closed loop; a cut oil line stops it until it is restored.
 */
final class ServicesApi {

	/** Seconds of driving that one realtime answer advances a vehicle. */
	static final int STEP = 30;

	private ServicesApi() {
	}

	static void register(TrackingServer server) {
		final PlatformData data = server.data();

		server.route("Vehicles", call -> {
			if (data.byToken("companyUsers", "Uid", call.param("uid"), call.param("token")) == null) {
				call.json(AccountApi.error("登录已过期，请重新登录"));
				return;
			}
			JSONArray groups = new JSONArray(), vehicles = new JSONArray();
			JSONArray all = data.list("serviceGroups");
			for (int i = 0; i < all.length(); i++) {
				JSONObject group = all.getJSONObject(i);
				if (group.getString("Uid").equals(call.param("uid"))) {
					groups.put(new JSONObject().put("A", group.getString("A")).put("B", group.getString("B"))
							.put("C", group.getString("C")));
				}
			}
			for (JSONObject vehicle : companyVehicles(data, call.param("uid"))) {
				vehicles.put(vehicleInfo(vehicle));
			}
			call.json(new JSONObject().put("Groups", groups).put("Vehicles", vehicles));
		});

		server.route("RealData", call -> {
			if (data.byToken("companyUsers", "Uid", call.param("uid"), call.param("token")) == null) {
				call.json(AccountApi.error("登录已过期，请重新登录"));
				return;
			}
			JSONArray records = new JSONArray();
			for (JSONObject vehicle : companyVehicles(data, call.param("uid"))) {
				if (vehicle.has("loop")) {
					records.put(record(vehicle, true));
				}
			}
			call.json(records);
		});

		server.route("VehicleData", call -> {
			JSONObject vehicle = allowed(data, "2", call.param("uid"), call.param("token"), call.param("uid"));
			if (vehicle == null) {
				call.json(AccountApi.error("登录已过期，请重新登录"));
				return;
			}
			JSONObject answer = new JSONObject().put("Vehicle", vehicleInfo(vehicle));
			if (vehicle.has("loop")) {
				answer.put("Data", record(vehicle, true).put("type", vehicle.getString("devType"))
						.put("vehName", vehicle.getString("plate")).put("DeviceNo", vehicle.getString("deviceNo"))
						.put("CameraNo", "" + vehicle.getInt("cameras")));
			}
			call.json(answer);
		});

		server.route("VehicleDetail", call -> {
			JSONObject vehicle = allowed(data, call.param("type"), call.param("uid"), call.param("token"), call.param("ID"));
			if (vehicle == null) {
				call.json(AccountApi.error("没有该车辆的权限或登录已过期"));
				return;
			}
			call.json(detail(vehicle));
		});

		server.route("SendCommand", call -> {
			JSONObject vehicle = allowed(data, call.param("type"), call.param("uid"), call.param("token"), call.param("ID"));
			if (vehicle == null) {
				call.json(AccountApi.error("没有该车辆的权限或登录已过期"));
				return;
			}
			call.json(command(vehicle, call.param("cmd"), call.param("value")));
		});
	}

	/** The vehicles in the groups of company user uid. */
	static java.util.List<JSONObject> companyVehicles(PlatformData data, String uid) throws Exception {
		java.util.List<JSONObject> found = new java.util.ArrayList<>();
		JSONArray vehicles = data.list("serviceVehicles");
		for (int i = 0; i < vehicles.length(); i++) {
			JSONObject vehicle = vehicles.getJSONObject(i);
			JSONObject group = data.find("serviceGroups", "A", vehicle.optString("group"));
			if (group != null && group.getString("Uid").equals(uid)) {
				found.add(vehicle);
			}
		}
		return found;
	}

	/**
	 * The vehicle ID when the account (type "1": company user uid, "2": personal VehID uid) has
	 * token and may see it, else null.
	 */
	static JSONObject allowed(PlatformData data, String type, String uid, String token, String id) throws Exception {
		JSONObject vehicle = data.find("serviceVehicles", "ID", id);
		if (vehicle == null) {
			return null;
		}
		if (type.equals("1")) {
			if (data.byToken("companyUsers", "Uid", uid, token) == null) {
				return null;
			}
			JSONObject group = data.find("serviceGroups", "A", vehicle.optString("group"));
			return group != null && group.getString("Uid").equals(uid) ? vehicle : null;
		}
		if (type.equals("2")) {
			return data.byToken("vehicles", "VehID", uid, token) != null && uid.equals(id) ? vehicle : null;
		}
		return null;
	}

	static JSONObject vehicleInfo(JSONObject vehicle) throws Exception {
		return new JSONObject().put("A", vehicle.getString("ID")).put("B", vehicle.getString("sim"))
				.put("C", vehicle.getString("plate")).put("D", vehicle.getString("devType"))
				.put("E", vehicle.optString("group")).put("F", vehicle.getString("deviceNo"))
				.put("G", "" + vehicle.getInt("cameras"));
	}

	static boolean driving(JSONObject vehicle) {
		return vehicle.optBoolean("online") && vehicle.optInt("speed") > 0 && !vehicle.optBoolean("oilCut");
	}

	/** Seconds the vehicle has been in its present state (driving, parked or offline). */
	static long stateSeconds(JSONObject vehicle) throws Exception {
		if (!vehicle.has("stateSeconds")) {
			vehicle.put("stateSeconds", vehicle.optLong("stateMinutes") * 60);
		}
		return vehicle.getLong("stateSeconds");
	}

	/** The realtime record; advance: first drive STEP seconds on. */
	static JSONObject record(JSONObject vehicle, boolean advance) throws Exception {
		if (advance) {
			if (driving(vehicle)) {
				vehicle.put("traveled", vehicle.optDouble("traveled", 0) + vehicle.getInt("speed") / 3.6 * STEP);
			}
			vehicle.put("stateSeconds", stateSeconds(vehicle) + STEP);
		}
		double[] at = position(vehicle);
		long seconds = stateSeconds(vehicle);
		long now = System.currentTimeMillis();
		boolean online = vehicle.optBoolean("online");
		int status = (vehicle.getJSONArray("alarms").length() > 0 ? 1 : 0) << 8 | (online ? 1 : 0) << 4
				| (driving(vehicle) ? 1 : 0);
		JSONObject record = new JSONObject()
				.put("A", time(online ? now : now - seconds * 1000))
				.put("B", String.format(Locale.US, "%.6f", at[1])).put("C", String.format(Locale.US, "%.6f", at[0]))
				.put("D", (driving(vehicle) ? vehicle.getInt("speed") : 0) + "km/h")
				.put("E", (int) at[2]).put("F", vehicle.getString("ID")).put("G", status)
				.put("H", "[" + join(vehicle.getJSONArray("alarms"), ",") + "]")
				.put("I", stateName(vehicle) + "[" + seconds + "," + time(now - seconds * 1000) + "]")
				.put("J", vehicle.optString("fix", "1"));
		if (vehicle.has("battery")) {
			record.put("K", vehicle.getInt("battery") + "%");
		}
		if (vehicle.has("oil")) {
			record.put("L", vehicle.getDouble("oil"));
		}
		return record;
	}

	static String stateName(JSONObject vehicle) {
		return !vehicle.optBoolean("online") ? "离线" : driving(vehicle) ? "行驶" : "停车";
	}

	/** [lat, lon, heading] after the distance the vehicle has driven along its closed loop. */
	static double[] position(JSONObject vehicle) throws Exception {
		JSONArray loop = vehicle.getJSONArray("loop");
		double along = vehicle.optDouble("traveled", 0) / 1000;
		double length = 0;
		for (int i = 0; i < loop.length(); i++) {
			length += distance(loop.getJSONArray(i), loop.getJSONArray((i + 1) % loop.length()));
		}
		if (length == 0) {
			JSONArray p = loop.getJSONArray(0);
			return new double[] { p.getDouble(0), p.getDouble(1), 0 };
		}
		along = along % length;
		int leg = 0;
		double legLength;
		while ((legLength = distance(loop.getJSONArray(leg), loop.getJSONArray((leg + 1) % loop.length()))) < along
				&& leg < loop.length() - 1) {
			along -= legLength;
			leg++;
		}
		JSONArray a = loop.getJSONArray(leg), b = loop.getJSONArray((leg + 1) % loop.length());
		double f = legLength == 0 ? 0 : along / legLength;
		double lat = a.getDouble(0) + (b.getDouble(0) - a.getDouble(0)) * f;
		double lon = a.getDouble(1) + (b.getDouble(1) - a.getDouble(1)) * f;
		double heading = Math.toDegrees(Math.atan2((b.getDouble(1) - a.getDouble(1)) * Math.cos(Math.toRadians(lat)),
				b.getDouble(0) - a.getDouble(0)));
		return new double[] { lat, lon, (Math.round(heading) + 360) % 360 };
	}

	/** The four "label=value" arrays of the vehicle's detail, from its present state. */
	static JSONArray detail(JSONObject vehicle) throws Exception {
		boolean located = vehicle.has("loop");
		JSONObject record = located ? record(vehicle, false) : new JSONObject();
		String devType = vehicle.getString("devType");
		JSONArray vehicleInfo = new JSONArray().put("车辆编号=" + vehicle.getString("ID"))
				.put("车辆类型=" + vehicle.getString("model")).put("终端类型=" + devType)
				.put("车主名称=" + vehicle.getString("owner")).put("终端号码=" + vehicle.getString("deviceNo"));
		String mileage = vehicle.has("odometer")
				? String.format(Locale.US, "%.1fKm", vehicle.getDouble("odometer") + vehicle.optDouble("traveled", 0) / 1000)
				: "-1Km";
		JSONArray location = new JSONArray().put("定位时间=" + record.optString("A"))
				.put("经度=" + record.optString("B")).put("纬度=" + record.optString("C"))
				.put("速度=" + record.optString("D")).put("方向=" + (located ? direction(record.getInt("E")) : ""))
				.put("里程=" + (located ? mileage : "")).put("海拔=" + (located ? vehicle.optInt("altitude") + "m" : ""))
				.put("行驶状态=" + (located ? stateName(vehicle) : ""));
		String fix = !located ? "" : "4".equals(record.optString("J")) ? "基站定位" : "5".equals(record.optString("J")) ? "Wifi定位" : "GPS定位";
		String line = vehicle.optBoolean("oilCut") ? "断开" : "正常";
		JSONArray state = new JSONArray().put("ACC=" + (driving(vehicle) ? "开" : "关"))
				.put("定位状态=" + (located ? "已定位" : "未定位"))
				.put("终端功能=" + (devType.contains("A5") ? "定位,回传设置" : devType.contains("KM") ? "定位,断油电" : "定位,断油电,组装电量"))
				.put("车辆状态=" + (vehicle.getJSONArray("alarms").length() > 0 ? "报警" : "正常"))
				.put("定位方式=" + fix).put("载重状态=空载").put("油路状态=" + line).put("电路状态=" + line)
				.put("电量=" + (vehicle.has("battery") ? vehicle.getInt("battery") + "%" : ""));
		JSONArray alarms = new JSONArray();
		for (int i = 0; i < vehicle.getJSONArray("alarms").length(); i++) {
			alarms.put("报警=" + vehicle.getJSONArray("alarms").getString(i));
		}
		return new JSONArray().put(vehicleInfo).put(location).put(state).put(alarms);
	}

	/** Checks and records one command to the vehicle. */
	static JSONObject command(JSONObject vehicle, String cmd, String value) throws Exception {
		String devType = vehicle.getString("devType");
		String detail;
		if (cmd.equals("oil") && (value.equals("1") || value.equals("2"))) {
			if (devType.contains("A5")) {
				return AccountApi.error("该终端类型不支持此功能");
			}
			if (!vehicle.optBoolean("online")) {
				return AccountApi.error("车辆离线，指令未下发");
			}
			vehicle.put("oilCut", value.equals("1"));
			vehicle.put("stateSeconds", 0);
			detail = value.equals("1") ? "断油电指令已下发" : "恢复油电指令已下发";
		} else if (cmd.equals("electric")) {
			if (devType.contains("A5") || devType.contains("KM")) {
				return AccountApi.error("该终端类型不支持此功能");
			}
			if (!value.matches("23\\*(0[1-4]|FF)(0000|0001|0101)")) {
				return AccountApi.error("组装电量参数不完整");
			}
			vehicle.put("electric", value);
			detail = "组装电量设置已下发";
		} else if (cmd.equals("interval")) {
			if (!devType.contains("A5") || devType.contains("A5E")) {
				return AccountApi.error("该终端类型不支持此功能");
			}
			if (!value.matches("[1-9][0-9]{0,3}") || Integer.parseInt(value) > 1440) {
				return AccountApi.error("回传间隔应为1-1440分钟");
			}
			vehicle.put("interval", Integer.parseInt(value));
			detail = "回传间隔已设为" + value + "分钟";
		} else {
			return AccountApi.error("未知指令");
		}
		if (!vehicle.has("commands")) {
			vehicle.put("commands", new JSONArray());
		}
		vehicle.getJSONArray("commands").put(new JSONObject().put("cmd", cmd).put("value", value)
				.put("time", time(System.currentTimeMillis())));
		return new JSONObject().put("ErrorCode", 1).put("Detail", detail);
	}

	/** Kilometres between two [lat, lon]. */
	static double distance(JSONArray a, JSONArray b) throws Exception {
		double lat1 = Math.toRadians(a.getDouble(0)), lat2 = Math.toRadians(b.getDouble(0));
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.getDouble(1) - a.getDouble(1));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	static String direction(int degrees) {
		String[] names = { "正北", "东北", "正东", "东南", "正南", "西南", "正西", "西北" };
		return names[(int) ((degrees % 360 + 22.5) / 45) % 8];
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(ms));
	}

	static String join(JSONArray array, String separator) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			text.append(i > 0 ? separator : "").append(array.getString(i));
		}
		return text.toString();
	}
}
