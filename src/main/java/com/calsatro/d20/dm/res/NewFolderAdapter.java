/*
 * Wraps a JTree of image folders in a panel with a caption above, the tree in a scroll pane, and a
 * button row below that starts with New Folder and then any extra actions. New Folder asks for a
 * name and rejects characters not allowed in file names. It then inserts a not-yet-established
 * folder node at the top of the selected folder and selects it.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Puts a folder tree in a panel with a caption and a "New Folder" button, which adds a folder
 * below the selected one (or below the selected file's folder).
 */
class NewFolderAdapter {
	private final JTree _tree;

	NewFolderAdapter(JTree tree) {
		_tree = tree;
	}

	/**
	 * Gives the same panel with the New Folder button alone.
	 */
	JComponent wrapTree(String caption) {
		return wrapTree(caption, new Action[0]);
	}

	JComponent wrapTree(String caption, Action[] console) {
		JPanel buttons = LAF.Area.clear(new FlowLayout(FlowLayout.LEFT, 4, 0));
		buttons.add(LAF.Button.common(new NewFolderAction()));
		for (Action action : console)
			buttons.add(LAF.Button.common(action));

		JPanel area = LAF.Area.clear(0, 4);
		area.setLayout(new BorderLayout(0, 4));
		area.add(LAF.Label.common(caption), BorderLayout.NORTH);
		area.add(LAF.Tree.sPane(_tree), BorderLayout.CENTER);
		area.add(buttons, BorderLayout.SOUTH);
		return area;
	}

	private FolderTreeNode selectedFolder() {
		TreePath path = _tree.getSelectionPath();
		// With no selection the root is used, and a selected file node gives way to its parent.
		// For example, selecting a file under "Monsters" adds the new folder to "Monsters".
		Object selected = (path == null) ? _tree.getModel().getRoot() : path.getLastPathComponent();
		if (!(selected instanceof FolderTreeNode))
			selected = ((TreeNode) selected).getParent();
		return (FolderTreeNode) selected;
	}

	@SuppressWarnings("serial")
	private class NewFolderAction extends AbstractAction {
		NewFolderAction() {
			super("New Folder");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			FolderTreeNode parent = selectedFolder();
			String name;
			try {
				// Cancelling the prompt, or entering only spaces, ends without a change.
				name = D20LF.Dlg.showPromptForText(_tree, "New Folder", "", 10).trim();
			} catch (UserCancelledException uce) {
				return;
			}
			if (name.isEmpty())
				return;
			// The library returns the NUL character when the name has none of the disallowed
			// characters, otherwise an offending character, which is shown to the user.
			char illegal = FileLibrary.hasIllegalFileCharacter(name);
			if (illegal != '\0') {
				D20LF.Dlg.showError(_tree, "The character '" + illegal + "' is not allowed.");
				return;
			}
			// The node is inserted at index 0 through the DefaultTreeModel so the tree is
			// notified; the new ResFolder is not established, so it exists only in the tree so
			// far.
			FolderTreeNode folder = new FolderTreeNode(new ResFolder(name));
			((DefaultTreeModel) _tree.getModel()).insertNodeInto(folder, parent, 0);
			// Scrolling to and selecting the new node lets a further New Folder nest inside it.
			TreePath path = new TreePath(folder.getPath());
			_tree.scrollPathToVisible(path);
			_tree.setSelectionPath(path);
		}
	}
}
