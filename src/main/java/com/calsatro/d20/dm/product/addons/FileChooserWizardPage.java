/*
 * A wizard page where the user collects files and directories to import, either through two browse
 * buttons or by dropping them onto the list. Every addition goes through includeFiles, which skips
 * non-directories without a valid extension and removes duplicate paths. It then sorts the list,
 * drops entries that lie beneath a listed directory, and rebuilds the visible rows. Each row's
 * remove button takes it out of both the list and the panel. processNext refuses an empty list and
 * otherwise adds every chosen absolute path to the wizard's paths-to-import collection.
 */
package com.calsatro.d20.dm.product.addons;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.laf.wizard.AbstractWizardPage;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public class FileChooserWizardPage extends AbstractWizardPage {
	private static final org.apache.log4j.Logger lg = Logger.getLogger(FileChooserWizardPage.class);

	private final FileProductImportWizard _wizard;
	private JComponent _areaFiles;
	/**
	 * Holds the chosen items in display order. Each element is also a child of _areaFiles, so the
	 * two must be changed together.
	 */
	private List<ItemToImport> _itemsToImport;

	FileChooserWizardPage(FileProductImportWizard wizard) {
		_wizard = wizard;
		_itemsToImport = new ArrayList<ItemToImport>();
	}

	// ------------------------------------------------------------------------
	// WizardPage

	public WizardPage processNext() throws UserVisibleException {
		// A user-visible error here keeps the wizard from advancing with nothing chosen.
		if (_itemsToImport.isEmpty())
			throw new UserVisibleException("Please add at least one item (image file or directory).");

		for (ItemToImport item : _itemsToImport)
			_wizard.getPathsToImport().add(item._file.getAbsolutePath());

		return this;

	}

	/**
	 * This page is never the finishing page.
	 */
	public boolean isFinisher() {
		return false;
	}

	public void showPage() {
		// do nothing
	}

	// ------------------------------------------------------------------------
	// AbstractPage

	@Override
	protected JComponent buildContent() {
		return buildContentFiles();
	}

	@Override
	protected boolean doesContentFloat() {
		return false;
	}

	// ------------------------------------------------------------------------
	// Files Page

	private abstract class BrowseAction extends AbstractAction {
		BrowseAction() {
			putValue(NAME, "Add " + defineName());
		}

		protected abstract String defineName();

		protected abstract File[] obtainFiles(Component source, String initialPathKey) throws UserCancelledException;

		public final void actionPerformed(ActionEvent e) {
			try {
				File[] files = obtainFiles(_wizard, FileChooserWizardPage.class.getName());
				// A null result is ignored, and a UserCancelledException is swallowed so
				// cancelling a chooser is silent.
				if (null != files)
					includeFiles(files);
			} catch (UserCancelledException e1) {
				// do nothing
			}
		}
	}

	private class BrowseFilesAction extends BrowseAction {
		@Override
		protected String defineName() {
			return "Files";
		}

		@Override
		protected File[] obtainFiles(Component source, String initialPathKey) throws UserCancelledException {
			return D20LF.Dlg.showFileMultiOpen(_wizard.peekDM(), source, initialPathKey, null, "Select");
		}
	}

	private class BrowseDirsAction extends BrowseAction {
		@Override
		protected String defineName() {
			return "Directories";
		}

		@Override
		protected File[] obtainFiles(Component source, String initialPathKey) throws UserCancelledException {
			// The single chosen directory is wrapped in a one-element array so includeFiles can
			// treat it like a multi-select result.
			return new File[] {FileChooserFactory.showBasicOpenDirectoryChooser(_wizard.peekDM(), source, initialPathKey, null)};
		}
	}

	private JComponent buildContentFiles() {
		// One column with any number of rows and 2 px between rows: one row per item.
		_areaFiles = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		_areaFiles.setBorder(D20LF.Brdr.padded(2));

		// Hugging the top keeps the rows stacked at the top, and the pane only scrolls vertically.
		JScrollPane sPane = LAF.Area.sPane(LAF.Area.Hugging.top(_areaFiles), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setOpaque(true);
		// The drop handler sits on the scroll pane, so drops anywhere over the list area are
		// accepted.
		sPane.setTransferHandler(new Dropper());

		JComponent areaTop = LAF.Area.clear(2, 0);
		JButton buttonFile = LAF.Button.common(new BrowseFilesAction());
		JButton buttonDir = LAF.Button.common(new BrowseDirsAction());
		PanelFactory.matchSize(new JComponent[] {buttonFile, buttonDir});
		areaTop.add(buttonFile, BorderLayout.WEST);
		areaTop.add(LAF.Label.common("Drag & drop file or directory items below:"));
		areaTop.add(buttonDir, BorderLayout.EAST);

		JComponent area = LAF.Area.clear(0, 2);
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(areaTop, BorderLayout.NORTH);
		area.add(sPane, BorderLayout.CENTER);
		return area;
	}

	/**
	 * A list row that is also the item itself. Equality and hash use the absolute path, so a
	 * HashSet collapses repeat picks of the same path. Ordering compares the same path ignoring
	 * case.
	 */
	private class ItemToImport extends JComponent implements Comparable<ItemToImport> {
		private final File _file;

		ItemToImport(File file) {
			_file = file;

			JLabel label = LAF.Label.left(file.getAbsolutePath());
			PanelFactory.fixWidth(label, 50);

			setLayout(new BorderLayout());
			add(label, BorderLayout.CENTER);
			add(LAF.Button.miniX(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// Removes the row from both the backing list and the panel so they stay in
					// step.
					_itemsToImport.remove(ItemToImport.this);
					_areaFiles.remove(ItemToImport.this);
					validateAndRepaint();
				}
			}), BorderLayout.EAST);
		}

		@Override
		public boolean equals(Object o) {
			String me = toString();
			String you = ((ItemToImport) o).toString();

			return me.equals(you);
		}

		@Override
		public int compareTo(ItemToImport o) {
			return _file.getAbsolutePath().compareToIgnoreCase(o._file.getAbsolutePath());
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public String toString() {
			return _file.getAbsolutePath();
		}
	}

	private void includeFiles(File[] files) {
		int beforeSize = _itemsToImport.size();
		// Count expected if every incoming file were new and valid. Invalid files are subtracted
		// below, so any remaining shortfall is reported as redundant.
		int naiveExpectedSize = beforeSize + files.length;


		// Seeded with the current items so a re-added path collapses into its existing entry.
		Set<ItemToImport> items = new HashSet<ItemToImport>();
		for (ItemToImport item : _itemsToImport)
			items.add(item);

		int invalidLocationCount = 0;
		int invalidExtensionCount = 0;

		_wizard.peekDestination();
		for (File file : files) {

			boolean ext = false;
			// Extensions are matched with a case-sensitive endsWith against the file name.
			for (String s : _wizard.getValidExtensions()) {
				if (file.getName().endsWith(s))
					ext = true;
			}

			// Directories are accepted whatever their name. Other files without a matching
			// extension are counted and reported instead of added.
			if(!file.isDirectory() && !ext) {
				invalidExtensionCount++;
			}
			else
				items.add(new ItemToImport(file));
		}

		if (invalidLocationCount > 0) {
			D20LF.Dlg.showInfo(_wizard, Integer.toString(invalidLocationCount) +
					" item(s) were ignored because they are already " + ImageProvider.Categories.describe("addons ") + " resources.");
			naiveExpectedSize -= invalidLocationCount;
		}

		if (invalidExtensionCount > 0) {
			D20LF.Dlg.showInfo(_wizard, Integer.toString(invalidExtensionCount) +
					" item(s) were ignored because they did not have a recognized image extension (" +
					ObjectLibrary.formatArray(_wizard.getValidExtensions(), ", ") + ").");
			// Subtracting here keeps rejected files out of the later redundancy count.
			naiveExpectedSize -= invalidExtensionCount;
		}

		_itemsToImport.clear();
		_itemsToImport.addAll(items);
		// The HashSet has no order, so the list is sorted here. A directory path is a prefix of
		// its children's paths, so it always sorts before them, which lets the cull below scan
		// only later indices.
		Collections.sort(_itemsToImport);
		lg.debug("Post dupe removal:\n" + ObjectLibrary.formatList(_itemsToImport, "\n"));

		// Size is re-read each pass because culling shrinks the list.
		for (int i = 0; i < _itemsToImport.size(); i++) {
			String subPath = _itemsToImport.get(i).toString();
			lg.debug("Subpath: " + subPath);

			// Walks j downward so that remove(j) never shifts an index still to be visited. The
			// match is on the path plus a separator, so "d/a" culls "d/a/b" but not "d/ab".
			String prefix = subPath.endsWith(File.separator) ? subPath : subPath + File.separator;
			for (int j = _itemsToImport.size(); j-- > i + 1;) {
				String path = _itemsToImport.get(j).toString();
				if (path.startsWith(prefix)) {
					lg.debug("Culling: " + path);
					_itemsToImport.remove(j);
				}
			}
		}
		lg.debug("Post subpath removal:\n" + ObjectLibrary.formatList(_itemsToImport, "\n"));

		// The panel is rebuilt from the list so its rows match the sorted, culled order.
		_areaFiles.removeAll();
		for (ItemToImport item : _itemsToImport)
			_areaFiles.add(item);
		validateAndRepaint();

		int afterSize = _itemsToImport.size();

		// Example: 3 items exist and 2 files are dropped, one of them already listed, so expected
		// is 5 and afterSize is 4. One item is then reported as redundant.
		if (afterSize < naiveExpectedSize) {
			D20LF.Dlg.showInfo(_wizard, Integer.toString(naiveExpectedSize - afterSize) + " item(s) were redundant and were removed.");
		}
	}

	/**
	 * Accepts drops only when a Java file-list flavor is offered. The first such flavor is fed to
	 * includeFiles, and any failure is logged and the drop rejected.
	 */
	private class Dropper extends TransferHandler {
		@Override
		public boolean canImport(JComponent dest, DataFlavor[] flavors) {
			for (DataFlavor flavor : flavors) {
				if (flavor.isFlavorJavaFileListType()) {
					return true;
				}
			}
			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean importData(JComponent src, Transferable transferable) {
			DataFlavor[] flavors = transferable.getTransferDataFlavors();

			try {
				for (DataFlavor flavor : flavors) {
					if (flavor.isFlavorJavaFileListType()) {
						List<File> data = (List<File>) transferable.getTransferData(flavor);
						lg.debug("Dropped: " + data);
						includeFiles(data.toArray(new File[data.size()]));
						return true;
					}
				}
				return false;
			} catch (Exception e) {
				lg.warn("Failed to get transfer data", e);
				return false;
			}
		}
	}
}
