package stubserver;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): the cloud app's own calls
 * around login and the personal account, from cloud-app-data.json ("cloudGroupContacts"
 * [{vehGroupID, contact, phone}], "cloudAppUpdate" {name, version, apk}).
 * <ul>
 * <li>{@code app/AppSingle/modifyPwd.json} (vid, oldPwd, newPwd; personal session of vehicle vid)
 * → {flag:"1", msg} and the vehicle's password becomes newPwd; a wrong oldPwd, an empty newPwd or
 * another vehicle → {flag:"0", msg}</li>
 * <li>{@code app/AppSingle/GetGroupInfo.json} (personal session) → obj {groupName, contact, phone}
 * of the group (cloudGroups) the session's vehicle (cloudFleet "a" = VehID, group "e") is in;
 * phone is "" when the group has no contact</li>
 * <li>{@code update} → text "&lt;address&gt;name,version,URL&lt;/address&gt;", URL = base + apk</li>
 * <li>the apk path → a small zip (not an installable package) with the version in it</li>
 * </ul>
 */
final class CloudAppApi {

	private CloudAppApi() {
	}

	static void register(final TrackingServer server) {
		final PlatformData data = server.data();

		server.cloudRoute("app/AppSingle/modifyPwd.json", (call, account) -> {
			if (!account.has("VehID") || !account.getString("VehID").equals(call.param("vid"))) {
				fail(call, "无权修改该车辆的密码");
			} else if (!account.getString("password").equals(call.param("oldPwd"))) {
				fail(call, "原密码错误");
			} else if (call.param("newPwd").isEmpty()) {
				fail(call, "新密码不能为空");
			} else {
				account.put("password", call.param("newPwd"));
				call.json(new JSONObject().put("flag", "1").put("msg", "密码修改成功，请重新登录"));
			}
		});

		server.cloudRoute("app/AppSingle/GetGroupInfo.json", (call, account) -> {
			JSONObject vehicle = account.has("VehID") ? data.find("cloudFleet", "a", account.getString("VehID")) : null;
			JSONObject group = vehicle == null ? null : data.find("cloudGroups", "vehGroupID", vehicle.getString("e"));
			if (group == null) {
				fail(call, "未查询到车组信息");
				return;
			}
			JSONObject contact = data.find("cloudGroupContacts", "vehGroupID", group.getString("vehGroupID"));
			call.json(new JSONObject().put("flag", "1").put("msg", "查询成功").put("obj",
					new JSONObject().put("groupName", group.getString("vehGroupName"))
							.put("contact", contact == null ? "" : contact.optString("contact"))
							.put("phone", contact == null ? "" : contact.optString("phone"))));
		});

		final JSONObject update = data.root.optJSONObject("cloudAppUpdate");
		if (update == null) return;
		server.route("update", call -> {
			String text = "<address>" + update.getString("name") + "," + update.getString("version") + ","
					+ server.baseUrl() + update.getString("apk") + "</address>";
			call.send(200, "text/plain;charset=utf-8", text.getBytes("UTF-8"));
		});
		server.route(update.optString("apk"),
				call -> call.send(200, "application/vnd.android.package-archive", apk(update)));
	}

	/** A zip with one text entry naming the version: bytes to download, not a package to install. */
	private static byte[] apk(JSONObject update) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.setLevel(0);
			zip.putNextEntry(new ZipEntry("stand-in.txt"));
			String text = "Stand-in download of " + update.getString("name") + " " + update.getString("version") + "\n";
			for (int i = 0; i < 64; i++) zip.write(text.getBytes("UTF-8"));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	private static void fail(Call call, String msg) throws Exception {
		call.json(new JSONObject().put("flag", "0").put("msg", msg));
	}
}
