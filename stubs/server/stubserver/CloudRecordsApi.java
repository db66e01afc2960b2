package stubserver;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): the cloud app's tracks,
 * reminders and expense records (the alarm history is CloudApi's getAlarmInfo). All need the
 * cloud session; answers are {flag, msg, obj}.
 * <ul>
 * <li>{@code app/AppSingle/getVehTrackMongo.json} (personal session: its own vehicle) and
 * {@code http/Vehicle/getVehTrackMongo.json} (vehicleId, one the session sees) with from, to
 * "yyyy-MM-dd HH:mm:ss" → the points in the range, [{t, a lat, o lon, s, d, g odometer km, i, e, x}].
 * A route of "cloudTracks" is driven once a day from its start time, one point every step minutes;
 * today's drive ends in the current minute. g counts on from the odometer (a point without a fix has g 0).</li>
 * <li>{@code app/AppSingle/accQuery.json} (vid) and {@code app/AppSingle/alarmQuery.json} (vid,
 * type lowVoltage|overSpeed|isIllegalRemove) → the reminders of the session's vehicle, newest first,
 * [{time, address, speed, direct}]; address names the nearest stand-in place within 2 km.</li>
 * <li>{@code app/AppSingle/getTrackRecord.json} (vid, time "yyyy-MM") → per type {Type, Ratio,
 * Detail:[{type, money, insertTime, remark}]}; {@code app/AppSingle/addTrackRecord.json} (vid,
 * money, type, remark) adds one now.</li>
 * </ul>
 * Seeded from cloud-records-data.json; times given as days (months) ago are placed when the server
 * starts.
 */
final class CloudRecordsApi {

	private static final String[] TYPES = { "加油", "保险", "购物", "维修", "其他" };

	private CloudRecordsApi() {
	}

	static void register(TrackingServer server) throws Exception {
		final PlatformData data = server.data();
		final List<JSONObject> reminders = placed(data.list("cloudReminders"), "time");
		final List<JSONObject> expenses = placed(data.list("cloudExpenses"), "insertTime");

		TrackingServer.CloudEndpoint track = (call, account) -> {
			String id = account.has("VehID") ? account.getString("VehID") : call.param("vehicleId");
			if (CloudApi.vehicle(data, account, id) == null) {
				call.json(new JSONObject().put("flag", "0").put("msg", "没有该车辆"));
				return;
			}
			JSONObject route = data.find("cloudTracks", "vehicleId", id);
			SimpleDateFormat second = format("yyyy-MM-dd HH:mm:ss");
			ok(call, route == null ? new JSONArray()
					: track(route, second.parse(call.param("from")).getTime(), second.parse(call.param("to")).getTime()));
		};
		server.cloudRoute("app/AppSingle/getVehTrackMongo.json", track);
		server.cloudRoute("http/Vehicle/getVehTrackMongo.json", track);

		TrackingServer.CloudEndpoint remind = (call, account) -> {
			if (!call.param("vid").equals(account.optString("VehID"))) {
				call.json(new JSONObject().put("flag", "0").put("msg", "无权查看该车辆"));
				return;
			}
			String type = call.path.endsWith("accQuery.json") ? "acc" : call.param("type");
			JSONArray found = new JSONArray();
			for (JSONObject reminder : reminders) {
				if (reminder.getString("vid").equals(call.param("vid")) && reminder.getString("type").equals(type)) {
					PoiItem place = StandInPlaces.nearest(reminder.getDouble("lat"), reminder.getDouble("lng"), 2000);
					found.put(new JSONObject().put("time", reminder.getString("time"))
							.put("address", place == null ? "未知地址" : place.getSnippet())
							.put("speed", reminder.optString("speed", "0")).put("direct", reminder.optString("direct", "0")));
				}
			}
			ok(call, found);
		};
		server.cloudRoute("app/AppSingle/accQuery.json", remind);
		server.cloudRoute("app/AppSingle/alarmQuery.json", remind);

		server.cloudRoute("app/AppSingle/getTrackRecord.json", (call, account) -> {
			Map<String, JSONArray> byType = new LinkedHashMap<>();
			Map<String, Double> sums = new LinkedHashMap<>();
			double total = 0;
			for (JSONObject record : expenses) {
				if (record.getString("vid").equals(account.optString("VehID"))
						&& record.getString("insertTime").startsWith(call.param("time") + "-")) {
					String type = record.getString("type");
					if (!byType.containsKey(type)) {
						byType.put(type, new JSONArray());
						sums.put(type, 0.0);
					}
					JSONObject detail = new JSONObject().put("type", type).put("money", record.get("money"))
							.put("insertTime", record.getString("insertTime"));
					if (!record.optString("remark").isEmpty()) detail.put("remark", record.getString("remark"));
					byType.get(type).put(detail);
					sums.put(type, sums.get(type) + record.getDouble("money"));
					total += record.getDouble("money");
				}
			}
			JSONArray groups = new JSONArray();
			for (String type : byType.keySet()) {
				groups.put(new JSONObject().put("Type", type)
						.put("Ratio", String.format(Locale.US, "%.1f%%", sums.get(type) * 100 / total))
						.put("Detail", byType.get(type)));
			}
			ok(call, groups);
		});

		server.cloudRoute("app/AppSingle/addTrackRecord.json", (call, account) -> {
			double money;
			try {
				money = Double.parseDouble(call.param("money"));
			} catch (NumberFormatException e) {
				money = 0;
			}
			String msg = !call.param("vid").equals(account.optString("VehID")) ? "无权操作该车辆"
					: money <= 0 ? "金额格式不正确" : !java.util.Arrays.asList(TYPES).contains(call.param("type")) ? "请选择类型" : null;
			if (msg != null) {
				call.json(new JSONObject().put("flag", "0").put("msg", msg));
				return;
			}
			expenses.add(new JSONObject().put("vid", call.param("vid")).put("type", call.param("type"))
					.put("money", money == Math.rint(money) ? (Object) (long) money : money).put("remark", call.param("remark"))
					.put("insertTime", format("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis())));
			call.json(new JSONObject().put("flag", "1").put("msg", "添加成功"));
		});
	}

	private static void ok(Call call, JSONArray obj) throws Exception {
		call.json(new JSONObject().put("flag", "1").put("msg", "查询成功").put("obj", obj));
	}

	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault());
	}

	/**
	 * Copies of the seed entries, newest first, each with its time "yyyy-MM-dd HH:mm:ss" put under
	 * key, from {ago} minutes before now, {daysAgo, at "HH:mm:ss"} or {monthsAgo, day, at}.
	 */
	private static List<JSONObject> placed(JSONArray seeds, String key) throws Exception {
		List<JSONObject> placed = new ArrayList<>();
		for (int i = 0; i < seeds.length(); i++) {
			JSONObject entry = new JSONObject(seeds.getJSONObject(i).toString());
			Calendar at = Calendar.getInstance();
			if (entry.has("ago")) {
				at.add(Calendar.MINUTE, -entry.getInt("ago"));
				entry.put(key, format("yyyy-MM-dd HH:mm:ss").format(at.getTime()));
			} else {
				at.add(Calendar.DATE, -entry.optInt("daysAgo"));
				if (entry.has("monthsAgo")) {
					at.set(Calendar.DATE, 1);
					at.add(Calendar.MONTH, -entry.getInt("monthsAgo"));
					at.set(Calendar.DATE, entry.getInt("day"));
				}
				entry.put(key, format("yyyy-MM-dd ").format(at.getTime()) + entry.getString("at"));
			}
			placed.add(entry);
		}
		placed.sort((a, b) -> b.optString(key).compareTo(a.optString(key)));
		return placed;
	}

	/** The points of route's daily drives between from and to, no later than now. */
	private static JSONArray track(JSONObject route, long from, long to) throws Exception {
		JSONArray path = route.getJSONArray("route");
		double[] along = new double[path.length()];
		for (int i = 1; i < path.length(); i++) {
			along[i] = along[i - 1] + TrackApi.distance(path.getJSONArray(i - 1), path.getJSONArray(i));
		}
		long step = route.getInt("step") * 60000L, now = System.currentTimeMillis() / 60000L * 60000L;
		to = Math.min(to, now);
		SimpleDateFormat second = format("yyyy-MM-dd HH:mm:ss");
		JSONArray points = new JSONArray();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(from);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (; day.getTimeInMillis() <= to; day.add(Calendar.DATE, 1)) {
			long dayStart = day.getTimeInMillis();
			String[] hm = route.getString("start").split(":");
			long start = dayStart + (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) * 60000L;
			if (dayStart + 86400000L > now) {
				start = now - (path.length() - 1) * step;
			}
			long days = Math.round((dayStart - format("yyyy-MM-dd").parse("2024-01-01").getTime()) / 86400000.0);
			for (int i = 0; i < path.length(); i++) {
				long t = start + i * step;
				if (t < from || t > to || t < dayStart) continue;
				JSONArray p = path.getJSONArray(i), next = path.getJSONArray(Math.min(i + 1, path.length() - 1));
				JSONArray prev = path.getJSONArray(Math.max(i - 1, 0));
				boolean fix = p.length() < 4 || p.getInt(3) != 0;
				int speed = p.getInt(2);
				double heading = Math.toDegrees(Math.atan2(next.getDouble(1) - prev.getDouble(1), next.getDouble(0) - prev.getDouble(0)));
				double g = route.getDouble("odometer") + days * along[path.length() - 1] + along[i];
				points.put(new JSONObject().put("t", second.format(t)).put("a", p.getDouble(0)).put("o", p.getDouble(1))
						.put("s", speed).put("d", ((int) Math.round(heading) + 360) % 360)
						.put("g", fix ? Math.round(g * 1000) / 1000.0 : 0).put("i", fix ? "1" : "0")
						.put("e", speed > 0 ? "1" : "0").put("x", speed > 0 ? 1 : 2));
			}
		}
		return points;
	}
}
