package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): the personal app's expense
 * records (CarRecordActivity), kept in the data's "tallyRecords" [{VehID, Type, Money, Time, Remark}].
 * <ul>
 * <li>{@code tally} (uid, token, money, type, remark, time) → true: adds a record of the vehicle.
 * A money that is not a number → {ErrorCode:0, Detail}.</li>
 * <li>{@code tally} (uid, token, Date "yyyy-MM") → the month's records of the vehicle by type, in
 * the order each type first occurs: [{Type, Ratio "62.5%", Detail:[{Type, Money, Time, Remark}]}]</li>
 * </ul>
 * uid/token must be a vehicle and its current token, else {ErrorCode:0, Detail}. Seed records of
 * home-data.json give "month" (0 this month, -1 the one before) and "at" ("dd HH:mm:ss") instead of
 * Time, so that they lie in the months around the day the server starts.
 */
final class HomeApi {

	private HomeApi() {
	}

	static void register(TrackingServer server) throws Exception {
		final PlatformData data = server.data();
		if (!data.root.has("tallyRecords")) {
			data.root.put("tallyRecords", new JSONArray());
		}
		final JSONArray records = data.list("tallyRecords");
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			if (record.has("month")) {
				Calendar month = Calendar.getInstance();
				month.add(Calendar.MONTH, record.getInt("month"));
				record.put("Time", new SimpleDateFormat("yyyy-MM-", Locale.US).format(month.getTime()) + record.getString("at"));
			}
		}

		server.route("tally", call -> {
			if (data.byToken("vehicles", "VehID", call.param("uid"), call.param("token")) == null) {
				call.json(AccountApi.error("登录已失效，请重新登录"));
			} else if (call.params.containsKey("Date")) {
				call.json(month(records, call.param("uid"), call.param("Date")));
			} else {
				double money;
				try {
					money = Double.parseDouble(call.param("money"));
				} catch (NumberFormatException e) {
					call.json(AccountApi.error("金额格式错误"));
					return;
				}
				records.put(new JSONObject().put("VehID", Integer.parseInt(call.param("uid")))
						.put("Type", call.param("type")).put("Money", money == Math.rint(money) ? (Object) (long) money : money)
						.put("Time", call.param("time")).put("Remark", call.param("remark")));
				call.json("true");
			}
		});
	}

	/** The records of vehicle uid whose Time lies in month ("yyyy-MM"), grouped by Type. */
	private static JSONArray month(JSONArray records, String uid, String month) throws Exception {
		Map<String, JSONArray> details = new LinkedHashMap<>();
		Map<String, Double> sums = new LinkedHashMap<>();
		double total = 0;
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			if (!record.optString("VehID").equals(uid) || !record.getString("Time").startsWith(month + "-")) {
				continue;
			}
			String type = record.getString("Type");
			if (!details.containsKey(type)) {
				details.put(type, new JSONArray());
				sums.put(type, 0d);
			}
			details.get(type).put(new JSONObject().put("Type", type).put("Money", record.get("Money"))
					.put("Time", record.getString("Time")).put("Remark", record.getString("Remark")));
			sums.put(type, sums.get(type) + record.getDouble("Money"));
			total += record.getDouble("Money");
		}
		JSONArray answer = new JSONArray();
		for (String type : details.keySet()) {
			answer.put(new JSONObject().put("Type", type)
					.put("Ratio", String.format(Locale.US, "%.1f%%", sums.get(type) * 100 / total))
					.put("Detail", details.get(type)));
		}
		return answer;
	}
}
