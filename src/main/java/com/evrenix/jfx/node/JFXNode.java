/*
 * Walks up target's parent chain to see whether potentialParent is an ancestor. A non-Parent never
 * is, and target itself doesn't count.
 */
package com.evrenix.jfx.node;

import javafx.scene.Node;
import javafx.scene.Parent;

public final class JFXNode {
	private JFXNode() {
	}

	public static boolean isDescendant(final Node target, final Node potentialParent) {
		if (!(potentialParent instanceof Parent)) return false;

		Node trav = target;
		do {
			trav = trav.getParent();
			if (trav == potentialParent) return true;
		} while (null != trav);

		return false;
	}
}
