/*
 * Checks that TreeUtils.filterNodeList toggles a node in the visible list. Expanding inserts its
 * direct children right after it. Collapsing removes every descendant and clears their expand
 * flags, so expanding again shows only one level.
 */
package com.galravio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galravio.bean.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TreeUtilsTest {

	@Test
	public void expandInsertsChildrenAndCollapseRemovesAllDescendants() {
		Node root = new Node(1, "root", 0), a = new Node(2, "a", 1), b = new Node(3, "b", 2), a1 = new Node(4, "a1", 3);
		root.addChild(a);
		root.addChild(b);
		a.addChild(a1);
		List<Node> visible = new ArrayList<Node>(Arrays.asList(root));

		TreeUtils.filterNodeList(visible, root);
		TreeUtils.filterNodeList(visible, a);
		// a1 lands between a and b because a's children are inserted directly after a, ahead of
		// its later siblings.
		assertEquals(Arrays.asList(root, a, a1, b), visible);
		assertEquals(2, a1.getDeepLevel());
		assertEquals(6, root.getVehicleCount());

		TreeUtils.filterNodeList(visible, root);
		assertEquals(Arrays.asList(root), visible);
		assertFalse(a.isExpand());
		// 再展开只出现直接下级
		TreeUtils.filterNodeList(visible, root);
		assertEquals(Arrays.asList(root, a, b), visible);
	}
}
