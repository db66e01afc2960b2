package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the tracking platform's HTTP API and its video gateways (not the real servers): the
 * galravio app's own calls.
 * <ul>
 * <li>{@code Vehicle} (uid, oldpassword, newpassword, token) changes the vehicle's password →
 * {@code true}; a uid whose current token is not token, a wrong old password or an empty new one →
 * {ErrorCode:0, Detail}.</li>
 * <li>{@code Illegal} (uid, token, hphm, classno, engineno, city_id) → the plate's violations in that
 * city, newest first, [{city_name, fen, info, occur_area, occur_date}] ([] when there is none);
 * a bad token, no city, an unknown plate or an engine / frame number that is not the end of the
 * registered one → {ErrorCode:0, Detail}.</li>
 * <li>The video gateways, parameters simID (the terminal's deviceNo or sim in services-data.json
 * "serviceVehicles", which also give its cameras and online state), sessionID, devType, cmdType,
 * devChn:
 * <ul>
 * <li>"" (the live gateway of VideosActivity, and the four-window playback of ReviewVideoActivity):
 * cmdType 1 open live line devChn (1-based) → "open ok:" + URL of video/live.mp4 ending in the
 * 0-based line, or "open fail,&lt;reason&gt;,&lt;0-based line&gt;" (reason "device 3G not online"
 * when the vehicle is offline); 2 stop → "stop ok"; 3 heartbeat → "heart ok"; 4 file list; 5 play
 * URL → N('open ok:URL'); 8 close, devChn a bit mask of 0-based channels → "close ok"; 9 heartbeat,
 * devChn 1-based.</li>
 * <li>"playback/" (ReviewVideosActivity): 4 file list; 5 play URL → N('open ok:URL','devChn'),
 * N('open fail,…') or N('other person is playing') while another session played that channel in
 * the last 30 s; 7 drag to curTime (epoch s) inside a recording of the channel → "drag ok", else
 * "drag fail,…"; 8 close (not of a stream its session opened under CROSSING_MS ago) and 9 heartbeat with a
 * 1-based devChn.</li>
 * <li>cmdType 4 (jsoncallback N, page, beginTime, endTime in epoch s, devChn a bit mask of 0-based
 * channels) → N('{totalPage,page}:{entry;entry;…}'), PAGE entries a page, page 0 being page 1; an
 * entry is "name,device,channel (0-based),0,0,begin,end,bytes" of the recordings that overlap the
 * range and have ended.</li>
 * </ul>
 * Recordings come from app-data.json "videoRecordings": {device, channel (1-based), at "HH:mm",
 * minutes}, recorded every day, "videoBitrateKbps" giving the file size. The play URLs point at
 * {@code video/live.mp4} (sim, chn) and {@code video/record.mp4} (sim, file, t), which answer a few
 * bytes of MP4 while the stream is open, else 404. Open streams are kept in the state's
 * "videoStreams" and every gateway call in "videoCommands" (params, gateway, reply).</li>
 * <li>{@code news} (title keyword, maxResult, page) → the showapi shape
 * {showapi_res_body:{pagebean:{allPages, currentPage, allNum, maxResult, contentlist:[{title, link,
 * pubDate, source, channelName, desc, imageurls:[{url, width, height}]}]}}} of the app-data.json
 * "news" whose title holds the keyword, newest first; {@code news/page} (id) is the article page
 * and {@code news/image} (id) its picture (PNG).</li>
 * </ul>
 */
final class AppApi {

	/** File-list entries per page. */
	static final int PAGE = 4;
	/** A playback stream counts as in use this long after its last command. */
	static final long BUSY_MS = 30000L;
	/** A close this soon after the open of its stream (same session) crossed that open on the way. */
	static final long CROSSING_MS = 1000L;
	private static final Pattern FILE = Pattern.compile("CH(\\d+)_(\\d{8}_\\d{6})\\.mp4");
	/** A few bytes of an MP4 file (an ftyp box and an empty mdat box): MediaPlayer here does not decode. */
	private static final byte[] MEDIA = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o',
			'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't' };

	private AppApi() {
	}

