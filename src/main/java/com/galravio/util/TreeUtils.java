/*
 * Expands or collapses a clicked node inside the list of currently visible tree nodes.
 */
package com.galravio.util;

import com.galravio.bean.Node;

import java.util.List;

/**
 * 车组树展开/收起：visible 为当前显示的节点列表，在其中插入或移除被点击节点的下级。
 */
public class TreeUtils {

	public static void filterNodeList(List<Node> visible, Node clicked) {
		int index = visible.indexOf(clicked);
		if (clicked.isExpand()) {
			// 收起：移除紧随其后、层级更深的全部节点，并将它们一并收起
			int level = clicked.getDeepLevel();
			// Example: a level-1 node followed by nodes at levels 2, 3 and 1 loses the two deeper
			// ones and stops at the sibling; collapsing them too makes a later expand show only
			// direct children.
			while (index + 1 < visible.size()
					&& visible.get(index + 1).getDeepLevel() > level) {
				visible.remove(index + 1).setExpand(false);
			}
			clicked.setExpand(false);
		} else {
			// 展开：把直接下级插在它后面
			visible.addAll(index + 1, clicked.getChildList());
			clicked.setExpand(true);
		}
	}
}
