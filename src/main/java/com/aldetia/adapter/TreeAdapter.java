/*
 * Shows a flattened vehicle-group tree in a list, indenting each Node by its depth and marking
 * leaves, parents and the selected node. One shared NodeOnClickListener serves every row. Tapping
 * the icon area expands or collapses a node through TreeUtils. Tapping the label selects that
 * group, reports it to the static ClickGroupListener and, when the group has vehicles, registers a
 * vehicle listener for its ID on CloudMonitorActivity.evCloudService. After either tap the list is
 * redrawn.
 */
package com.aldetia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.bean.Node;
import com.galravio.util.ToastUtil;
import com.galravio.util.TreeUtils;
import com.galravio.vm_xlyk.R;
import com.aldetia.company.main.CloudMonitorActivity;
import com.aldetia.company.main.monitor.CloudSelectVehicleActivity;
import com.aldetia.company.service.EmuVehCloudService;

import java.util.List;

/**
 * 车组树适配器
 */
public class TreeAdapter extends BaseAdapter {

	/**
	 * The field is static, so a listener set through any instance applies to all of them. It must
	 * be set before a label is tapped, because onClick calls it without a null check.
	 */
	private static ClickGroupListener clickGroup;

	public interface ClickGroupListener {
		public void onClick(String groupName, int carCount);
	}

	public void setOnClickGroupLisetner(ClickGroupListener clickGroup) {
		TreeAdapter.clickGroup = clickGroup;
	}

	private Context context;
	private List<Node> mDataList;
	NodeOnClickListener mNodeOnClickListener;

	public TreeAdapter() {
	}

	public TreeAdapter(Context context, List<Node> dataList) {
		this.context = context;
		this.mDataList = dataList;
		mNodeOnClickListener = new NodeOnClickListener();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Node getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.item_select_vehicle, null);
			holder.allLineLayout = (LinearLayout) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.item_select_vehicle_ll);
			holder.iconLayout = (LinearLayout) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.item_select_vehicle_icon_ll);
			holder.icon = (ImageView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.item_select_vehicle_icon_iv);
			holder.label = (TextView) convertView
					.findViewById(com.galravio.vm_xbtvps.R.id.item_select_vehicle_label_tv);
			convertView.setTag(holder);

			// Listeners are attached only at inflation. The holder and position tags set on every
			// bind tell the shared listener which node a recycled row now shows.
			holder.iconLayout.setOnClickListener(mNodeOnClickListener);
			holder.label.setOnClickListener(mNodeOnClickListener);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Node node = getItem(position);
		// Left padding grows 35 px per depth level on a base of 10, so a node at level 2 starts 80
		// px in.
		convertView.setPadding(node.getDeepLevel() * 35 + 10, 10, 10, 10);
		// Nodes without children hide the icon and show getSubVehicleCount. Parents show
		// getVehicleCount and an icon that matches isExpand.
		if (node.getChildCount() == 0) {
			holder.icon.setVisibility(View.INVISIBLE);
			holder.label.setText(node.getGroupName() + "（"
					+ node.getSubVehicleCount() + "台）");
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.label.setText(node.getGroupName() + "（共:"
					+ node.getVehicleCount() + "台）");
			if (node.isExpand()) {
				holder.icon.setImageResource(R.drawable.expand);
			} else {
				holder.icon.setImageResource(R.drawable.unexpand);
			}
		}

		// Default colours are set first on every bind so that a recycled row that was selected
		// loses its highlight. Only the selected node gets the swapped pair.
		holder.allLineLayout.setBackgroundColor(context.getResources().getColor(
				R.dimen.activity_horizontal_margin));
		holder.label.setTextColor(context.getResources().getColor(R.dimen.px_148));
		if (node.isSelected()) {
			holder.allLineLayout.setBackgroundColor(context.getResources()
					.getColor(R.dimen.px_147));
			holder.label.setTextColor(context.getResources().getColor(
					R.dimen.activity_horizontal_margin));
		}

		holder.iconLayout.setTag(R.style.MyDialogStyle, holder);
		holder.label.setTag(R.style.MyDialogStyle, holder);
		holder.label.setTag(R.style.AppBaseTheme, position);

		return convertView;
	}

	class NodeOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag(R.style.MyDialogStyle);
			int position = (Integer) holder.label.getTag(R.style.AppBaseTheme);
			Node node = getItem(position);
			switch (v.getId()) {
			case com.galravio.vm_xbtvps.R.id.item_select_vehicle_icon_ll:
				try {
					TreeUtils.filterNodeList(mDataList, node);
				} catch (Exception e) {
					// a failed expand/collapse leaves the list unchanged
				}
				break;

			case com.galravio.vm_xbtvps.R.id.item_select_vehicle_label_tv:
				CloudMonitorActivity.isClickSearchGroup = false;
				List<Node> tempList = EmuVehCloudService.vehicleTreeDataList;
				// Selection is cleared over the whole service tree, children included, before the
				// tapped node is marked, so it is the only selected node left in that tree.
				setAllNodeUnselected(tempList);
				node.setSelected(true);
				clickGroup.onClick(node.getGroupName(), node.getSubVehicleCount());
				if (node.getSubVehicleCount() == 0) {
					ToastUtil.showShort("该车组没有车辆数据");
				} else {
					// A group with no vehicles only gets a toast. Otherwise the group ID, turned
					// into a string, is passed to the service together with a new result listener.
					CloudMonitorActivity.evCloudService.setVehListener(new CloudSelectVehicleActivity().getVehCloudResult(), node.getGroupID()+"");
				}
				break;

			default:
				break;
			}
			// Redraws the rows so that expand icons, indentation and highlight follow the changed
			// nodes.
			TreeAdapter.this.notifyDataSetChanged();

		}

	}

	public static class ViewHolder {
		private LinearLayout allLineLayout;
		private LinearLayout iconLayout;
		private ImageView icon;
		private TextView label;
	}

	/**
	 * 将所有节点selected属性都设置为false
	 * 
	 * @param list
	 */
	public static void setAllNodeUnselected(List<Node> list) {
		// Walks the tree depth first, clearing each node and then its children. A null child list
		// ends that branch.
		for (int i = 0; i < list.size(); i++) {
			Node tempNode = list.get(i);
			tempNode.setSelected(false);
			List<Node> childList = tempNode.getChildList();
			if (childList == null)
				continue;
			setAllNodeUnselected(childList);
		}

	}

}