	static void register(final TrackingServer server) throws Exception {
		final PlatformData data = server.data();
		data.root.put("videoStreams", new JSONObject());
		data.root.put("videoCommands", new JSONArray());

		server.route("Vehicle", call -> {
			JSONObject vehicle = data.byToken("vehicles", "VehID", call.param("uid"), call.param("token"));
			if (vehicle == null) {
				call.json(AccountApi.error("登录已过期，请重新登录"));
			} else if (!vehicle.optString("password").equals(call.param("oldpassword"))) {
				call.json(AccountApi.error("原密码错误"));
			} else if (call.param("newpassword").isEmpty()) {
				call.json(AccountApi.error("新密码不能为空"));
			} else {
				vehicle.put("password", call.param("newpassword"));
				call.json(Boolean.TRUE);
			}
		});

		server.route("Illegal", call -> call.json(illegal(data, call)));

		server.route("", call -> gateway(server, call, false));
		server.route("playback/", call -> gateway(server, call, true));
		server.route("video/live.mp4", call -> media(call, data, "live/" + call.param("sim") + "/" + call.param("chn"), null));
		server.route("video/record.mp4", call -> {
			Matcher m = FILE.matcher(call.param("file"));
			String key = m.matches() ? "record/" + call.param("sim") + "/" + (Integer.parseInt(m.group(1)) - 1) : "";
			media(call, data, key, call.param("file"));
		});

		server.route("news", call -> call.json(news(server, call)));
		server.route("news/page", call -> {
			JSONObject item = newsItem(data, call.param("id"));
			if (item == null) {
				call.send(404, "text/plain;charset=utf-8", "no such news".getBytes("UTF-8"));
				return;
			}
			String html = "<html><head><meta charset=\"utf-8\"><title>" + item.getString("title") + "</title></head><body><h1>"
					+ item.getString("title") + "</h1><p>" + item.getString("source") + " " + item.getString("pubDate")
					+ "</p><p>" + item.getString("desc") + "</p></body></html>";
			call.send(200, "text/html;charset=utf-8", html.getBytes("UTF-8"));
		});
		server.route("news/image", call -> {
			JSONObject item = newsItem(data, call.param("id"));
			if (item == null || !item.has("image")) {
				call.send(404, "text/plain;charset=utf-8", "no such image".getBytes("UTF-8"));
				return;
			}
			call.send(200, "image/png", png(item.getString("image"), 320, 180));
		});
	}

	private static Object illegal(PlatformData data, Call call) throws Exception {
		if (data.byToken("vehicles", "VehID", call.param("uid"), call.param("token")) == null) {
			return AccountApi.error("登录已过期，请重新登录");
		}
		String city = call.param("city_id");
		if (city.isEmpty() || city.equals("null")) {
			return AccountApi.error("请输入支持违章查询的城市");
		}
		JSONObject car = data.find("violations", "hphm", call.param("hphm").toUpperCase(Locale.ROOT));
		if (car == null) {
			return AccountApi.error("没有查到该车辆，请核对车牌号");
		}
		if (!car.getString("engineno").toUpperCase(Locale.ROOT).endsWith(call.param("engineno").toUpperCase(Locale.ROOT))) {
			return AccountApi.error("发动机号错误");
		}
		if (!car.getString("classno").toUpperCase(Locale.ROOT).endsWith(call.param("classno").toUpperCase(Locale.ROOT))) {
			return AccountApi.error("车架号错误");
		}
		List<JSONObject> found = new ArrayList<>();
		JSONArray records = car.getJSONArray("records");
		for (int i = 0; i < records.length(); i++) {
			if (records.getJSONObject(i).getString("city_id").equals(city)) found.add(records.getJSONObject(i));
		}
		Collections.sort(found, (a, b) -> b.optString("occur_date").compareTo(a.optString("occur_date")));
		JSONArray answer = new JSONArray();
		for (JSONObject r : found) {
			answer.put(new JSONObject().put("city_name", r.getString("city_name")).put("fen", r.getString("fen"))
					.put("info", r.getString("info")).put("occur_area", r.getString("occur_area"))
					.put("occur_date", r.getString("occur_date")));
		}
		return answer;
	}

