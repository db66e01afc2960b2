/*
 * Keeps the monitor screens supplied with data while bound. One self-rescheduling runnable on a
 * main-looper handler requests the group tree until it loads. Every cycle it also refreshes online
 * counts and alarms, plus the chosen group's vehicles once one is set. The poll starts only from
 * setRespondListener, which first stores the callbacks it reports to, while setVehListener adds
 * the vehicle callback and fetches at once. Replies pass through parse(), and the periodic
 * requests pass no error listener, so a failed poll is silent and is simply retried next cycle.
 */
package com.aldetia.company.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galravio.api.TrackingRequest;
import com.galravio.bean.Node;
import com.galravio.company.interfas.AlarmResult;
import com.galravio.company.interfas.CloudEmuResult;
import com.galravio.company.interfas.CloudSearchResult;
import com.galravio.company.interfas.OnLineResult;
import com.galravio.company.interfas.VehCloudResult;
import com.galravio.util.ToastUtil;
import com.aldetia.api.CloudRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云平台车辆数据服务：绑定后加载车组树，每 10 秒轮询在线数和报警，以及所选车组的车辆实时数据；
 * 按关键字搜索车辆。请求经 CloudRequest（登录会话），回调都在主线程。
 */
public class EmuVehCloudService extends Service {

	/** 轮询周期 */
	private static final long CYCLE = 10000L;

	/** 车组树的根节点，选择车辆界面展开/收起时在其中插入或移除下级 */
	public static List<Node> vehicleTreeDataList = new ArrayList<Node>();

	private final IBinder binder = new EmuVehCloudBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private CloudEmuResult emuResult;
	private OnLineResult onLineResult;
	private AlarmResult alarmResult;
	private VehCloudResult vehResult;
	private String groupId;
	/**
	 * Set by the first successful group reply and never cleared, so the tree is built once per
	 * service instance.
	 */
	private boolean groupsLoaded;
	/** 下次报警查询的起始时间，为 null 时从今天 0 点查起并替换报警列表 */
	private String alarmTime;

	public class EmuVehCloudBinder extends Binder {
		public EmuVehCloudService getService() {
			return EmuVehCloudService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the queue stops the self-rescheduling poll; otherwise it would keep posting
		// itself after the service is gone.
		handler.removeCallbacksAndMessages(null);
	}

	/** 设置车组、在线数和报警的回调，并开始轮询 */
	public void setRespondListener(CloudEmuResult emuResult, OnLineResult onLineResult, AlarmResult alarmResult) {
		this.emuResult = emuResult;
		this.onLineResult = onLineResult;
		this.alarmResult = alarmResult;
		// Removing first keeps a single poll chain when the listeners are set again, instead of
		// adding another 10-second loop per call.
		handler.removeCallbacks(poll);
		handler.post(poll);
	}

	/** 请求车组的车辆（state 1），之后随轮询更新（state 2）；替换之前的车辆回调 */
	public void setVehListener(VehCloudResult vehResult, String groupId) {
		this.vehResult = vehResult;
		this.groupId = groupId;
		// Fetches at once with state 1 instead of waiting for the poll, which refreshes later with
		// state 2.
		requestVehicles(1);
	}

