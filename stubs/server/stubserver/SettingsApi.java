package stubserver;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): the personal app's alert
 * lists (MessageAlertActivity).
 * <ul>
 * <li>{@code remind} (uid, token, and getacc or alarm) → the vehicle's ignitions (getacc: entries
 * whose Alarm is "点火") or its alarms whose Alarm starts with alarm (低电压, 超速, 防拆除, 离线),
 * oldest first, as [{Time, Lat, Lng, addr, Alarm, Velocity, Angle}]; addr is the address of the
 * nearest stand-in place (com/amap/api/services/core/places.json) within 2 km, else "". A uid
 * whose current token is not token → {ErrorCode:0, Detail}.</li>
 * </ul>
 * Seeded from settings-data.json: "vehicleAlerts" {VehID: [{Time, Lat, Lng, Alarm, Velocity,
 * Angle}]}.
 */
final class SettingsApi {

	private SettingsApi() {
	}

	static void register(TrackingServer server) {
		final PlatformData data = server.data();
		server.route("remind", call -> {
			if (data.byToken("vehicles", "VehID", call.param("uid"), call.param("token")) == null) {
				call.json(AccountApi.error("登录已过期，请重新登录"));
				return;
			}
			JSONObject byVehicle = data.root.optJSONObject("vehicleAlerts");
			JSONArray alerts = byVehicle == null ? null : byVehicle.optJSONArray(call.param("uid"));
			boolean acc = call.params.containsKey("getacc");
			String alarm = call.param("alarm");
			List<JSONObject> found = new ArrayList<>();
			for (int i = 0; alerts != null && i < alerts.length(); i++) {
				JSONObject alert = alerts.getJSONObject(i);
				String name = alert.getString("Alarm");
				if (acc ? name.equals("点火") : !alarm.isEmpty() && !name.equals("点火") && name.startsWith(alarm)) {
					found.add(alert);
				}
			}
			Collections.sort(found, (a, b) -> a.optString("Time").compareTo(b.optString("Time")));
			JSONArray answer = new JSONArray();
			for (JSONObject alert : found) {
				PoiItem place = StandInPlaces.nearest(alert.getDouble("Lat"), alert.getDouble("Lng"), 2000);
				answer.put(new JSONObject().put("Time", alert.getString("Time"))
						.put("Lat", alert.getString("Lat")).put("Lng", alert.getString("Lng"))
						.put("addr", place == null ? "" : place.getSnippet()).put("Alarm", alert.getString("Alarm"))
						.put("Velocity", alert.getString("Velocity")).put("Angle", alert.getString("Angle")));
			}
			call.json(answer);
		});
	}
}