	/** One call to a video gateway; playback is the gateway of ReviewVideosActivity. */
	private static void gateway(TrackingServer server, Call call, boolean playback) throws Exception {
		PlatformData data = server.data();
		String reply;
		int cmd = number(call.param("cmdType"), -1);
		switch (cmd) {
		case 1:
		case 2:
		case 3:
			reply = playback ? "cmd fail,no live video here" : live(server, call, cmd);
			break;
		case 4:
			reply = files(data, call);
			break;
		case 5:
			reply = play(server, call, playback);
			break;
		case 7:
			reply = playback ? drag(data, call) : "cmd fail,unknown cmdType";
			break;
		case 8:
			reply = close(data, call, playback);
			break;
		case 9:
			reply = heartbeat(data, "record/", call);
			break;
		default:
			reply = "cmd fail,unknown cmdType";
		}
		JSONObject logged = new JSONObject(call.params).put("gateway", playback ? "playback" : "").put("reply", reply);
		data.root.getJSONArray("videoCommands").put(logged);
		call.send(200, "text/plain;charset=utf-8", reply.getBytes("UTF-8"));
	}

	/** The terminal with this deviceNo or sim, or null. */
	private static JSONObject device(PlatformData data, String sim) {
		JSONObject device = data.find("serviceVehicles", "deviceNo", sim);
		return device != null ? device : data.find("serviceVehicles", "sim", sim);
	}

	/** cmdType 1 open, 2 stop, 3 heartbeat of a live line (devChn 1-based). */
	private static String live(TrackingServer server, Call call, int cmd) throws Exception {
		PlatformData data = server.data();
		String sim = call.param("simID");
		int line = number(call.param("devChn"), 0) - 1;
		String key = "live/" + sim + "/" + line;
		if (cmd == 2) {
			return end(data, key) ? "stop ok" : "stop fail,no stream";
		}
		if (cmd == 3) {
			return heartbeat(data, "live/", call);
		}
		JSONObject device = device(data, sim);
		if (device == null) {
			return "open fail,device not exist," + line;
		}
		if (!device.optBoolean("online")) {
			return "open fail,device 3G not online," + line;
		}
		if (line < 0 || line >= device.optInt("cameras")) {
			return "open fail,channel not exist," + line;
		}
		streams(data).put(key, stream(call).put("sim", sim).put("chn", line));
		return "open ok:" + server.baseUrl() + "video/live.mp4?sim=" + sim + "&chn=" + line;
	}

	/** cmdType 4: one page of the recordings of the channels in the mask devChn over [beginTime, endTime]. */
	private static String files(PlatformData data, Call call) throws Exception {
		List<String[]> entries = new ArrayList<>();
		long begin = number(call.param("beginTime"), 0L), end = number(call.param("endTime"), 0L);
		long mask = number(call.param("devChn"), 0L);
		for (String[] entry : recordings(data, call.param("simID"), begin, end)) {
			if ((mask >> Integer.parseInt(entry[2]) & 1) == 1) entries.add(entry);
		}
		int total = Math.max(1, (entries.size() + PAGE - 1) / PAGE);
		int page = (int) Math.max(1, number(call.param("page"), 0));
		StringBuilder list = new StringBuilder();
		for (int i = (page - 1) * PAGE; i < Math.min(entries.size(), page * PAGE); i++) {
			if (list.length() > 0) list.append(';');
			list.append(String.join(",", entries.get(i)));
		}
		return jsonp(call, "{" + total + "," + page + "}:{" + list + "}");
	}

