/*
 * Lets the user pick a vehicle group from a tree list, then a vehicle from a list filtered by the
 * 全部, 在线, 离线 and 到期 tabs. Vehicle data arrives through vCloudResult. It replaces or merges the map
 * and array held as statics on CloudMonitorActivity, splits the vehicles into three static buckets
 * by their "p" field, and rebuilds the list adapter for the active tab. Tab counts are posted to a
 * Handler as an int array, and message 1002 zeroes the labels and clears the shared data. Picking
 * a vehicle calls the static ClickVehicleListener before starting CloudMonitorActivity, so
 * setOnClickVehicleListener must have been called first.
 */
package com.aldetia.company.main.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galravio.application.Resource;
import com.galravio.application.TrackingApplication;
import com.galravio.company.interfas.VehCloudResult;
import com.galravio.main.BaseActivity;
import com.galravio.util.CommonUtil;
import com.galravio.util.ToastUtil;
import com.galravio.vm_xlyk.R;
import com.galravio.widget.SlidingUpPanelLayout;
import com.aldetia.adapter.SelectVehicleAdapter;
import com.aldetia.adapter.TreeAdapter;
import com.aldetia.company.main.CloudMonitorActivity;
import com.aldetia.company.service.EmuVehCloudService;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Many fields are static, so the data callback, the tab clicks and onResume all share one set of
 * views and lists.
 */
