package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): its in-memory state.
 * {@link #root} is platform-data.json as read (top-level arrays "invites", "vehicles",
 * "companyUsers", "cloudVehicles", "cloudUsers" and the object "images"); endpoints change it in
 * place. Sessions and push registrations are kept beside it.
 */
public final class PlatformData {

	/** The data file, with the changes the requests made. */
	public final JSONObject root;
	/** Cloud session id (cookie JSESSIONID) → the logged-in cloudVehicles/cloudUsers entry. */
	public final Map<String, JSONObject> sessions = new HashMap<>();
	/** Push registrations by alias (param id): {app, id, type, typeId, imei, mask, platform}. */
	public final Map<String, JSONObject> pushRegistrations = new LinkedHashMap<>();

	private PlatformData(JSONObject root) {
		this.root = root;
	}

	/** Data files of the other areas; their top-level keys are added to platform-data.json's. */
	private static final String[] PARTS = { "home-data.json", "settings-data.json", "services-data.json", "track-data.json",
			"cloud-data.json", "cloud-records-data.json", "app-data.json", "cloud-app-data.json" };

	static PlatformData load() throws org.json.JSONException {
		JSONObject root = read("platform-data.json");
		for (String part : PARTS) {
			JSONObject more = read(part);
			for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
				String key = keys.next();
				root.put(key, more.get(key));
			}
		}
		return new PlatformData(root);
	}

	/** A data file beside these classes, or an empty object when there is none. */
	private static JSONObject read(String name) {
		try (InputStream in = PlatformData.class.getResourceAsStream("/" + name)) {
			if (in == null) return new JSONObject();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(name, e);
		}
	}

	/** A top-level array of the data file (empty when absent). */
	public JSONArray list(String name) {
		JSONArray list = root.optJSONArray(name);
		return list == null ? new JSONArray() : list;
	}

	/** The first entry of list whose key has the given value (compared as text), or null. */
	public JSONObject find(String list, String key, String value) {
		JSONArray entries = list(list);
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			if (entry != null && entry.has(key) && entry.optString(key).equals(value)) return entry;
		}
		return null;
	}

	/** The account of list named name whose "password" is password, or null. */
	public JSONObject login(String list, String key, String name, String password) {
		JSONObject account = find(list, key, name);
		return account != null && account.optString("password").equals(password) ? account : null;
	}

	/** The account of list with idKey == uid whose current "token" is token, or null. */
	public JSONObject byToken(String list, String idKey, String uid, String token) {
		JSONObject account = find(list, idKey, uid);
		return account != null && account.optString("token").equals(token) ? account : null;
	}

	public synchronized JSONObject pushRegistration(String alias) {
		return pushRegistrations.get(alias);
	}

	static String newToken() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
