/*
 * The constructor attaches listeners to a tree: an optional selection listener, a mouse listener
 * for a left double-click on a row, and a key listener for Enter on the selected path. Both input
 * listeners pass the path to trigger, which acts only on a JAdvTreeNode.
 */
package com.lorbenix.jadvanced.tree;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Wires a tree: a double-click on a JAdvTreeNode, or Enter on the selected one, calls its
 * recognizeTrigger(); the selection listener from buildTreeSelectionListener() is added when
 * there is one.
 */
public class JAdvTreeAdapter {

	private final JTree _tree;

	public JAdvTreeAdapter(JTree tree) {
		_tree = tree;

		// This runs during construction, so an override runs before any subclass fields are set
		// and must not depend on them.
		TreeSelectionListener tsl = buildTreeSelectionListener();
		if (null != tsl)
			_tree.addTreeSelectionListener(tsl);

		_tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// Only a click count of exactly 2 counts, so a triple click does nothing.
				if (!SwingUtilities.isLeftMouseButton(me) || me.getClickCount() != 2)
					return;
				// The result is null when the point is not on a row, so double-clicks on empty
				// space are ignored.
				TreePath path = _tree.getPathForLocation(me.getX(), me.getY());
				if (null != path)
					trigger(path);
			}
		});

		_tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() != KeyEvent.VK_ENTER)
					return;
				TreePath path = _tree.getSelectionPath();
				if (null != path)
					trigger(path);
			}
		});
	}

	protected TreeSelectionListener buildTreeSelectionListener() {
		return null;
	}

	private static void trigger(TreePath path) {
		Object node = path.getLastPathComponent();
		// Nodes of any other type are ignored.
		if (node instanceof JAdvTreeNode)
			((JAdvTreeNode) node).recognizeTrigger();
	}
}
