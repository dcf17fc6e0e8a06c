/*
 * Builds a card that lets the DM switch statuses on or off for one or more creatures at once. The
 * constructor gives each status name from the binder a StatusRow, marked by whether none, all or
 * some of the target creatures carry it. Row clicks and Clear All change those rows in place and
 * record each choice in the pending add and remove sets, which never share a status. Creatures are
 * untouched until commit, which applies both sets to every target, sends each creature over the
 * channels and then notifies one population change.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.lf.D20LFCheckBoxCellRenderer;
import com.calsatro.d20.common.lf.D20LFTableCellRenderer;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class StatusActionCard extends ActionCard {
	private final DM _dm;
	private final CardRow_Actor _rowMinis;
	private final List<AbstractCreatureInPlay> _targetCreatures;
	private final ArrayList<StatusRow> _rows;
	private final CreatureStatusBinder _binder;
	/**
	 * Pending changes built up by the table. A status is in at most one of these sets, and commit
	 * applies both sets to every target creature.
	 */
	private final Set<String> _statusToAdd, _statusToRemove;

	public StatusActionCard(DM dm, List<AbstractCreatureInPlay> creatures) {

		this._dm = dm;
		this._targetCreatures = creatures;

		_rowMinis = new CardRow_Actor(_dm);
		ActorReference actor = CardRow_Actor.buildReference(_dm, _targetCreatures);
		_rowMinis.assignActor(actor);

		_binder = _dm.accessBinder_Status();
		ArrayList<String> names = _binder.getImageNames();
		_rows = new ArrayList<>(names.size());
		for (String status : names) {
			// Count the creatures with and without the status
			int numCreatures = creatures.size(), numCreaturesWithStatus = 0;
			for (AbstractCreatureInPlay creature : creatures)
				if (creature.hasStatus(status))
					numCreaturesWithStatus++;
			Selected selected;
			// With 3 creatures of which 2 carry the status, the count is neither 0 nor 3, so the
			// row is Partial. With an empty creature list the count is 0, and the first branch
			// gives No.
			if (numCreaturesWithStatus == 0)
				selected = Selected.No;
			else if (numCreaturesWithStatus == numCreatures)
				selected = Selected.Yes;
			else
				selected = Selected.Partial;

			StatusRow row = new StatusRow(status, selected);
			_rows.add(row);
		}

		// Both sets start empty, so committing without any click changes no status but still sends
		// every creature.
		_statusToAdd = new HashSet<>();
		_statusToRemove = new HashSet<>();
	}

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[]{accessOK()};
	}

	@Override
	protected JComponent buildCenter() {
		JPanel area = LAF.Area.clear();

		area.add(_rowMinis, BorderLayout.NORTH);
		area.add(new CardRow_StatusTable(), BorderLayout.CENTER);
		return area;
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {
		for (AbstractCreatureInPlay creature : _targetCreatures) {
			for (String status : _statusToAdd)
				creature.addStatus(status);
			for (String status : _statusToRemove)
				creature.removeStatus(status);
			// Each target must be a CreatureInPlay for this cast. Earlier creatures in the list
			// are already changed and sent by the time a later one is reached.
			_dm.accessChannels().sendCreature((CreatureInPlay) creature);
		}

		// Called once after every creature is sent, not once per creature.
		_dm.accessGameNative().notifyPopulationChanged();
	}

	@Override
	public String defineTitle() {
		return "Status";
	}

	/**
	 * Internal component to compose how the status rows are visually
	 * represented.
	 */
	private class CardRow_StatusTable extends JComponent {
		private final MultiSortTable _table;
		private final JLabel _labelCount;

		private CardRow_StatusTable() {
			_table = D20LF.Tbl.common();

			StatusTableModel model = new StatusTableModel();
			model.assignList(_rows);
			_table.setModel(model);
			// Column 0 holds the checkbox; capping it at the 22 px row height keeps it square.
			_table.getColumnModel().getColumn(0).setMaxWidth(22);
			_table.addMouseListener(new Clicker());
			// These renderers are picked by the column classes that StatusTableModel reports, so
			// column 0 uses the checkbox and column 1 uses the icon.
			_table.setDefaultRenderer(StatusRow.class, new StatusCellRenderer());
			_table.setDefaultRenderer(Selected.class, new HasStatusCellRenderer());
			_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_table.setRowHeight(22);

			_labelCount = D20LF.L.labelCommon("");
			// _labelCount must exist before this call. The first text counts rows that start as
			// Yes or Partial.
			updateCount();

			JComponent button = LAF.Button.common(new ClearAllAction());
			JComponent areaSouth = PanelFactory.newClearPanel();
			areaSouth.add(_labelCount, BorderLayout.CENTER);
			areaSouth.add(button, BorderLayout.WEST);
			// A strut as wide as the west button balances it, so the centred count label sits in
			// the middle of the row.
			areaSouth.add(Box.createHorizontalStrut(button.getPreferredSize().width), BorderLayout.EAST);

			JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
			area.add(LAF.Area.sPane(_table), BorderLayout.CENTER);
			area.add(areaSouth, BorderLayout.SOUTH);

			setLayout(new BorderLayout());
			add(area, BorderLayout.CENTER);

			// Runs after the table is placed in its scroll pane, so that scrollRectToVisible has a
			// viewport to move.
			scrollToFirstSelectedStatus(model);
		}

		/**
		 * Scrolls to the first row that is Yes or Partial. When no row has the status, the view
		 * stays where it is.
		 */
		private void scrollToFirstSelectedStatus(StatusTableModel model) {
			Rectangle visible = null;
			List<StatusRow> rows = model.accessList();
			int numRows = rows.size();
			for (int i = 0; i < numRows; i++)
				if (rows.get(i)._selected != Selected.No) {
					visible = _table.getCellRect(i, 0, true);
					break;
				}
			if (null != visible)
				_table.scrollRectToVisible(visible);
		}

		// Update the JLabel in the South of BorderLayout
		private void updateCount() {
			// Partial rows count as selected. Rows Yes, Partial and No give "2 Status selected".
			int count = 0;
			final StatusTableModel model = (StatusTableModel) _table.getModel();
			for (StatusRow row : model.accessList())
				if (row._selected != Selected.No)
					count++;
			final StringBuilder msg = new StringBuilder();
			msg.append(count)
				.append(" Status");
			msg.append(" selected");
			_labelCount.setText(msg.toString());
		}

		/**
		 * Action for the button in the south area which unselects all
		 * status.
		 */
		private class ClearAllAction extends AbstractAction {
			private ClearAllAction() {
				super("Clear All");
				putValue(SHORT_DESCRIPTION, "Clears all selected status");
			}

			@Override
			public void actionPerformed(ActionEvent ae) {
				final StatusTableModel model = (StatusTableModel) _table.getModel();
				for (final StatusRow row : model.accessList())
					if (row._selected != Selected.No) {
						row._selected = Selected.No;
						removeStatus(row._status);
					}
				updateTableAndCount();
			}
		}

		private void updateTableAndCount() {
			// Rows are changed in place and the model fires no change event, so an explicit
			// repaint is needed to show the new checkbox state.
			_table.repaint();
			updateCount();
		}

		/**
		 * Moving the status out of the add set keeps the two sets from sharing a status.
		 */
		private void removeStatus(String status) {
			_statusToRemove.add(status);
			_statusToAdd.remove(status);
		}

		private class Clicker extends MouseAdapter {
			@Override
			public void mouseReleased(MouseEvent me) {
				// A single click anywhere in the row toggles it, not only a click on the checkbox
				// cell. Multi-click events are ignored.
				if (me.getClickCount() == 1) {
					int rowIndex = _table.modelRowAtPoint(me.getPoint());
					if (rowIndex >= 0) {
						// Update the status row
						StatusRow row = ((StatusTableModel) _table.getModel()).accessRow(rowIndex);
						// The flag is true when the row is about to become selected. No becomes
						// Yes and is queued for adding. Yes or Partial becomes No and is queued
						// for removal. So one click on a Partial row removes the status from all
						// creatures, and a second click adds it to all of them.
						boolean hasStatus = row._selected == Selected.No;
						row._selected = hasStatus ? Selected.Yes : Selected.No;

						String status = row._status;
						if (hasStatus) {
							_statusToAdd.add(status);
							_statusToRemove.remove(status);
						} else
							removeStatus(status);

						updateTableAndCount();
					}
				}
			}
		}
	}

	/**
	 * An enumeration to represent if a status is not assigned, is assigned or
	 * is a partial assignment.
	 */
	private enum Selected {
		/**
		 * Partial is set only by the constructor. Clicks and Clear All only ever produce Yes or
		 * No.
		 */
		Yes, No, Partial
	}

	/**
	 * Representation of a model row for selected status
	 */
	private static class StatusRow {
		private final String _status;
		private Selected _selected;

		private StatusRow(String status, Selected selected) {
			_selected = selected;
			_status = status;
		}

		@Override
		public String toString() {
			return _status;
		}
	}

	/**
	 * Model which maintains a list of selectable STATUS.
	 */
	private static class StatusTableModel extends AbstractTableModelBackedByList<StatusRow> {

		@Override
		public String[] declareColumns() {
			return new String[]{"", "STATUS"};
		}

		@Override
		public Object resolveValue(StatusRow row, int column) {
			// Column 0 gives the Selected value for the checkbox renderer. Any other column gives
			// the whole row, so the status renderer can read the name.
			if (column == 0)
				return row._selected;
			return row;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 0)
				return Selected.class;
			return StatusRow.class;
		}
		
		
	}

	/**
	 * Cell Renderer to render a checkbox representing if a status is
	 * selected or not.
	 */
	private class HasStatusCellRenderer extends D20LFCheckBoxCellRenderer {
		@Override
		protected boolean isSelected(Object value) {
			Selected val = (Selected) value;
			return val == Selected.Yes || val == Selected.Partial;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// A Partial row draws as a ticked but disabled checkbox, which sets it apart from a
			// full Yes.
			setEnabled((Selected) value != Selected.Partial);
			return this;
		}
	}

	/**
	 * Default cell renderer to render an image representing the status name.
	 */
	private class StatusCellRenderer extends D20LFTableCellRenderer {
		/**
		 * Caches each status icon, scaled to 20x20 on its first draw, so later repaints do not
		 * scale the image again.
		 */
		private final Map<String, /*status name*/Icon> _icons;

		private StatusCellRenderer() {
			_icons = new HashMap<>();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			StatusRow status = (StatusRow) value;

			Icon icon = _icons.get(status._status);
			if (null == icon) {
				icon = new ImageIcon(D20ImageEffects.rescale(_binder.accessIcon(status._status).getImage(), 20, 20, this));
				_icons.put(status._status, icon);
			}

			setIcon(icon);
			setText(status._status);

			return this;
		}
	}
}
