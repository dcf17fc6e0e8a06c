/*
 * Keeps a product's assets as rows of a Swing table whose model is backed by a plain list; the
 * model is built lazily and shared by every method here. Subclasses supply the columns, the rows
 * read from the blueprint, the items that may be added and the rule for which of them are already
 * covered. initAdditional loads the rows. The Add button offers the available items minus those
 * covered and appends the chosen ones, and Remove drops the selected rows. Each change fires a
 * full table refresh and then calls notifyAssetsChanged.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Assets listed in a table, added from the items available to the GM and removed again.
 *
 * @param <R> one row (asset)
 */
abstract class TabularProductAssetVC<R> extends ProductAssetVC<List<R>> {
	/**
	 * Created on first use by peekTableModel; all access goes through that method, so callers
	 * never see it null.
	 */
	private AbstractTableModelBackedByList<R> _tableModel;
	/**
	 * Set only by buildContent_Initial, and RemoveAction reads its selection, so the content must
	 * be built before Remove can fire.
	 */
	private MultiSortTable _table;

	protected abstract AbstractTableModelBackedByList<R> buildTableModel();

	/**
	 * Everything that could be added; runs off the event thread.
	 */
	protected abstract List<R> availableItems(DM dm) throws UserVisibleException;

	/**
	 * The available items that are not already covered by the assigned ones.
	 */
	protected abstract List<R> removeSuperfluousItems(List<R> availItems, List<R> alreadyAssigned);

	/**
	 * Builds the model once and swaps in a new empty ArrayList, so later code can clear, add and
	 * remove through accessList().
	 */
	private AbstractTableModelBackedByList<R> peekTableModel() {
		if (null == _tableModel) {
			_tableModel = buildTableModel();
			_tableModel.overrideList(new ArrayList<R>());
		}
		return _tableModel;
	}

	@Override
	void initAdditional(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		// Rows are read on the calling thread, then the table list is replaced on the event
		// thread. The old rows are cleared first so a second init does not double them.
		final List<R> rows = readFromBlueprint(dm, blueprint);
		SwingSafe.runWait(new SafeRunnable("TabularProductAssetVC.init") {
			@Override
			protected void safeRun() {
				List<R> list = peekTableModel().accessList();
				list.clear();
				list.addAll(rows);
				peekTableModel().fireTableDataChanged();
			}
		});
	}

	/**
	 * A copy of the rows.
	 */
	protected final List<R> peekItems() {
		// Copying keeps callers such as writeToBlueprint from changing the table's list behind the
		// model.
		return new ArrayList<R>(peekTableModel().accessList());
	}

	/**
	 * Adds the rows not yet present; on the event thread.
	 */
	protected final void addRows(List<R> rows) {
		List<R> list = peekTableModel().accessList();
		// Duplicates are judged by equals through contains, e.g. adding [A, B] to [A] appends only
		// B. When nothing is new, no refresh and no change notice happen.
		boolean added = false;
		for (R row : rows)
			if (!list.contains(row)) {
				list.add(row);
				added = true;
			}
		if (added) {
			peekTableModel().fireTableDataChanged();
			notifyAssetsChanged();
		}
	}

	@Override
	boolean isEmpty() {
		return peekTableModel().accessList().isEmpty();
	}

	@Override
	int size() {
		return peekTableModel().accessList().size();
	}

	@Override
	protected JComponent buildContent_Initial() {
		_table = LAF.Table.common();
		_table.setModel(peekTableModel());

		JComponent area = LAF.Area.clear(0, 2);
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(LAF.Area.sPane(_table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		area.add(buildContent_Console(), BorderLayout.SOUTH);
		return area;
	}

	protected JComponent buildContent_Console() {
		JComponent area = LAF.Area.clear(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		area.add(LAF.Button.common(new AddAction()));
		area.add(LAF.Button.common(new RemoveAction()));
		return area;
	}

	private class AddAction extends AbstractAction {
		AddAction() {
			super("Add...");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			final List<R> choices;
			try {
				List<R> avail = availableItems(peekDM());
				// The subclass rule filters the available items against a copy of the rows
				// currently in the table.
				choices = removeSuperfluousItems(avail, peekItems());
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(peekWRP(), uve);
				return;
			}
			// An empty remainder ends with an information message instead of an empty chooser.
			if (choices.isEmpty()) {
				D20LF.Dlg.showInfo(peekWRP(), "There are no more " + peekType() + " items to add.");
				return;
			}

			ChooseItemsWRP wrp = new ChooseItemsWRP(choices);
			wrp.showDialog(getView());
			// Cancelling adds nothing; otherwise addRows still skips any row already present.
			if (!wrp.isCancelled())
				addRows(wrp.peekChosen());
		}
	}

	private class RemoveAction extends AbstractAction {
		RemoveAction() {
			super("Remove");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			int[] rows = _table.getSelectedModelRows();
			if (rows.length == 0)
				return;
			// Removing by index from the highest down keeps the lower indexes valid: selected rows
			// [3, 1] are sorted to [1, 3], then index 3 and then index 1 are removed.
			Arrays.sort(rows);
			List<R> list = peekTableModel().accessList();
			for (int i = rows.length; i-- > 0;)
				list.remove(rows[i]);
			peekTableModel().fireTableDataChanged();
			notifyAssetsChanged();
		}
	}

	/**
	 * The available items in this view's own table columns; several may be chosen.
	 */
	private class ChooseItemsWRP extends D20OKCancelReadyPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * A separate model from the same buildTableModel gives the chooser this view's columns
		 * while it holds its own copy of the choices.
		 */
		private final AbstractTableModelBackedByList<R> _chooserModel;
		private final MultiSortTable _chooserTable;

		ChooseItemsWRP(List<R> choices) {
			_chooserModel = buildTableModel();
			_chooserModel.overrideList(new ArrayList<R>(choices));
			_chooserTable = LAF.Table.common();
			_chooserTable.setModel(_chooserModel);

			setLayout(new BorderLayout());
			setBorder(D20LF.Brdr.padded(4));
			add(LAF.Area.sPane(_chooserTable), BorderLayout.CENTER);
			setPreferredSize(new Dimension(480, 360));
			setResizable(true);
		}

		@Override
		public String getTitle() {
			// The plural is made by appending an 's', e.g. type "Status Icon" gives "Add Status
			// Icons".
			return "Add " + peekType() + 's';
		}

		@Override
		protected void recognizePressedOK() throws Exception {
			// OK is refused with a UserVisibleException while no row is selected.
			if (_chooserTable.getSelectedModelRows().length == 0)
				throw new UserVisibleException("Please select at least one " + peekType() + '.');
		}

		List<R> peekChosen() {
			List<R> chosen = new ArrayList<>();
			// Selected rows come back as model indexes, so sorting the chooser does not change
			// which items are returned.
			for (int row : _chooserTable.getSelectedModelRows())
				chosen.add(_chooserModel.accessRow(row));
			return chosen;
		}
	}
}
