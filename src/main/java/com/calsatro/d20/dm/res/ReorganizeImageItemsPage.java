/*
 * Shows the image resources of the wizard's category as a folder tree and lets the user reorganise
 * them before the wizard applies the result. The tree is built by splitting each entity's
 * slash-separated filename key into folders and a file leaf, then sorted with folders first.
 * Dragging selected nodes sends their paths as lists of node strings, which the drop side resolves
 * again from the root and reparents under the target folder. F2 or the Rename action replaces a
 * node's user object, and double-clicking a file opens an image preview. On Next the tree is
 * walked to rebuild every file's key, entities whose key changed are moved, and the full listing
 * is injected into the wizard.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.LAF.Tree.IconOverrideTreeNode;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.wizard.AbstractWizardPage;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.res.server.RESEntity;
import com.calsatro.res.server.RESServer;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * Holds one tree in _tree, created in buildContent; the actions, transfer handler and processNext
 * all read it, so they assume content was built successfully.
 */
final class ReorganizeImageItemsPage extends AbstractWizardPage {
	private static final Logger lg = Logger.getLogger(ReorganizeImageItemsPage.class);

	/**
	 * Private flavor for the drag payload; canImport accepts only this flavor, so drops carrying
	 * other data are refused.
	 */
	private static final DataFlavor RES_ITEM_FLAVOR = new DataFlavor(ReorganizeImageItemsPage.class, "Manage Image Flavor");

	private final ManageResImagesWizard _wizard;

	private JTree _tree;

	ReorganizeImageItemsPage(ManageResImagesWizard wizard) {
		_wizard = wizard;
	}

