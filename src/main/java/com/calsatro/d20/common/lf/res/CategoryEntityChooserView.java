/*
 * A chooser that builds a folder tree from the entities' filename keys and lists the thumbnails of
 * the selected folder, narrowed by a text filter. Changes to the tree selection and the filter
 * both run fillList. A list selection stores the entity's ID and tells every listener.
 * assignEntities rebuilds the tree and list together and clears the thumbnail cache, and refresh
 * and import both go through it. A double-click in a window presses OK.
 */
package com.calsatro.d20.common.lf.res;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.lf.SwingSafe;
import com.calsatro.res.RESCommon;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Lets the user pick an image of a resource category: its folders on the left, the pictures of
 * the chosen folder on the right, narrowed by a filter. Shown in a dialog, OK takes the picked
 * image; built into a console, listeners hear of every pick. The game master may also import new
 * images here.
 */
public class CategoryEntityChooserView extends D20OKCancelReadyPanel {
	private static final Logger lg = Logger.getLogger(CategoryEntityChooserView.class);
	private static final Dimension THUMB = new Dimension(64, 64);

	protected final AbstractApp<?> _app;
	protected final String _category;
	private final File _incomingFile;

	private final List<RESEntity> _entities = new ArrayList<RESEntity>();
	private final List<EntitySelectionListener> _listeners = new CopyOnWriteArrayList<EntitySelectionListener>();
	/**
	 * Thumbnails by entity ID, built on first paint and cleared whenever the entities are
	 * reassigned.
	 */
	private final Map<Short, ImageIcon> _thumbs = new HashMap<Short, ImageIcon>();

	private final DefaultListModel<RESEntity> _listModel = new DefaultListModel<RESEntity>();
	private final JList<RESEntity> _list = new JList<RESEntity>(_listModel);
	private final JTree _tree;
	private final JTextField _textFilter = D20LF.T.field("", 12);

	/**
	 * Until the user picks an image, getSelectedID returns ImageProvider.EMPTY.
	 */
	private short _selectedID = ImageProvider.EMPTY;

	public CategoryEntityChooserView(AbstractApp<?> app, String category, Collection<RESEntity> entities) {
		this(app, category, entities, null);
	}