	/** The recordings of a device that overlap [begin, end] (epoch s) and have ended, by start then channel. */
	static List<String[]> recordings(PlatformData data, String sim, long begin, long end) throws Exception {
		List<String[]> found = new ArrayList<>();
		JSONObject device = device(data, sim);
		if (device == null) return found;
		long now = System.currentTimeMillis() / 1000;
		long bytesPerSecond = data.root.optInt("videoBitrateKbps", 512) * 1000L / 8;
		JSONArray schedule = data.list("videoRecordings");
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(begin * 1000);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DAY_OF_MONTH, -1);
		SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
		for (; day.getTimeInMillis() / 1000 <= end; day.add(Calendar.DAY_OF_MONTH, 1)) {
			for (int i = 0; i < schedule.length(); i++) {
				JSONObject rec = schedule.getJSONObject(i);
				if (!rec.getString("device").equals(device.getString("deviceNo"))) continue;
				String[] at = rec.getString("at").split(":");
				long start = day.getTimeInMillis() / 1000 + Integer.parseInt(at[0]) * 3600 + Integer.parseInt(at[1]) * 60;
				long stop = start + rec.getInt("minutes") * 60;
				if (stop > now || stop <= begin || start >= end) continue;
				int channel = rec.getInt("channel");
				found.add(new String[] { "CH" + channel + "_" + name.format(new Date(start * 1000)) + ".mp4", rec.getString("device"),
						"" + (channel - 1), "0", "0", "" + start, "" + stop, "" + (stop - start) * bytesPerSecond });
			}
		}
		Collections.sort(found, (a, b) -> a[5].equals(b[5]) ? a[2].compareTo(b[2]) : Long.compare(Long.parseLong(a[5]), Long.parseLong(b[5])));
		return found;
	}

	/** The recording of a device with this file name, or null. */
	private static String[] recording(PlatformData data, String sim, String file) throws Exception {
		Matcher m = FILE.matcher(file);
		if (!m.matches()) return null;
		long start = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).parse(m.group(2)).getTime() / 1000;
		for (String[] entry : recordings(data, sim, start, start + 1)) {
			if (entry[0].equals(file)) return entry;
		}
		return null;
	}

	/** cmdType 5: opens the playback of a file; its channel is the file's. */
	private static String play(TrackingServer server, Call call, boolean playback) throws Exception {
		PlatformData data = server.data();
		String sim = call.param("simID");
		JSONObject device = device(data, sim);
		String[] file = device == null ? null : recording(data, sim, call.param("fileName"));
		String reply;
		if (device == null) {
			reply = "open fail,device not exist";
		} else if (!device.optBoolean("online")) {
			reply = "open fail,device 3G not online";
		} else if (file == null) {
			reply = "open fail,file not exist";
		} else {
			String key = "record/" + sim + "/" + file[2];
			JSONObject held = streams(data).optJSONObject(key);
			if (held != null && !held.getString("session").equals(call.param("sessionID"))
					&& System.currentTimeMillis() - held.getLong("last") < BUSY_MS) {
				return jsonp(call, "other person is playing");
			}
			long offset = number(call.param("curTime"), 0L);
			streams(data).put(key, stream(call).put("sim", sim).put("chn", Integer.parseInt(file[2])).put("file", file[0])
					.put("begin", Long.parseLong(file[5])).put("end", Long.parseLong(file[6])).put("cur", Long.parseLong(file[5]) + offset));
			String text = "open ok:" + server.baseUrl() + "video/record.mp4?sim=" + sim + "&file=" + file[0] + "&t=" + offset;
			return playback && !call.param("jsoncallback").isEmpty()
					? call.param("jsoncallback") + "('" + text + "','" + call.param("devChn") + "')" : jsonp(call, text);
		}
		return jsonp(call, reply);
	}

	/** cmdType 7: moves the playback of line devChn (1-based) to curTime (epoch s). */
	private static String drag(PlatformData data, Call call) throws Exception {
		int chn = number(call.param("devChn"), 0) - 1;
		JSONObject stream = streams(data).optJSONObject("record/" + call.param("simID") + "/" + chn);
		if (stream == null) {
			return "drag fail,no stream";
		}
		long to = number(call.param("curTime"), 0L);
		if (to < stream.getLong("begin") || to >= stream.getLong("end")) {
			String other = null;
			for (String[] entry : recordings(data, call.param("simID"), to, to + 1)) {
				if (Integer.parseInt(entry[2]) == chn) other = entry[0];
			}
			if (other == null) {
				return "drag fail,time out of record";
			}
			String[] file = recording(data, call.param("simID"), other);
			stream.put("file", other).put("begin", Long.parseLong(file[5])).put("end", Long.parseLong(file[6]));
		}
		stream.put("cur", to).put("last", System.currentTimeMillis());
		return "drag ok";
	}

	/**
	 * cmdType 8: closes playback; devChn is a bit mask of 0-based channels, or for the playback gateway the 1-based line.
	 * There a stream that the same session opened less than CROSSING_MS ago stays open: ReviewVideosActivity sends the
	 * close of the old file together with the open of the new one, so that close may arrive second.
	 */
	private static String close(PlatformData data, Call call, boolean playback) throws Exception {
		long chn = number(call.param("devChn"), 0L);
		boolean closed = false;
		for (int i = 0; i < 8; i++) {
			if (playback ? i == chn - 1 : (chn >> i & 1) == 1) {
				String key = "record/" + call.param("simID") + "/" + i;
				JSONObject stream = streams(data).optJSONObject(key);
				if (playback && stream != null && stream.getString("session").equals(call.param("sessionID"))
						&& System.currentTimeMillis() - stream.getLong("opened") < CROSSING_MS) {
					return "close skip,stream just opened";
				}
				closed |= end(data, key);
			}
		}
		return closed ? "close ok" : "close fail,no stream";
	}

	private static String heartbeat(PlatformData data, String kind, Call call) throws Exception {
		JSONObject stream = streams(data).optJSONObject(kind + call.param("simID") + "/" + (number(call.param("devChn"), 0) - 1));
		if (stream == null) return "heart fail,no stream";
		stream.put("last", System.currentTimeMillis());
		return "heart ok";
	}

	/** Serves the media of an open stream (of that file, for a recording). */
	private static void media(Call call, PlatformData data, String key, String file) throws Exception {
		JSONObject stream = streams(data).optJSONObject(key);
		if (stream == null || (file != null && !file.equals(stream.optString("file")))) {
			call.send(404, "text/plain;charset=utf-8", "no such stream".getBytes("UTF-8"));
			return;
		}
		call.send(200, "video/mp4", MEDIA);
	}

	private static JSONObject streams(PlatformData data) {
		return data.root.optJSONObject("videoStreams");
	}

	private static JSONObject stream(Call call) throws Exception {
		long now = System.currentTimeMillis();
		return new JSONObject().put("session", call.param("sessionID")).put("opened", now).put("last", now);
	}

	private static boolean end(PlatformData data, String key) {
		return streams(data).remove(key) != null;
	}

	/** text as N('text') when the call names a jsoncallback N. */
	private static String jsonp(Call call, String text) {
		String callback = call.param("jsoncallback");
		return callback.isEmpty() ? text : callback + "('" + text + "')";
	}

	private static long number(String text, long otherwise) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static int number(String text, int otherwise) {
		return (int) number(text, (long) otherwise);
	}

	private static JSONObject news(TrackingServer server, Call call) throws Exception {
		String keyword = call.param("title");
		int max = number(call.param("maxResult"), 20);
		if (max <= 0) max = 20;
		int page = Math.max(1, number(call.param("page"), 1));
		List<JSONObject> found = new ArrayList<>();
		JSONArray all = server.data().list("news");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("title").contains(keyword)) found.add(all.getJSONObject(i));
		}
		Collections.sort(found, (a, b) -> b.optString("pubDate").compareTo(a.optString("pubDate")));
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * max; i < Math.min(found.size(), page * max); i++) {
			JSONObject item = found.get(i);
			JSONArray images = new JSONArray();
			if (item.has("image")) {
				images.put(new JSONObject().put("url", server.baseUrl() + "news/image?id=" + item.getInt("id")).put("width", 320)
						.put("height", 180));
			}
			list.put(new JSONObject().put("title", item.getString("title"))
					.put("link", server.baseUrl() + "news/page?id=" + item.getInt("id")).put("pubDate", item.getString("pubDate"))
					.put("source", item.getString("source")).put("channelName", item.getString("channelName"))
					.put("desc", item.getString("desc")).put("imageurls", images));
		}
		JSONObject pagebean = new JSONObject().put("allPages", (found.size() + max - 1) / max).put("currentPage", page)
				.put("allNum", found.size()).put("maxResult", max).put("contentlist", list);
		return new JSONObject().put("showapi_res_code", 0).put("showapi_res_error", "")
				.put("showapi_res_body", new JSONObject().put("ret_code", 0).put("pagebean", pagebean));
	}

	private static JSONObject newsItem(PlatformData data, String id) {
		return data.find("news", "id", id);
	}

	private static byte[] png(String color, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(Integer.parseInt(color, 16)).getRGB();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