	@Override
	protected JComponent buildContent() {
		try {
			// The full structure is loaded and sorted before any listener is attached, so handlers
			// never see a partially built tree.
			_tree = LAF.Tree.iconOverrider(buildStructure());
			// Discontiguous selection allows several nodes to be dragged together;
			// createTransferable reads every selected path.
			_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

			_tree.setDragEnabled(true);
			_tree.setTransferHandler(new Xfer());
			_tree.addMouseListener(new EliteMouseAdapter(){
				@Override
				protected void leftClicked(MouseEvent me) {
					// Uses the selection path, which the first click of the double click has
					// already set; folder nodes are ignored and only file nodes open a preview.
					if (me.getClickCount() == 2) {
						TreePath path = _tree.getSelectionPath();
						if (null != path) {
							Object selected = path.getLastPathComponent();
							if (selected instanceof FileTreeNode) {
								RESEntityData data = (RESEntityData) ((FileTreeNode) selected).getUserObject();
								new ImagePreviewWRP(data._entity).showDialog(_wizard);
							}
						}
					}
				}
			});
			_tree.addKeyListener(new Typer());

			NewFolderAdapter newFolderAdapter = new NewFolderAdapter(_tree);
			Action[] console = {
					new RenameAction()
			};

			return newFolderAdapter.wrapTree("Drag files or folders to move images.", console);
		} catch (final UserVisibleException uve) {
			// The error dialog is queued on the event thread so it appears after this method has
			// returned the placeholder label.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					D20LF.Dlg.showError(_wizard, uve);
				}
			});
			// Next is disabled because processNext reads the tree's model root, which does not
			// exist on this failure path.
			this._wizard.setEnabledNext(false);
			return LAF.Label.common("Unexpected exception. Please contact Support.");
		}
	}

	private class Typer extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			int code = e.getKeyCode();
			// RenameAction ignores its event argument, so passing null is enough to trigger it
			// from the keyboard.
			if (code == KeyEvent.VK_F2)
				new RenameAction().actionPerformed(null);
		}
	}

	@SuppressWarnings("serial")
	private class DeleteAction extends AbstractAction {
		DeleteAction() {
			super("Delete");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// getSelectionPaths returns null rather than an empty array when nothing is selected.
			TreePath[] selectionPaths = _tree.getSelectionPaths();
			if (null != selectionPaths) {
				DefaultTreeModel treeModel = (DefaultTreeModel) _tree.getModel();
				for (TreePath path : selectionPaths) {
					IconOverrideTreeNode node = (IconOverrideTreeNode) path.getLastPathComponent();
					((ResTreeObject) node.getUserObject()).setDeleted(true);
					treeModel.nodeChanged(node);
				}
			} else {
				D20LF.Dlg.showError(_wizard, "Please select at least one item to delete.");
			}		
		}
	}

	@SuppressWarnings("serial")
	private class RenameAction extends AbstractAction {
		RenameAction() {
			super("Rename");
		}

		/**
		 * Loops until the name has no illegal file character, prefilling each prompt with the
		 * previous attempt; a blank name after trimming is treated as a cancel.
		 */
		private String acquireName(String nameOnly) throws UserCancelledException {
			String name = nameOnly;
			while (true) {
				name = D20LF.Dlg.showPromptForText(_wizard, "Rename", name, 10).trim();
				if (name.isEmpty())
					throw new UserCancelledException("empty");
				
				char illegalFileCharacter = FileLibrary.hasIllegalFileCharacter(name);
				// A result of '\0' means no illegal character was found.
				if (illegalFileCharacter == '\0') {
					return name;
				} else {
					D20LF.Dlg.showError(_wizard, "The character '" + illegalFileCharacter + "' is not allowed.");
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			int[] selected = _tree.getSelectionRows();
			// Rename needs exactly one selected row; zero or several rows fall through to the
			// error.
			if (null != selected && selected.length == 1) {
				TreePath path = _tree.getSelectionPath();
				IconOverrideTreeNode node = (IconOverrideTreeNode) path.getLastPathComponent();
				try {
					String nameWithExt = node.peekName();
					String nameOnly = FileLibrary.snipExtension(nameWithExt);
					// The extension is kept apart so the user edits only the stem: if
					// snipExtension returns "goblin" for "goblin.png", ext is ".png" and typing
					// "orc" yields "orc.png"; with no extension both lengths match and ext is
					// empty.
					String ext = nameOnly.length() < nameWithExt.length() ? nameWithExt.substring(nameOnly.length()) : "";
					
					String name = acquireName(nameOnly);
					name += ext;
					
					// Update tree 
					if (node instanceof FolderTreeNode) {
						// The user object is replaced rather than mutated; a folder keeps its
						// _established flag, and a file keeps the same RESEntity, whose key
						// changes only later in processNext.
						ResFolder obj = (ResFolder) node.getUserObject();
						node.setUserObject(new ResFolder(name, obj._established));
					} else {
						RESEntityData obj = (RESEntityData) node.getUserObject();
						node.setUserObject(new RESEntityData(obj._entity, name));
					}
					((DefaultTreeModel) _tree.getModel()).nodeChanged(node);
				} catch (UserCancelledException e) {
					//no-op
				}
			} else {
				D20LF.Dlg.showError(_wizard, "Please select exactly one item to rename.");
			}
		}	
	}

	@SuppressWarnings("serial")
	private class ImagePreviewWRP extends D20OKReadyPanel {
		private final RESEntity _entity;
		private final BlockerView _blocker;
		private Image _img;

		/**
		 * The dialog opens showing a loading blocker; LoadImageLogic starts fetching right away
		 * and swaps in the image or a message when done.
		 */
		ImagePreviewWRP(RESEntity entity) {
			_entity = entity;
			_blocker = LAF.Area.blocker(LAF.Label.dialog("Loading..."));
			_img = null;

			setResizable(true);
			setLayout(new BorderLayout());

			add(_blocker);
			setPreferredSize(new Dimension(400, 400));
			new LoadImageLogic();
		}

		private class LoadImageLogic extends BlockerControl {
			LoadImageLogic() {
				super(LoadImageLogic.class, "Loading image...", _blocker);
				startThread();
			}

			@Override
			protected void work() {
				// The fetched image is handed back through invokeLater, so _img and the blocker
				// content are only changed on the Swing event thread.
				final short id = _entity.getID();
				final ImageProvider imgProvider = _wizard._dm.accessImageProvider();
				final Image img;
				// The wizard's category picks the provider call; any category not listed leaves
				// img null, which shows the unavailable label.
				if ("CTR".equals(_wizard._category)) {
					img = imgProvider.getCreatureImage(id);
				} else if ("MARKERS".equals(_wizard._category)) {
					img = imgProvider.getImage("MARKERS", id);						
				} else if ("LIGHTS".equals(_wizard._category)) {
					img = imgProvider.getImage("LIGHTS", id);					
				} else if ("STATUS".equals(_wizard._category)) {
					img = imgProvider.getImage("STATUS", id);					
				} else if ("FLR".equals(_wizard._category)) {
					img = imgProvider.getFloorImage(id);
				} else if ("ITEM".equals(_wizard._category)) {
					img = imgProvider.getItemImage(id);
				} else {
					img = null;
				}

				final Image fImg = img;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						_img = fImg;
						if (null != _img) {
							_blocker.setContent(new Renderer());
						} else {
							_blocker.setContent(LAF.Label.common("Image not availalbe"));
						}
					}
				});
			}
		}

		@SuppressWarnings("serial")
		private class Renderer extends JComponent {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Repaints scale the image to the component's current bounds, so resizing the
				// dialog refits it.
				D20ImageEffects.drawBestFit((Graphics2D) g, _img, getBounds(), this);
			}
		}

		@Override
		public String getTitle() {
			return _entity.getFilenameKey();
		}
	}

	/**
	 * The root comes from the wizard, each listed entity is hung under it by key, and the whole
	 * tree is sorted; an IOException becomes a UserVisibleException so buildContent can show it.
	 */
	private FolderTreeNode buildStructure() throws UserVisibleException {
		try {
			FolderTreeNode root = _wizard.buildRootFolder();

			RESServer res =  _wizard._dm.accessRES();
			Collection<RESEntity> listing = res.getListing(_wizard._category);
			for (RESEntity entity : listing) {
				addEntity(entity, root);
			}

			sortStructure(root);

			return root;
		} catch (IOException ioe) {
			throw new UserVisibleException("Failed to access managed assets", ioe);
		}
	}

	/**
	 * Detaches all children, sorts them folders first and then by case-insensitive name, re-adds
	 * them and recurses into each folder; children "b.png", "Maps", "A.png" come back as "Maps",
	 * "A.png", "b.png".
	 */
	private static void sortStructure(FolderTreeNode parent) {
		int count = parent.getChildCount();

		List<IconOverrideTreeNode> nodes = new ArrayList<IconOverrideTreeNode>(count);
		// Removing from the highest index down keeps the remaining indices valid while detaching.
		for (int i = count; i-- > 0;) {
			nodes.add((IconOverrideTreeNode) parent.getChildAt(i));
			parent.remove(i);
		}

		class Sorter implements Comparator<IconOverrideTreeNode> {
			@Override
			public int compare(IconOverrideTreeNode o1, IconOverrideTreeNode o2) {
				boolean folder1 = o1 instanceof FolderTreeNode;
				boolean folder2 = o2 instanceof FolderTreeNode;

				if (folder1 && !folder2)
					return -1;
				else if (!folder1 && folder2)
					return 1;
				else {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			}
		}

		Collections.sort(nodes, new Sorter());

		for (IconOverrideTreeNode node : nodes) {
			parent.add(node);

			if (node instanceof FolderTreeNode) {
				FolderTreeNode folder = (FolderTreeNode) node;
				sortStructure(folder);
			}
		}
	}

	/**
	 * Pairs an entity with the name shown in the tree, which can differ from the entity's own key
	 * until processNext applies it.
	 */
	private static class RESEntityData extends ResTreeObject {
		private final RESEntity _entity;

		RESEntityData(RESEntity entity, String name) {
			super(name);
			_entity = entity;
		}

		@Override
		protected String peekBaseName() {
			return getName();
		}
	}

	private static class RESFileNode extends FileTreeNode {
		private final RESEntityData _data;

		RESFileNode(RESEntityData data) {
			super(data);
			_data = data;
		}

		@Override
		public String peekName() {
			// Reads the current user object instead of _data because RenameAction swaps the user
			// object, leaving _data holding the name at creation.
			return ((RESEntityData) getUserObject()).getName();
		}
	}

	/**
	 * For key "dungeon/walls/stone.png" this finds or makes folders "dungeon" and "walls" and adds
	 * file "stone.png"; a key without a slash lands directly under root, and StringTokenizer skips
	 * empty tokens, so "a//b" nests like "a/b".
	 */
	private void addEntity(RESEntity entity, FolderTreeNode root) {
		String filenameKey = entity.getFilenameKey();
		FolderTreeNode trav = root;
		StringTokenizer sToke = new StringTokenizer(filenameKey, "/");
		while (sToke.hasMoreTokens()) {
			String token = sToke.nextToken();

			if (sToke.hasMoreTokens()) {
				trav = findOrCreateFolder(token, trav);
			} else {//last token
				trav.add((FileTreeNode) new RESFileNode(new RESEntityData(entity, token)));
			}
		}
	}

	/**
	 * Matches folder names exactly and case-sensitively, returning the first hit; new folders are
	 * appended unsorted, since buildStructure sorts afterwards.
	 */
	private FolderTreeNode findOrCreateFolder(String folderName, FolderTreeNode parent) {
		int numChildren = parent.getChildCount();
		for (int i = 0; i < numChildren; i++) {
			TreeNode child = parent.getChildAt(i);
			if (child instanceof FolderTreeNode) {
				FolderTreeNode folder = (FolderTreeNode) child;
				if (folder.peekName().equals(folderName)) {
					return folder;
				}
			}
		}

		//folder does not exist
		FolderTreeNode folder = new FolderTreeNode(new ResFolder(folderName));
		parent.add(folder);
		return folder;
	}

	@SuppressWarnings("serial")
	private class Xfer extends TransferHandler {
		@Override
		public boolean importData(JComponent comp, Transferable t) {
			// The destination comes from the tree's current selection; dropping on a file resolves
			// to that file's parent folder.
			TreePath path = _tree.getSelectionPath();
			lg.debug("Drop on path: " + path);

			if (null != path) {
				IconOverrideTreeNode target = (IconOverrideTreeNode) path.getLastPathComponent();
				FolderTreeNode destination = target instanceof FolderTreeNode ? (FolderTreeNode) target : (FolderTreeNode) target.getParent();
				lg.debug("Drop on: " + destination);

				try {
					// Obtain the incoming path
					List<IconOverrideTreeNode> toMove = new ArrayList<IconOverrideTreeNode>();
					// The payload is the list of string paths built by createTransferable, one
					// list per dragged node.
					List<List<String>> flatPaths = (List<List<String>>) t.getTransferData(RES_ITEM_FLAVOR);
					for (List<String> flatPath : flatPaths) {
						toMove.add(validatePath(flatPath, destination));
					}

					toMove = consolidatePaths(toMove);

					// Assemble the transfer
					movePaths(toMove, destination);

					return true;
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(_wizard, uve);
					return false;
				} catch (Exception e) {
					D20LF.Dlg.showError(_wizard, "Unexpected exception", e);
					return false;
				}
			} else {
				D20LF.Dlg.showError(_wizard, "Please specify a valid destination");
				return false;
			}
		}

		/** Perform the complex task of identifying and locating the named path. */
		private IconOverrideTreeNode validatePath(List<String> path, IconOverrideTreeNode destination) throws UserVisibleException {
			lg.debug("Validating path: " + ObjectLibrary.formatList(path, ", "));
			IconOverrideTreeNode trav = (FolderTreeNode) _tree.getModel().getRoot();
			Iterator<String> iter = path.iterator();
			// The first element is the root's own text, so resolution starts at the root's
			// children; createTransferable never sends a root-only path.
			iter.next();//advance past tree root (should always be the first)
			while (iter.hasNext()) {
				String step = iter.next();
				boolean found = false;

				int num = trav.getChildCount();
				for (int i = 0; i < num; i++) {
					IconOverrideTreeNode child = (IconOverrideTreeNode) trav.getChildAt(i);
					if (step.equals(child.toString())) {
						trav = child;
						found = true;
						break;
					}
				}
				
				if (!found)
					throw new UserVisibleException("Step not found: " + step);
			}

			if (trav.isNodeDescendant(destination))
				throw new UserVisibleException(trav.toString() + " cannot be moved to " + destination + " because it is a direct descendant.");

			return trav;
		}

		private List<IconOverrideTreeNode> consolidatePaths(List<IconOverrideTreeNode> toMove) {
			return toMove;
		}

		private void movePaths(List<IconOverrideTreeNode> toMove, FolderTreeNode dest) {
			// reload rebuilds the view from the root, so expanded paths are captured beforehand
			// and restored afterwards.
			List<TreePath> expanded = LAF.Tree.findExpanded(_tree);
			
			for (IconOverrideTreeNode node : toMove) {
				FolderTreeNode parent = (FolderTreeNode) node.getParent();
				parent.remove(node);
				// Moved nodes are appended at the end of the destination and are not re-sorted.
				dest.add(node);
			}
			
			((DefaultTreeModel) _tree.getModel()).reload();
			LAF.Tree.restoreExpanded(_tree, expanded);
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] flavors) {
			for (DataFlavor flavor : flavors)
				if (flavor.equals(RES_ITEM_FLAVOR))
					return true;

			return false;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			// Each selected path other than the bare root is flattened to strings; returning null
			// when nothing qualifies gives no drag payload.
			TreePath[] paths = _tree.getSelectionPaths();
			if (null == paths)
				return null;

			List<List<String>> flatPaths = new ArrayList<List<String>>(paths.length);
			for (TreePath path : paths) {
				if (path.getPathCount() > 1) {
					flatPaths.add(flatten(path));
				}
			}

			if (flatPaths.isEmpty())
				return null;

			return new ReorgTransferable(flatPaths);
		}

		@Override
		public int getSourceActions(JComponent c) {
			return TransferHandler.COPY_OR_MOVE;
		}

	}

	/**
	 * Yields one string per component, root first; validatePath relies on the same toString text
	 * to find each node again.
	 */
	private static List<String> flatten(TreePath path) {
		List<String> flattened = new ArrayList<String>(path.getPathCount());
		for (Object step : path.getPath()) {
			flattened.add(step.toString());
		}
		return flattened;
	}

	/**
	 * Carries the flattened paths from the drag source to importData within this tree.
	 */
	private class ReorgTransferable implements Transferable {
		private final List<List<String>> _paths;

		private ReorgTransferable(List<List<String>> paths) {
			_paths = paths;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[]{RES_ITEM_FLAVOR};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(RES_ITEM_FLAVOR);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			return _paths;
		}
	}

	@Override
	public void showPage() {
	}

	@Override
	public boolean processCancel() {
		// Returns false when the user confirms the cancel and true when they decline.
		return !D20LF.Dlg.showConfirmation(_wizard, "Are you sure you want to cancel?");
	}

	@Override
	public WizardPage processNext() throws UserVisibleException {
		// Rebuilds every file's key from its place in the tree, injects the listing into the
		// wizard and stays on this page, which isFinisher marks as the finishing page.
		FolderTreeNode root = (FolderTreeNode) _tree.getModel().getRoot();
		Collection<RESEntity> listing = new ArrayList<RESEntity>();
		processParent(root, listing, null);
		_wizard.inject(listing);
		return this;
	}

	/**
	 * Depth-first check that returns true as soon as this node or any descendant is flagged
	 * deleted.
	 */
	private boolean hasDeletedNodes(IconOverrideTreeNode node) {
		ResTreeObject obj = (ResTreeObject) node.getUserObject();
		if(obj.isMarkedDeleted()) {
			return true;
		} else if(node instanceof FolderTreeNode) {
			int max = node.getChildCount();
			for(int i = 0; i < max; i++){
				IconOverrideTreeNode child = (IconOverrideTreeNode)node.getChildAt(i);
				if(hasDeletedNodes(child)) {
					return true;
				}
			}
		}
		return false;
	}

	private void processParent(FolderTreeNode parent, Collection<RESEntity> listing, String path) {
		// Build new path
		if(null == path){
			// Is Root
			path = "";
		} else {
			if (!path.isEmpty())
				path += '/';

			path += parent.peekName();
		}

		// Tracks file names already used in this folder only; folders are not added, so a file can
		// share a name with a sibling folder.
		Set<String> occupied = new HashSet<String>();

		int max = parent.getChildCount();
		for (int i = 0; i < max; i++) {
			IconOverrideTreeNode child = (IconOverrideTreeNode) parent.getChildAt(i);
			if(child instanceof FolderTreeNode) {
				processParent((FolderTreeNode) child, listing, path);
			} else {
				//for files, examine the directory listing
				RESEntityData data = (RESEntityData) child.getUserObject();

				//check name against collision
				String originalName = data.getName();

				String name = originalName;
				// Collisions are settled in child order by prefixing underscores: a second "a.png"
				// becomes "_a.png" and a third "__a.png".
				while(occupied.contains(name)) {
					name = '_'+name;
				}
				
				if (!name.equals(originalName)) {
					lg.info("Renamed: " + originalName + " to: " + name + " to avoid filename collision.");
				}

				occupied.add(name);
				
				String filenameKey = path.isEmpty() ? name : path + '/' + name;
				// An entity is moved only when its rebuilt key differs, but every file entity is
				// added to the listing.
				if(!data._entity.getFilenameKey().equals(filenameKey)) {
					data._entity.move(filenameKey);
					lg.debug("Moved entity to: " + data._entity.getFilenameKey());
				}

				listing.add(data._entity);
			}
		}
	}

	@Override
	public boolean isFinisher() {
		return true;
	}

	@Override
	protected boolean doesContentFloat() {
		return false;
	}
}