	/** 按车牌、终端号或 SIM 卡号搜索车辆 */
	public void setSearchListener(final CloudSearchResult searchResult, String key) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("charSeq", key);
		CloudRequest.sendRecordRequest(this, "app/App/SearchVehicle.json", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				JSONObject object = parse(response);
				// A reply without flag 1 shows its message and makes no callback; only a transport
				// error reports state 0 with null.
				if (object != null) {
					searchResult.Content(1, object.optJSONArray("obj"));
				}
			}
		}, new TrackingRequest.ErrorResponseListener() {
			@Override
			public void onErrorResponse(String errorMsg) {
				searchResult.Content(0, null);
			}
		});
	}

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (!groupsLoaded) {
				requestGroups();
			}
			requestCounts();
			requestAlarms();
			if (vehResult != null) {
				requestVehicles(2);
			}
			// The poll is rescheduled after the requests are sent, not after they are answered, so
			// slow replies can overlap the next cycle.
			handler.postDelayed(this, CYCLE);
		}
	};

	private void requestGroups() {
		CloudRequest.sendRecordRequest(this, "http/Monitor/getVehGroup.json", new HashMap<String, String>(),
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String response) {
						JSONObject object = parse(response);
						// Ignores a late reply from an earlier group request, because the poll
						// keeps asking until this flag is set.
						if (object == null || groupsLoaded) {
							return;
						}
						groupsLoaded = true;
						JSONArray groups = object.optJSONArray("obj");
						vehicleTreeDataList = buildTree(groups);
						// State 0 signals an empty group list and 1 a non-empty one.
						emuResult.content(groups.length() == 0 ? 0 : 1, groups);
					}
				}, null);
	}

	/** 由 {vehGroupID, vehGroupName, parentID, vehicleCount} 组成车组树，返回根节点 */
	private static List<Node> buildTree(JSONArray groups) {
		// Two passes: all nodes are created first so a parent is found whatever its position in
		// the array. A group whose parentID matches no listed group becomes a root; e.g. {1,
		// parent 0} and {2, parent 1} give one root, 1, with child 2.
		Map<Integer, Node> nodes = new HashMap<Integer, Node>();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			nodes.put(group.optInt("vehGroupID"), new Node(group.optInt("vehGroupID"),
					group.optString("vehGroupName"), group.optInt("vehicleCount")));
		}
		List<Node> roots = new ArrayList<Node>();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			Node parent = nodes.get(group.optInt("parentID"));
			if (parent == null) {
				roots.add(nodes.get(group.optInt("vehGroupID")));
			} else {
				parent.addChild(nodes.get(group.optInt("vehGroupID")));
			}
		}
		return roots;
	}

	/** 全账号的 "全部*在线*离线"，以及车组 ID → "(在线/总数)" */
	private void requestCounts() {
		CloudRequest.sendRecordRequest(this, "http/Monitor/getOnlineCount.json", new HashMap<String, String>(),
				new TrackingRequest.SuccessResponseListener() {
					@Override
					public void onResponse(String response) {
						JSONObject object = parse(response);
						if (object == null) {
							return;
						}
						JSONObject counts = object.optJSONObject("obj");
						Map<String, String> map = new HashMap<String, String>();
						JSONArray groups = counts.optJSONArray("groups");
						for (int i = 0; i < groups.length(); i++) {
							JSONObject group = groups.optJSONObject(i);
							// E.g. online 3 of total 10 stores "(3/10)" under the group ID text;
							// the summary joins all, online and offline with *, e.g. "12*5*7".
							map.put(group.optString("vehGroupID"), "(" + group.optInt("online") + "/" + group.optInt("total") + ")");
						}
						onLineResult.content(1, map, counts.optInt("all") + "*" + counts.optInt("online") + "*" + counts.optInt("offline"));
					}
				}, null);
	}

	/**
	 * 首次查询今天的报警（state 0 替换），之后只查上次以来的新报警（state 1 追加）。
	 * 每次查到上一整秒为止，下次从其后一秒查起，报警只取一次
	 */
	private void requestAlarms() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Date now = new Date();
		// Truncates to whole seconds and steps back one: at 12:00:05.750 the end is 12:00:04 and
		// the next start becomes 12:00:05, so consecutive windows neither overlap nor skip a
		// second.
		final long end = now.getTime() / 1000 * 1000 - 1000;
		final int state = alarmTime == null ? 0 : 1;
		Map<String, String> map = new HashMap<String, String>();
		// substring(0, 10) keeps today's yyyy-MM-dd, so the first query starts at midnight.
		map.put("startTime", state == 0 ? format.format(now).substring(0, 10) + " 00:00:00" : alarmTime);
		map.put("endTime", format.format(new Date(end)));
		CloudRequest.sendRecordRequest(this, "app/App/getAlarmInfo.json", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				JSONObject object = parse(response);
				if (object != null) {
					// alarmTime advances only on a flag 1 reply, so a failed window is queried
					// again on the next cycle.
					alarmTime = format.format(new Date(end + 1000));
					alarmResult.content(state, object.optJSONArray("obj"));
				}
			}
		}, null);
	}

	private void requestVehicles(final int state) {
		// The group ID is captured at send time and compared on reply, because setVehListener may
		// switch groups while a request is in flight.
		final String requested = groupId;
		Map<String, String> map = new HashMap<String, String>();
		map.put("groupId", requested);
		CloudRequest.sendRecordRequest(this, "http/Monitor/getGroupVehicle.json", map, new TrackingRequest.SuccessResponseListener() {
			@Override
			public void onResponse(String response) {
				JSONObject object = parse(response);
				// 期间切换了车组的，丢弃旧车组的数据
				if (object == null || !requested.equals(groupId)) {
					return;
				}
				JSONArray vehicles = object.optJSONArray("obj");
				LinkedHashMap<String, JSONObject> vehicleMap = new LinkedHashMap<String, JSONObject>();
				for (int i = 0; i < vehicles.length(); i++) {
					// Keyed by the a value as text; LinkedHashMap keeps the server's order, and a
					// repeated ID keeps its first position but holds the later object.
					vehicleMap.put(String.valueOf(vehicles.optJSONObject(i).optLong("a")), vehicles.optJSONObject(i));
				}
				vehResult.content(state, vehicleMap, typeCount(vehicleMap.values()));
			}
		}, null);
	}

	/** {全部, 在线, 离线, 到期}：p 为 1、2、4 在线，5 到期，其余离线 */
	private static int[] typeCount(Collection<JSONObject> vehicles) {
		// E.g. p values 1, 5, 3, 2 give {4, 2, 1, 1}; a missing p reads as 0 and counts as
		// offline.
		int[] count = new int[4];
		for (JSONObject vehicle : vehicles) {
			int p = vehicle.optInt("p");
			count[0]++;
			if (p == 1 || p == 2 || p == 4) {
				count[1]++;
			} else if (p == 5) {
				count[3]++;
			} else {
				count[2]++;
			}
		}
		return count;
	}

	/** flag 为 1 的应答，否则提示 msg 并返回 null */
	private static JSONObject parse(String response) {
		try {
			JSONObject object = new JSONObject(response);
			// Failure messages become toasts here, so callers only check for null; unparsable text
			// is logged and also returns null.
			if (object.optString("flag").equals("1")) {
				return object;
			}
			ToastUtil.showShort(object.optString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
