/*
 * Shows the DM's stored handouts in a sortable, filterable table and runs the console actions on
 * them. Rows come from retrieveAllRows, and HandoutTableModel turns each reference into cells,
 * building one RowWrapper per reference for the two button columns. Import, delete and cell edits
 * each run on a BlockerControl background thread that blocks the panel. Those threads change the
 * DM's store or the references, refresh the table, and in some cases rebroadcast the list.
 * Broadcasting always sends the table model's current rows to players through the DM's channels,
 * and deleting or renaming also closes or retitles any handout gump open on the tabletop.
 */
package com.calsatro.d20.dm.console.handout;

import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.handout.HandoutGump;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.lf.FileDropper;
import com.calsatro.d20.common.lf.ImageCellWrapper;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.ExportSelectedTask;
import com.calsatro.d20.dm.console.creature.Console_AbstractLibrary;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpFrame;
import com.calsatro.lf.table.AbstractTableButtonMouseAdapter;
import com.calsatro.lf.table.ButtonizedTableValue;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.table.TableClick;
import com.calsatro.res.server.ResExportables;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Console_HandoutLibrary extends Console_AbstractLibrary<StoredHandoutReference> {

	/**
	 * Passed as the path key to the multi-file open dialog in ImportAction.
	 */
	private static final String PATH_KEY = Console_HandoutLibrary.class.getName();
	private static final String DELETE = "Delete";

	/**
	 * Create Console_HandoutLibrary object.
	 * 
	 * @param dm
	 *            the dungeon master
	 */
	public Console_HandoutLibrary(DM dm) {
		super(dm);
	}

	@Override
	public String getName() {
		return "Handout Library";
	}

	/** Columns for the list table. */
	private static class Cols {
		/** Visible column index. */
		private static final int VISIBLE = 0;
		/** View column index. */
		private static final int VIEW = 1;
		/** Name column index. */
		private static final int NAME = 2;
		/** Module column index. */
		private static final int MODULE = 3;
		/** Protected column index. */
		private static final int PROTECTED = 4;

		/** Array of names for all columns. */
		private static final String[] ALL = { "", "", "Name",
				"Module", "" };
	}

	@Override
	protected MultiSortTable buildContent_Table() {
		MultiSortTable table = D20LF.Tbl.common();

		table.setModel(new HandoutTableModel());
		// 24 is also the maximum width given to the two button columns below.
		table.setRowHeight(24);

		// The instance is not stored; it is built only for what its superclass constructor does
		// with the table.
		new Mouser(table);

		TableColumnModel columns = table.getColumnModel();

		TableColumn columnVisible = columns.getColumn(Cols.VISIBLE);
		columnVisible.setMaxWidth(24);

		TableColumn columnView = columns.getColumn(Cols.VIEW);
		columnView.setMaxWidth(24);

		// This column shows only a lock or unlock icon, so it is kept narrower than the button
		// columns.
		TableColumn columnProt = columns.getColumn(Cols.PROTECTED);
		columnProt.setMaxWidth(16);

		return table;
	}

	@Override
	protected void handleTableArea(JComponent tableArea) {
		// Dropped files go through the same importFiles path as the Import action.
		new FileDropper(tableArea) {
			protected void handleDrop(List<File> files) throws Exception {
				importFiles(files.toArray(new File[files.size()]));
			}
		};
	}

	@Override
	protected Action[] buildConsoleActions() {
		// The order here is the order the actions are returned; the null entries divide create,
		// import, export and push from delete, and delete from tune.
		return new Action[] { new CreateAction(), new ImportAction(),
				new ExportSelectedAction(), new BroadcastHandoutsAction(),
				null,
				new DeleteSelectedAction(),
				null,
				new TuneAction() };
	}

	private class CreateAction extends AbstractAction {
		private CreateAction() {
			super("Create");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The same blocker is passed to the dialog's constructor and used as its parent.
			BlockerView blocker = accessBlockable();
			new CreateHandoutWRP(accessDM(), blocker).showDialog(blocker);
		}
	}

	private class TuneAction extends AbstractSelectedAction implements TuneHandoutWRP.Callback {
		TuneAction() {
			putValue(NAME, "Tune...");
			putValue(SHORT_DESCRIPTION, "Various operations like downsampling image handout resolution");
		}

		@Override
		protected void recognizeSelected(int[] selected) {
			// The indices come from getSelectedModelRows, so they index the model's backing list
			// directly, not the sorted view order.
			List<StoredHandoutReference> sel = new ArrayList<StoredHandoutReference>(selected.length);
			List<StoredHandoutReference> refs = accessTableModel().accessList();

			for (int i = 0; i < selected.length; i++)
				sel.add(refs.get(selected[i]));

			new TuneHandoutWRP(accessDM(), sel, this).showDialog(accessBlockable());
		}

		/**
		 * Lets TuneHandoutWRP block the same panel as the rest of this library.
		 */
		@Override
		public BlockerView provideBlocker() {
			return accessBlockable();
		}
	}

	private void importFiles(final File[] files) {
		// A null or empty array, such as from an empty drop, does nothing; otherwise filter and
		// sorting are reset before the import thread starts.
		if (null != files && files.length > 0) {
			resetFilterAndSorting();

			// The task starts its own thread in its constructor, so constructing it at the end of
			// this method is all that is needed.
			class ImportTask extends BlockerControl {
				ImportTask() {
					super(ImportTask.class, "Importing...", accessBlockable());
					startThread();
				}

				@Override
				protected void work() {
					final ArrayList<StoredHandoutReference> importedHandouts = new ArrayList<StoredHandoutReference>();
					final DM dm = accessDM();
					final BlockerView blocker = accessBlockable();

					// Each file is handled on its own; a failure shows an error and the loop moves
					// on to the next file.
					for (File file : files) {
						blocker.updateMessage("Importing " + file.getName() + "...");
						GlavBall glavball = null;
						try {
							glavball = new GlavBall(file, GlavBall.MODE_UNPACK);
							// Handouts imported from files are stored unprotected, because encrypt
							// is false.
							importedHandouts.addAll(extractHandoutsFromBall(dm, accessBlockable(),
									glavball, false));
						} catch (OutOfMemoryError oome) {
							MarketplaceContentLibrary.showOutOfMemoryOnImport(accessBlockable(), oome);
						} catch (Exception e) {
							D20LF.Dlg.showError(accessBlockable(), "Failed to import", e);
						} finally {
							// glavball is still null if the constructor threw; a failure to close
							// is only logged so it cannot hide the import result.
							if (null != glavball) {
								try {
									glavball.close();
								} catch (Exception e) {
									LoggingManager.warn(Console_HandoutLibrary.class, "Failed to close glavball", e);
								}
							}
						}
					}

					// The table is refreshed once, after all files are processed.
					updateTable();
				}
			}
			new ImportTask();
		}
	}

	private class ImportAction extends AbstractAction {
		private ImportAction() {
			putValue(NAME, "Import");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				DM dm = accessDM();
				FileFilterForExtension filter = new NativeFileFilter();
				File[] files = D20LF.Dlg.showFileMultiOpen(dm, accessBlockable(),
						PATH_KEY, filter.getExtension(), "Import", filter);
				importFiles(files);
			} catch (UserCancelledException ex) {
				// swallow
			}
		}
	}

	/**
	 * Extracts all handout files from the ball and returns any imported
	 * handouts to the calling method for further processing.
	 */
	public static ArrayList<StoredHandoutReference> extractHandoutsFromBall(DM dm, JComponent anchor, GlavBall glavball,
			boolean encrypt) throws UserVisibleException {
		// Static so it needs no library instance; it adds every imported handout to the DM itself
		// and returns them.
		ArrayList<StoredHandoutReference> importedHandouts = new ArrayList<StoredHandoutReference>();
		List<String> fileKeys = glavball.getFileKeys();

		// An archive with no entries is rejected. A non-empty archive with no matching entries
		// returns an empty list without error.
		if (fileKeys.isEmpty()) {
			throw new UserVisibleException("This file does not appear to be a valid .d20_handout file.");
		}

		for (String entry : fileKeys) {
			// Only keys with this prefix and suffix are read. For example, with keys
			// handout1.d20_handout and manifest.xml, only the first is imported.
			if (entry.startsWith("handout") && entry.endsWith(".d20_handout")) {
				try {
					byte[] data = glavball.unpackToMemory(entry);
					HandoutTemplate template = (HandoutTemplate) XML.fromXML(data);
					// This sets the protected state shown in the lock column.
					template.setEncrypted(encrypt);
					StoredHandoutReference ref = new StoredHandoutReference(template);
					dm.addStoredHandout(ref);
					importedHandouts.add(ref);
				} catch (Exception e) {
					String msg = "Failed to import Handout";
					LoggingManager.severe(Console_HandoutLibrary.class, msg, e);
					D20LF.Dlg.showError(anchor, msg);
				}
			}
		}
		return importedHandouts;
	}

	private class ExportSelectedAction extends AbstractSelectedAction {
		private ExportSelectedAction() {
			super();
			putValue(NAME, "Export");
		}

		@Override
		protected void recognizeSelected(final int[] selected) {
			AbstractTableModelBackedByList tableModel = accessTableModel();
			// Any protected handout in the selection stops the whole export before the task is
			// created.
			for (int i = selected.length; i-- > 0;) {
				StoredHandoutReference reference = (StoredHandoutReference) tableModel.accessRow(selected[i]);
				if (reference.isEncrypted()) {
					D20LF.Dlg.showError(accessBlockable(),
							"Locked Handouts may not be exported.  Please deselect any Handouts that are protected and try again.");
					return;
				}
			}

			class ExportTask extends ExportSelectedTask<HandoutTemplate, StoredHandoutReference> {
				ExportTask() {
					// The last two strings are the same d20_handout suffix and handout prefix that
					// extractHandoutsFromBall checks on import.
					super(accessDM(), accessBlockable(), selected, "Handout",
							"d20_handout", "handout");
				}

				@Override
				protected String deriveName(HandoutTemplate item) {
					return item.getName();
				}

				@Override
				protected AbstractTableModelBackedByList peekTableModel() {
					return accessTableModel();
				}

				@Override
				protected boolean hasExportables() {
					// Reports that handouts carry no extra exportables alongside the exported
					// files.
					return false;
				}

				@Override
				protected void populateExportables(List<HandoutTemplate> selected, ResExportables exportables) {
					throw new UnsupportedOperationException("N/A");
				}

				@Override
				protected FileFilterForExtension peekFilter() {
					return new NativeFileFilter();
				}
			}

			new ExportTask();
		}
	}

	/**
	 * Used both as the import dialog filter and as the export filter.
	 */
	private static final class NativeFileFilter extends FileFilterForExtension {
		private NativeFileFilter() {
			super("d20_handout", "Native d20Pro format");
		}
	}

	private class BroadcastHandoutsAction extends AbstractAction {
		private BroadcastHandoutsAction() {
			super("Push");

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Broadcast all shared Handouts to those who should receive them.");
			ttip.br().append("This is useful when the Judge is restarting a session or");
			ttip.br().append("any time Players have closed their handouts");
			putValue(SHORT_DESCRIPTION, ttip.conclude());
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Resends the list built from the table model's current rows.
			updateHandoutsList();
		}
	}

	public static HandoutTemplate.DataType getHandoutType(String extension) {
		// PDF is checked first, ignoring case, then image extensions; anything else is UNKNOWN.
		// For example, "PDF" gives PDF.
		if (extension.equalsIgnoreCase("pdf")) {
			LoggingManager.info(Console_HandoutLibrary.class, "Detected PDF handout file");
			return HandoutTemplate.DataType.PDF;
		} else if (D20LF.isImageExtension(extension)) {
			LoggingManager.info(Console_HandoutLibrary.class, "Detected IMG handout file");
			return HandoutTemplate.DataType.IMG;
		} else {
			LoggingManager.warn(Console_HandoutLibrary.class, "Detected UNKNOWN handout file");
			return HandoutTemplate.DataType.UNKNOWN;
		}
	}

	private abstract class AbstractSelectedAction extends AbstractAction {

		@Override
		public final void actionPerformed(ActionEvent ae) {
			int[] selected = accessTable().getSelectedModelRows();
			if (selected.length > 0)
				recognizeSelected(selected);
			else
				D20LF.Dlg.showError(accessBlockable(),
						"Select one or more handouts in the table and try again");
		}

		protected abstract void recognizeSelected(int[] selected);
	}

	private class DeleteSelectedAction extends AbstractSelectedAction implements Deleter {
		private DeleteSelectedAction() {
			super();
			putValue(NAME, DELETE);
		}

		@Override
		protected void recognizeSelected(final int[] selected) {
			// Several rows get a confirmation with a count; a single row gets a confirmation
			// naming the handout.
			if (selected.length > 1) {
				if (D20LF.Dlg.showConfirmation(accessBlockable(), "Delete " + selected.length
						+ " handouts?"))
					new DeleteSelectedHandoutsTask(selected);
			} else {
				StoredHandoutReference reference = (StoredHandoutReference) accessTableModel().accessRow(selected[0]);
				if (D20LF.Dlg.showConfirmation(accessBlockable(), "Delete " + reference.getName()
						+ " handout?")) {
					new DeleteSelectedHandoutsTask(selected);
				}
			}
		}
	}

	private class DeleteSelectedHandoutsTask extends BlockerControl {
		private final int[] _rows;

		private DeleteSelectedHandoutsTask(int[] rows) {
			super("DeleteSelectedHandoutsTask", "Deleting...", accessBlockable(), false);
			_rows = rows;
			startThread();
		}

		@Override
		protected void work() {
			// Every row index is read from the model before anything is deleted, so the indices in
			// _rows must still match the model when this starts.
			AbstractTableModelBackedByList tableModel = accessTableModel();
			// Iterate backwards so removing a row leaves the lower row indices intact.
			for (int i = _rows.length - 1; i >= 0; i--) {
				int row = _rows[i];
				StoredHandoutReference reference = (StoredHandoutReference) tableModel.accessRow(row);
				try {

					// Any open gump for the handout is closed on the Swing thread before the
					// stored handout is deleted.
					cleanupGump(reference);

					reference.delete();
					// The table is refreshed after each deletion, not once at the end.
					updateTable();

					LoggingManager.info(DeleteSelectedHandoutsTask.class, "Delete handout.");
				} catch (Exception e) {
					String msg = "Failed to delete handout: " + reference.getName();
					LoggingManager.warn(DeleteSelectedHandoutsTask.class, msg, e);
					D20LF.Dlg.showError(accessBlockable(), msg);
				}
			}
			// Queued behind the table refreshes that updateTable started, so the players get the
			// list without the deleted handouts.
			D20LF.swingSafe(new SafeRunnable("Console_HandoutLibrary.updateHandoutsList") {
				@Override
				public void safeRun() {
					updateHandoutsList();
				}
			}, true);
		}

		private void cleanupGump(final StoredHandoutReference reference) {
			D20LF.swingSafe(new SafeRunnable("Console_HandoutLibrary.deleteDMHandout") {
				@Override
				public void safeRun() {
					HandoutIdentifier handoutId = new HandoutIdentifier(reference);
					TabletopAndGumpView tabletop = accessDM().accessTabletop();
					// The Fido matches an open gump by handout identifier; nothing is closed when
					// none is open.
					TabletopGump existingGump = tabletop.retrieveGump(new HandoutGump.Fido(handoutId));
					if (null != existingGump) {
						TabletopGumpFrame frame = existingGump.accessFrame(tabletop);
						frame.closeGroupedGump(existingGump);
					}
				}
			}, true);
		}
	}

	public void updateHandoutsList() {
		// Sends the rows the table model currently holds, in model order.
		ArrayList<StoredHandoutReference> references = buildHandoutList();
		accessDM().accessChannels().sendHandouts(references);
		LoggingManager.info(Console_HandoutLibrary.class, "Broadcasting handouts list.");
	}

	private ArrayList<StoredHandoutReference> buildHandoutList() {
		ArrayList<StoredHandoutReference> handouts = new ArrayList<StoredHandoutReference>();
		// The row count is read once, before the loop.
		int rows = accessTableModel().accessList().size();
		for (int i = 0; i < rows; i++) {
			handouts.add((StoredHandoutReference) accessTableModel().accessRow(i));
		}
		return handouts;
	}

	/**
	 * Holds the button cell values for one reference so that the same buttons are returned each
	 * time resolveValue is called for that row.
	 */
	private class RowWrapper {
		private final StoredHandoutReference _reference;
		private final ButtonizedTableValue _edit;
		private final ButtonizedTableValue _view;

		private RowWrapper(StoredHandoutReference reference) {
			_reference = reference;
			// The users button sits in the VISIBLE column and opens the sharing dialog for this
			// handout.
			_edit = new ButtonizedTableValue(LAF.Button.png("users", new UsersHandoutAction()));
			_view = new ButtonizedTableValue(LAF.Button.png("viewHandout", new ViewHandoutAction()));
		}

		private class UsersHandoutAction extends AbstractAction {
			@Override
			public void actionPerformed(ActionEvent e) {
				DM dm = accessDM();

				new HandoutLibraryShareView(Console_HandoutLibrary.this, _reference).showDialog(dm.accessFrame());

			}
		}

		private class ViewHandoutAction extends AbstractAction {
			@Override
			public void actionPerformed(ActionEvent e) {
				DM dm = accessDM();
				HandoutIdentifier handoutId = new HandoutIdentifier(_reference);
				TabletopAndGumpView tabletop = dm.accessTabletop();
				TabletopGump existingGump = tabletop.retrieveGump(new HandoutGump.Fido(handoutId));
				// An open gump for this handout is shown again instead of a second one being
				// created.
				if (null == existingGump) {
					tabletop.demandGump(new HandoutGump(dm, handoutId));
				} else {
					tabletop.demandGump(existingGump);
				}
			}
		}
	}

	private class HandoutTableModel extends AbstractTableModelBackedByList {
		private final Map<StoredHandoutReference, RowWrapper> _wrappers = new HashMap<StoredHandoutReference, RowWrapper>();

		@Override
		public String[] declareColumns() {
			return Cols.ALL;
		}

		@Override
		public Object resolveValue(Object row, int column) {
			StoredHandoutReference reference = (StoredHandoutReference) row;

			// A wrapper is created the first time a reference is resolved and reused afterwards.
			RowWrapper rowWrapper = _wrappers.get(reference);
			if (null == rowWrapper) {
				rowWrapper = new RowWrapper(reference);
				_wrappers.put(reference, rowWrapper);
			}

			switch (column) {
			case Cols.VISIBLE:
				return rowWrapper._edit;
			case Cols.VIEW:
				return rowWrapper._view;
			case Cols.NAME:
				return reference.getName();
			case Cols.MODULE:
				String txt = reference.getModule();
				// A null module is shown as an empty string.
				return txt != null ? txt : "";
			case Cols.PROTECTED:
				return reference.isEncrypted() ? ImageCellWrapper.LOCKED : ImageCellWrapper.UNLOCKED;
			default:
				return "";
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the name and module text can be edited; the button and lock columns cannot.
			return col == Cols.MODULE || col == Cols.NAME;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			StoredHandoutReference reference = (StoredHandoutReference) accessRow(row);
			// The cell is not changed here; the task updates the reference on a background thread
			// and refreshes the table when it is done.
			new SetValueTask(reference, value, col);
		}

		private class SetValueTask extends BlockerControl {
			private final StoredHandoutReference _reference;
			private final Object _value;
			private final int _col;

			private SetValueTask(StoredHandoutReference reference, Object value, int col) {
				super("SetValueTask", "Updating...", accessBlockable(), false);
				_reference = reference;
				_value = value;
				_col = col;
				startThread();
			}

			@Override
			protected void work() {
				try {
					_reference.accessObject();
					// The text is trimmed, so "  Maps " is stored as "Maps". Both the reference
					// and its object get the new value before commit.
					String value = _value.toString().trim();
					if (_col == Cols.MODULE) {
						_reference.setModule(value);
						_reference.accessObject().setModule(value);
						_reference.commit(true);
						assignCategoriesAndRefereshTable();
					} else if (_col == Cols.NAME) {
						_reference.setName(value);
						_reference.accessObject().setName(value);
						_reference.commit(true);
						assignCategoriesAndRefereshTable();
						// Only a name change rebroadcasts the list to players and retitles an open
						// gump, refreshing its frame's tabs.
						updateHandoutsList();
						HandoutIdentifier handoutId = new HandoutIdentifier(_reference);
						TabletopAndGumpView tabletop = accessDM().accessTabletop();
						TabletopGump gump = tabletop.retrieveGump(new HandoutGump.Fido(handoutId));
						if (null != gump) {
							((HandoutGump) gump).getId().setName(_value.toString());
							gump.accessFrame().updateTabs();
						}
					}
				} catch (Exception e) {
					String msg = "Failed to update handout";
					LoggingManager.warn(SetValueTask.class, msg, e);
					D20LF.Dlg.showError(accessBlockable(), msg);
				}
			}
		}
	}

	private class Mouser extends AbstractTableButtonMouseAdapter {
		private Mouser(MultiSortTable table) {
			super(table);
		}

		@Override
		protected void processNormalClick(TableClick click) {
		}

		@Override
		protected void processRightClick(TableClick click) {
		}
	}

	@Override
	protected List<StoredHandoutReference> retrieveAllRows() throws UserVisibleException {
		return accessDM().accessStoredHandouts();
	}

	@Override
	protected boolean isFilterSurvivor(String upperCasedFilter, StoredHandoutReference ref) {
		// The caller passes the filter already uppercased. For example, "CRYPT" matches a handout
		// named "Old Crypt Map" by name, or one whose module contains "crypt".
		if (ref.getName().toUpperCase().contains(upperCasedFilter))
			return true;

		// A null module is skipped rather than matched.
		if (null != ref.getModule() && ref.getModule().toUpperCase().contains(upperCasedFilter))
			return true;

		return false;
	}

	@Override
	protected Set declareFilterCategories() {
		// Collects the distinct module values of all rows. A null module is added too, since
		// HashSet accepts null.
		HashSet cats = new HashSet();
		for (Iterator i = accessRows().iterator(); i.hasNext();) {
			StoredHandoutReference ref = (StoredHandoutReference) i.next();
			cats.add(ref.getModule());
		}
		return cats;
	}

	@Override
	public void reap() {
		// not needed
	}

	public void broadcastHandoutsToPlayers() {
		// Public entry point that runs the Push action; actionPerformed does not use its event, so
		// null is passed.
		BroadcastHandoutsAction broadcast = new BroadcastHandoutsAction();
		broadcast.actionPerformed(null);
	}
}
