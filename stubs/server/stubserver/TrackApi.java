package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): track history.
 * <ul>
 * <li>{@code GetHistory} (uid, from, to "yyyy-MM-dd HH:mm", ID, token, index) → page number
 * index of the track points, a JSON array of {GpsTime, Lat, Lon, Speed, Direction, Acc, RunMile};
 * after the last page (and at once when there is no point, or token is not the current one of uid,
 * a company Uid or a personal VehID) {IsOver:1}.</li>
 * </ul>
 * Tracks come from track-data.json "trackRoutes": a route {ID, uids, odometer, loop:[[lat,lon],…]}
 * lets vehicle ID, asked for by one of uids, drive its closed loop once in the first DRIVE
 * minutes of every hour and stand at the loop's start for the rest; one point a minute, up to now.
 */
final class TrackApi {

	static final int PAGE = 200;
	static final long MINUTE = 60000L, HOUR = 60 * MINUTE;
	static final int DRIVE = 20;
	/** The odometer counts from here (local time). */
	static final String SINCE = "2024-01-01 00:00";

	private TrackApi() {
	}

	static void register(TrackingServer server) {
		final PlatformData data = server.data();
		server.route("GetHistory", call -> {
			String uid = call.param("uid"), token = call.param("token");
			boolean signedIn = data.byToken("companyUsers", "Uid", uid, token) != null
					|| data.byToken("vehicles", "VehID", uid, token) != null;
			JSONArray page = !signedIn ? new JSONArray() : track(data, uid, call.param("ID"), call.param("from"), call.param("to"),
					Integer.parseInt(call.param("index")));
			call.json(page.length() == 0 ? new JSONObject().put("IsOver", 1) : page);
		});
	}

	/**
	 * Page index of the points of vehicle id from from to to (no later than now), or none when uid
	 * may not see it.
	 */
	static JSONArray track(PlatformData data, String uid, String id, String from, String to, int index) throws Exception {
		JSONArray points = new JSONArray();
		JSONObject route = data.find("trackRoutes", "ID", id);
		boolean allowed = false;
		for (int i = 0; route != null && i < route.getJSONArray("uids").length(); i++) {
			allowed |= route.getJSONArray("uids").getString(i).equals(uid);
		}
		if (!allowed) {
			return points;
		}
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		SimpleDateFormat second = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		long since = minute.parse(SINCE).getTime();
		long start = minute.parse(from).getTime() + index * PAGE * MINUTE;
		long end = Math.min(minute.parse(to).getTime(), System.currentTimeMillis());
		JSONArray loop = route.getJSONArray("loop");
		double[] legs = new double[loop.length()];
		double length = 0;
		for (int i = 0; i < loop.length(); i++) {
			legs[i] = distance(loop.getJSONArray(i), loop.getJSONArray((i + 1) % loop.length()));
			length += legs[i];
		}
		for (long t = start; t <= end && points.length() < PAGE; t += MINUTE) {
			long hours = (t - since) / HOUR;
			double done = Math.min(1, (double) ((t - since) % HOUR) / (DRIVE * MINUTE));
			boolean driving = done < 1;
			// 沿环线走过的距离 → 所在的边和边上的位置
			double along = (driving ? done : 0) * length;
			int leg = 0;
			while (along > legs[leg]) {
				along -= legs[leg++];
			}
			JSONArray a = loop.getJSONArray(leg), b = loop.getJSONArray((leg + 1) % loop.length());
			double f = along / legs[leg];
			double lat = a.getDouble(0) + (b.getDouble(0) - a.getDouble(0)) * f;
			double lon = a.getDouble(1) + (b.getDouble(1) - a.getDouble(1)) * f;
			double heading = Math.toDegrees(Math.atan2((b.getDouble(1) - a.getDouble(1)) * Math.cos(Math.toRadians(lat)),
					b.getDouble(0) - a.getDouble(0)));
			points.put(new JSONObject().put("GpsTime", second.format(t))
					.put("Lat", Math.round(lat * 1e6) / 1e6).put("Lon", Math.round(lon * 1e6) / 1e6)
					.put("Speed", driving ? Math.round(length * 60 / DRIVE) : 0)
					.put("Direction", driving ? ((int) Math.round(heading) + 360) % 360 : 0)
					.put("Acc", driving ? 1 : 0)
					.put("RunMile", (int) (route.getInt("odometer") + length * (hours + done))));
		}
		return points;
	}

	/** Kilometres between two [lat, lon]. */
	static double distance(JSONArray a, JSONArray b) throws Exception {
		double lat1 = Math.toRadians(a.getDouble(0)), lat2 = Math.toRadians(b.getDouble(0));
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.getDouble(1) - a.getDouble(1));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}
}
