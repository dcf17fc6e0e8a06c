package com.lorbenix.jadvanced.tree;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with its own icons (leaf, open and closed); JAdvTreeCellRenderer shows them, and
 * JAdvTreeAdapter calls recognizeTrigger() when the node is double-clicked or Enter is pressed.
 */
public class JAdvTreeNode extends DefaultMutableTreeNode {

	private Icon _iconLeaf;

	private Icon _iconOpen;

	private Icon _iconClosed;

	public JAdvTreeNode(Object userObject) {
		super(userObject);
	}

	public void setIcon_Leaf(Icon icon) {
		_iconLeaf = icon;
	}

	public void setIcon_Open(Icon icon) {
		_iconOpen = icon;
	}

	public void setIcon_Closed(Icon icon) {
		_iconClosed = icon;
	}

	public Icon getIcon_Leaf() {
		return _iconLeaf;
	}

	public Icon getIcon_Open() {
		return _iconOpen;
	}

	public Icon getIcon_Closed() {
		return _iconClosed;
	}

	/**
	 * The node was activated; nothing happens unless a subclass says so.
	 */
	public void recognizeTrigger() {}
}
