/*
 * Gives stored-object libraries a base for actions on the rows selected in the table, plus a
 * confirmed delete of those rows. AbstractSelectedAction reads the selected model rows when it
 * fires and hands them to recognizeSelected, or shows an error naming the plural noun when nothing
 * is selected. DeleteSelectedAction turns the indexes into references with collectSelected, asks
 * for confirmation, deletes them one by one on a blocking background task, and then reloads the
 * table. Subclasses supply nameOf for the labels in questions and logs.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.logging.LoggingManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractAction;

/**
 * A library of stored objects: the actions on the selected rows, and deleting them.
 */
public abstract class Console_AbstractStoredLibrary<R extends StoredObjectRef<?>> extends Console_AbstractLibrary<R> {

	protected Console_AbstractStoredLibrary(DM dm) {
		super(dm);
	}

	/** The name a row is shown and logged under. */
	protected abstract String nameOf(R ref);

	protected abstract class AbstractSelectedAction extends AbstractAction {
		private final String _plural;

		protected AbstractSelectedAction(String plural) {
			_plural = plural;
		}

		@Override
		public final void actionPerformed(ActionEvent ae) {
			// These are model indexes, which collectSelected resolves through
			// accessTableModel().accessRow.
			int[] selected = accessTable().getSelectedModelRows();
			if (selected.length > 0)
				recognizeSelected(selected);
			else
				D20LF.Dlg.showError(accessBlockable(), "Select one or more " + _plural + " in the table and try again");
		}

		protected abstract void recognizeSelected(int[] selected);
	}

	@SuppressWarnings("unchecked")
	protected final List<R> collectSelected(int[] selected) {
		// The list keeps the order of the selected array, one reference per index.
		List<R> refs = new ArrayList<R>(selected.length);
		for (int row : selected)
			refs.add((R) accessTableModel().accessRow(row));
		return refs;
	}

	/**
	 * Deletes the selected rows after asking; title is the capitalised noun ("Map"), singleSuffix
	 * follows the name when one row is asked about.
	 */
	protected final class DeleteSelectedAction extends AbstractSelectedAction implements Deleter {
		private final String _singular;
		private final String _plural;
		private final String _taskName;
		private final String _singleSuffix;

		public DeleteSelectedAction(String title, String singular, String plural, String taskName, String singleSuffix) {
			super(plural);
			_singular = singular;
			_plural = plural;
			_taskName = taskName;
			_singleSuffix = singleSuffix;
			putValue(NAME, "Delete");
			putValue(SHORT_DESCRIPTION, "Delete the selected " + title + "(s) from the Library");
		}

		@Override
		protected void recognizeSelected(int[] selected) {
			final List<R> refs = collectSelected(selected);

			// refs is never empty here, because recognizeSelected only runs when at least one row
			// is selected. For example, two rows with plural "creatures" ask "Delete 2
			// creatures?", while one row named Orc with an empty suffix asks "Delete Orc?".
			String question = refs.size() > 1 ? "Delete " + refs.size() + " " + _plural + "?" : "Delete " + nameOf(refs.get(0)) + _singleSuffix + "?";
			if (!D20LF.Dlg.showConfirmation(accessBlockable(), question))
				return;

			// Captured from the concrete subclass, so the log entries name the actual library
			// rather than this base class.
			final Class<?> logClass = Console_AbstractStoredLibrary.this.getClass();
			class DeleteTask extends BlockerControl {
				DeleteTask() {
					super(_taskName, "Deleting...", accessBlockable(), false);
					// The thread starts in the constructor, so the bare new DeleteTask() below is
					// enough to run the deletion.
					startThread();
				}

				@Override
				protected void work() {
					// A failure on one reference is logged and shown, and the loop goes on with
					// the rest. Deletions that already succeeded are not undone.
					for (R ref : refs) {
						String name = nameOf(ref);
						try {
							ref.delete();
							LoggingManager.info(logClass, "Deleted " + _singular + ": " + name);
						} catch (Exception e) {
							String msg = "Failed to delete " + _singular + ": " + name;
							LoggingManager.warn(logClass, msg, e);
							D20LF.Dlg.showError(accessBlockable(), msg);
						}
					}
					// work runs off the event thread, so updateTable fetches the rows again right
					// here and then refreshes the table on the event thread. This also covers a
					// run where only some deletions failed.
					updateTable();
				}
			}
			new DeleteTask();
		}
	}
}