public class CloudSelectVehicleActivity extends BaseActivity implements
		View.OnClickListener {
	// 选择车辆Activity
	public static Activity activity;
	// 滑动布局
	SlidingUpPanelLayout mLayout;
	LinearLayout mLlSub;
	// 当前车组
	TextView mTvCurrentGroup;
	// 车组列表
	ListView mLvCarGroup;
	// 车辆列表
	static ListView mLvVehicle;
	// 车辆车组列表adapter
	SelectVehicleAdapter vehicleAdapter;
	// 在线、离线、到期列表
	static JSONArray onlineVehicle = new JSONArray();
	static JSONArray offlineVehicle = new JSONArray();
	static JSONArray expiredVehicle = new JSONArray();
	// 全部、在线、离线或到期，点击车辆列表时使用
	static int vehicleListViewType = 0;
	// 标志当前车组是否有车辆：true表示有车辆，false表示没有车辆
	static boolean currentGroupHasVehicle = true;

	// 标题：全部、在线、离线、到期
	static TextView mTvAll, mTvOnline, mTvOffline, mTvExpired;
	/**
	 * Holds the four tab labels in index order 0 全部, 1 在线, 2 离线, 3 到期; vehicleListViewType and
	 * setTabSelector use the same indices.
	 */
	static TextView[] tvTabs;
	// 点击车辆listview回调
	static ClickVehicleListener clickVehicleListener;

	// 当前集团名
	String currentGroup;

	// 车辆树列表（第一个菜单）的高度
	int groupListViewHeight;
	// 车辆列表的高度
	int vehicleListViewHeight;

	/**
	 * Built with no Looper, so it runs on the thread that constructs the activity, and label
	 * updates posted from the data callback touch the views there. Returning false lets the
	 * message fall through to the Handler's own handleMessage, which does nothing here.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@SuppressWarnings("deprecation")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				// Message 1001 carries four counts in tab order. For example, {10, 6, 3, 1} shows
				// 全部(10), 在线(6), 离线(3), 到期(1).
				int[] type = (int[]) msg.obj;
				mTvAll.setText("全部(" + type[0] + ")");
				mTvOnline.setText("在线(" + type[1] + ")");
				mTvOffline.setText("离线(" + type[2] + ")");
				mTvExpired.setText("到期(" + type[3] + ")");
				break;
			case 1002:
				mTvAll.setText("全部(0)");
				mTvOnline.setText("在线(0)");
				mTvOffline.setText("离线(0)");
				mTvExpired.setText("到期(0)");
				// 数据清空
				CloudMonitorActivity.arrayVehicle = new JSONArray();
				onlineVehicle = new JSONArray();
				offlineVehicle = new JSONArray();
				expiredVehicle = new JSONArray();
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Receives vehicle data for the chosen group and drops it while currentGroupHasVehicle is
	 * false. When addOrUpdate is 1, the whole data set is replaced. Any other value merges mapV
	 * into the existing map, where entries with equal keys overwrite older ones.
	 */
	private VehCloudResult vCloudResult = new VehCloudResult() {
		@Override
		public void content(int addOrUpdate,
				LinkedHashMap<String, JSONObject> mapV, final int[] type) {

			// 关闭进度条
			disMissProgressBar();
			if (currentGroupHasVehicle) {
				// A full load always resets the list to the 全部 tab and rebuilds all three buckets
				// from scratch.
				if (addOrUpdate == 1) {
					CloudMonitorActivity.mapVehicle = null;
					CloudMonitorActivity.mapVehicle = mapV;
					// The array is rebuilt from the map's values, so list positions follow the
					// map's iteration order.
					CloudMonitorActivity.arrayVehicle = new JSONArray(
							mapV.values());
					CloudMonitorActivity.DataRefresh();
					vehicleAdapter = new SelectVehicleAdapter(
							TrackingApplication.getApplication(),
							CloudMonitorActivity.arrayVehicle);
					mLvVehicle.setAdapter(vehicleAdapter);
					vehicleListViewType = 0;
					setTabSelector(0);
					onlineVehicle = new JSONArray();
					offlineVehicle = new JSONArray();
					expiredVehicle = new JSONArray();
					for (int i = 0; i < CloudMonitorActivity.arrayVehicle
							.length(); i++) {
						JSONObject object = CloudMonitorActivity.arrayVehicle
								.optJSONObject(i);
						// Vehicles are bucketed by the integer "p": 1, 2 or 4 go to online and 5
						// goes to expired. Anything else, including a missing "p" (read as 0),
						// goes to offline.
						int p = object.optInt("p");
						if (p == 1 || p == 2 || p == 4) {
							// 在线
							onlineVehicle.put(object);
						} else if (p == 5) {
							// 到期
							expiredVehicle.put(object);
						} else {
							offlineVehicle.put(object);
						}
					}
				} else {
					// The merge needs mapVehicle to have been set by an earlier full load. Any
					// exception here is shown as a long toast instead of propagating.
					try {
						CloudMonitorActivity.mapVehicle.putAll(mapV);
						CloudMonitorActivity.arrayVehicle = new JSONArray(
								CloudMonitorActivity.mapVehicle.values());
						CloudMonitorActivity.DataRefresh();
						onlineVehicle = new JSONArray();
						offlineVehicle = new JSONArray();
						expiredVehicle = new JSONArray();
						for (int i = 0; i < CloudMonitorActivity.arrayVehicle
								.length(); i++) {
							JSONObject object = CloudMonitorActivity.arrayVehicle
									.optJSONObject(i);
							int p = object.optInt("p");
							if (p == 1 || p == 2 || p == 4) {
								// 在线
								onlineVehicle.put(object);
							} else if (p == 5) {
								// 到期
								expiredVehicle.put(object);
							} else {
								offlineVehicle.put(object);
							}
						}
						// The adapter is rebuilt over the list the selected tab shows, so a merge
						// does not jump the user back to 全部. A type outside 0 to 3 keeps the
						// previous adapter.
						if (vehicleListViewType == 0) {
							vehicleAdapter = new SelectVehicleAdapter(
									TrackingApplication.getApplication(),
									CloudMonitorActivity.arrayVehicle);
						} else if (vehicleListViewType == 1) {
							vehicleAdapter = new SelectVehicleAdapter(
									TrackingApplication.getApplication(),
									onlineVehicle);
						} else if (vehicleListViewType == 2) {
							vehicleAdapter = new SelectVehicleAdapter(
									TrackingApplication.getApplication(),
									offlineVehicle);
						} else if (vehicleListViewType == 3) {
							vehicleAdapter = new SelectVehicleAdapter(
									TrackingApplication.getApplication(),
									expiredVehicle);
						}
						mLvVehicle.setAdapter(vehicleAdapter);
						vehicleAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						ToastUtil.showLong(e.toString());
					}
				}
				// The counts in type come from the caller, not from the buckets computed above.
				// They reach the labels through message 1001.
				try {
					Message msg = new Message();
					msg.what = 1001;
					msg.obj = type;
					handler.sendMessage(msg);
				} catch (Exception e) {
					ToastUtil.showLong(e.toString());
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From KitKat on, the status and navigation bars are made translucent. The heights
		// computed in init subtract the status bar height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int flagStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			getWindow().addFlags(flagStatus);
			int flagNavigation = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			getWindow().addFlags(flagNavigation);
		}
		setContentView(R.layout.activity_cloud_select_vehicle);
		super.init(true, "车辆列表", null);
		// Must run after setContentView, since it looks up views with findViewById.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When isClickSearchGroup is set, returning to this screen resets it. The group header
		// goes back to its prompt string and every tree node is unselected. The vehicle list is
		// emptied, the counts and shared data are zeroed, and the 全部 tab is selected.
		if (CloudMonitorActivity.isClickSearchGroup) {
			mTvCurrentGroup.setText(getResources().getString(com.galravio.vm_xbtvps.R.string.select_group));
			TreeAdapter.setAllNodeUnselected(EmuVehCloudService.vehicleTreeDataList);
			mLvCarGroup.setAdapter(new TreeAdapter(TrackingApplication
					.getApplication(), EmuVehCloudService.vehicleTreeDataList));
			SelectVehicleAdapter adapter = new SelectVehicleAdapter(
					TrackingApplication.getApplication(), new JSONArray());
			mLvVehicle.setAdapter(adapter);
			handler.sendEmptyMessage(1002);
			setTabSelector(0);
		}
	}

	@SuppressLint("ResourceAsColor")
	private void init() {
		// Stores this instance in the static activity, which the item-click and back handlers use
		// to start CloudMonitorActivity.
		activity = this;
		mLayout = (SlidingUpPanelLayout) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_sliding_layout);
		mLlSub = (LinearLayout) findViewById(com.galravio.vm_xbtvps.R.id.dragView);
		mTvCurrentGroup = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_current_group_tv);
		mLvCarGroup = (ListView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_car_group_lv);
		mTvAll = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_all_tv);
		mTvOnline = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_online_tv);
		mTvOffline = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_offline_tv);
		mTvExpired = (TextView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_expired_tv);
		mLvVehicle = (ListView) findViewById(com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_vehicle_lv);
		tvTabs = new TextView[] { mTvAll, mTvOnline, mTvOffline, mTvExpired };

		mLayout.setCoveredFadeColor(getResources().getColor(
				android.R.color.transparent));
		mLayout.setDragView(com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_drag_ll);
		mLayout.setOverlayed(true);
		// 此处设置高度时先减去状态栏高度
		groupListViewHeight = (int) (CommonUtil
				.getScreenHeight(CloudSelectVehicleActivity.this)
				- CommonUtil.getStatusBarHeight(CloudSelectVehicleActivity.this) - getResources()
					.getDimension(R.id.activity_cloudmonitor_img_street));
		// The vehicle list's full height is the screen height minus the status bar, a fixed 100
		// and a resource dimension. onPanelSlide later subtracts the group list height from it.
		vehicleListViewHeight = (int) (CommonUtil
				.getScreenHeight(CloudSelectVehicleActivity.this)
				- CommonUtil.getStatusBarHeight(CloudSelectVehicleActivity.this) - 100

				- getResources()
					.getDimension(R.id.detail_state_location_ele));
		// Each slide sets the anchor to the current offset and forces the ANCHORED state before
		// resizing both lists.
		mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			// 滑动布局监听
			@Override
			public void onPanelSlide(View panel, float slideOffset) {

				mLayout.setAnchorPoint(slideOffset);
				mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
				// The group list shrinks from its full height toward a small dimension as the
				// offset goes from 0 to 1. For example, with groupListViewHeight 1000, a dimension
				// of 40 and an offset of 0.5, the group list gets 1000 - 500 + 20 = 520 px.
				ViewGroup.LayoutParams params = mLvCarGroup.getLayoutParams();
				// 计算车组列表（第一个listView）的高度
				params.height = (int) (
								groupListViewHeight
									- groupListViewHeight
										* slideOffset + getResources()
									.getDimension(R.id.activity_arcloud_alarm_border)
									* slideOffset);
				mLvCarGroup.setLayoutParams(params);
				ViewGroup.LayoutParams layoutParams = mLvVehicle.getLayoutParams();
				// The vehicle list takes the remaining height: vehicleListViewHeight minus the new
				// group height minus one more dimension.
				layoutParams.height = (int) (
						vehicleListViewHeight - 
						params.height - getResources().getDimension(R.id.activity_alarmrecord_tvback));
				mLvVehicle.setLayoutParams(layoutParams);
			};

			@Override
			public void onPanelExpanded(View panel) {

			}

			@Override
			public void onPanelCollapsed(View panel) {

			}

			@Override
			public void onPanelAnchored(View panel) {

			}

			@Override
			public void onPanelHidden(View panel) {

			}
		});

		mLvCarGroup.setAdapter(new TreeAdapter(TrackingApplication
				.getApplication(), EmuVehCloudService.vehicleTreeDataList));
		// A group with zero cars shows an empty list at once and sets currentGroupHasVehicle false
		// so later data callbacks are ignored. Otherwise the buckets are cleared and the progress
		// bar shows until vCloudResult hides it.
		new TreeAdapter().setOnClickGroupLisetner(new TreeAdapter.ClickGroupListener() {
			@Override
			public void onClick(String groupName, int carCounts) {
				currentGroup = groupName;
				// 设置当前车组名称
				mTvCurrentGroup.setText("当前车组：" + groupName);
				if (carCounts == 0) {
					currentGroupHasVehicle = false;
					SelectVehicleAdapter adapter = new SelectVehicleAdapter(
							TrackingApplication.getApplication(),
							new JSONArray());
					mLvVehicle.setAdapter(adapter);
					handler.sendEmptyMessage(1002);
					setTabSelector(0);
				} else {
					currentGroupHasVehicle = true;
					// 数据清空
					showProgressBar();
					onlineVehicle = new JSONArray();
					offlineVehicle = new JSONArray();
					expiredVehicle = new JSONArray();
					Resource.LOGIN_SYSTEM_TIME = System
							.currentTimeMillis();
				}
			}
		});

		mTvAll.setOnClickListener(this);
		mTvOnline.setOnClickListener(this);
		mTvOffline.setOnClickListener(this);
		mTvExpired.setOnClickListener(this);
		mIvBack.setOnClickListener(this);

		mLvVehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Items are JSONObjects from the adapter's array. An expired vehicle (p 5) or one
				// whose "g" reads 从未上线 only shows a toast. Any other passes the group, "c" and "a"
				// to the listener, which names them plate and vehicle id, then opens the monitor.
				JSONObject json = (JSONObject) parent
						.getItemAtPosition(position);
				int vState = json.optInt("p");
				if (vState == 5) {
					ToastUtil.showShort("该车服务已到期，请您及时续费");
				} else if (json.optString("g").equals("从未上线")) {
					// 从未上线
					ToastUtil.showShort(json.optString("c") + "无位置信息");
				} else {
					// 通知点击的车辆
					clickVehicleListener.onClick(currentGroup, json
							.optString("c"), json.optString("a"));
					// 跳转到监控
					activity.startActivity(new Intent(
							CloudSelectVehicleActivity.this,
							CloudMonitorActivity.class));
					showBackwardAnim();
				}

			}
		});

	}

	public VehCloudResult getVehCloudResult() {
		return vCloudResult;
	}

	/**
	 * Back does not finish this activity. It consumes the key, starts CloudMonitorActivity through
	 * the stored activity and plays the backward animation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 监控activity
			activity.startActivity(new Intent(this, CloudMonitorActivity.class));
			showBackwardAnim();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Each tab sets vehicleListViewType first, so later merges in vCloudResult keep the same
	 * filter. It then shows a new adapter over the matching array and highlights the tab.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_all_tv: // 全部
			vehicleListViewType = 0;
			vehicleAdapter = new SelectVehicleAdapter(
					TrackingApplication.getApplication(), CloudMonitorActivity.arrayVehicle);
			mLvVehicle.setAdapter(vehicleAdapter);
			vehicleAdapter.notifyDataSetChanged();
			setTabSelector(0);
			break;
		case com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_online_tv: // 在线
			vehicleListViewType = 1;
			vehicleAdapter = new SelectVehicleAdapter(
					TrackingApplication.getApplication(), onlineVehicle);
			mLvVehicle.setAdapter(vehicleAdapter);
			vehicleAdapter.notifyDataSetChanged();
			setTabSelector(1);
			break;
		case com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_offline_tv: // 离线
			vehicleListViewType = 2;
			vehicleAdapter = new SelectVehicleAdapter(
					TrackingApplication.getApplication(), offlineVehicle);
			mLvVehicle.setAdapter(vehicleAdapter);
			vehicleAdapter.notifyDataSetChanged();
			setTabSelector(2);
			break;
		case com.galravio.vm_xbtvps.R.id.activity_cloud_select_vehicle_expired_tv: // 到期
			vehicleListViewType = 3;
			vehicleAdapter = new SelectVehicleAdapter(
					TrackingApplication.getApplication(), expiredVehicle);
			mLvVehicle.setAdapter(vehicleAdapter);
			vehicleAdapter.notifyDataSetChanged();
			setTabSelector(3);
			break;
		// The title back icon behaves the same as the back key.
		case com.galravio.vm_xbtvps.R.id.activity_base_back1_iv:
			activity.startActivity(new Intent(this, CloudMonitorActivity.class));
			showBackwardAnim();
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights the tab at index and resets the others. The first and last tabs get separate
	 * selected backgrounds, and middle tabs share one. An index outside 0 to 3 leaves every tab
	 * unselected.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
	private void setTabSelector(int index) {
		for (int i = 0; i < tvTabs.length; i++) {
			if (i == index) {
				if (i == 0) {
					tvTabs[i]
							.setBackgroundResource(R.drawable.cloud_company_all_car_selected_shape);
				} else if (i == tvTabs.length - 1) {
					tvTabs[i]
							.setBackgroundResource(R.drawable.cloud_company_offline_selected_shape);
				} else {
					tvTabs[i]
							.setBackgroundResource(R.dimen.px_147);
				}
				tvTabs[i]
						.setTextColor(TrackingApplication
								.getApplication()
								.getResources()
								.getColor(
										R.dimen.activity_horizontal_margin));
			} else {
				tvTabs[i]
						.setBackgroundResource(R.dimen.px_156);
				tvTabs[i]
						.setTextColor(TrackingApplication
								.getApplication()
								.getResources()
								.getColor(
										R.dimen.px_147));
			}
		}
	}

	/** 设置点击车辆回调 */
	public void setOnClickVehicleListener(ClickVehicleListener listener) {
		// Stored in a static field, so the listener is shared by every instance and outlives this
		// one.
		clickVehicleListener = listener;
	}

	/**
	 * 点击车辆listview回调
	 */
	public interface ClickVehicleListener {
		/**
		 * @param group
		 *            集团名
		 * @param plate
		 *            车牌号。
		 * @param vehicleId
		 *            车辆id。
		 */
		public void onClick(String group, String plate, String vehicleId);
	}

	/**
	 * Only the three buckets are reset on destroy. The shared map and array on
	 * CloudMonitorActivity, the static views and the listener are kept.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		onlineVehicle = new JSONArray();
		offlineVehicle = new JSONArray();
		expiredVehicle = new JSONArray();
	}
}
