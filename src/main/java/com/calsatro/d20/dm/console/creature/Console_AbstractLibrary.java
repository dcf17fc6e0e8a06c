/*
 * Base console for a filterable library table; subclasses supply the rows, the filter test, the
 * filter categories, the table and the button actions. buildContent_Initial must run first: it
 * builds the filter, table and buttons, wraps them in a blocker and only then triggers the first
 * load. A load reads every row off the event thread, then refreshes on it: categories are assigned
 * and the table is refiltered with its selection kept. Static helpers repack legacy zip archives
 * into GlavBall files, renaming legacy map and creature files.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeTempDir;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.util.IdentityHashSet;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.util.RetainListOrderComparator;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class Console_AbstractLibrary<R> extends Console_Abstract {
	/**
	 * The {@link DM} instance instantiating this object.
	 */
	final DM _dm;

	/**
	 * Blocking wrapper around this console's content.
	 */
	private BlockerView _blockable;

	/**
	 * The table listing the rows of this library.
	 */
	private MultiSortTable _table;

	final D20FilterMVC _mvcFilter;
	/**
	 * Unfiltered rows from the last retrieveAllRows call; the table model only ever receives
	 * filtered copies of it.
	 */
	private List<R> _allRows;

	private final FilterWriter _filterWriter;

	/**
	 * @param dm
	 *            The {@link DM} instance instantiating this
	 *            object.
	 */
	public Console_AbstractLibrary(DM dm) {
		_dm = dm;
		Class<?> clazz = getClass();
		_mvcFilter = FilterWriter.buildFilter(dm, clazz);
		_filterWriter = new FilterWriter(dm, clazz, _mvcFilter, getName());
	}

	public final DM accessDM() {
		return _dm;
	}

	protected int defineFixedWidth() {
		return 350;
	}

	protected abstract List<R> retrieveAllRows() throws UserVisibleException;

	protected final AbstractTableModelBackedByList accessTableModel() {
		return (AbstractTableModelBackedByList) _table.getModel();
	}

	/**
	 * Does nothing until buildContent_Initial has assigned the blocker. On the event thread the
	 * load goes to a blocking background task; on any other thread it runs directly, because
	 * updateTableLogic refuses the event thread.
	 */
	public final void updateTable() {
		if (null != _blockable) {
			if (SwingUtilities.isEventDispatchThread())
				new UpdateTableTask();
			else
				updateTableLogic();
		}
	}

	protected final MultiSortTable accessTable() {
		return _table;
	}

	public final void scrollToTopOfTable() {
		_table.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
	}

	protected final BlockerView accessBlockable() {
		return _blockable;
	}

	/**
	 * Returns a new list in both branches, so the table model never shares _allRows. Subclasses
	 * receive the filter upper-cased, so isFilterSurvivor must compare in upper case.
	 */
	private List<R> filterRows() {
		if (!_mvcFilter.hasFilter())
			return new ArrayList<>(_allRows);

		String filter = _mvcFilter.getFilter();
		String upperCasedFilter = filter.toUpperCase();

		ArrayList<R> rows = new ArrayList<>();
		for (R row : _allRows)
			if (isFilterSurvivor(upperCasedFilter, row))
				rows.add(row);

		return rows;
	}

	protected abstract boolean isFilterSurvivor(String filter, R row);

	protected abstract Set<String> declareFilterCategories();

	protected final D20FilterMVC accessFilter() {
		return _mvcFilter;
	}

	private class FilterWatcher implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			refreshTable();
		}
	}

	protected final void assignCategoriesAndRefereshTable() {
		D20LF.swingSafe(new SafeRunnable("assignCategoriesAndRefereshTable") {
			protected void safeRun() {
				// Skipped once the view is no longer valid, because the refresh arrives later
				// through the event queue.
				if (isViewValid()) {
					assignCategories();
					refreshTable();
				}
			}
		}, true);
	}

	/**
	 * A subclass that throws while declaring categories is logged, and the filter gets an empty
	 * set so that the refresh still goes ahead.
	 */
	private void assignCategories() {
		Set<String> cats;
		try {
			cats = declareFilterCategories();
		} catch (Exception e) {
			LoggingManager.severe(Console_AbstractLibrary.class, "Failed to declare filter categories", e);
			cats = new HashSet<>();
		}

		_mvcFilter.assignCategories(cats);
	}

	protected void recognizeTableRefreshing() {
	}

	private void refreshTable() {
		recognizeTableRefreshing();

		AbstractTableModelBackedByList model = accessTableModel();
		List<R> rows = filterRows();
		// The comparator is built from the list still in the model, so this sort has to happen
		// before assignList replaces that list.
		Collections.sort(rows, new RetainListOrderComparator(model.accessList()));

		// Selected rows are remembered by object identity before reassignment, because model
		// indices change once the filtered list is swapped in. A selected row that the new filter
		// drops simply stays unselected.
		int[] selectedRows = _table.getSelectedModelRows();
		IdentityHashSet mem = new IdentityHashSet();
		for (int i = 0; i < selectedRows.length; i++)
			mem.add(model.accessRow(selectedRows[i]));

		model.assignList(rows);

		List<Integer> rowsToSelect = new LinkedList<>();
		int numRows = rows.size();
		for (int i = 0; i < numRows; i++) {
			if (mem.contains(rows.get(i)))
				rowsToSelect.add(Integer.valueOf(i));
		}

		// When no remembered row survives, the selection is not set here at all.
		if (!rowsToSelect.isEmpty()) {
			int numToSelect = rowsToSelect.size();
			int[] selected = new int[numToSelect];
			for (int i = 0; i < numToSelect; i++)
				selected[i] = rowsToSelect.get(i).intValue();
			_table.setSelectedModelRows(selected);
		}

		_filterWriter.restart();

		postRefresh();
	}

	protected void postRefresh() {
	}

	protected final List<R> accessRows() {
		return _allRows;
	}

	/**
	 * Runs off the event thread. The rows are stored here, but the table is touched only through
	 * invokeLater. A UserVisibleException is shown as an error dialog over the blocker, and
	 * _allRows then keeps its previous value.
	 */
	private void updateTableLogic() {
		D20LF.throwIfEventThread();

		try {
			_allRows = retrieveAllRows();

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					assignCategoriesAndRefereshTable();
				}
			});
		} catch (UserVisibleException uve) {
			D20LF.Dlg.showError(_blockable, uve);
		}
	}

	/**
	 * Runs updateTableLogic on its own thread while the blocker shows the wait message. The
	 * constructor starts the thread, so creating the task is enough.
	 */
	private class UpdateTableTask extends BlockerControl {
		private UpdateTableTask() {
			super("BuildContentTask", "Please wait...", _blockable, false);
			startThread();
		}

		@Override
		protected void work() {
			updateTableLogic();
		}
	}

	/**
	 * This method constructs the content necessary to populate this
	 * {@link Console} -- the content consisting of Filter, TableArea,
	 * and ConsoleArea sections.
	 * <p>
	 * This method populates this console's initial view state, displayed to the
	 * user when this console is initially created.
	 *
	 * @return The initial view content for this console.
	 */
	protected final JComponent buildContent_Initial() {
		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		area.add(buildContent_Filter(), BorderLayout.NORTH);
		JComponent tableArea = buildContent_TableArea();
		area.add(tableArea, BorderLayout.CENTER);
		area.add(buildContent_Console(), BorderLayout.SOUTH);

		PanelFactory.fixWidth(area, defineFixedWidth());

		// The blocker must be assigned before updateTable, which does nothing while _blockable is
		// null.
		_blockable = D20LF.Spcl.blocker(area);

		updateTable();

		handleTableArea(tableArea);

		return _blockable;
	}

	protected void handleTableArea(JComponent tableArea) {
	}

	private JComponent buildContent_Filter() {
		_mvcFilter.addChangeListener(new FilterWatcher());
		return _mvcFilter.buildView();
	}

	protected abstract MultiSortTable buildContent_Table();

	private JComponent buildContent_TableArea() {
		_table = buildContent_Table();
		_table.addKeyListener(new Typer());
		JScrollPane sPane = LAF.Area.sPane(_table);
		sPane.setTransferHandler(new TransferHandler() {

		});

		return sPane;
	}



	/**
	 * Holds the button of the last Deleter action and stays null when no action is a Deleter; the
	 * Delete key then does nothing.
	 */
	private AbstractButton _deleteButton = null;

	private class Typer extends KeyPressedAdapter {
		public void pressedDelete() {
			if (null != _deleteButton)
				_deleteButton.doClick();
		}
	}

	/**
	 * Returns a {@link JComponent} holding the console buttons
	 * built from {@link #buildConsoleActions()}; a null action
	 * becomes a spacer.
	 *
	 * @return {@link JComponent} holding the console buttons.
	 */
	private JComponent buildContent_Console() {
		JComponent areaConsole = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));

		areaConsole.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));

		Action[] actions = buildConsoleActions();

		_mapConsoleButtons = new HashMap<>();

		// A null action becomes an 8-pixel strut. Buttons are keyed by their text, and when two
		// buttons share a text only the first is reachable through pressButton, though both are
		// shown.
		for (Action action : actions)
			if (null != action) {
				JButton button = LAF.Button.common(action);
				if (action instanceof Deleter)
					_deleteButton = button;

				String key = button.getText();
				if (!_mapConsoleButtons.containsKey(key))
					_mapConsoleButtons.put(key, button);
				else
					LoggingManager.severe(Console_AbstractLibrary.class, "There is already a button with text: " + key);

				areaConsole.add(button);
			} else
				areaConsole.add(Box.createHorizontalStrut(8));

		return D20LF.Pnl.adjustable(areaConsole);
	}

	private Map<String, JButton> _mapConsoleButtons;

	/**
	 * Clicks the console button with the given text.
	 * 
	 * @param text
	 *            Text label of the button in console.
	 */
	protected final void pressButton(String text) {
		// The map is created by buildContent_Console, so calling this earlier throws
		// NullPointerException. An unknown text is only logged.
		JButton button = _mapConsoleButtons.get(text);

		if (null != button)
			button.doClick();
		else
			LoggingManager.severe(Console_AbstractLibrary.class, "There is no button with text: " + text);
	}

	protected abstract Action[] buildConsoleActions();

	@Override
	public void refresh() {
		updateTable();
	}

	@Override
	public JComponent declareInitialFocus() {
		return _mvcFilter.declareInitialFocus();
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.LIBRARY_ICON;
	}

	protected void resetFilterAndSorting() {
		accessFilter().clearFilter();
		accessTable().cancelSorting();
	}

	@Deprecated
	protected abstract class AbstractMouser extends EliteMouseAdapter {
		private int _row = -1;

		@Override
		protected final void leftPressed(MouseEvent me) {
			MultiSortTable table = accessTable();
			Point mouseAt = me.getPoint();
			_row = table.modelRowAtPoint(mouseAt);
		}

		protected abstract void processSingleClick(MouseEvent me, int row, int col);

		protected void processDoubleClick(MouseEvent me, int row, int col) {

		}

		@Override
		protected final void leftReleased(MouseEvent me) {
			MultiSortTable table = accessTable();
			Point mouseAt = me.getPoint();
			int row = table.modelRowAtPoint(mouseAt);
			int col = table.columnAtPoint(mouseAt);

			try {
				if (row >= 0) {
					if (row == _row) {
						int clickCount = me.getClickCount();
						if (clickCount == 1) {
							processSingleClick(me, row, col);
						} else if (clickCount == 2) {
							processDoubleClick(me, row, col);
						}
					}
				}
			} finally {
				// The finally block resets the pressed row even when a click handler throws, so a
				// stale row cannot pair with a later release.
				_row = -1;
			}
		}
	}

	/**
	 * Marks a console action whose button is bound to the delete key.
	 */
	public interface Deleter {
	}

	/**
	 * The same -1 sentinel that the mouse handler uses for no pressed row.
	 */
	protected static final int NO_ROW = -1;

	/**
	 * Legacy archives are plain zip files.
	 */
	public static boolean isLegacy(File file) {
		// An I/O failure while checking is logged, and the file is treated as not legacy.
		try {
			return FileLibrary.isFileZipped(file);
		} catch (IOException ioe) {
			LoggingManager.warn(Console_AbstractLibrary.class, "failed to determine if file is zipped", ioe);
			return false;
		}
	}

	/**
	 * Repacks a legacy zip archive as a {@link GlavBall}, renaming legacy
	 * map and creature files on the way.
	 */
	public static File convertZipToGlavBall(File archiveFile) throws IOException {
		// Extracts the archive into a fresh temp dir, renames the legacy files, then packs the dir
		// into a new temp file with the ".d20Pro" suffix. The caller owns that returned file. The
		// temp dir is deleted whether packing succeeds or fails; if deletion fails it is marked
		// deleteOnExit.
		File tempDir = null;

		try {
			tempDir = JudgeTempDir.createTempDir();
			FileLibrary.ZipUtil.extractAllFilesFromArchive(archiveFile, tempDir);
			processLegacyMaps(tempDir);
			processLegacyCreatures(tempDir);
			File packedOutputFile = File.createTempFile("Legacy", ".d20Pro");
			GlavBall.packDirToFile(tempDir, packedOutputFile, new Stoppable(), null);
			return packedOutputFile;
		} finally {
			if (null != tempDir)
				try {
					FileLibrary.deleteEntireTreeOrThrow(tempDir);
				} catch (IOException ioe) {
					LoggingManager.warn(Console_AbstractLibrary.class, "Failed to delete temp dir", ioe);
					tempDir.deleteOnExit();
				}
		}
	}

	private static void processLegacyMaps(File tempDir) {
		final String legacyExtension = "map";

		class LegacyFilter implements FilenameFilter {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(legacyExtension);
			}
		}

		// The file list is taken before any rename, so files renamed in this loop are not visited
		// again.
		List<File> content = FileLibrary.getDirectoryContent(tempDir, true, new LegacyFilter());

		for (File file : content) {
			String legacyName = file.getName();
			// Only the trailing "map" is replaced, so "forest.map" becomes "forest.d20_map". A
			// failed rename is logged and the file keeps its name.
			String name = legacyName.substring(0, legacyName.length() - legacyExtension.length()) + "d20_map";
			boolean renamed = file.renameTo(new File(file.getParent(), name));
			if (!renamed)
				LoggingManager.warn(Console_AbstractLibrary.class, "Failed to rename: " + file);

		}
	}

	private static void processLegacyCreatures(File tempDir) {
		final String legacyExtension = "ctr";

		class LegacyFilter implements FilenameFilter {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(legacyExtension);
			}
		}

		List<File> content = FileLibrary.getDirectoryContent(tempDir, true, new LegacyFilter());

		for (File file : content) {
			String legacyName = file.getName();
			// "goblin.ctr" becomes "goblin.d20_ctr" and is then moved into a "creature"
			// subdirectory of its own parent. If the move fails, the renamed file stays where it
			// was; if the rename fails, nothing is moved.
			String name = legacyName.substring(0, legacyName.length() - legacyExtension.length()) + "d20_ctr";
			File renamedFile = new File(file.getParent(), name);
			boolean renamed = file.renameTo(renamedFile);
			if (renamed) {
				File movedFile = new File(file.getParent(), "creature" + File.separator + name);
				try {
					FileLibrary.renameOrThrow(renamedFile, movedFile);
				} catch (IOException ioe) {
					LoggingManager.warn(Console_AbstractLibrary.class, "Failed to move to: " + movedFile);
				}
			} else
				LoggingManager.warn(Console_AbstractLibrary.class, "Failed to rename: " + file);

		}
	}

}
