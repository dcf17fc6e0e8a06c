package com.lorbenix.jadvanced.tree;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a JAdvTreeNode with the icon it carries for its state; other nodes and nodes without
 * their own icon get the default look.
 */
public class JAdvTreeCellRenderer extends DefaultTreeCellRenderer {

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof JAdvTreeNode) {
			JAdvTreeNode node = (JAdvTreeNode) value;
			Icon icon = leaf ? node.getIcon_Leaf() : (expanded ? node.getIcon_Open() : node.getIcon_Closed());
			if (null != icon)
				setIcon(icon);
		}
		return this;
	}
}
