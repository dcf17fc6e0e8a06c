/*
 * Shows and edits a creature's traits as table rows, with creature type and subtype pickers above
 * and, when editable, a row of list buttons below. The creature's trait map is copied into one
 * list, `_traitsKnown`, which the table model displays; the actions reorder, copy or delete
 * entries in that list and then fire table events. Double-clicking a cell opens a small editor
 * popup for that column, which writes straight into the row's trait. `refresh()` and `commit(...)`
 * remove duplicate traits by `GenericTrait.makeKey` and push the result to the creature or to a
 * template. `configureButtons()` re-enables buttons whenever the selection or the table's sorting
 * changes.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.view.trait.editor.GenericTraitEditorGump;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.game.trait.TraitMalformedException;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20Tumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class Content_Traits extends AbstractCreatureContent {
	private final AbstractApp _app;

	private Content_Type _type;
	private Content_SubType _subType;

	private Content_UIN _uinRoller;
	
	private EditTraitsTableModel _tableModel;

	private MultiSortTable _table;

	private final GenericCreatureModel _creature;

	private JButton _buttonAdd, _buttonCopy, _buttonDelete, _buttonReset,
			_buttonBumpUp, _buttonBumpDown, _buttonABC;
	
	/**
	 * Working copy of the creature's traits, and the same list handed to the table model by
	 * `assignList`, so changes made to it here show in the table once an event is fired.
	 */
	private List<GenericTrait> _traitsKnown;

	/**
	 * The type, subtype and UIN panels must exist before `buildContent()` runs, because
	 * `buildContent_North()` adds the type and subtype panels to the layout.
	 */
	public Content_Traits(AbstractApp app, GenericCreatureModel creature, boolean editable) {
		super(creature.getTemplate(), editable);
		_app = app;
		_creature = creature;

		_type = new Content_Type(creature.getTemplate(), editable);
		_subType = new Content_SubType(creature.getTemplate(), editable);
		_uinRoller = new Content_UIN(creature.getTemplate(), editable);

		buildContent();
	}

	/**
	 * Copies the values of the creature's trait map into a new list, so table edits reach the
	 * creature only through `refresh()`. A null or empty map leaves the table empty. The button
	 * console is added only when editable, and only then are the buttons created.
	 */
	protected void buildContent() {
		this._tableModel = new EditTraitsTableModel();
		
		_traitsKnown = new ArrayList<>();
		if (null != accessCreature().getTraits() && accessCreature().getTraits().size() > 0)
			_traitsKnown.addAll(accessCreature().getTraits().values());

		_tableModel.assignList(_traitsKnown);

		_table = buildContent_Table();

		setLayout(new BorderLayout(0, 2));
		add(buildContent_North(), BorderLayout.NORTH);
		add(LAF.Area.sPane(_table), BorderLayout.CENTER);
		if (isEditable())
			add(buildContent_Console(), BorderLayout.SOUTH);
	}

	protected JComponent buildContent_North() {
		JComponent areaNorth = PanelFactory.newClearPanel(new FlowLayout(
				FlowLayout.LEFT, 2, 0));
		areaNorth.add(_type);
		areaNorth.add(_subType);
		return areaNorth;
	}

	protected JComponent buildContent_Console() {
		this._buttonAdd = reduceButton(LAF.Button.common(new AddTraitAction()));
		this._buttonDelete = reduceButton(LAF.Button
				.common(new DeleteSelectedTraitsAction()));
		this._buttonReset = reduceButton(LAF.Button.common(new ResetTraitsAction()));
		this._buttonCopy = reduceButton(LAF.Button
				.common(new CopySelectedTraitsAction()));
		this._buttonBumpUp = D20Tumbler.buildUpButton(new BumpUpSelectedTraitsAction());
		this._buttonBumpDown = D20Tumbler
				.buildDownButton(new BumpDownSelectedTraitsAction());
		this._buttonABC = reduceButton(LAF.Button.common(new SortTraitsAction()));
		configureButtons();

		JComponent areaWest = PanelFactory.newClearPanel(new FlowLayout(
				FlowLayout.LEFT, 2, 0));
		areaWest.add(_buttonAdd);
		areaWest.add(_buttonCopy);
		areaWest.add(_buttonDelete);
		areaWest.add(_buttonReset);

		JComponent areaEast = PanelFactory.newClearPanel(new FlowLayout(
				FlowLayout.LEFT, 2, 0));
		areaEast.add(_buttonABC);

		JComponent area = LAF.Area.Background.one();
		area.setLayout(new BorderLayout());
		area.add(areaWest, BorderLayout.WEST);
		area.add(areaEast, BorderLayout.EAST);
		return area;
	}

	/**
	 * Appends a placeholder trait named "new" at the bottom of the list and selects it.
	 */
	private class AddTraitAction extends AbstractAction {

		private AddTraitAction() {
			super("Add");
			putValue(SHORT_DESCRIPTION, "Adds a new Trait");
		}

		public void actionPerformed(ActionEvent ae) {
			
			// Sorting is cancelled first so the appended row is shown at the end of the list
			// order, where the selection and scroll go.
			_table.cancelSorting();
			
			GenericTrait trait;
			try {
				trait = new GenericTrait(null, (byte) 0, "new", "custom", new byte[] { -1, -1 }, "none", "", "");
			} catch (TraitMalformedException e) {
				return;
			}

			// An equal trait already in the list, judged by `GenericTrait` equality, blocks the
			// add, so a second click leaves a single unedited placeholder.
			if (!_traitsKnown.contains(trait)) {
				_traitsKnown.add(trait);
				_tableModel.assignList(_traitsKnown);
				int rowAdded = _traitsKnown.size() - 1;
				_tableModel.fireTableRowsInserted(rowAdded, rowAdded);
				_table.setSelectedModelRow(rowAdded);
				_table.scrollSelectionToVisible();
			}
		}
	}
	
	private class ResetTraitsAction extends AbstractAction {
		private ResetTraitsAction() {
			super("Reset");
			putValue(SHORT_DESCRIPTION, "Reset all Traits to defaults. **WARNING** This action will remove custom Tratis.");
		}
		
		public final void actionPerformed(ActionEvent ae) {
			// Empties the list. setTraits merges, so the creature's traits are removed only when
			// commit() replaces them with the table's. refresh() then shows the emptied list.
			_traitsKnown.clear();
			Map<String, GenericTrait> emptySet = new HashMap<String, GenericTrait>();
			emptySet.clear();
			accessCreature().setTraits(emptySet);
			refresh();
		}
	}

	/**
	 * Base for actions that need a selection: each one receives the selected rows as model
	 * indices, never as view indices. With nothing selected it shows an error instead of calling
	 * `recognizeSelected`.
	 */
	private abstract class SelectedTraitsAction extends AbstractAction {

		private SelectedTraitsAction(String name) {
			super(name);
		}

		public final void actionPerformed(ActionEvent ae) {

			int[] selected = _table.getSelectedModelRows();
			if (selected.length > 0)
				recognizeSelected(selected);
			else
				D20LF.Dlg.showError(_table,
						"Select one or more Traits and try again");
		}

		/**
		 * @param selected
		 *            the indices of the selected table rows.
		 */
		public abstract void recognizeSelected(int[] selected);
	}

	private class DeleteSelectedTraitsAction extends SelectedTraitsAction {

		private DeleteSelectedTraitsAction() {
			super("Delete");
			putValue(SHORT_DESCRIPTION, "Deletes each selected Traits");
		}

		/**
		 * Asks for confirmation, then removes by index from the last selected entry to the first.
		 * With rows {1, 3} selected, index 3 goes first, so removing index 1 afterwards doesn't
		 * shift the row that was already taken out.
		 */
		public void recognizeSelected(int[] selected) {
			if (!D20LF.Dlg.showConfirmation(_table, "Delete "
					+ selected.length + " Trait(s)?"))
				return;

			List<GenericTrait> traits = _tableModel.accessList();
			for (int i = selected.length; i-- > 0;)
				traits.remove(selected[i]);

			_tableModel.fireTableDataChanged();
		}
	}

	private class CopySelectedTraitsAction extends SelectedTraitsAction {

		private CopySelectedTraitsAction() {
			super("Copy");
			putValue(SHORT_DESCRIPTION, "Makes a copy of each selected Traits");
		}

		/**
		 * Inserts a copy at each selected index, pushing the original down one row. Working from
		 * the last index back keeps the earlier indices valid.
		 */
		public void recognizeSelected(int[] selected) {

			for (int i = selected.length; i-- > 0;) {
				int index = selected[i];
				GenericTrait existingTrait = _traitsKnown.get(index);
				_traitsKnown.add(index, existingTrait.makeCopy());
			}

			_tableModel.fireTableDataChanged();

			//adjust the selection because we just added rows to the table
			int[] newlySelected = new int[selected.length * 2];
			for (int i = 0; i < selected.length; i++) {
				int expandedIndex = i * 2;
				int adjustedIndex = selected[i] + i;
				newlySelected[expandedIndex] = adjustedIndex;
				newlySelected[expandedIndex + 1] = adjustedIndex + 1;
			}
			_table.setSelectedModelRows(newlySelected);
		}
	}

	/**
	 * Reorders the backing list itself with `TraitsComparator`, so the new order is kept. The
	 * button is disabled while the table is sorted.
	 */
	private class SortTraitsAction extends AbstractAction {

		private SortTraitsAction() {
			super("ABC");
			putValue(
					SHORT_DESCRIPTION,
					"Sorts all Traits. This action is only available when the table isn't sorted.");
		}

		public void actionPerformed(ActionEvent ae) {
			if (D20LF.Dlg.showConfirmation(Content_Traits.this,
					"This will order all Traits by level and alphabetically by name. Are you sure?")) {
				List<GenericTrait> traits = _tableModel.accessList();
				Collections.sort(traits, new TraitsComparator());

				_tableModel.fireTableDataChanged();
			}
		}
	}

	/**
	 * Shared flow for moving the selected rows by one place. The subclass swaps entries in the
	 * list and shifts the index array in place. Because the returned array is the same array,
	 * re-selecting `selected` keeps the moved rows selected.
	 */
	private abstract class BumpSelectedTraitsAction extends
			SelectedTraitsAction {

		private BumpSelectedTraitsAction() {
			super("Copy");
		}

		/**
		 * 
		 * @param selected
		 *            the current selection indices to be affected by the
		 *            operation.
		 * @param traits
		 *            list of traits.
		 * @return the new indices of the selected rows or <code>null</code> if
		 *         the operation could not be performed. the indices are
		 *         returned so they parameter can be used again.
		 */
		protected abstract int[] apply(int[] selected, List<GenericTrait> traits);

		public void recognizeSelected(int[] selected) {
			List<GenericTrait> traits = _tableModel.accessList();
			int[] newSelection = apply(selected, traits);
			// A null result means the block is already at the edge. The list is then unchanged, no
			// table event is fired, and a beep is played.
			if (null != newSelection) {
				_tableModel.fireTableDataChanged();
				_table.setSelectedModelRows(selected);
			} else
				D20Sound.beep();
		}
	}

	private class BumpUpSelectedTraitsAction extends BumpSelectedTraitsAction {

		private BumpUpSelectedTraitsAction() {
			super();
			putValue(NAME, "Move Up");
			putValue(SHORT_DESCRIPTION, "Moves each selected Trait up in the table");
		}

		@Override
		protected int[] apply(int[] selected, List<GenericTrait> traits) {
			if (selected[0] == 0)
				return null;

			for(int i = 0; i < selected.length; i++) {
				int index = selected[i];
				int indexAbove = index - 1;
				GenericTrait temp = traits.get(indexAbove);
				traits.set(indexAbove, traits.get(index));
				traits.set(index, temp);
			}

			for (int i = selected.length; i-- > 0;)
				selected[i]--;

			return selected;
		}
	}

	private class BumpDownSelectedTraitsAction extends BumpSelectedTraitsAction {

		private BumpDownSelectedTraitsAction() {
			super();
			putValue(NAME, "Move Down");
			putValue(SHORT_DESCRIPTION, "Moves each selected Traits down in the table");
		}

		@Override
		protected int[] apply(int[] selected, List<GenericTrait> traits) {
			final int lastIndex = traits.size() - 1;
			if (selected[selected.length - 1] == lastIndex)
				return null;

			for (int i = selected.length; i-- > 0;) {
				int index = selected[i];
				int indexBelow = index + 1;
				GenericTrait temp = traits.get(indexBelow);
				traits.set(indexBelow, traits.get(index));
				traits.set(index, temp);
			}

			for (int i = selected.length; i-- > 0;)
				selected[i]++;

			return selected;
		}
	}

	@Override
	public void refresh() {
		// Keeps the first trait for each makeKey key and rebuilds the list from the map. The new
		// row order follows HashMap iteration, not the previous order.
		if (null != _traitsKnown) {
			Map<String, GenericTrait> known = new HashMap<String, GenericTrait>();

			for (GenericTrait trait : _traitsKnown) {
				String key = GenericTrait.makeKey(trait);
				if (!known.containsKey(key))
					known.put(key, trait);
			}

			// The creature now holds the first trait for each key, and the list below is rebuilt
			// from the same map values.
			accessCreature().setTraits(known);

			_traitsKnown.clear();
			_traitsKnown.addAll(known.values());
			_tableModel.assignList(_traitsKnown);
			_tableModel.fireTableDataChanged();
		}
	}

	public void commit(CreatureTemplate template) {
		/*
		 * remove duplicate traits and store them on the template
		 */

		Map<String, GenericTrait> known = new HashMap<String, GenericTrait>();

		for (GenericTrait trait : _tableModel.accessList()) {
			String key = GenericTrait.makeKey(trait);
			if (!known.containsKey(key))
				known.put(key, trait);
		}

		// setTraits merges into the template's map, so the map is emptied first and traits taken
		// out of the table are removed from the template too.
		template.getTraits().clear();
		template.setTraits(known);

		// Type and subtype come from the two picker panels, which hold their own state separately
		// from the trait table.
		template.setType(_type.getCreatureType());
		template.setSubType(_subType.getCreatureSubType());
	}

	/**
	 * Column indices used by the table model, the column widths, the double-click switch and the
	 * popup labels. `ALL` must list the headers in the same order as these constants.
	 */
	private static class Cols {

		public static final int LEVEL = 0, NAME = 1, SOURCE = 2, USES = 3, INFO = 4;

		private static final String[] ALL = { "Lvl", "Name", "Source", "Uses", "Desc" };
	}

	/**
	 * Limits each column's width by its `Cols` index. The sort and selection listeners are
	 * registered only when editable, which is also the only case where the buttons they toggle
	 * exist.
	 */
	private MultiSortTable buildContent_Table() {
		MultiSortTable table = D20LF.Tbl.common();
		table.setModel(_tableModel);
		table.addMouseListener(new Mouser());
		table.setColumnSelectionAllowed(true);

		TableColumnModel columns = table.getColumnModel();

		columns.getColumn(Cols.LEVEL).setMaxWidth(30);
		columns.getColumn(Cols.NAME).setMaxWidth(180);
		columns.getColumn(Cols.SOURCE).setMaxWidth(80);
		columns.getColumn(Cols.USES).setMaxWidth(80);
		columns.getColumn(Cols.INFO).setMaxWidth(150);

		if (isEditable()) {
			table.addPropertyChangeListener(new SortListener());
			table.getSelectionModel().addListSelectionListener(new Selector());
		}

		return table;
	}

	private class Selector implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent lse) {
			// Skips intermediate events while a drag selection is still changing, so the buttons
			// are updated once per finished change.
			if (lse.getValueIsAdjusting())
				return;

			configureButtons();
		}
	}

	/**
	 * Copy and Delete need at least one selected row. ABC is usable only while the table isn't
	 * sorted, because it reorders the list itself. This runs right after the buttons are built and
	 * again on each selection or sorting-status change.
	 */
	private void configureButtons() {
		boolean hasSelections = (_table.getSelectedRowCount() > 0);
		boolean notSorting = !_table.isSorting();

		JComponent[] buttons = { _buttonCopy, _buttonDelete };
		for (int i = buttons.length; i-- > 0;)
			buttons[i].setEnabled(hasSelections);

		_buttonABC.setEnabled(notSorting);
	}

	private class SortListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			if (MultiSortTable.SORTING_STATUS_PROPERTY.equals(evt.getPropertyName()))
				configureButtons();
		}
	}

	private class Mouser extends EliteMouseAdapter {

		/**
		 * Only a double left-click opens an editor. The row is converted to a model row, so it
		 * works on a sorted table, and a click below the last row gives a negative row and is
		 * ignored.
		 */
		protected void leftClicked(MouseEvent me) {
			if (me.getClickCount() == 2) {
				Point mouseAt = me.getPoint();

				int row = _table.modelRowAtPoint(mouseAt);
				if (row < 0)
					return;

				GenericTrait trait = _tableModel.accessRow(row);

				int col = _table.columnAtPoint(mouseAt);

				GenericTraitEditorGump gump = null;
				// Picks the editor popup from the clicked column. A column index outside `Cols`
				// leaves `gump` null, and no popup opens.
				switch (col) {
				case Cols.LEVEL:
					gump = new LevelGump();
					break;
				case Cols.NAME:
					gump = new NameGump();
					break;
				case Cols.SOURCE:
					gump = new SourceGump();
					break;
				case Cols.USES:
					gump = new UsesGump();
					break;
				case Cols.INFO:
					gump = new InfoGump();
					break;
				}

				if (gump != null)
					gump.trigger(_app, trait, _table, mouseAt);
			}
		}
	}

	private class EditTraitsTableModel extends
			AbstractTableModelBackedByList<GenericTrait> {

		@Override
		public String[] declareColumns() {
			return Cols.ALL;
		}

		@Override
		public Object resolveValue(GenericTrait trait, int columnIndex) {
			switch (columnIndex) {
			case Cols.LEVEL:
				return trait.getLevel();
			case Cols.NAME:
				return trait.getName();
			case Cols.SOURCE:
				return trait.getSource();
			case Cols.USES:
				return trait.getUses();
			case Cols.INFO:
				return trait.getLongDescription();
			default:
				LoggingManager.severe(Content_Classes.class, "Unexpected column: "
						+ columnIndex);
				return "?";
			}
		}
	}

	/**
	 * Builds an HTML tooltip with the trait's name in bold, followed by fixed label lines. Apart
	 * from the name, no trait values are included.
	 */
	public static String formatTooltip(AbstractApp<?> app, GenericTrait trait) {
		HTMLTooltip tooltip = new HTMLTooltip();
		tooltip.bold(trait.getName());
		tooltip.br().append("Action");
		tooltip.br().append("Level");
		tooltip.br().append("Source");
		tooltip.br().append("Name");
		tooltip.br().append("Uses");
		tooltip.br().append("Description");
		return tooltip.conclude();
	}

	private class NameGump extends GenericTraitEditorGump {
		private JTextField _text;

		/**
		 * Single-line name field. Pressing Enter triggers the popup's OK. The committed text is
		 * trimmed.
		 */
		protected JComponent buildContent() {
			_text = D20LF.T.field(_trait.getName(), 16, 20);
			_text.addActionListener(useClickOK_ActionListener());
			return D20PanelFactory.labeledBeneath(_text, Cols.ALL[Cols.NAME]);
		}

		protected JComponent declareInitialFocus() {
			return _text;
		}

		protected void commit(GenericTrait trait) {
			trait.setName(_text.getText().trim());
		}
	}

	private class SourceGump extends GenericTraitEditorGump {
		private JTextField _text;

		protected JComponent buildContent() {
			_text = D20LF.T.field(_trait.getSource(), 16, 20);
			_text.addActionListener(useClickOK_ActionListener());
			return D20PanelFactory.labeledBeneath(_text, Cols.ALL[Cols.SOURCE]);
		}

		protected JComponent declareInitialFocus() {
			return _text;
		}

		protected void commit(GenericTrait trait) {
			trait.setSource(_text.getText().trim());
		}
	}

	private class InfoGump extends GenericTraitEditorGump {

		private JTextArea _text;
		private JScrollPane _scroll;

		/**
		 * Sizes the area at 40 columns, with rows equal to the text length divided by 40 but never
		 * fewer than 10. An 800-character description gets 20 rows, a 200-character one gets 10.
		 * All existing text starts selected, so typing replaces it.
		 */
		protected JComponent buildContent() {

			String text = "";
			if (null != _trait.getLongDescription())
				text = _trait.getLongDescription();

			int cols = 40;
			int rows = 10;

			if (text.length() > 0)
				rows = text.length() / cols;

			if (rows < 10)
				rows = 10;

			_text = new JTextArea(_trait.getLongDescription(), rows, cols);
			_text.setFont(D20LF.F.common(14.0F));
			_text.setWrapStyleWord(true);
			_text.setLineWrap(true);
			_text.setEditable(true);
			_text.setSelectionStart(0);
			_text.setSelectionEnd(text.length());

			_scroll = new JScrollPane(_text, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			JComponent panel = D20PanelFactory.labeledBeneath(_scroll, Cols.ALL[Cols.INFO], true);

			return panel;
		}

		protected JComponent declareInitialFocus() {
			return _text;
		}

		/**
		 * An empty area stores an empty string. Otherwise the text is stored trimmed.
		 */
		protected void commit(GenericTrait trait) {

			if (_text.getText().length() <= 0)
				trait.setLongDescription("");
			else
				trait.setLongDescription(_text.getText().trim());
		}
	}

	private class LevelGump extends GenericTraitEditorGump implements D20TumblerListener {
		private D20TextFieldWithTumbler _editor;

		@Override
		protected JComponent buildContent() {
			JTextField text = D20LF.T.fieldAnyInt(Integer.toString(_trait.getLevel()), 20);
			text.setHorizontalAlignment(JTextField.TRAILING);

			this._editor = new D20TextFieldWithTumbler(text, 1, this);

			this._editor.accessTextField().addActionListener(useClickOK_ActionListener());

			return PanelFactory.newFloatingPanelH(D20PanelFactory.labeledBeneath(_editor, Cols.ALL[Cols.LEVEL]));
		}

		@Override
		protected JComponent declareInitialFocus() {
			return _editor;
		}

		/**
		 * Adds the tumbler step to the number typed in the field. Text that isn't an integer is
		 * replaced by "0" instead of being stepped.
		 */
		public void recognizeTumblerDelta(int delta) {
			JTextField text = _editor.accessTextField();
			try {
				int value = Integer.parseInt(text.getText());
				value = value + delta;

				text.setText(Integer.toString(value));
			} catch (NumberFormatException nfe) {
					text.setText("0");
			}
		}

		@Override
		protected void commit(GenericTrait trait) {
			try {
				trait.setLevel(Byte.parseByte(_editor.accessTextField().getText()));

			} catch (NumberFormatException e) {

			}
		}
	}
	
	/**
	 * Wraps a text field with a tumbler whose step keeps the value at zero or above. For example,
	 * 0 stepped by −1 stays 0, and text that isn't a number becomes "0".
	 */
	private static class TumblerField implements D20TumblerListener {
		private D20TextFieldWithTumbler _tumbler;
		private int min = 0;
		
		public TumblerField(JTextField text, int magnitude) {
			_tumbler = new D20TextFieldWithTumbler(text, magnitude, this);
		}
		
		public TumblerField(JTextField text, int magnitude, int min) {
			_tumbler = new D20TextFieldWithTumbler(text, magnitude, this);
			this.min = min;
		}
		
		public void recognizeTumblerDelta(int delta) {
			JTextField avail = _tumbler.accessTextField();
			try {
				int value = Integer.parseInt(avail.getText());
				value = value + delta;

				if (value < 0)
					value = 0;

				avail.setText(Integer.toString(value));
			} catch (NumberFormatException nfe) {
					avail.setText("0");
			}
		}
		
		public JTextField accessTextField() {
			return _tumbler.accessTextField();
		}
		
		public D20TextFieldWithTumbler getTumbler() {
			return _tumbler;
		}
	}

	/**
	 * Edits available and maximum uses, each with a tumbler that stops at zero, plus a use-type
	 * choice. The combo starts on the trait's current use type.
	 */
	private class UsesGump extends GenericTraitEditorGump {
		private TumblerField _available, _maximum;
		private JComboBox _useType;
		private JComponent _area;
		private String[] useTypes = new String[] { "None", "At Will", "Per Day", "Charge" };
						
		@Override
		protected JComponent buildContent() {
			JTextField avail = D20LF.T.fieldAnyInt(Integer.toString(_trait.getAvailableUses()), 20);
			avail.setHorizontalAlignment(JTextField.TRAILING);			
			this._available = new TumblerField(avail, 1, 0);			
			this._available.getTumbler().accessTextField().addActionListener(useClickOK_ActionListener());
			JLabel slash = D20LF.L.labelCommon("/");
			JTextField max = D20LF.T.fieldAnyInt(Integer.toString(_trait.getMaxUses()), 20);
			max.setHorizontalAlignment(JTextField.TRAILING);
			this._maximum = new TumblerField(max, 1, 0);
			this._maximum.getTumbler().accessTextField().addActionListener(useClickOK_ActionListener());
			this._useType = D20LF.Spcl.combo(new String[] { "None", "At Will", "Per Day", "Charge" });
			this._useType.setSelectedItem(_trait.getUseType());
			this._area = Box.createHorizontalBox();
			this._area.add(_available.getTumbler());
			this._area.add(slash);
			this._area.add(_maximum.getTumbler());
			this._area.add(_useType);

			return PanelFactory.newFloatingPanelH(D20PanelFactory.labeledBeneath(_area, Cols.ALL[Cols.USES]));
		}

		@Override
		protected JComponent declareInitialFocus() {
			return _available.getTumbler();
		}

		@Override
		protected void commit(GenericTrait trait) throws UserVisibleException {
			// Both fields must hold integers in the byte range of -128 to 127. Otherwise the popup
			// stays open with an error and the trait is unchanged. The available count comes
			// first, then the maximum.
			byte[] retv;
			try {
				retv = new byte[] { Byte.parseByte(_available.accessTextField().getText()), 
						Byte.parseByte(_maximum.accessTextField().getText()) };
			} catch (NumberFormatException nfe) {
				throw new UserVisibleException("Uses must be whole numbers up to 127");
			}
			String type = _useType.getSelectedItem().toString();

			trait.setUses(retv);
			trait.setUseType(type);
		}
	}
	
	/**
	 * Collects the map's values in map iteration order, skipping any value equal to one already
	 * collected.
	 */
	protected List<GenericTrait> getTraits(Map<String, GenericTrait> known) {
		ArrayList<GenericTrait> traits = new ArrayList<GenericTrait>();
		
		for (GenericTrait trait: known.values()) {
			if (!traits.contains(trait))
				traits.add(trait);
		}
		
		return traits;
	}

	/**
	 * Delegates to `GenericTrait.compareTo`, so the ABC order is whatever that method defines.
	 */
	private static class TraitsComparator implements Comparator<GenericTrait> {

		public int compare(GenericTrait o1, GenericTrait o2) {
			return o1.compareTo(o2);
		}
	}
}