	public CategoryEntityChooserView(AbstractApp<?> app, String category, Collection<RESEntity> entities, File incomingFile) {
		_app = app;
		_category = category;
		_incomingFile = incomingFile;

		_tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode(ImageProvider.Categories.defineRootName(category))));
		// Changing the selected folder refills the list.
		_tree.getSelectionModel().addTreeSelectionListener(tse -> fillList());

		_list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With horizontal wrap, -1 lays the cells out in as many rows as the width needs.
		_list.setVisibleRowCount(-1);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.setCellRenderer(new ThumbRenderer());
		_list.addListSelectionListener(lse -> {
			// Events from a selection still in progress are skipped, so listeners hear only the
			// settled pick.
			if (!lse.getValueIsAdjusting())
				recognizeSelection();
		});
		_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// Only a double-click on a selected image while shown in a window presses OK;
				// inside a console the click does nothing.
				if (me.getClickCount() == 2 && null != _list.getSelectedValue() && isInWindow())
					getButtonOK().doClick();
			}
		});

		_textFilter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				fillList();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				fillList();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				fillList();
			}
		});

		// The tree and list must exist before assignEntities, which fills them.
		buildContent();
		assignEntities(entities);
		setResizable(true);
	}

	@Override
	public String getTitle() {
		return "Choose " + ImageProvider.Categories.describe(_category);
	}

	/**
	 * Whether this app may add images to the category.
	 */
	protected boolean allowImport() {
		return true;
	}

	private void buildContent() {
		JPanel areaNorth = LAF.Area.clear(new BorderLayout(4, 0));
		areaNorth.add(D20LF.Pnl.labeled("Filter", _textFilter), BorderLayout.CENTER);
		if (allowImport())
			areaNorth.add(LAF.Button.common(new ImportAction()), BorderLayout.EAST);

		JScrollPane sPaneList = LAF.Area.sPane(_list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JComponent split = LAF.Area.split(false, LAF.Tree.sPane(_tree), sPaneList);

		setLayout(new BorderLayout(0, 4));
		setBorder(D20LF.Brdr.padded(4));
		add(areaNorth, BorderLayout.NORTH);
		add(split, BorderLayout.CENTER);
		setPreferredSize(new Dimension(640, 480));
	}

	public short getSelectedID() {
		return _selectedID;
	}

	public void addEntitySelectionListener(EntitySelectionListener listener) {
		_listeners.add(listener);
	}

	/**
	 * Shows these entities from now on, keeping the chosen folder where it still exists.
	 */
	public void assignEntities(Collection<RESEntity> entities) {
		_entities.clear();
		if (null != entities)
			_entities.addAll(entities);
		// Sorting by key, ignoring case, gives the list its order.
		Collections.sort(_entities, Comparator.comparing(RESEntity::getFilenameKey, String.CASE_INSENSITIVE_ORDER));
		// Cached thumbnails are dropped, so a changed image under the same ID is loaded again.
		_thumbs.clear();
		rebuildTree();
		fillList();
	}

	/**
	 * Reads the category's listing again, e.g. after an import.
	 */
	public void refresh() {
		try {
			// The listing is fetched on the calling thread, and only the update of the view is
			// handed to SwingSafe.
			final Collection<RESEntity> entities = _app.accessRES().getListing(_category);
			SwingSafe.runSafe(() -> assignEntities(entities));
		} catch (IOException ioe) {
			lg.warn("Failed to refresh listing of " + _category, ioe);
			SwingSafe.runSafe(() -> D20LF.Dlg.showError(this, "Failed to get entity listing - see log"));
		}
	}

	private void rebuildTree() {
		// Read before the model is replaced, so the same folder can be selected again afterwards.
		String current = selectedFolder();
		TreeSet<String> folders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (RESEntity entity : _entities) {
			String key = entity.getFilenameKey();
			int cut = key.lastIndexOf(RESCommon.FILENAME_KEY_SEPERATOR);
			// Each pass trims the key back to one more separator, adding every ancestor folder. A
			// key with parts p, q and a file name adds the folders "p + separator + q" and "p".
			// cut > 0 skips a separator at position 0, so there is no empty folder.
			while (cut > 0) {
				folders.add(key.substring(0, cut));
				cut = key.lastIndexOf(RESCommon.FILENAME_KEY_SEPERATOR, cut - 1);
			}
		}
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(ImageProvider.Categories.defineRootName(_category));
		Map<String, DefaultMutableTreeNode> nodes = new HashMap<String, DefaultMutableTreeNode>();
		TreePath select = new TreePath(root);
		// In this ordering a folder comes before its subfolders, since a prefix sorts first, so a
		// parent's node is already in the map when its children are added.
		for (String folder : folders) {
			int cut = folder.lastIndexOf(RESCommon.FILENAME_KEY_SEPERATOR);
			DefaultMutableTreeNode parent = cut > 0 ? nodes.get(folder.substring(0, cut)) : root;
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Folder(folder));
			(null == parent ? root : parent).add(node);
			nodes.put(folder, node);
			if (folder.equals(current))
				select = new TreePath(node.getPath());
		}
		_tree.setModel(new DefaultTreeModel(root));
		// The previous folder is selected again if it still exists, otherwise the root. This fires
		// the tree listener and so refills the list.
		_tree.setSelectionPath(select);
	}

	/**
	 * The chosen folder key, or null for all.
	 */
	private String selectedFolder() {
		TreePath path = _tree.getSelectionPath();
		if (null == path)
			return null;
		Object user = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
		// The root holds a plain name, not a Folder, so selecting it means no folder limit.
		return user instanceof Folder ? ((Folder) user)._key : null;
	}

	private void fillList() {
		String folder = selectedFolder();
		// The filter is matched without regard to case against the whole key, folder part
		// included.
		String filter = _textFilter.getText().trim().toUpperCase();
		RESEntity previous = _list.getSelectedValue();
		_listModel.clear();
		for (RESEntity entity : _entities) {
			String key = entity.getFilenameKey();
			// Adding the separator keeps the folder "ab" from matching keys under "abc".
			if (null != folder && !key.startsWith(folder + RESCommon.FILENAME_KEY_SEPERATOR))
				continue;
			if (!filter.isEmpty() && !key.toUpperCase().contains(filter))
				continue;
			_listModel.addElement(entity);
		}
		// Keeps the previous pick if it survived the new folder and filter. Reselecting it
		// notifies the listeners again.
		if (null != previous && _listModel.contains(previous))
			_list.setSelectedValue(previous, true);
	}

	private void recognizeSelection() {
		RESEntity entity = _list.getSelectedValue();
		// A cleared list gives null here, and the last stored ID is kept.
		if (null == entity)
			return;
		_selectedID = entity.getID();
		for (EntitySelectionListener listener : _listeners)
			listener.entitySelected(_selectedID);
	}

	/**
	 * Selects the entity of that id, showing all folders.
	 */
	private void select(short id) {
		// Selecting the root and clearing the filter both refill the list, so it holds every
		// entity before the search. A match is selected, which stores its ID and notifies the
		// listeners through the selection listener.
		_tree.setSelectionPath(new TreePath(_tree.getModel().getRoot()));
		_textFilter.setText("");
		for (int i = 0; i < _listModel.size(); i++) {
			if (_listModel.get(i).getID() == id) {
				_list.setSelectedIndex(i);
				_list.ensureIndexIsVisible(i);
				return;
			}
		}
		// An ID not in the list is stored directly, and the listeners are not told.
		_selectedID = id;
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// OK with no image selected throws, carrying a message for the user.
		if (null == _list.getSelectedValue())
			throw new com.lorbenix.common.control.exception.UserVisibleException("Please choose an image.");
	}

	@Override
	protected void recognizeWindowOpened(WindowEvent we) {
		// Importing waits until the window is open so that the import dialog has it as its parent.
		if (null != _incomingFile)
			importImage(_incomingFile);
	}

	/**
	 * Imports an image file (null to pick one in the import window) and selects it.
	 */
	protected void importImage(File file) {
		if (!allowImport()) {
			D20LF.Dlg.showInfo(this, "Only the Game Master can add images.");
			return;
		}
		ImportImageWRP wrp = new ImportImageWRP(_app, this, _category, file);
		wrp.showDialog(this);
		// The new ID is taken before refresh. select is handed to SwingSafe after refresh has
		// handed over assignEntities, so it searches the new listing.
		if (!wrp.isCancelled()) {
			short id = wrp.accessChosenID();
			refresh();
			SwingSafe.runSafe(() -> select(id));
		}
	}

	private class ImportAction extends AbstractAction {
		private ImportAction() {
			super("Import...");
			putValue(SHORT_DESCRIPTION, "Add a new image to the " + ImageProvider.Categories.describe(_category) + " images");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			importImage(null);
		}
	}

	private static class Folder {
		private final String _key;

		private Folder(String key) {
			_key = key;
		}

		@Override
		public String toString() {
			int cut = _key.lastIndexOf(RESCommon.FILENAME_KEY_SEPERATOR);
			// Shows only the last part of the key in the tree.
			return cut < 0 ? _key : _key.substring(cut + 1);
		}
	}

	private ImageIcon thumb(RESEntity entity) {
		ImageIcon icon = _thumbs.get(entity.getID());
		if (null == icon) {
			try {
				Image img = _app.accessImageProvider().getImage(_category, entity.getID());
				icon = IconFactory.newImageIcon(img, THUMB, _list);
			} catch (Exception e) {
				// On a failed load a blank, transparent thumbnail of the same size is cached
				// instead, so that entity is not retried until the next assignEntities.
				lg.warn("No image for " + entity, e);
				icon = new ImageIcon(new java.awt.image.BufferedImage(THUMB.width, THUMB.height, java.awt.image.BufferedImage.TYPE_INT_ARGB));
			}
			_thumbs.put(entity.getID(), icon);
		}
		return icon;
	}

	private class ThumbRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			RESEntity entity = (RESEntity) value;
			// The empty string keeps the default renderer from printing the entity; the text is
			// set below.
			super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
			String key = entity.getFilenameKey();
			int cut = key.lastIndexOf(RESCommon.FILENAME_KEY_SEPERATOR);
			String name = cut < 0 ? key : key.substring(cut + 1);
			setIcon(thumb(entity));
			// Names over 14 characters are cut to 12 plus an ellipsis. A 20-character name, for
			// example, shows as 13 characters, and the tooltip keeps the full key.
			setText(name.length() > 14 ? name.substring(0, 12) + "\u2026" : name);
			setToolTipText(key);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalAlignment(SwingConstants.CENTER);
			// Each cell is 88 by 86, leaving room for the 64-pixel thumbnail with its caption
			// under it.
			setPreferredSize(new Dimension(THUMB.width + 24, THUMB.height + 22));
			return this;
		}
	}
}
