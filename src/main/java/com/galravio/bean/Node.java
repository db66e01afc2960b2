/*
 * Models one vehicle group in a tree. addChild links children and sets the back-pointer that the
 * depth is computed from, and vehicle totals are summed recursively on each call instead of being
 * cached.
 */
package com.galravio.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 车组树的一个节点（一个车组）。层级由父节点推算，总车辆数为本组加所有下级车组的车辆数。
 */
public class Node {

	private final int groupID;
	private final String groupName;
	/** 直接属于本车组的车辆数 */
	private final int subVehicleCount;
	private Node parent;
	private final List<Node> childList = new ArrayList<Node>();
	private boolean isExpand;
	private boolean isSelected;

	public Node(int groupID, String groupName, int subVehicleCount) {
		this.groupID = groupID;
		this.groupName = groupName;
		this.subVehicleCount = subVehicleCount;
	}

	/** 添加下级车组 */
	public void addChild(Node child) {
		child.parent = this;
		childList.add(child);
	}

	public int getGroupID() {
		return groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getSubVehicleCount() {
		return subVehicleCount;
	}

	/** 本车组及所有下级车组的车辆总数 */
	public int getVehicleCount() {
		// E.g. a group with 2 own vehicles whose child has 3 and whose grandchild has 1 returns 6.
		int count = subVehicleCount;
		for (Node child : childList) {
			count += child.getVehicleCount();
		}
		return count;
	}

	/** 根节点为 0 级 */
	public int getDeepLevel() {
		// Walks the parent chain on each call, so a grandchild reports 2.
		return parent == null ? 0 : parent.getDeepLevel() + 1;
	}

	/**
	 * Returns the live list, so changes made by the caller alter the tree.
	 */
	public List<Node> getChildList() {
		return childList;
	}

	public int getChildCount() {
		return childList.size();
	}

	public boolean isExpand() {
		return isExpand;
	}

	public void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
