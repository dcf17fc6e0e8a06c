/*
 * A dialog panel that edits an ordered list of image file paths, held in one list model that every
 * button changes. Add opens a multi-file chooser, Remove drops the selected entry, and Up/Down
 * shift it one place. On OK each path is checked, and the caller reads the final order through
 * resolvePaths.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Edits the ordered list of optional images shown beneath a Product's description.
 */
final class EditOtherImagesWRP extends D20OKCancelReadyPanel {
	private static final long serialVersionUID = 1L;

	private final DM _dm;
	private final String _pathKey;
	private final DefaultListModel<String> _paths = new DefaultListModel<>();
	private final JList<String> _list;

	EditOtherImagesWRP(DM dm, List<String> paths, String pathKey) {
		_dm = dm;
		_pathKey = pathKey;
		for (String path : paths)
			_paths.addElement(path);
		_list = new JList<>(_paths);

		JComponent areaButtons = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		areaButtons.add(LAF.Button.common(new AddAction()));
		areaButtons.add(LAF.Button.common(new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				int i = _list.getSelectedIndex();
				// Nothing is selected when the index is -1, and the click then does nothing.
				if (i >= 0)
					_paths.remove(i);
			}
		}));
		areaButtons.add(LAF.Button.common(new MoveAction("Up", -1)));
		areaButtons.add(LAF.Button.common(new MoveAction("Down", 1)));

		setBorder(D20LF.Brdr.padded(4));
		setLayout(new BorderLayout(4, 0));
		add(LAF.Area.sPane(_list), BorderLayout.CENTER);
		add(LAF.Area.Hugging.top(areaButtons), BorderLayout.EAST);
		setPreferredSize(new Dimension(520, 260));
		setResizable(true);
	}

	@Override
	public String getTitle() {
		return "Other Images";
	}

	private class AddAction extends AbstractAction {
		AddAction() {
			super("Add...");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				File[] files = D20LF.Dlg.showFileMultiOpen(_dm, EditOtherImagesWRP.this, _pathKey, null, "Add");
				for (File file : files) {
					String path = file.getAbsolutePath();
					// Paths are compared as absolute-path strings, so choosing the same file again
					// does not add it twice.
					if (!_paths.contains(path))
						_paths.addElement(path);
				}
			} catch (UserCancelledException uce) {
				// nothing chosen
			}
		}
	}

	private class MoveAction extends AbstractAction {
		private final int _delta;

		MoveAction(String name, int delta) {
			super(name);
			_delta = delta;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			int i = _list.getSelectedIndex();
			int j = i + _delta;
			// Rejects no selection and moves past either end. Example: with 3 entries and index 2
			// selected, Down gives j = 3 and the list stays unchanged.
			if (i < 0 || j < 0 || j >= _paths.size())
				return;
			String path = _paths.remove(i);
			// Removing at i and then inserting at j moves the path exactly one place; moving index
			// 1 Up reinserts it at 0.
			_paths.add(j, path);
			// Keeps the moved path selected so repeated clicks keep moving it.
			_list.setSelectedIndex(j);
		}
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		for (int i = 0; i < _paths.size(); i++) {
			String path = _paths.get(i);
			// A path fails if its extension is not an image extension or it is not an existing
			// regular file; the first failure is selected and named in the exception.
			if (!D20LF.isImageExtension(extension(path)) || !new File(path).isFile()) {
				_list.setSelectedIndex(i);
				throw new UserVisibleException("Not an image file: " + path);
			}
		}
	}

	private static String extension(String path) {
		// Takes the text after the last dot, so "a/b.png" gives "png" and a path without a dot
		// gives "".
		int dot = path.lastIndexOf('.');
		return dot >= 0 ? path.substring(dot + 1) : "";
	}

	List<String> resolvePaths() {
		List<String> paths = new ArrayList<>(_paths.size());
		for (int i = 0; i < _paths.size(); i++)
			paths.add(_paths.get(i));
		return paths;
	}
}
